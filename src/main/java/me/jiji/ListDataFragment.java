/*
 * Fragment version of the list screen: onCreateView inflates the layout from getFrameLayoutID and
 * calls initWith with the subclass's data class, transit and adapter class, creating a
 * SingleApiList and finding the list view. onStart disposes any adapter still attached, builds a
 * new one by reflection and restores the saved position; onStop records position and offset, frees
 * the adapter and cancels work keyed by the fragment's hashCode. Refresh, setRefreshing and
 * onDoubleClick let the host trigger reloads.
 */
package me.jiji;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import me.data.Common;
import me.data.Data;
import me.data.DataTransit;
import me.data.SingleApiList;
import me.jiji.adapter.ListDataAdapter;

import util.misc.Environment;

public abstract class ListDataFragment extends Fragment{

	protected SingleApiList mData;
	protected ListDataAdapter mAdapter;
	protected ListView mListView;
	protected PullToRefreshListView mPullToRefreshListView;
	protected int mPosition = -1;
	protected int mTop = 0;
	/**
	 * Raw class stored from initWith's untyped parameter; onStart creates the adapter from it.
	 */
	Class<ListDataAdapter> mAdapterClass;

	protected void initWith(Class _class,DataTransit transit,Class adapterClass,View rootLayout){
		// A new SingleApiList is created every time the view is created, replacing the previous
		// mData.
		mData = (SingleApiList)Common.GetSingletonsInstance().mDataFactory.CreateData(_class, transit);
		View v = rootLayout.findViewById(R.id.listview);
		if(v instanceof PullToRefreshListView){
			mPullToRefreshListView = (PullToRefreshListView)v;
			mListView = mPullToRefreshListView.getRefreshableView();
		}else{
			mListView = (ListView)v;
		}
		mAdapterClass = adapterClass;	
	}
	
	protected abstract int getFrameLayoutID();
	protected abstract Class<? extends Data> getDataClass();
	protected abstract DataTransit getTransit();
	protected abstract Class<? extends ListDataAdapter> getAdapterClass();

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootLayout = inflater.inflate(getFrameLayoutID(), container, false);
			initWith(getDataClass(),getTransit(),getAdapterClass(),rootLayout);
			return rootLayout;
	}
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    
	    // Normally null here because onStop frees the adapter; if one remains it is disposed and
	    // its queued work cancelled before a new one is made.
	    if( null != mAdapter)	    {
			mPosition = mAdapter.getFirstVisiblePosition(mListView);

	    	mListView.setAdapter(null);
	    	mAdapter.dealloc();
	    	mAdapter = null;
	    	int [] environment = {hashCode()};
	    	Environment.Cancel(environment);
	    }
	    
	    // Exceptions are swallowed; unlike the activity, the adapter's mListener is not set here.
	    try {
	    	mAdapter = mAdapterClass.newInstance();
	    	mAdapter.alloc(getActivity(), mData);
	    } catch (Exception e) {
	    }

	    if( null != mPullToRefreshListView)
	    {
	    	mPullToRefreshListView.onRefreshComplete();

	    	mPullToRefreshListView.setOnRefreshListener(mAdapter);
	    	mPullToRefreshListView.setOnLastItemVisibleListener(mAdapter);
	    	mPullToRefreshListView.setOnItemClickListener(mAdapter);
	    	// In this class the adapter is scroll listener only in the pull-to-refresh branch; a
	    	// plain list gets click listeners only.
	    	mPullToRefreshListView.setOnScrollListener(mAdapter);
	    	mListView.setOnItemLongClickListener(mAdapter);
	    	mAdapter.setPullRefresh(mPullToRefreshListView);
	    }else{
	    	mListView.setOnItemClickListener(mAdapter);
			mListView.setOnItemLongClickListener(mAdapter);
	    }

	    
	    mAdapter.SetEnvironment(new int[]{hashCode()});
	    mListView.setAdapter(mAdapter);

		mAdapter.SetFirstVisiblePosition(mListView, mPosition) ;
		// Restores the item and pixel offset saved by onStop, for example item 8 with its top at
		// -12 px.
		mListView.setSelectionFromTop(mPosition, mTop);
	}

	@Override
	public void onResume() {
	    super.onResume();
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	}
	
	@Override
	public void onStop() {
	    super.onStop();
		if( null != mAdapter)
		{
			mPosition = mAdapter.getFirstVisiblePosition(mListView);
			View v = mListView.getChildAt(0);
			mTop = (v == null) ? 0 : v.getTop();		
			mListView.setAdapter(null);
			mAdapter.dealloc();
			mAdapter = null;
		}
		// Cancelled even when no adapter existed, so all work keyed by this fragment stops with
		// it.
		int []environment={hashCode()};
		Environment.Cancel(environment);
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	}
	
	@Override
	public void onDetach() {
	    super.onDetach();
	}
	
	public void Refresh(){
		if( null != mAdapter){
			mAdapter.Refresh();
		}
	}
	
	/**
	 * Needs a pull-to-refresh layout; jumps to the top and shows the refreshing state.
	 */
	public void setRefreshing(){
		mListView.setSelection(0);
		mPullToRefreshListView.setRefreshing();
	}
	
	/**
	 * Acts only when scrolled past the first row: with firstPosition 5 the list scrolls smoothly
	 * to 0 and reloads; at 0 nothing happens.
	 */
	public void onDoubleClick() {
		if(mListView!=null){
			final int firstPosition = mListView.getFirstVisiblePosition();
			if (firstPosition > 0) {
				mListView.smoothScrollToPosition(0);
				Refresh();
			}
		}
	}
		
}
