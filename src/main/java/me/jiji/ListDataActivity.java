/*
 * Base screen that shows a ListData object in a list view (plain or pull-to-refresh) through an
 * adapter built by reflection from mAdapterClass. A subclass calls initWith after setContentView
 * and before onStart, because onStart instantiates mAdapterClass and uses mListView. The adapter
 * lives only between onStart and onStop: onStop saves the scroll state into mSavedState, mPosition
 * and mTop, frees the adapter and cancels its work, and the next onStart builds a fresh adapter
 * and restores that position. The activity's hashCode is the environment key given to each adapter
 * and cancelled with it. onDestroy releases mData.
 */
package me.jiji;

import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import me.data.Common;
import me.data.Data;
import me.data.DataTransit;
import me.data.ListData;
import me.jiji.adapter.AdatperListener;
import me.jiji.adapter.ListDataAdapter;
import me.jiji.view.NavigationBar;

import util.misc.Environment;

public abstract class ListDataActivity extends BaseActivity implements AdatperListener{

	protected NavigationBar mNavigationBar;
	protected PullToRefreshListView mPullToRefreshListView;
	protected ListData mData;
	protected ListDataAdapter mAdapter;
	protected ListView mListView;
	/**
	 * -1 until onStop or setAdapterClass records the adapter's first visible position.
	 */
	protected int mPosition = -1;
	protected int mTop = 0;
	protected Class<? extends ListDataAdapter> mAdapterClass;
    protected Parcelable mSavedState = null;
		
	public void initWith(Class<? extends Data> _class,DataTransit transit,Class<? extends ListDataAdapter> adapterClass){
		// The created data is cast to ListData, so _class must produce a ListData subclass or a
		// ClassCastException is thrown.
		mData = (ListData)Common.GetSingletonsInstance().mDataFactory.CreateData(_class, transit);
		View v = findViewById(R.id.listview);
		if(v instanceof PullToRefreshListView){
			mPullToRefreshListView = (PullToRefreshListView)v;
			mListView = mPullToRefreshListView.getRefreshableView();
			// Both listeners do nothing and only stand until onStart installs the adapter as
			// refresh and last-item listener.
			mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
	            @Override
	            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
	            }
	        });
							
	        mPullToRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
	               @Override
	               public void onLastItemVisible() {
	               }
	         });

			// The navigation bar is built only in the pull-to-refresh branch, so with a plain
			// ListView layout mNavigationBar stays null and initNavigationBar is never called.
			mNavigationBar = new NavigationBar(this, findViewById(R.id.navi_bar));
			initNavigationBar();
		}else{
			mListView = (ListView)v;
		}	
		mAdapterClass = adapterClass;	
	}
	
	protected abstract void initNavigationBar();
	
	/**
	 * Swaps the adapter type at runtime. If no adapter exists yet (before the first onStart or
	 * after onStop), only the class is stored and the next onStart uses it; otherwise the current
	 * adapter is torn down and replaced at once, keeping the scroll position.
	 */
	public void setAdapterClass(Class<? extends ListDataAdapter> adapterClass){
		mAdapterClass = adapterClass;	
		if( null != mAdapter ){
			mPosition = mAdapter.getFirstVisiblePosition(mListView);
			mListView.setAdapter(null);
			mAdapter.dealloc();
			mAdapter=null;
			// Work queued under this activity's hashCode is cancelled before the new adapter is
			// registered with the same key.
			Environment.Cancel(new int[]{hashCode()});
		
			// newInstance needs an accessible no-argument constructor; any exception is swallowed
			// here.
			try {
				mAdapter = mAdapterClass.newInstance();
				mAdapter.alloc(this, mData);
				mAdapter.mListener = this;
			} catch (Exception e) {
			}
			
			// With pull-to-refresh the adapter handles refresh, last-item and clicks; a plain list
			// instead gets the adapter as scroll listener so it can react to scrolling.
			if( null != mPullToRefreshListView){
				mPullToRefreshListView.setOnRefreshListener(mAdapter);
				mPullToRefreshListView.setOnLastItemVisibleListener(mAdapter);
				mPullToRefreshListView.setOnItemClickListener(mAdapter);
				mListView.setOnItemLongClickListener(mAdapter);
				mAdapter.setPullRefresh(mPullToRefreshListView);
			}else{
				mListView.setOnScrollListener(mAdapter);
				mListView.setOnItemClickListener(mAdapter);
				mListView.setOnItemLongClickListener(mAdapter);
			}

			mAdapter.SetEnvironment(new int[]{hashCode()});
			mListView.setAdapter(mAdapter);
			
			mAdapter.SetFirstVisiblePosition(mListView, mPosition) ;
			}
	    }
		
	@Override
	public void onItemClick(String name,int identifier,Object object) 	{
	}
		
	@Override
	public Object Ask(String question,Object object) 	{
		return null;
	}
		
	@Override
	protected void onStart() {
		super.onStart();
		try{
			mAdapter = mAdapterClass.newInstance();
			mAdapter.alloc(this, mData);
			mAdapter.mListener = this;
			if( null != mPullToRefreshListView)
			{
				// Clears any refreshing indicator left from before the activity stopped.
				mPullToRefreshListView.onRefreshComplete();

				mPullToRefreshListView.setOnRefreshListener(mAdapter);
				mPullToRefreshListView.setOnLastItemVisibleListener(mAdapter);
				mPullToRefreshListView.setOnItemClickListener(mAdapter);
				mListView.setOnItemLongClickListener(mAdapter);
				mAdapter.setPullRefresh(mPullToRefreshListView);
			}else{
				mListView.setOnScrollListener(mAdapter);
				mListView.setOnItemClickListener(mAdapter);
				mListView.setOnItemLongClickListener(mAdapter);
			}

		}catch(Exception e){
			e.printStackTrace();
		}
		
		mAdapter.SetEnvironment(new int[]{hashCode()});
		mListView.setAdapter(mAdapter);
		
		mAdapter.SetFirstVisiblePosition(mListView, mPosition) ;

        // The saved list state is restored first, then the exact offset: for example, stopped with
        // item 12 first visible and its top at -30 px, the list reopens at item 12 shifted up by
        // 30 px.
        if(mSavedState != null)
            mListView.onRestoreInstanceState(mSavedState);

        mListView.setSelectionFromTop(mPosition, mTop);
	}
	
    @Override
    protected void onRestart() {
	    super.onRestart();
    }

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onStop() {
        // Saved before the adapter is detached below, while the list still holds its rows.
        mSavedState = mListView.onSaveInstanceState();

		super.onStop();
		if( null != mAdapter)
		{
			mPosition = mAdapter.getFirstVisiblePosition(mListView);
			View v = mListView.getChildAt(0);
			// mTop is the pixel offset of the first visible child, negative when it is partly
			// scrolled off; 0 when the list has no children.
			mTop = (v == null) ? 0 : v.getTop();		
			mListView.setAdapter(null);
			mAdapter.dealloc();
		}
		mAdapter = null;
		Environment.Cancel(new int[]{hashCode()});
	}
		
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mData is released and nulled here, so the activity must not be started again without
		// another initWith.
		mData.release();
		mData = null;
	}	
	
}
