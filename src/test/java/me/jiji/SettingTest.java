/*
 * Covers the settings screen, More, and the contact, agreement and score screens. It seeds state
 * through server calls, then reads both the screens and the stub server's records (a person's push
 * flags, notices) to prove each tap took effect. Screens start through each class's static
 * launch(Context), which open() finds by reflection. assertLinks checks the intent each tap
 * starts, and on() reads SlipButton's private mChecked field because the switch exposes its state
 * only by drawing it. me[0] serves as the auth token and me[1] as the person id in text.
 */
package me.jiji;

import static me.jiji.JijiListTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import me.app.MyApplication;
import me.data.Common;
import me.jiji.dialog.InviteOpenDialog;
import me.jiji.dialog.ShareDialog;
import me.jiji.view.SlipButton;
import server.StubServer;

/**
 * Settings, More, and the contact, agreement and score screens.
 */
public class SettingTest extends JobTest
{
	@Test
	public void switchesFollowAndFlipThePushFlags() throws Exception
	{
		String[] me = logIn();
		// One toggle before opening the screen, so the switches start from a non-default set of
		// flags.
		call( me[0], "/person/togglePush.json?flag=4" );
		SettingActivity settings = open( SettingActivity.class );
		// The screen fills the switches from the server, so the test waits for the first one
		// before checking the rest.
		waitFor( "the flags", () -> on( settings, R.id.slipbutton1 ) );
		assertTrue( !on( settings, R.id.slipbutton2 ) && on( settings, R.id.slipbutton3 ) );
		// Each tap must leave the stored flags at exactly the value paired with it; every value
		// builds on the previous tap, so the order matters.
		int[][] flips = { { R.id.slipbutton1, 0x20 }, { R.id.slipbutton2, 0x24 }, { R.id.slipbutton3, 0x04 } };
		for ( int[] flip : flips )
		{
			settings.findViewById( flip[0] ).performClick();
			waitFor( "push " + flip[1], () -> person( me ).push == flip[1] );
		}
	}

	/** "Set all read" and "clear all" act on the server and refresh the open notices; the score; the links. */
	@Test
	public void settingsActOnNoticesAndOpenTheirScreens() throws Exception
	{
		String[] me = logIn();
		call( me[0], "/thread/create.json?content=scored&lat=39.999&lng=116.326" );
		call( newPerson( 39.999, 116.326 )[0], "/thread/karmaUp.json?thread_id=" + sServer.threads().size() );
		MyApplication.activateMe();
		waitFor( "me", () -> Common.GetSingletonsInstance().me.getData() != null );
		NoticeActivity notices = open( NoticeActivity.class );
		ListView lv = notices.mListView;
		// The notice row shows its text and an unread count of 1.
		waitFor( "the notice", () -> rows( lv ).get( 0 ).equals( "你的叽叽「scored」有新动态|1" ) );

		SettingActivity settings = open( SettingActivity.class );
		// The single upvote makes my score 1.
		assertEquals( "我的叽分：1", text( settings.getWindow().getDecorView(), R.id.tv_my_score ) );
		settings.findViewById( R.id.tv_set_read ).performClick();
		// The already open notice list refreshes on its own; once the notice is read, its count
		// cell shows the no-news text, and the server's record is marked readed.
		waitFor( "all read", () -> rows( lv ).get( 0 ).equals( "你的叽叽「scored」有新动态|没有新动态" ) );
		assertTrue( sServer.notices( Integer.parseInt( me[1] ) ).get( 0 ).readed );
		settings.findViewById( R.id.tv_clear_all ).performClick();
		// After clearing, only the empty-hint row remains, and the server holds no notices for me.
		waitFor( "all cleared", () -> rows( lv ).equals( List.of( "你还没有新的消息，去叽叽几句吧" ) ) );
		assertTrue( sServer.notices( Integer.parseInt( me[1] ) ).isEmpty() );

		settings.findViewById( R.id.tv_invite_friend ).performClick();
		assertTrue( ShadowDialog.getLatestDialog() instanceof InviteOpenDialog );
		settings.findViewById( R.id.tv_share ).performClick();
		assertTrue( ShadowDialog.getLatestDialog() instanceof ShareDialog );
		// Numbers in the screen list stand for JijiListActivity with that list type; classes stand
		// for themselves.
		assertLinks( settings, new int[] { R.id.tv_my_recent_jiji, R.id.tv_my_hottest_jiji, R.id.tv_modify_identity, R.id.tv_agreement, R.id.tv_contain_us },
				JijiListActivity.LIST_TYPE_MY_RECENT, JijiListActivity.LIST_TYPE_MY_HOTTEST, ChooseOccupationActivity.class, HelpActivity.class, ContactActivity.class );
	}

