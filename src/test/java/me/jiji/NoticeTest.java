/*
 * Tests NoticeActivity with notices that the server makes when another person votes on or comments
 * on the main account's thread or post. Each test first builds that activity over HTTP, then opens
 * the list and compares its rows, read with JijiListTest.rows. The rows end with the closing row,
 * or show only the empty hint.
 */
package me.jiji;

import static me.jiji.JijiListTest.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import server.StubServer;

/**
 * The notices, opened from Home's left button.
 */
public class NoticeTest extends JobTest
{
	@Test
	public void tappingAnUnreadNoticeReadsItAndOpensItsThread() throws Exception
	{
		String[] me = logIn();
		String[] other = newPerson( 39.999, 116.326 );
		call( me[0], "/thread/create.json?content=noticed&lat=39.999&lng=116.326" );
		int thread = sServer.threads().size();
		call( other[0], "/thread/karmaUp.json?thread_id=" + thread );
		// One vote and one comment give the two counts in the row, "|1|1".
		call( other[0], "/post/create.json?content=hello&thread_id=" + thread );

		// With an account logged in, MainActivity goes straight to Home.
		HomeActivity home = next( Robolectric.buildActivity( MainActivity.class ).setup().get(), HomeActivity.class );
		tapButtonIn( home.findViewById( R.id.navi_bar ).findViewById( R.id.left_layout ) );
		NoticeActivity notices = next( home, NoticeActivity.class );
		ListView lv = notices.mListView;
		waitFor( "the notice", () -> rows( lv ).equals( List.of( "你的叽叽「noticed」有新动态|1|1", "没有更多了" ) ) );

		// Positions count the list's header view, so with one header position 1 is the first
		// notice, which rows shows at index 0.
		lv.performItemClick( lv.getAdapter().getView( 1, null, lv ), 1, 0 );
		Intent detail = shadowOf( notices ).getNextStartedActivity();
		assertEquals( JijiDetailActivity.class.getName(), detail.getComponent().getClassName() );
		assertEquals( thread, detail.getIntExtra( "id", 0 ) );
		// The poi extra is JSON whose lat must equal the thread's encLat on the server.
		assertEquals( sServer.threads().get( thread - 1 ).encLat, new org.json.JSONObject( detail.getStringExtra( "poi" ) ).getString( "lat" ) );
		// Marking the notice read is a request, so the wait is on the server's record; after it
		// the row shows no new activity.
		waitFor( "read on the server", () -> sServer.notices( Integer.parseInt( me[1] ) ).get( 0 ).readed );
		assertEquals( "你的叽叽「noticed」有新动态|没有新动态", rows( lv ).get( 0 ) );
	}

	/** A comment's notice counts its own votes, a read one says so, and no notice shows a hint. */
	@Test
	public void rowsFollowTheNoticeKind() throws Exception
	{
		String[] me = logIn();
		String[] other = newPerson( 39.999, 116.326 );
		call( other[0], "/thread/create.json?content=theirs&lat=39.999&lng=116.326" );
		int thread = sServer.threads().size();
		call( me[0], "/post/create.json?content=myComment&thread_id=" + thread );
		// The post count is the id of the comment just made, which gets one down vote.
		call( other[0], "/post/karmaDown.json?post_id=" + sServer.posts().size() );
		call( me[0], "/thread/create.json?content=seen&lat=39.999&lng=116.326" );
		call( other[0], "/thread/karmaUp.json?thread_id=" + sServer.threads().size() );
		// get(0) is taken to be the notice for "seen", which the next call marks read.
		StubServer.Notice seen = sServer.notices( Integer.parseInt( me[1] ) ).get( 0 );
		call( me[0], "/notification/read.json?id=" + seen.id );

		Activity host = Robolectric.buildActivity( Activity.class ).setup().get();
		NoticeActivity.launch( host );
		NoticeActivity notices = next( host, NoticeActivity.class );
		ListView lv = notices.mListView;
		waitFor( "the notices", () -> rows( lv ).size() == 3 );
		// Newest first: the read thread notice, then the comment's notice with its single vote,
		// then the closing row.
		assertEquals( List.of( "你的叽叽「seen」有新动态|没有新动态", "你的评论「myComment」有新动态|1", "没有更多了" ), rows( lv ) );

		// A new person has no notices, so the second list shows only the empty hint.
		logIn();
		NoticeActivity.launch( host );
		// next consumed the first intent, so this one reads the second launch from the same host.
		NoticeActivity none = next( host, NoticeActivity.class );
		waitFor( "the empty hint", () -> rows( none.mListView ).equals( List.of( "你还没有新的消息，去叽叽几句吧" ) ) );
	}
}
