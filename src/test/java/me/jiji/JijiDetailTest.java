/*
 * Tests the thread detail screen against the stub server with a fixed location. Threads, comments
 * and votes are set up by API calls; open taps a row on Home's Latest list, builds the detail
 * activity from the started intent and waits until the shared MainActivity.mapHeader shows the
 * thread. Rows are found through find, which scrolls the list position by position, and server
 * effects are read back through sServer's threads, posts, reports and notices.
 */
package me.jiji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import me.data.ListData;
import me.jiji.dialog.ShareDialog;
import server.StubServer;
import util.misc.Rsa;

/**
 * The thread detail screen (JijiDetailActivity) opened from a row of Home's Latest tab.
 */
public class JijiDetailTest extends JobTest
{
	@Test
	public void threadFromRow() throws Exception
	{
		// The fix sits next to the thread so that it is listed on Home's Latest tab.
		setFix( 29.5601, 106.5501 );
		String[] me = logIn();
		String[] other = newPerson( 29.56, 106.55 );
		call( other[0], "/thread/create.json?content=detailother&lat=29.56&lng=106.55&show_poi=1" );
		StubServer.Jiji t = thread( "detailother" );
		call( other[0], "/post/create.json?content=theircomment&thread_id=" + t.id );
		call( me[0], "/post/create.json?content=mycomment&thread_id=" + t.id );
		HomeActivity home = home();
		JijiDetailActivity detail = open( home, "detailother" ).get();
		ListView list = list( detail.findViewById( R.id.listview ) );
		waitFor( "the comments", () -> find( list, "mycomment" ) != null );
		View h = MainActivity.mapHeader;
		assertEquals( "detailother", text( h, R.id.tv_content ) );
		// The time text of a fresh thread: 刚刚 or a count of seconds.
		assertTrue( text( h, R.id.tv_time ).matches( "刚刚|\\d+秒前" ) );
		assertEquals( "0", text( h, R.id.tv_score_up ) );
		// Both comments count, theirs and mine.
		assertEquals( "2条回复", text( h, R.id.tv_comment_count ) );
		MapView map = h.findViewById( R.id.mapview );
		// Coordinates in microdegrees: 29.56 becomes 29560000 and 106.55 becomes 106550000; the
		// map centre must equal that point converted from GCJ to Baidu coordinates.
		GeoPoint at = CoordinateConvert.fromGcjToBaidu( new GeoPoint( 29560000, 106550000 ) );
		assertEquals( at.getLatitudeE6(), map.getMapCenter().getLatitudeE6() );
		assertEquals( at.getLongitudeE6(), map.getMapCenter().getLongitudeE6() );
		// The map carries exactly one overlay.
		assertEquals( 1, map.getOverlays().size() );
		// Older comment first: theircomment was posted before mycomment.
		assertTrue( list.getPositionForView( find( list, "theircomment" ) ) < list.getPositionForView( find( list, "mycomment" ) ) );

		h.findViewById( R.id.img_up ).performClick();
		waitFor( "the thread's vote", () -> "1".equals( text( h, R.id.tv_score_up ) ) );
		assertEquals( 1, t.karmaUp );
		find( list, "theircomment" ).findViewById( R.id.img_down ).performClick();
		waitFor( "the comment's vote", () -> "-1".equals( text( find( list, "theircomment" ), R.id.tv_score ) ) );
		longClick( list, find( list, "mycomment" ) );
		// Item 0 of the long-press menu deletes one's own comment.
		shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).clickOnItem( 0 );
		waitFor( "my comment gone", () -> find( list, "mycomment" ) == null );
		assertTrue( post( "mycomment" ).deleted );
		// the redrawn list keeps the vote's score
		assertEquals( "-1", text( find( list, "theircomment" ), R.id.tv_score ) );
		// On someone else's comment, item 0 reports it instead, confirmed by a toast.
		longClick( list, find( list, "theircomment" ) );
		shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).clickOnItem( 0 );
		waitFor( "the comment's report", () -> reported( "post", post( "theircomment" ).id ) && "举报成功".equals( toast() ) );

		EditText et = detail.findViewById( R.id.et_input );
		// Counted before sending, so the later posts + 1 shows that neither the empty send nor the
		// 141-character one created a post.
		int posts = sServer.posts().size();
		detail.findViewById( R.id.btn_send ).performClick();
		// 141 characters, one over the 140 limit the toast names.
		et.setText( "长".repeat( 141 ) );
		detail.findViewById( R.id.btn_send ).performClick();
		assertEquals( "亲，你的叽叽太长了！限140字。", toast() );
		et.setText( "newcomment" );
		detail.findViewById( R.id.btn_send ).performClick();
		waitFor( "the new comment", () -> find( list, "newcomment" ) != null );
		assertEquals( posts + 1, sServer.posts().size() );
		// Floor 3, as the deleted mycomment keeps floor 2.
		assertEquals( "3楼", text( find( list, "newcomment" ), R.id.tv_floor ) );
		// A sent comment clears the input.
		assertEquals( "", et.getText().toString() );
		// The thread owner's notice for the thread itself (post null) counts 2 new comments,
		// mycomment and newcomment from the main account.
		assertEquals( 2, sServer.notices( Integer.parseInt( other[1] ) ).stream().filter( n -> n.jiji == t && n.post == null ).findFirst().get().postDiff );

		tapButtonIn( detail.findViewById( R.id.right_layout ) );
		Dialog menu = ShadowDialog.getLatestDialog();
		// On someone else's thread the menu's btn_report reads 举报.
		assertEquals( "举报", text( menu.getWindow().getDecorView(), R.id.btn_report ) );
		menu.findViewById( R.id.btn_report ).performClick();
		waitFor( "the thread's report", () -> reported( "thread", t.id ) );
		h.findViewById( R.id.btn_call_friend ).performClick();
		// btn_call_friend in the header opens the share dialog.
		assertTrue( ShadowDialog.getLatestDialog() instanceof ShareDialog && ShadowDialog.getLatestDialog().isShowing() );
	}

	/**
	 * Your own thread: an unsent comment is kept as a draft; the menu deletes the thread, which
	 * closes the screen and refreshes the list; the deleted thread then opens on the error text.
	 */
	@Test
	public void draftAndDeleteOwnThread() throws Exception
	{
		setFix( 34.2601, 108.9401 );
		String[] me = logIn();
		call( me[0], "/thread/create.json?content=detailmine&lat=34.26&lng=108.94" );
		HomeActivity home = home();
		ListView rows = list( home.getWindow().getDecorView() );
		// The controller is kept so the test can destroy the screen as the system would.
		ActivityController<JijiDetailActivity> c = open( home, "detailmine" );
		( (EditText) c.get().findViewById( R.id.et_input ) ).setText( "my draft" );
		tapButtonIn( c.get().findViewById( R.id.left_layout ) );
		// left_layout is the title bar's back button; it finishes the screen.
		assertTrue( c.get().isFinishing() );
		c.pause().stop().destroy();
		// Destroying the screen empties the shared header.
		assertEquals( "", text( MainActivity.mapHeader, R.id.tv_content ) );

		c = open( home, "detailmine" );
		JijiDetailActivity detail = c.get();
		Intent started = detail.getIntent();
		EditText input = detail.findViewById( R.id.et_input );
		// The draft typed before closing comes back when the thread opens again.
		assertEquals( "my draft", input.getText().toString() );
		// a refresh keeps what is typed since
		input.setText( "my draft, longer" );
		detail.mData.Refresh( 0 );
		waitFor( "the refresh", () -> !detail.mData.IsOperation( ListData.LIST_OPERATION_REFRESH ) );
		assertEquals( "my draft, longer", input.getText().toString() );
		tapButtonIn( detail.findViewById( R.id.right_layout ) );
		// On one's own thread the same btn_report deletes, after a confirming alert.
		ShadowDialog.getLatestDialog().findViewById( R.id.btn_report ).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
		waitFor( "the screen closing", () -> detail.isFinishing() );
		assertTrue( thread( "detailmine" ).deleted );
		// The screen reports RESULT_OK so the list it came from can refresh.
		assertEquals( Activity.RESULT_OK, shadowOf( detail ).getResultCode() );
		c.pause().stop().destroy();
		// Home gets the result with the intent that started the screen, which makes it reload
		// without the thread.
		shadowOf( home ).receiveResult( started, Activity.RESULT_OK, null );
		waitFor( "the list without it", () -> row( rows, "detailmine" ) == null );

		// Opening the same intent again loads a thread the server has deleted.
		JijiDetailActivity gone = Robolectric.buildActivity( JijiDetailActivity.class, started ).setup().get();
		waitFor( "the error", () -> gone.findViewById( R.id.layout_error ).getVisibility() == View.VISIBLE );
		assertEquals( "该叽叽已被删除", text( gone.findViewById( R.id.main ), R.id.tv_msg ) );
		// Neither the comment list nor the input is shown, only the error.
		assertTrue( !list( gone.findViewById( R.id.listview ) ).isShown() && !gone.findViewById( R.id.et_input ).isShown() );
	}

	/** A vote the server refuses (a second one) shows its error and leaves the score. */
	@Test
	public void refusedVoteKeepsScore() throws Exception
	{
		setFix( 36.0601, 120.3801 );
		String[] me = logIn();
		JSONObject th = call( me[0], "/thread/create.json?content=detailvoted&lat=36.06&lng=120.38" ).getJSONObject( "result" ).getJSONObject( "thread" );
		Activity main = Robolectric.buildActivity( MainActivity.class ).setup().get();
		// Launched directly with the thread's id and its poi as JSON text, without going through
		// Home.
		JijiDetailActivity.launch( main, th.getInt( "id" ), th.getJSONObject( "poi" ).toString() );
		next( main, JijiDetailActivity.class );
		View h = MainActivity.mapHeader;
		waitFor( "the header", () -> "detailvoted".equals( text( h, R.id.tv_content ) ) );
		// The main account votes down first through the API, so the app's up-vote is a second vote
		// and the server refuses it.
		call( me[0], "/thread/karmaDown.json?thread_id=" + th.getInt( "id" ) );
		h.findViewById( R.id.img_up ).performClick();
		waitFor( "the refusal", () -> "你已经投过票了".equals( toast() ) );
		assertEquals( "0", text( h, R.id.tv_score_up ) );
		// Neither the screen nor the server counts the refused vote.
		assertEquals( 0, thread( "detailvoted" ).karmaUp );
	}

	/** The poi the server encrypts with its private key decrypts with the app's public key. */
	@Test
	public void rsaDecryptsServerPoi() throws Exception
	{
		String[] p = newPerson( 39.999, 116.326 );
		JSONObject poi = call( p[0], "/thread/create.json?content=rsapoi&lat=39.9991&lng=116.3262" ).getJSONObject( "result" ).getJSONObject( "thread" ).getJSONObject( "poi" );
		// The server sends lat and lng encrypted; the public key gives back the posted text
		// exactly.
		assertEquals( "39.9991", Rsa.decryptByPublic( poi.getString( "lat" ) ) );
		assertEquals( "116.3262", Rsa.decryptByPublic( poi.getString( "lng" ) ) );
		// Text the public key cannot decrypt yields null rather than throwing.
		assertNull( Rsa.decryptByPublic( "MTE2LjMyNjI=" ) );
	}

	/** MainActivity for the logged-in account, and the Home screen it opens. */
	static HomeActivity home()
	{
		return next( Robolectric.buildActivity( MainActivity.class ).setup().get(), HomeActivity.class );
	}

	/** Taps the row showing the content in the first list of from, and opens the detail screen it starts. */
	static ActivityController<JijiDetailActivity> open( Activity from, String content )
	{
		ListView rows = list( from.getWindow().getDecorView() );
		// Rows load after the screen opens, so wait until the row can be found.
		waitFor( "the row " + content, () -> find( rows, content ) != null );
		View r = find( rows, content );
		int pos = rows.getPositionForView( r );
		// The click goes through the list with the row's position and id, as the item click
		// listener would get them.
		rows.performItemClick( r, pos, rows.getItemIdAtPosition( pos ) );
		// The started intent is consumed here, checked, then used to build the detail screen.
		Intent intent = shadowOf( from ).getNextStartedActivity();
		assertEquals( JijiDetailActivity.class.getName(), intent.getComponent().getClassName() );
		ActivityController<JijiDetailActivity> c = Robolectric.buildActivity( JijiDetailActivity.class, intent ).setup();
		// The header is shared, so the screen counts as open once it shows this content.
		waitFor( "the header", () -> content.equals( text( MainActivity.mapHeader, R.id.tv_content ) ) );
		return c;
	}

	public static boolean reported( String kind, int id )
	{
		// Matches both the kind, thread or post, and the object id.
		return sServer.reports().stream().anyMatch( r -> r.kind.equals( kind ) && r.objectId == id );
	}

	/** Long-presses a row as the list reports it to its listener. */
	public static void longClick( ListView list, View row )
	{
		int pos = list.getPositionForView( row );
		// Calls the long-click listener directly with the row's position and id, not through a
		// touch.
		list.getOnItemLongClickListener().onItemLongClick( list, row, pos, list.getItemIdAtPosition( pos ) );
	}

	/** The row showing the content, scrolling the list down to it as a user would; null if none. */
	public static View find( ListView list, String content )
	{
		View v = row( list, content );
		// Tries each position from the top, idling the main looper so the list lays out the
		// scrolled rows, and stops at the first match; after the last position it returns null.
		for ( int p = 0; v == null && p < list.getCount(); p++ )
		{
			list.setSelection( p );
			shadowOf( Looper.getMainLooper() ).idle();
			v = row( list, content );
		}
		return v;
	}

	/** The shown row whose tv_content has the text. */
	public static View row( ListView list, String content )
	{
		for ( int i = 0; i < list.getChildCount(); i++ )
		{
			TextView t = list.getChildAt( i ).findViewById( R.id.tv_content );
			// contentEquals compares the text as a CharSequence, so styled text still matches.
			if ( t != null && content.contentEquals( t.getText() ) )
				return list.getChildAt( i );
		}
		return null;
	}

	/** The first ListView in the tree (on Home, the Latest tab's). */
	public static ListView list( View v )
	{
		if ( v instanceof ListView )
			return (ListView) v;
		// Depth-first in child order, so the first ListView found wins.
		for ( int i = 0; v instanceof ViewGroup && i < ( (ViewGroup) v ).getChildCount(); i++ )
		{
			ListView l = list( ( (ViewGroup) v ).getChildAt( i ) );
			if ( l != null )
				return l;
		}
		return null;
	}

	public static StubServer.Jiji thread( String content )
	{
		// The first thread with exactly this content, or null; tests use distinct contents to tell
		// threads apart.
		return sServer.threads().stream().filter( t -> t.content.equals( content ) ).findFirst().orElse( null );
	}

	static StubServer.Post post( String content )
	{
		// The same lookup for comments.
		return sServer.posts().stream().filter( o -> o.content.equals( content ) ).findFirst().orElse( null );
	}
}
