/*
 * Sets the stub server's version and url and checks the update flow. Opening Home shows a JJDialog
 * whose OK button opens the apk url, and checkVersion with true posts a notification carrying that
 * url. checkVersion with false and an older server version shows a toast that the app is current,
 * without a second notice. isNeedUpdate is checked as a part-by-part numeric comparison.
 */
package util.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import me.app.MyApplication;
import me.jiji.HomeActivity;
import me.jiji.JobTest;
import me.jiji.MainActivity;
import me.jiji.R;
import me.jiji.dialog.JJDialog;

public class VersionManagerTest extends JobTest
{
	/**
	 * Home's check offers a newer version, whose button opens its url; checkVersion posts
	 * the notice; asked by hand with an older version it says the app is up to date.
	 */
	@Test
	public void offersNewerVersion() throws Exception
	{
		String url = "http://app.example/jiji-2.0.apk";
		// The stub's version is shared by every test, so the finally block restores it even when
		// an assertion fails.
		sServer.version = "2.0";
		sServer.versionUrl = url;
		try
		{
			logIn();
			Activity main = Robolectric.buildActivity( MainActivity.class ).setup().get();
			Activity home = next( main, HomeActivity.class );
			// The check runs on its own when Home opens, and the newest dialog becomes a JJDialog
			// once it returns.
			waitFor( "the update dialog", () -> ShadowDialog.getLatestDialog() instanceof JJDialog );
			JJDialog dialog = (JJDialog) ShadowDialog.getLatestDialog();
			assertEquals( home.getString( R.string.find_new_version ), text( dialog.getWindow().getDecorView(), R.id.tv_content ) );
			dialog.findViewById( R.id.btn_ok ).performClick();
			Intent open = shadowOf( home ).getNextStartedActivity();
			assertEquals( Intent.ACTION_VIEW, open.getAction() );
			assertEquals( url, open.getDataString() );

			NotificationManager nm = (NotificationManager) home.getSystemService( Context.NOTIFICATION_SERVICE );
			VersionManager.checkVersion( MyApplication.mInstance, true );
			waitFor( "the notice", () -> shadowOf( nm ).size() == 1 );
			Notification notice = shadowOf( nm ).getAllNotifications().get( 0 );
			// The notice's PendingIntent wraps a VIEW intent for the same url.
			assertEquals( url, shadowOf( notice.contentIntent ).getSavedIntent().getDataString() );

			sServer.version = "1.0";
			VersionManager.checkVersion( MyApplication.mInstance, false );
			waitFor( "the toast", () -> ShadowToast.getLatestToast() != null );
			assertEquals( "当前已是最新版本", ( (TextView) ShadowToast.getLatestToast().getView().findViewById( R.id.textview ) ).getText().toString() );
			// Still one notice, so a check that finds no newer version posts none.
			assertEquals( 1, shadowOf( nm ).size() );
		}
		finally
		{
			sServer.version = "1.0";
			sServer.versionUrl = "";
		}
	}

	@Test
	public void comparesVersions()
	{
		// Parts compare as numbers: 10 > 9, so "1.10" counts as newer although it sorts lower as
		// text.
		assertTrue( VersionManager.isNeedUpdate( "1.10", "1.9" ) );
		assertFalse( VersionManager.isNeedUpdate( "1.9", "1.10" ) );
		assertFalse( VersionManager.isNeedUpdate( "1.2", "1.2" ) );
		// The first differing part decides: 2 > 1, whatever follows.
		assertTrue( VersionManager.isNeedUpdate( "2", "1.9.9" ) );
		// When all shared parts are equal, an extra part makes the first argument newer.
		assertTrue( VersionManager.isNeedUpdate( "1.2.1", "1.2" ) );
		assertFalse( VersionManager.isNeedUpdate( "1.2", "1.2.1" ) );
		// Anything is newer than an empty second argument, while an unparseable or empty first
		// argument never asks for an update.
		assertTrue( VersionManager.isNeedUpdate( "1.0", "" ) );
		assertFalse( VersionManager.isNeedUpdate( "1.x", "1.0" ) );
		assertFalse( VersionManager.isNeedUpdate( "", "1.0" ) );
	}
}
