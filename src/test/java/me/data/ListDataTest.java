/*
 * Exercises ListData against the stub server through MyRecentJijiListData: the tests create
 * threads t0, t1, … with the main account, refresh, and wait in finish until no list operation
 * runs before checking rows, status, preload and listener events.
 */
package me.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import me.jiji.JobTest;
import util.misc.JsonUtils;

/**
 * ListData paging, on the main account's own thread list (the server pages 20 rows by stamp).
 */
public class ListDataTest extends JobTest
{
	/**
	 * Refresh shows the first page; each get-more asks from the last stamp for the next page until
	 * the server has no more; a refresh starts over.
	 */
	@Test
	public void pagesByStamp() throws Exception
	{
		// 45 threads make pages of 20, 20 and 5; rows come newest first, so the first page holds
		// t44 down to t25.
		ListData data = mine( 45 );
		assertEquals( 20, data.mList.length );
		assertTrue( data.IsHaveMore() );
		assertEquals( Data.STATUS_HAVE_DATA, data.GetStatus() );
		assertTrue( data.GetMore( 1 ) );
		finish( data );
		assertEquals( 40, data.mList.length );
		// Row 20 is the first of page two: t44 - 20 = t24.
		assertEquals( "t24", content( data, 20 ) );
		assertTrue( data.GetMore( 1 ) );
		finish( data );
		// The last page adds only 5 rows, t4 to t0, which ends IsHaveMore.
		assertEquals( 45, data.mList.length );
		assertEquals( "t0", content( data, 44 ) );
		assertFalse( data.IsHaveMore() );
		assertFalse( data.GetMore( 1 ) );
		data.Refresh( 1 );
		finish( data );
		assertEquals( 20, data.mList.length );
		assertTrue( data.IsHaveMore() );
	}

	/**
	 * A preloaded page is held back; the next get-more shows it, and the one after that fetches
	 * the page after it.
	 */
	@Test
	public void preloadedPageShowsOnGetMore() throws Exception
	{
		ListData data = mine( 45 );
		assertTrue( data.Preload( 1 ) );
		finish( data );
		assertEquals( 20, data.mList.length );
		assertEquals( "t24", JsonUtils.getString( data.mPreload[0], "content", null ) );
		// A page is already held back, so a second Preload is refused.
		assertFalse( data.Preload( 1 ) );
		assertTrue( data.GetMore( 1 ) );
		finish( data );
		assertEquals( 40, data.mList.length );
		// The held page moves into the list and mPreload is left empty.
		assertEquals( 0, data.mPreload.length );
		assertEquals( "t24", content( data, 20 ) );
		assertTrue( data.GetMore( 1 ) );
		finish( data );
		// The next fetch starts after t5, so rows 40 to 44 are t4 to t0.
		assertEquals( "t4", content( data, 40 ) );
	}

	/**
	 * A refused first refresh leaves the list failed with the server's error; a failed refresh of
	 * a loaded list keeps its rows.
	 */
	@Test
	public void failedRefresh() throws Exception
	{
		ListData data = (ListData) Common.GetSingletonsInstance().mDataFactory.CreateData( MyRecentJijiListData.class, null );
		List<String> events = new ArrayList<>();
		data.AddListener( ( d, error, op, message, params ) -> events.add( error + " " + op + " " + message ) );
		data.Refresh( 1 );
		finish( data );
		assertEquals( Data.STATUS_NETWORK_ERROR_AND_NO_DATA, data.GetStatus() );
		// Events read as error, op and message; with no login the refresh ends with error 0, op 1
		// and the server's message.
		assertEquals( "0 1 请先登录", events.get( events.size() - 1 ) );

		// A thread is created directly so the next refresh loads one row.
		call( logIn()[0], "/thread/create.json?content=t0&lat=39.999&lng=116.326" );
		data.Refresh( 1 );
		finish( data );
		// With the server unreachable the refresh fails with -1, but the loaded row and the status
		// stay.
		withoutServer( () -> {
			data.Refresh( 1 );
			finish( data );
		} );
		assertEquals( "-1 1 网络连接失败", events.get( events.size() - 1 ) );
		assertEquals( Data.STATUS_HAVE_DATA, data.GetStatus() );
		assertEquals( "t0", content( data, 0 ) );
	}

	/** Logs the main account in with the given number of threads and refreshes its list. */
	private static ListData mine( int threads ) throws Exception
	{
		String token = logIn()[0];
		for ( int i = 0; i < threads; i++ )
			call( token, "/thread/create.json?content=t" + i + "&lat=39.999&lng=116.326" );
		ListData data = (ListData) Common.GetSingletonsInstance().mDataFactory.CreateData( MyRecentJijiListData.class, null );
		data.Refresh( 1 );
		finish( data );
		return data;
	}

	private static void finish( ListData data )
	{
		waitFor( "the list", () -> !data.IsOperation( ListData.LIST_OPERATION_ALL ) );
	}

	private static String content( ListData data, int row )
	{
		return JsonUtils.getString( data.mList[row], "content", null );
	}
}