	/** A refusal shows the server's words and leaves the notices as they are. */
	@Test
	public void refusedNoticeActionsShowTheServersError() throws Exception
	{
		logIn();
		SettingActivity settings = open( SettingActivity.class );
		// After the account is reset to the token "expired", both actions must show the server's
		// refusal text as a toast.
		Common.GetSingletonsInstance().getAccount().reset( "expired", 1 );
		for ( int id : new int[] { R.id.tv_set_read, R.id.tv_clear_all } )
		{
			// Clearing toasts first makes the wait see this tap's toast, not the one left by the
			// previous tap.
			ShadowToast.reset();
			settings.findViewById( id ).performClick();
			waitFor( "the refusal", () -> "请先登录".equals( ShadowToast.getTextOfLatestToast() ) );
		}
	}

	/** More's links, its place rows from the server, its push switch and its unread tip. */
	@Test
	public void moreShowsPlacesUnreadTipAndLinks() throws Exception
	{
		String[] me = logIn();
		call( me[0], "/thread/create.json?content=tipped&lat=39.999&lng=116.326" );
		// A downvote also produces a notice, which More shows as its unread tip.
		call( newPerson( 39.999, 116.326 )[0], "/thread/karmaDown.json?thread_id=" + sServer.threads().size() );
		MyApplication.activateMe();
		waitFor( "me", () -> Common.GetSingletonsInstance().me.getData() != null );

		MoreActivity more = null;
		// More is opened twice; both visits must fill the place rows (at most one StubServer.PAGE
		// of places) and show the push switch on. more keeps the last visit.
		for ( int visit = 0; visit < 2; visit++ )
		{
			// The lambda can't capture more because it is reassigned, so shown holds this visit's
			// screen.
			MoreActivity shown = more = open( MoreActivity.class );
			ViewGroup places = (ViewGroup) more.findViewById( R.id.layout_place );
			waitFor( "the place rows, visit " + visit, () -> places.getChildCount() == Math.min( StubServer.PAGE, sServer.places().size() ) && on( shown, R.id.slipbutton ) );
		}
		View decor = more.getWindow().getDecorView();
		assertEquals( "1", text( decor, R.id.tv_msg_count ) );
		assertEquals( "你的叽叽「tipped」有新动态", text( decor, R.id.tv_message ) );

		more.findViewById( R.id.slipbutton ).performClick();
		// Tapping More's switch must leave the stored flags at 0x24.
		waitFor( "push flipped", () -> person( me ).push == 0x24 );

		StubServer.Place first = sServer.places().get( 0 );
		View row = null;
		ViewGroup places = (ViewGroup) more.findViewById( R.id.layout_place );
		// The row is found by matching the first server place's title against each child's
		// tv_content.
		for ( int i = 0; i < places.getChildCount(); i++ )
			if ( text( places.getChildAt( i ), R.id.tv_content ).equals( first.title ) )
				row = places.getChildAt( i );
		row.performClick();
		JijiRecommendActivity page = next( more, JijiRecommendActivity.class );
		assertEquals( first.id, page.getIntent().getIntExtra( "place_id", 0 ) );
		assertEquals( first.title, text( page.getWindow().getDecorView(), R.id.score ) );

		more.findViewById( R.id.tv_share ).performClick();
		assertTrue( ShadowDialog.getLatestDialog() instanceof ShareDialog );
		assertLinks( more, new int[] { R.id.tv_history_hottest_jiji, R.id.tv_recommend_place, R.id.tv_my_recent_jiji, R.id.tv_my_hottest_jiji,
				R.id.layout_msg, R.id.tv_agreement, R.id.tv_contain_us }, JijiListActivity.LIST_TYPE_HISTORY_HOTTEST, PlaceListActivity.class,
				JijiListActivity.LIST_TYPE_MY_RECENT, JijiListActivity.LIST_TYPE_MY_HOTTEST, NoticeActivity.class, HelpActivity.class, ContactActivity.class );
	}

