/*
 * Drives the place page and the recommended-place list against the shared stub server. Each test
 * logs in, seeds places, threads and votes through server calls, launches a screen from a bare
 * host activity, and then waits until the list rows match. openPlace picks one seeded place and
 * places two new people there, which is why the list later shows that place without its lock. tab
 * reaches the ListView inside a page fragment's pull-to-refresh list. The tests index into
 * sServer's place and thread lists, so those indexes depend on the calls made earlier in the same
 * test.
 */
package me.jiji;

import static me.jiji.JijiListTest.contents;
import static me.jiji.JijiListTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import me.app.MyApplication;
import me.data.Common;
import me.data.Data;
import me.jiji.dialog.InviteOpenDialog;
import server.StubServer;

/**
 * A place's page (JijiRecommendActivity) and the recommended places (PlaceListActivity).
 */
public class PlaceTest extends JobTest
{
	/** An open place's Latest and Hot tabs, opened as a place and as a location. */
	@Test
	public void placePageShowsLatestAndHot() throws Exception
	{
		String[] me = logIn();
		StubServer.Place place = openPlace();
		call( me[0], "/thread/create.json?content=placeA&lat=" + place.lat + "&lng=" + place.lng );
		call( me[0], "/thread/create.json?content=placeB&lat=" + place.lat + "&lng=" + place.lng );
		// Ids count from one (settingsActOnNoticesAndOpenTheirScreens votes on a just-created
		// thread with size()), so size() - 1 is placeA's id. This single vote by a nearby newcomer
		// is what puts placeA ahead of placeB in Hot, while Latest still lists the newest first.
		call( newPerson( place.lat, place.lng )[0], "/thread/karmaUp.json?thread_id=" + ( sServer.threads().size() - 1 ) );

		// A null type calls the two-argument launch and "location" calls the overload with a type;
		// both must lead to the same rows.
		for ( String type : new String[] { null, "location" } )
		{
			Activity host = Robolectric.buildActivity( Activity.class ).setup().get();
			if ( type == null )
				JijiRecommendActivity.launch( host, place.id, place.title );
			else
				JijiRecommendActivity.launch( host, place.id, place.title, type );
			JijiRecommendActivity page = next( host, JijiRecommendActivity.class );
			// The place title is expected in the view with id score, not in a separate title view.
			assertEquals( place.title, text( page.getWindow().getDecorView(), R.id.score ) );
			// Latest puts placeB (newer) first, Hot puts the voted placeA first, and both end with
			// the end-of-list row.
			waitFor( "Latest of " + type, () -> contents( rows( tab( page, 0 ) ) ).equals( List.of( "placeB", "placeA", "没有更多了" ) ) );
			waitFor( "Hot of " + type, () -> contents( rows( tab( page, 1 ) ) ).equals( List.of( "placeA", "placeB", "没有更多了" ) ) );
		}
	}

	/** A closed place shows only the invite row, worded for my own place or another's. */
	@Test
	public void closedPlaceShowsTheInviteRow() throws Exception
	{
		String[] me = logIn();
		call( me[0], "/place/createUserLocation.json?title=myClosed&category=2&lat=31&lng=121" );
		// The last entry in places() is always the place the preceding call just created.
		StubServer.Place mine = sServer.places().get( sServer.places().size() - 1 );
		call( newPerson( 32, 122 )[0], "/place/createUserLocation.json?title=theirClosed&category=1" );
		StubServer.Place theirs = sServer.places().get( sServer.places().size() - 1 );
		// What the app does on coming to the foreground: it learns its person, with its place.
		MyApplication.activateMe();
		// The page can tell my own place from someone else's only after my person data has loaded,
		// so the test waits for it here.
		waitFor( "me", () -> Common.GetSingletonsInstance().me.getData() != null );

		Activity host = Robolectric.buildActivity( Activity.class ).setup().get();
		JijiRecommendActivity.launch( host, mine.id, mine.title, "location" );
		JijiRecommendActivity page = next( host, JijiRecommendActivity.class );
		// rows() joins a row's texts with "|", so this one row carries the place name, the
		// remaining count 9 and the invite button's label.
		waitFor( "the invite row", () -> rows( tab( page, 0 ) ).equals( List.of( "距离myClosed|解锁还差|9|个人安装叽叽，快去叫上小伙伴吧|邀请好友解锁" ) ) );
		// The row can be in the adapter before it is laid out, so the test waits for the button to
		// exist before clicking it.
		waitFor( "the invite row on screen", () -> tab( page, 0 ).findViewById( R.id.btn_open ) != null );
		tab( page, 0 ).findViewById( R.id.btn_open ).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue( dialog instanceof InviteOpenDialog && dialog.isShowing() );
		( (ViewGroup) dialog.findViewById( R.id.layout_item ) ).getChildAt( 2 ).findViewById( R.id.btn_item ).performClick();
		Intent sms = shadowOf( page ).getNextStartedActivity();
		// The SMS body is passed as the assertion message, so a failure prints what was actually
		// sent.
		assertTrue( sms.getStringExtra( "sms_body" ), sms.getStringExtra( "sms_body" ).contains( "myClosed" ) && sms.getStringExtra( "sms_body" ).contains( "还差9人" ) );

		JijiRecommendActivity.launch( host, theirs.id, theirs.title, "location" );
		JijiRecommendActivity other = next( host, JijiRecommendActivity.class );
		// For someone else's closed place, the invite row is checked on tab 1 and carries
		// different wording and no button label.
		waitFor( "their invite row", () -> rows( tab( other, 1 ) ).equals( List.of( "我才不会放过\ntheirClosed的爆料|距解锁目前还差|9|召唤他们来叽叽" ) ) );
	}

