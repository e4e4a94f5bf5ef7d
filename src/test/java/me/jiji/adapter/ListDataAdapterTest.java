/*
 * Counts and draws JijiHomeAdapter rows over the signed-in account's recent-thread list, created
 * through the shared data factory. Refresh starts a load and finish() waits until no list
 * operation is running, so getCount is checked before, during and after loads. post() creates
 * threads with contents t0, t1, and so on, through the server.
 */
package me.jiji.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import me.data.Common;
import me.data.ListData;
import me.data.MyRecentJijiListData;
import me.jiji.JobTest;
import me.jiji.R;

/**
 * ListDataAdapter's rows (as the home lists' JijiHomeAdapter draws them), on the main account's
 * own thread list.
 */
public class ListDataAdapterTest extends JobTest
{
	Context mContext = RuntimeEnvironment.getApplication();
	ListView mParent = new ListView( mContext );

	/**
	 * Nothing loaded gives no row and an empty refresh one loading row; a loaded list has a row a
	 * thread and the ending row (none when hidden), or the more row; header and footer add one each.
	 */
	@Test
	public void rowsOfALoadedList() throws Exception
	{
		String token = logIn()[0];
		post( token, 3 );
		JijiHomeAdapter adapter = adapter();
		assertEquals( 0, adapter.getCount() );
		adapter.Refresh();
		// While the refresh runs, the list shows a single ProgressBar row.
		assertEquals( 1, adapter.getCount() );
		assertTrue( adapter.getView( 0, null, mParent ) instanceof ProgressBar );
		finish( adapter );
		// 3 threads + the ending row = 4. The newest comes first, so t0 sits at position 2.
		assertEquals( 4, adapter.getCount() );
		assertEquals( "t0", text( adapter.getView( 2, null, mParent ), R.id.tv_content ) );
		adapter.m_bHideEndingView = true;
		assertEquals( 3, adapter.getCount() );
		adapter.SetHeaderView( new View( mContext ) );
		adapter.SetFooterView( new View( mContext ) );
		// Hiding the ending row gives 3, and a header and a footer add one each: 5.
		assertEquals( 5, adapter.getCount() );

		post( token, 20 );
		adapter.Refresh();
		// The count stays at 5 until the new load finishes.
		assertEquals( 5, adapter.getCount() );
		finish( adapter );
		// One page of 20 rows + header + more row + footer = 23, and the more row sits at position
		// 21.
		assertEquals( 23, adapter.getCount() );
		assertTrue( adapter.getView( 21, null, mParent ).findViewById( R.id.view216 ) != null );
	}

	/**
	 * A failed first refresh and an empty list each show one row with its text, and none without
	 * the error cell.
	 */
	@Test
	public void oneRowWhenFailedOrEmpty() throws Exception
	{
		JijiHomeAdapter adapter = adapter();
		// Before login the load fails, leaving one error row with the network tip.
		adapter.Refresh();
		finish( adapter );
		assertEquals( 1, adapter.getCount() );
		assertEquals( "网络不好，请刷新试试", text( adapter.getView( 0, null, mParent ), R.id.tv_tips ) );
		logIn();
		adapter.Refresh();
		finish( adapter );
		assertEquals( 1, adapter.getCount() );
		assertEquals( adapter.mEmptyDataHint, text( adapter.getView( 0, null, mParent ), R.id.tv_tips ) );
		// Without the error cell, the empty list has no rows at all.
		adapter.m_bHasErrorCell = false;
		assertEquals( 0, adapter.getCount() );
	}

	JijiHomeAdapter adapter()
	{
		JijiHomeAdapter adapter = new JijiHomeAdapter();
		adapter.alloc( mContext, (ListData) Common.GetSingletonsInstance().mDataFactory.CreateData( MyRecentJijiListData.class, null ) );
		return adapter;
	}

	static void post( String token, int threads ) throws Exception
	{
		for ( int i = 0; i < threads; i++ )
			call( token, "/thread/create.json?content=t" + i + "&lat=39.999&lng=116.326" );
	}

	static void finish( ListDataAdapter adapter )
	{
		// IsOperation(LIST_OPERATION_ALL) stays true while any list load runs.
		waitFor( "the list", () -> !adapter.mData.IsOperation( ListData.LIST_OPERATION_ALL ) );
	}
}
