/*
 * Exercises the post dialog opened from Home and the standalone post screen against the stub
 * server. The checks cover the word counter, refusal toasts, draft keeping, the location switch,
 * and both successful and failed sends. Each test records sServer.threads().size() before acting,
 * so it can show that refused sends add nothing and a good send adds exactly one. withoutServer
 * runs a block with the server unreachable to force the failure path. open() is shared: it taps
 * Home's right button and returns the dialog that appears.
 */
package me.jiji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;

import me.data.Common;
import me.data.Data;
import me.jiji.dialog.GPSAlertDialog;
import me.jiji.dialog.PostNewJijiDialog;
import server.StubServer;

/**
 * Posting a thread, from Home's right button (PostNewJijiDialog) and on PostNewJijiActvity.
 */
public class PostTest extends JobTest
{
	/**
	 * One wide character more than the 140 limit, so the counter reads -1 for this text.
	 */
	static final String TOO_LONG = "长".repeat( 141 );

	/**
	 * The counter counts down from 140 with wide characters double; empty text and more than 140
	 * are refused; a closed draft comes back; the switch sends show_poi 0; the thread is posted
	 * and heads Latest; a failed send keeps the text as the draft.
	 */
	@Test
	public void postFromHome() throws Exception
	{
		// A location fix is set up front; compare locationOff, where no provider is enabled and
		// nothing is posted.
		setFix( 30.5000, 114.3000 );
		logIn();
		HomeActivity home = next( Robolectric.buildActivity( MainActivity.class ).setup().get(), HomeActivity.class );
		ListDataFragment latest = (ListDataFragment) home.getFragment( 0 );
		// The test waits for Latest's first load to settle (EMPTY or beyond) so the later check
		// for the new thread at the top doesn't race it.
		waitFor( "Latest", () -> latest.mData.GetStatus() >= Data.STATUS_EMPTY );
		// Refused sends must leave this count unchanged, and the accepted post lands at this
		// index.
		int threads = sServer.threads().size();

		Dialog dialog = open( home );
		View root = dialog.getWindow().getDecorView();
		EditText content = (EditText) dialog.findViewById( R.id.et_content );
		assertEquals( "140", text( root, R.id.tv_word_count ) );
		content.setText( "ab中文" );
		// Each wide character takes one from 140 and two narrow ones take one together: 140 - (1 +
		// 2) = 137.
		assertEquals( "137", text( root, R.id.tv_word_count ) );
		content.setText( "" );
		// In the dialog, an empty send is refused with a toast; on the activity it is ignored
		// silently (see activity()).
		tapButtonIn( dialog.findViewById( R.id.right_layout ) );
		assertEquals( "你没说话，说点什么再发布", toast() );
		content.setText( TOO_LONG );
		assertEquals( "-1", text( root, R.id.tv_word_count ) );
		tapButtonIn( dialog.findViewById( R.id.right_layout ) );
		assertEquals( "亲，你的叽叽太长了！限140字。", toast() );
		assertEquals( threads, sServer.threads().size() );
		content.setText( "楼下新开了一家面馆" );
		// The left button closes the dialog, and the text stays as a draft, which the reopened
		// dialog shows.
		tapButtonIn( dialog.findViewById( R.id.left_layout ) );
		assertFalse( dialog.isShowing() );

		Dialog again = open( home );
		assertEquals( "楼下新开了一家面馆", text( again.getWindow().getDecorView(), R.id.et_content ) );
		// One tap on the location button is what makes the post carry show_poi 0.
		again.findViewById( R.id.btn_location ).performClick();
		tapButtonIn( again.findViewById( R.id.right_layout ) );
		waitFor( "the post", () -> !again.isShowing() );
		assertEquals( "发送成功", toast() );
		StubServer.Jiji posted = sServer.threads().get( threads );
		assertEquals( "楼下新开了一家面馆", posted.content );
		assertEquals( 0, posted.showPoi );
		// The new thread must become the first row of Latest, not merely appear in the server's
		// list.
		waitFor( "the new thread in Latest", () -> HomeTest.rows( latest.mListView ).indexOf( posted.content ) == 0 );

		Dialog failed = open( home );
		( (EditText) failed.findViewById( R.id.et_content ) ).setText( "面馆明天开张" );
		withoutServer( () -> {
			tapButtonIn( failed.findViewById( R.id.right_layout ) );
			waitFor( "the failure", () -> !failed.isShowing() );
		} );
		assertEquals( "发送失败", toast() );
		// After the failed send, the text comes back as the draft in a newly opened dialog.
		assertEquals( "面馆明天开张", text( open( home ).getWindow().getDecorView(), R.id.et_content ) );
	}