	/** Contact, agreement and score screens open, load their pages as me, and close. */
	@Test
	public void contactHelpAndScoreOpenAndClose() throws Exception
	{
		String[] me = logIn();
		ContactActivity contact = open( ContactActivity.class );
		assertEquals( "联系我们", JijiListTest.title( contact ) );
		HelpActivity help = open( HelpActivity.class );
		assertEquals( "用户协议", JijiListTest.title( help ) );
		// The agreement page is loaded with my token as auth_token.
		assertEquals( sServer.url() + StubServer.AGREEMENT + "?auth_token=" + me[0], shadowOf( (WebView) help.findViewById( R.id.webview ) ).getLastLoadedUrl() );
		ScoreExplanationActivity score = open( ScoreExplanationActivity.class );
		assertEquals( sServer.url() + "/person/karma.json?auth_token=" + me[0], shadowOf( (WebView) score.findViewById( R.id.webview ) ).getLastLoadedUrl() );
		// Contact and help close through the left button of their navigation bar; the score screen
		// closes through btn_exit.
		tapButtonIn( contact.findViewById( R.id.navi_bar ).findViewById( R.id.left_layout ) );
		tapButtonIn( help.findViewById( R.id.navi_bar ).findViewById( R.id.left_layout ) );
		score.findViewById( R.id.btn_exit ).performClick();
		assertTrue( contact.isFinishing() && help.isFinishing() && score.isFinishing() );
	}

	/** Each view, tapped, starts the screen at its place in screens; a number stands for JijiListActivity of that type. */
	private static void assertLinks( Activity from, int[] ids, Object... screens )
	{
		// ids and screens are paired by index, one tap each. An Integer means JijiListActivity
		// with that value in the "type" extra, and anything else is cast to the Class expected to
		// start.
		for ( int i = 0; i < ids.length; i++ )
		{
			from.findViewById( ids[i] ).performClick();
			Intent started = shadowOf( from ).getNextStartedActivity();
			boolean list = screens[i] instanceof Integer;
			assertEquals( ( list ? JijiListActivity.class : (Class<?>) screens[i] ).getName(), started.getComponent().getClassName() );
			if ( list )
				assertEquals( screens[i], started.getIntExtra( "type", 0 ) );
		}
	}

	private static <T extends Activity> T open( Class<T> screen ) throws Exception
	{
		Activity host = Robolectric.buildActivity( Activity.class ).setup().get();
		// A screen without a static launch(Context) fails here with NoSuchMethodException.
		screen.getMethod( "launch", android.content.Context.class ).invoke( null, host );
		return next( host, screen );
	}

	private static StubServer.Person person( String[] me )
	{
		// The person is matched by the id in me[1]; AssertionError if the server has no such
		// person.
		for ( StubServer.Person p : sServer.persons() )
			if ( p.id == Integer.parseInt( me[1] ) )
				return p;
		throw new AssertionError();
	}

	/** Whether a switch is on; SlipButton shows it only by drawing. */
	private static boolean on( Activity a, int id )
	{
		try
		{
			// The field is private and has no getter, so it is read by reflection; a missing field
			// becomes an AssertionError.
			java.lang.reflect.Field f = SlipButton.class.getDeclaredField( "mChecked" );
			f.setAccessible( true );
			return f.getBoolean( a.findViewById( id ) );
		}
		catch ( ReflectiveOperationException e )
		{
			throw new AssertionError( e );
		}
	}
}
