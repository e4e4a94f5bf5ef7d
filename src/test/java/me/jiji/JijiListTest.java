/*
 * Drives JijiListActivity against the shared server. Threads are created over HTTP with call, each
 * list is opened through open, and rows reads the texts from fresh adapter views for comparison.
 * The first test creates 25 threads to check paging, the pulled refresh and an empty list's hint.
 * The second checks the title and row order that each list type gives. drag sends a whole touch
 * gesture and then idles the main looper, so a scroll or pull has taken effect before the next
 * check; rows is also used by NoticeTest.
 */
package me.jiji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import me.data.Data;
import me.data.ListData;
import server.StubServer;

/**
 * The thread lists JijiListActivity.launch opens, as a user pages and pulls them.
 */
public class JijiListTest extends JobTest
{
	@Test
	public void pagesRefreshesAndShowsTheEmptyHint() throws Exception
	{
		String[] me = logIn();
		// 25 threads fill the first page and leave 5 for the second. 20 thread rows plus the
		// load-more row give the 21 waited for below, and 20 + 5 + the closing row give 26.
		for ( int i = 0; i < 25; i++ )
			call( me[0], "/thread/create.json?content=page" + i + "&lat=39.999&lng=116.326" );
		JijiListActivity list = open( JijiListActivity.LIST_TYPE_MY_RECENT, 0, null, null );
		ListView lv = list.mListView;
		waitFor( "the first page", () -> rows( lv ).size() == 21 );
		assertEquals( "我最近的叽叽", title( list ) );
		// Rows are newest first, so page24, the last one created, leads.
		assertTrue( rows( lv ).get( 0 ).startsWith( "page24|" ) );
		assertEquals( "加载更多", rows( lv ).get( 20 ) );

		// Each drag moves the finger up and scrolls down. The loop stops once the last row is
		// visible, which starts the next page, and the 20-drag cap keeps it from running forever.
		for ( int i = 0; i < 20 && lv.getLastVisiblePosition() < lv.getCount() - 1; i++ )
			drag( lv, 400, 50 );
		waitFor( "the second page", () -> rows( lv ).size() == 26 );
		// The second page holds page4 to page0 at indexes 20 to 24, so page0 is at 24.
		assertTrue( rows( lv ).get( 24 ).startsWith( "page0|" ) );
		assertEquals( "the server said there is no more", "没有更多了", rows( lv ).get( 25 ) );
		// One more drag past the end; the check below proves that no get-more request was started.
		drag( lv, 400, 50 );
		assertFalse( "no page after the last", list.mData.IsOperation( ListData.LIST_OPERATION_GET_MORE ) );

		call( me[0], "/thread/create.json?content=fresh&lat=39.999&lng=116.326" );
		// Scrolls back to the top, since a pull only reaches the refresh header from the first
		// row; in mid-list it would just scroll.
		for ( int i = 0; i < 20 && lv.getFirstVisiblePosition() > 0; i++ )
			drag( lv, 50, 400 );
		// The pull goes to the pull-to-refresh wrapper, not the inner ListView, 400 px downward.
		drag( list.mPullToRefreshListView, 50, 450 );
		waitFor( "the pulled refresh", () -> rows( lv ).get( 0 ).startsWith( "fresh|" ) );
		// 21 rows, not 27: the refresh replaces the list with one new page of 20 plus the
		// load-more row.
		assertEquals( 21, rows( lv ).size() );

		// A new person has no threads, so the hottest list opened next is empty.
		logIn();
		JijiListActivity empty = open( JijiListActivity.LIST_TYPE_MY_HOTTEST, 0, null, null );
		// Also waits for the refresh to end, so the single row checked is the final one.
		waitFor( "the empty hint", () -> rows( empty.mListView ).size() == 1 && !empty.mData.IsOperation( ListData.LIST_OPERATION_REFRESH ) );
		assertEquals( "你还没有叽叽，赶紧爆料吧", rows( empty.mListView ).get( 0 ) );
	}