	/** The server's places, locked ones marked; a tap opens the place page. */
	@Test
	public void placeListMarksLockedPlacesAndOpensOne() throws Exception
	{
		logIn();
		StubServer.Place open = openPlace();
		Activity host = Robolectric.buildActivity( Activity.class ).setup().get();
		PlaceListActivity.launch( host );
		PlaceListActivity list = next( host, PlaceListActivity.class );
		ListView lv = list.mListView;
		// Rows are read only after the data reaches STATUS_HAVE_DATA; earlier reads would see an
		// empty or loading list.
		waitFor( "the places", () -> list.mData.GetStatus() == Data.STATUS_HAVE_DATA );
		assertEquals( "推荐地点", JijiListTest.title( list ) );
		List<String> names = rows( lv );
		assertTrue( names.toString(), names.contains( open.title ) && names.contains( "京西医科大学" ) );
		// rows() holds item texts only, while adapter positions count the header views too, so the
		// header count is added.
		int row = lv.getHeaderViewsCount() + names.indexOf( open.title );
		int locked = lv.getHeaderViewsCount() + names.indexOf( "京西医科大学" );
		// The opened place hides its lock, and the unopened seeded place "京西医科大学" shows it.
		assertEquals( View.INVISIBLE, lv.getAdapter().getView( row, null, lv ).findViewById( R.id.img_lock ).getVisibility() );
		assertEquals( View.VISIBLE, lv.getAdapter().getView( locked, null, lv ).findViewById( R.id.img_lock ).getVisibility() );

		lv.performItemClick( lv.getAdapter().getView( row, null, lv ), row, 0 );
		JijiRecommendActivity page = next( list, JijiRecommendActivity.class );
		assertEquals( open.title, text( page.getWindow().getDecorView(), R.id.score ) );
		// A tap from the list always opens the page with the "location" type, unlike the bare
		// two-argument launch.
		assertEquals( open.id, page.getIntent().getIntExtra( "place_id", 0 ) );
		assertEquals( "location", page.getIntent().getStringExtra( "place_type" ) );
	}

	/** 五道口青柠数据有限公司 needs two members: two people choose it. */
	private static StubServer.Place openPlace() throws Exception
	{
		// Only a place seeded by the stub server under this exact title will do; the method throws
		// AssertionError if none is found.
		for ( StubServer.Place p : sServer.places() )
			if ( p.title.equals( "五道口青柠数据有限公司" ) )
			{
				// Two new people at the place's coordinates each set it as their location, giving
				// the place its two members.
				for ( int i = 0; i < 2; i++ )
					call( newPerson( p.lat, p.lng )[0], "/person/setLocation.json?location_id=" + p.id );
				return p;
			}
		throw new AssertionError();
	}

	private static ListView tab( JijiRecommendActivity page, int index )
	{
		// Index 0 is Latest and 1 is Hot, as the first test shows; the fragment's view must
		// already exist.
		return ( (PullToRefreshListView) page.getFragment( index ).getView().findViewById( R.id.listview ) ).getRefreshableView();
	}
}
