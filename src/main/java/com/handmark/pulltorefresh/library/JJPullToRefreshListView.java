/*
 * Keeps a touch that begins on a registered view with that view for the whole gesture. On
 * ACTION_DOWN dispatchTouchEvent records whether the touch hit one of those views. For every later
 * event of that gesture it asks the inner list to keep its ancestors from intercepting, and only
 * then runs the normal dispatch.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import me.jiji.view.ListViewCompat;

/**
 * The app's pull-to-refresh list: a touch that starts on a touch-prior view (the map in the detail
 * header) stays with that view, so neither the pull nor the list scroll takes it over.
 */
public class JJPullToRefreshListView extends PullToRefreshListView {

	/**
	 * Tested on each ACTION_DOWN. addTouchPriorView only appends and nothing removes, so a view
	 * added twice is simply tested twice.
	 */
	List<View> mPriorViews = new ArrayList<View>();
	/**
	 * True from an ACTION_DOWN on a shown registered view until the next ACTION_DOWN.
	 */
	boolean mPriorTouch;

	public JJPullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addTouchPriorView(View view) {
		mPriorViews.add(view);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// Decided once per gesture from raw screen coordinates, so later MOVE events outside
			// the view still stay with it.
			mPriorTouch = ListViewCompat.isOnPriorView(mPriorViews, ev);
		} else if (mPriorTouch) {
			// Set before each later event: the flag keeps this view and the list from
			// intercepting, and a DOWN clears it.
			getRefreshableView().requestDisallowInterceptTouchEvent(true);
		}
		return super.dispatchTouchEvent(ev);
	}
}