	/** Each type asks its own list and shows its own title; a refused list shows the error row. */
	@Test
	public void eachTypeListsItsOwnRows() throws Exception
	{
		String[] me = logIn();
		String[] other = newPerson( 39.999, 116.326 );
		StubServer.Place place = place( "清河外国语学院" );
		call( other[0], "/person/setLocation.json?location_id=" + place.id );
		call( newPerson( place.lat, place.lng )[0], "/person/setLocation.json?location_id=" + place.id );
		call( me[0], "/thread/create.json?content=typeA&lat=" + place.lat + "&lng=" + place.lng );
		call( me[0], "/thread/create.json?content=typeB&lat=" + place.lat + "&lng=" + place.lng );
		// Thread ids start at 1 (NoticeTest reads thread id n at index n-1), so size()-1 is
		// typeA's id; typeA gets the only vote.
		call( other[0], "/thread/karmaUp.json?thread_id=" + ( sServer.threads().size() - 1 ) );

		// Each entry holds the type number, its expected title, the content that must come first
		// and the one that must follow. Types 1 and 5 expect the voted typeA first; 7 and 6 expect
		// newest first, typeB.
		String[][] expect = { { "1", "史上最牛叽叽", "typeA", "typeB" }, { "5", "我最牛的叽叽", "typeA", "typeB" },
				{ "7", "最新叽叽", "typeB", "typeA" }, { "6", place.title, "typeB", "typeA" } };
		for ( String[] e : expect )
		{
			JijiListActivity list = open( Integer.parseInt( e[0] ), place.id, place.title, null );
			// The comparison relies on the order of Data's status constants: STATUS_EMPTY or any
			// later one ends the wait.
			waitFor( "type " + e[0], () -> list.mData.GetStatus() >= Data.STATUS_EMPTY );
			List<String> rows = contents( rows( list.mListView ) );
			assertEquals( e[1], title( list ) );
			// If e[2] is absent its index is -1 and fails; if e[3] is absent, -1 is less than
			// e[2]'s index and fails too.
			assertTrue( "type " + e[0] + ": " + rows, rows.indexOf( e[2] ) >= 0 && rows.indexOf( e[2] ) < rows.indexOf( e[3] ) );
		}
		// Passing "location" as the place type makes this list show the place's two threads,
		// newest first, then the closing row.
		JijiListActivity located = open( JijiListActivity.LIST_TYPE_RECOMMEND, place.id, place.title, "location" );
		waitFor( "the place's newest", () -> contents( rows( located.mListView ) ).equals( List.of( "typeB", "typeA", "没有更多了" ) ) );

		// 99999 is an id the test expects the server to refuse, which leaves the list with only
		// the network-error row.
		JijiListActivity refused = open( JijiListActivity.LIST_TYPE_RECOMMEND, 99999, "nowhere", null );
		waitFor( "the refusal", () -> refused.mData.GetStatus() == Data.STATUS_NETWORK_ERROR_AND_NO_DATA );
		assertEquals( List.of( "网络不好，请刷新试试" ), rows( refused.mListView ) );
	}

	/**
	 * When place is null, the two-argument launch is used and id and placeType are ignored. A bare
	 * host activity does the launch, and next builds whatever activity it started.
	 */
	private static JijiListActivity open( int type, int id, String place, String placeType )
	{
		Activity host = Robolectric.buildActivity( Activity.class ).setup().get();
		if ( place == null )
			JijiListActivity.launch( host, type );
		else
			JijiListActivity.launch( host, type, id, place, placeType );
		return next( host, JijiListActivity.class );
	}

	private static StubServer.Place place( String title )
	{
		for ( StubServer.Place p : sServer.places() )
			if ( p.title.equals( title ) )
				return p;
		// Fails the test at once when no place has that title, rather than returning null.
		throw new AssertionError( title );
	}

	static String title( Activity a )
	{
		// Assumes the first child of title_layout inside navi_bar is a TextView; any other view
		// throws ClassCastException.
		return ( (TextView) ( (ViewGroup) a.findViewById( R.id.navi_bar ).findViewById( R.id.title_layout ) ).getChildAt( 0 ) ).getText().toString();
	}

	/** Drags a finger over the view from one height to another, as a scroll or a pull. */
	static void drag( View v, float fromY, float toY )
	{
		// Every event shares down time t. The ten MOVE events step 10 ms apart along the line, so
		// 400 to 50 passes y = 365, 330, … 50, and UP lands at t + 200.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent( MotionEvent.obtain( t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0 ) );
		for ( int i = 1; i <= 10; i++ )
			v.dispatchTouchEvent( MotionEvent.obtain( t, t + i * 10, MotionEvent.ACTION_MOVE, 100, fromY + ( toY - fromY ) * i / 10, 0 ) );
		v.dispatchTouchEvent( MotionEvent.obtain( t, t + 200, MotionEvent.ACTION_UP, 100, toY, 0 ) );
		// The always-true condition makes waitFor idle the main looper exactly once.
		waitFor( "the drag", () -> true );
	}

	/** The texts of every row the list would draw (its own header left out), joined by "|". */
	static List<String> rows( ListView lv )
	{
		List<String> rows = new ArrayList<>();
		// Header and footer views are left out of the range. The load-more row still appears, so
		// it is an adapter item rather than a footer view.
		for ( int i = lv.getHeaderViewsCount(); i < lv.getCount() - lv.getFooterViewsCount(); i++ )
		{
			StringBuilder sb = new StringBuilder();
			// Passing null as the convert view asks for a new view, so reading never touches the
			// rows on screen.
			texts( lv.getAdapter().getView( i, null, lv ), sb );
			// texts puts '|' before every text, so substring(1) drops the first one; a row with no
			// text becomes "".
			rows.add( sb.length() == 0 ? "" : sb.substring( 1 ) );
		}
		return rows;
	}

	/** The first text of each row: a thread's content, or the text of a hint. */
	static List<String> contents( List<String> rows )
	{
		List<String> c = new ArrayList<>();
		for ( String r : rows )
			c.add( r.split( "\\|" )[0] );
		return c;
	}

	static void texts( View v, StringBuilder sb )
	{
		// Hidden or gone views are skipped with all their children, so the row string holds only
		// what the user would see.
		if ( v.getVisibility() != View.VISIBLE )
			return;
		// Empty TextViews add nothing, so no "||" appears. Children are visited depth-first in
		// order, which fixes the order of texts.
		if ( v instanceof TextView && ( (TextView) v ).getText().length() > 0 )
			sb.append( '|' ).append( ( (TextView) v ).getText() );
		if ( v instanceof ViewGroup )
			for ( int i = 0; i < ( (ViewGroup) v ).getChildCount(); i++ )
				texts( ( (ViewGroup) v ).getChildAt( i ), sb );
	}
}
