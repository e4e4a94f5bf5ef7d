/*
 * Tests SloganUtils's cache and lookup. With the download stamp set to now, downloadSlogan reads
 * the jj_slogan file instead of the server. get then returns the requested field, or "" when the
 * kind or field is missing, and replace fills placeholders. A test that changes the cache resets
 * the stamp to 0 and waits for a fresh download, so the next test sees the server's texts.
 */
package util.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import android.preference.PreferenceManager;

import me.app.MyApplication;
import me.jiji.JobTest;

public class SloganUtilsTest extends JobTest
{
	/** Within a day of the last download the texts come from the cached file; slots map to their fields. */
	@Test
	public void looksUpCachedTexts()
	{
		// The download started at launch must finish first, so it cannot replace the file written
		// below.
		waitFor( "the start's download", () -> !SloganUtils.get( "weixin_chat", "app", SloganUtils.TYPE_TITLE ).isEmpty() );
		PreferenceManager.getDefaultSharedPreferences( MyApplication.mInstance ).edit().putLong( "last_slogan_download_time", System.currentTimeMillis() ).commit();
		MyApplication.mFileManager.WriteStringToFile( "jj_slogan", "{\"thread\":{\"qq_chat\":{\"title\":\"T\",\"titleUrl\":\"U\",\"content\":\"C\",\"imgUrl\":\"I\"}}}" );
		SloganUtils.downloadSlogan();
		assertEquals( "T", SloganUtils.get( "qq_chat", "thread", SloganUtils.TYPE_TITLE ) );
		assertEquals( "U", SloganUtils.get( "qq_chat", "thread", SloganUtils.TYPE_URL ) );
		assertEquals( "C", SloganUtils.get( "qq_chat", "thread", SloganUtils.TYPE_CONTENT ) );
		assertEquals( "I", SloganUtils.get( "qq_chat", "thread", SloganUtils.TYPE_IMG ) );
		// A field type outside the four known ones gives "".
		assertEquals( "", SloganUtils.get( "qq_chat", "thread", 5 ) );
		// A kind missing from the cache gives "" rather than null.
		assertEquals( "", SloganUtils.get( "weixin_chat", "app", SloganUtils.TYPE_TITLE ) );
		assertNull( SloganUtils.get( "", "thread", SloganUtils.TYPE_TITLE ) );
		PreferenceManager.getDefaultSharedPreferences( MyApplication.mInstance ).edit().putLong( "last_slogan_download_time", 0 ).commit();
		SloganUtils.downloadSlogan();
		waitFor( "the server's texts again", () -> !SloganUtils.get( "weixin_chat", "app", SloganUtils.TYPE_TITLE ).isEmpty() );
	}

	/** Placeholders are filled with the content as typed, '$' and '\' included. */
	@Test
	public void replacesLiterally()
	{
		// The pattern argument is a regular expression, hence the escaped braces. {from} in the
		// default text is left for a later replace.
		String url = SloganUtils.replace( SloganUtils.DEFAULT_THREAD_QQ_CONTENT, "\\{content\\}", "花了$1\\元" );
		url = SloganUtils.replace( url, "\\{thread_id\\}", "42" );
		assertEquals( "花了$1\\元http://app.example/thread/42?f={from}", url );
		// A null template gives null.
		assertNull( SloganUtils.replace( null, "\\{from\\}", "x" ) );
	}
}