	/**
	 * With location off, the dialog opens with the alert, and sending shows it again and posts
	 * nothing.
	 */
	@Test
	public void locationOff() throws Exception
	{
		logIn();
		HomeActivity home = next( Robolectric.buildActivity( MainActivity.class ).setup().get(), HomeActivity.class );
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService( Context.LOCATION_SERVICE );
		// With both GPS and network disabled, the app sees location as off.
		shadowOf( lm ).setProviderEnabled( LocationManager.GPS_PROVIDER, false );
		shadowOf( lm ).setProviderEnabled( LocationManager.NETWORK_PROVIDER, false );
		int threads = sServer.threads().size();

		Dialog dialog = open( home );
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Opening shows two dialogs, the GPS alert and then the post dialog on top, so the alert
		// is the second from last.
		assertTrue( shown.get( shown.size() - 2 ) instanceof GPSAlertDialog );
		( (EditText) dialog.findViewById( R.id.et_content ) ).setText( "没有位置" );
		tapButtonIn( dialog.findViewById( R.id.right_layout ) );
		// Sending brings the alert up again instead of posting, which the unchanged count
		// confirms.
		assertTrue( ShadowDialog.getLatestDialog() instanceof GPSAlertDialog );
		assertEquals( threads, sServer.threads().size() );
	}

	/**
	 * PostNewJijiActvity: empty text is ignored without a word, more than 140 is refused, back keeps
	 * the draft, and sending posts it with the switch's show_poi and closes the screen; a later fix
	 * posts nothing more, and a failed send keeps the text as the draft.
	 */
	@Test
	public void activity() throws Exception
	{
		logIn();
		PostNewJijiActvity first = Robolectric.buildActivity( PostNewJijiActvity.class ).setup().get();
		EditText content = (EditText) first.findViewById( R.id.et_content );
		tapButtonIn( first.findViewById( R.id.right_layout ) );
		// An empty send on the activity produces neither a toast nor a dialog.
		assertNull( ShadowToast.getLatestToast() );
		assertTrue( ShadowDialog.getShownDialogs().isEmpty() );
		content.setText( TOO_LONG );
		tapButtonIn( first.findViewById( R.id.right_layout ) );
		assertEquals( "亲！你的叽叽太长了！", toast() );
		content.setText( "操场边的樱花开了" );
		// Back finishes the screen but keeps the draft, which the next screen loads.
		first.onBackPressed();
		assertTrue( first.isFinishing() );

		int threads = sServer.threads().size();
		PostNewJijiActvity second = Robolectric.buildActivity( PostNewJijiActvity.class ).setup().get();
		View root = second.findViewById( android.R.id.content );
		assertEquals( "操场边的樱花开了", text( root, R.id.et_content ) );
		// Eight wide characters: 140 - 8 = 132.
		assertEquals( "132", text( root, R.id.tv_word_count ) );
		second.findViewById( R.id.btn_location ).performClick();
		tapButtonIn( second.findViewById( R.id.right_layout ) );
		waitFor( "the post", () -> second.isFinishing() );
		assertEquals( "发送成功", toast() );
		assertEquals( "操场边的樱花开了", sServer.threads().get( threads ).content );
		assertEquals( 0, sServer.threads().get( threads ).showPoi );
		// a later fix posts nothing more
		boolean[] fixed = { false };
		// This listener fires on the GPS service's next fix. Once pending requests are drained,
		// the count must still be one more than before, so the arriving fix doesn't send the post
		// again.
		Common.GetSingletonsInstance().mGPSService.addListener( c -> fixed[0] = true );
		waitFor( "the next fix", () -> fixed[0] );
		waitForRequests();
		assertEquals( threads + 1, sServer.threads().size() );

		PostNewJijiActvity failed = Robolectric.buildActivity( PostNewJijiActvity.class ).setup().get();
		( (EditText) failed.findViewById( R.id.et_content ) ).setText( "樱花谢了" );
		withoutServer( () -> {
			tapButtonIn( failed.findViewById( R.id.right_layout ) );
			waitFor( "the failure", () -> failed.isFinishing() );
		} );
		assertEquals( "发送失败", toast() );
		// A fresh screen shows the failed text as its draft.
		assertEquals( "樱花谢了", text( Robolectric.buildActivity( PostNewJijiActvity.class ).setup().get().findViewById( android.R.id.content ), R.id.et_content ) );
	}

	/** Taps Home's right button and returns the post dialog it shows. */
	static Dialog open( HomeActivity home )
	{
		tapButtonIn( home.findViewById( R.id.right_layout ) );
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog must be a PostNewJijiDialog and already showing, otherwise callers would be
		// handed some other dialog.
		assertTrue( dialog instanceof PostNewJijiDialog && dialog.isShowing() );
		return dialog;
	}
}
