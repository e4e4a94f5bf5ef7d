/*
 * Checks the unread-count badge in two ways. End to end, a second person replies to this person's
 * thread, the server then reports one unread, and MyApplication.activateMe brings it to Home's
 * tv_unread. Directly, MessageBadgeView instances registered with alloc show the total they are
 * given through mMessageNumber.setNotification, and dealloc lets one go.
 */
package me.jiji.view;

import static org.junit.Assert.assertEquals;

import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.view.View;

import me.app.MyApplication;
import me.data.Common;
import me.jiji.HomeActivity;
import me.jiji.JobTest;
import me.jiji.MainActivity;
import me.jiji.R;
import util.misc.JsonUtils;

public class MessageBadgeTest extends JobTest
{
	/** activateMe brings the unread count and the person; Home's badge shows it and hides at 0. */
	@Test
	public void homeBadgeFollowsUnreadCount() throws Exception
	{
		String[] me = logIn();
		int id = call( me[0], "/thread/create.json?lat=39.999&lng=116.326&content=" + URLEncoder.encode( "角标E", "UTF-8" ) )
				.getJSONObject( "result" ).getJSONObject( "thread" ).getInt( "id" );
		// A reply from another person at the same spot gives this person one notification.
		call( newPerson( 39.999, 116.326 )[0], "/post/create.json?thread_id=" + id + "&content=" + URLEncoder.encode( "回复E", "UTF-8" ) );
		Activity main = Robolectric.buildActivity( MainActivity.class ).setup().get();
		Activity home = next( main, HomeActivity.class );
		View badge = home.findViewById( R.id.tv_unread );

		MyApplication.activateMe();
		waitFor( "the badge", () -> badge.getVisibility() == View.VISIBLE );
		assertEquals( "1", text( home.getWindow().getDecorView(), R.id.tv_unread ) );
		// activateMe also reloads the person, whose person_id must match the one logged in.
		assertEquals( me[1], "" + JsonUtils.getInteger( Common.GetSingletonsInstance().me.getData(), "person_id", 0 ) );

		// Marks everything read on the server; the badge changes only on the next activateMe.
		call( me[0], "/notification/readAll.json" );
		MyApplication.activateMe();
		// At zero the badge becomes INVISIBLE rather than GONE.
		waitFor( "the badge to hide", () -> badge.getVisibility() == View.INVISIBLE );
	}

	/** The badge caps at "99+", is empty at 0, and one badge let go leaves the others counting. */
	@Test
	public void badgeShowsTotal() throws Exception
	{
		MessageBadgeView gone = new MessageBadgeView( RuntimeEnvironment.getApplication() );
		MessageBadgeView badge = new MessageBadgeView( RuntimeEnvironment.getApplication() );
		gone.alloc();
		badge.alloc();
		// 90 + 10 = 100, which is above 99, so the badge shows "99+".
		Common.GetSingletonsInstance().mMessageNumber.setNotification( new JSONObject( "{\"notification\":90,\"message\":10}" ) );
		assertEquals( "99+", badge.textView.getText().toString() );
		gone.dealloc();
		// After gone is let go, badge must still update. Here 3 is notification 2 plus comment 1,
		// so feed 5 does not add to the total.
		Common.GetSingletonsInstance().mMessageNumber.setNotification( new JSONObject( "{\"notification\":2,\"comment\":1,\"feed\":5}" ) );
		assertEquals( "3", badge.textView.getText().toString() );
		Common.GetSingletonsInstance().mMessageNumber.setNotification( new JSONObject( "{}" ) );
		// An empty object counts as 0, and the badge text is then empty.
		assertEquals( "", badge.textView.getText().toString() );
	}
}
