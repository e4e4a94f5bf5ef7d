/*
 * Runs Home against the stub server with a fixed location: threads and votes are made by API calls
 * as other people, then MainActivity opens Home and the test reads the tabs' rows, clicks headers
 * and tabs, and follows started activities through next. rows reads the tv_content of the rows the
 * ListView currently has as children.
 */
package me.jiji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import me.app.MyApplication;
import me.jiji.dialog.GuideDialog;
import server.StubServer;

/**
 * Home, reached from MainActivity with the main account logged in.
 */
public class HomeTest extends JobTest
{
	/**
	 * Latest and Hot list the threads near the fix, newest and hottest first; each distance header
	 * opens the map layer and back closes it; the score guide shows on the first start only; the
	 * badge shows the server's unread count.
	 */
	@Test
	public void home() throws Exception
	{
		setFix( 31.2000, 121.5000 );
		// The other person posts home0 to home2 in that order, each 0.0001 degrees from the fix,
		// so home2 is newest.
		String[] other = newPerson( 31.2000, 121.5000 );
		String[] ids = new String[3];
		for ( int i = 0; i < 3; i++ )
			ids[i] = post( other[0], "home" + i, 31.2001, 121.5001 );
		String[] voter = newPerson( 31.2000, 121.5000 );
		// One up-vote puts home0 first on Hot; the other two stay newest first there, home2 before
		// home1.
		call( voter[0], "/thread/karmaUp.json?thread_id=" + ids[0] );
		// a vote on the main account's thread, away from the list, makes its one unread notice
		String[] me = logIn();
		call( voter[0], "/thread/karmaUp.json?thread_id=" + post( me[0], "home mine", 31.3000, 121.5000 ) );

		HomeActivity home = next( Robolectric.buildActivity( MainActivity.class ).setup().get(), HomeActivity.class );
		assertEquals( 1, guides() );
		ListDataFragment latest = (ListDataFragment) home.getFragment( 0 ), hot = (ListDataFragment) home.getFragment( 1 );
		// Both tabs load on their own, so wait until each shows all three rows.
		waitFor( "both lists", () -> rows( latest.mListView ).size() == 3 && rows( hot.mListView ).size() == 3 );
		assertEquals( Arrays.asList( "home2", "home1", "home0" ), rows( latest.mListView ) );
		assertEquals( Arrays.asList( "home0", "home2", "home1" ), rows( hot.mListView ) );

		View map = home.findViewById( R.id.layout_map );
		for ( ListDataFragment tab : new ListDataFragment[] { latest, hot } )
		{
			// Each tab has its own header, and both share the one map layer.
			tab.getView().findViewById( R.id.layout_score ).performClick();
			assertEquals( View.VISIBLE, map.getVisibility() );
			home.onBackPressed();
			assertEquals( View.GONE, map.getVisibility() );
		}
		// The back press that closed the map did not finish Home.
		assertFalse( home.isFinishing() );

		MyApplication.activateMe();
		// The badge's 1 is the notice from the vote on home mine.
		waitFor( "the badge", () -> home.mUnreadCount.getVisibility() == View.VISIBLE );
		assertEquals( "1", home.mUnreadCount.getText().toString() );

		// With the map closed, back finishes Home.
		home.onBackPressed();
		assertTrue( home.isFinishing() );
		Robolectric.buildActivity( HomeActivity.class ).setup();
		// A second Home start adds no guide, so the count of shown guides stays 1.
		assertEquals( 1, guides() );
	}

	/**
	 * Snoop lists the recommended places and opens the history hottest and global latest lists.
	 */
	@Test
	public void snoop() throws Exception
	{
		String[] me = logIn();
		String hottest = post( me[0], "snoop hottest", 39.9990, 116.3260 );
		for ( int i = 0; i < 3; i++ )
			call( newPerson( 39.9990, 116.3260 )[0], "/thread/karmaUp.json?thread_id=" + hottest );
		post( me[0], "snoop newest", 39.9990, 116.3260 );
		HomeActivity home = next( Robolectric.buildActivity( MainActivity.class ).setup().get(), HomeActivity.class );
		( (ViewGroup) ( (ViewGroup) home.findViewById( R.id.title_layout ) ).getChildAt( 0 ) ).getChildAt( 2 ).performClick();
		View snoop = home.getFragment( 2 ).getView();

		ViewGroup places = (ViewGroup) snoop.findViewById( R.id.layout_place );
		String top = call( me[0], "/place/recommendationList.json" ).getJSONObject( "result" ).getJSONArray( "list" ).getJSONObject( 0 ).getString( "title" );
		// The places strip shows at most one page of recommendations: min(StubServer.PAGE, all
		// places).
		waitFor( "the places", () -> places.getChildCount() == Math.min( StubServer.PAGE, sServer.places().size() ) );
		// top is read from the same endpoint, so the first place must match it.
		assertEquals( top, text( places.getChildAt( 0 ), R.id.tv_content ) );
		places.getChildAt( 0 ).performClick();
		Intent place = shadowOf( home ).getNextStartedActivity();
		assertEquals( JijiRecommendActivity.class.getName(), place.getComponent().getClassName() );
		assertEquals( top, place.getStringExtra( "title" ) );

		// The expected hottest thread is computed from the server: highest karma among undeleted
		// threads, ties going to the larger id.
		StubServer.Jiji best = sServer.threads().stream().filter( t -> !t.deleted )
				.max( Comparator.comparingInt( StubServer.Jiji::karma ).thenComparingInt( t -> t.id ) ).get();
		snoop.findViewById( R.id.tv_history_hottest_jiji ).performClick();
		JijiListActivity list = next( home, JijiListActivity.class );
		waitFor( "history hottest", () -> !rows( list.mListView ).isEmpty() );
		assertEquals( best.content, rows( list.mListView ).get( 0 ) );

		snoop.findViewById( R.id.tv_latest_jiji ).performClick();
		JijiListActivity latest = next( home, JijiListActivity.class );
		waitFor( "global latest", () -> !rows( latest.mListView ).isEmpty() );
		// snoop newest was posted last, so it heads the global latest list.
		assertEquals( "snoop newest", rows( latest.mListView ).get( 0 ) );
	}

	/** How many score guides have been shown. */
	static long guides()
	{
		// ShadowDialog keeps every dialog shown in the test, so this counts all guides since the
		// test began.
		return ShadowDialog.getShownDialogs().stream().filter( d -> d instanceof GuideDialog ).count();
	}

	/** Posts a thread as the given person; returns its id. */
	static String post( String token, String content, double lat, double lng ) throws Exception
	{
		// Content is URL-encoded so spaces, as in "home mine", survive the query string.
		return call( token, "/thread/create.json?content=" + java.net.URLEncoder.encode( content, "UTF-8" ) + "&lat=" + lat + "&lng=" + lng )
				.getJSONObject( "result" ).getJSONObject( "thread" ).getString( "id" );
	}

	/** The contents of the thread rows the list shows. */
	static List<String> rows( ListView list )
	{
		List<String> r = new ArrayList<>();
		for ( int i = 0; i < list.getChildCount(); i++ )
			if ( list.getChildAt( i ).findViewById( R.id.tv_content ) != null )
				r.add( text( list.getChildAt( i ), R.id.tv_content ) );
		return r;
	}
}
