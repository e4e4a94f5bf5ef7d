/*
 * Keeps touches that start on registered views away from the list. onInterceptTouchEvent decides
 * at ACTION_DOWN and then never intercepts until the next DOWN. onTouchEvent finds the
 * SlideDeleteView row under a DOWN and passes that gesture's events to the row, while the list
 * still handles them too.
 */
package me.jiji.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A ListView whose touch-prior views (such as a map in its header) keep every touch that starts
 * on them, and whose SlideDeleteView rows follow horizontal drags.
 */
public class ListViewCompat extends ListView {

	List<View> mPriorViews = new ArrayList<View>();
	boolean mPriorTouch;
	/**
	 * The row under the last ACTION_DOWN, or null; it is reset at every DOWN.
	 */
	SlideDeleteView mFocusedRow;

	public ListViewCompat(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addTouchPriorView(View view) {
		mPriorViews.add(view);
	}

	/**
	 * Whether the event, by its screen position, falls on one of the shown views.
	 */
	public static boolean isOnPriorView(List<View> views, MotionEvent ev) {
		int[] loc = new int[2];
		for (View v : views) {
			// Hidden views, or views inside hidden parents, never claim a touch.
			if (!v.isShown()) {
				continue;
			}
			v.getLocationOnScreen(loc);
			// Raw coordinates are used because the views can sit anywhere on screen. For example,
			// a 100 by 50 view at (0, 200) takes a touch at raw (40, 230) but not one at (40,
			// 250).
			float x = ev.getRawX() - loc[0], y = ev.getRawY() - loc[1];
			if (x >= 0 && y >= 0 && x < v.getWidth() && y < v.getHeight()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mPriorTouch = isOnPriorView(mPriorViews, ev);
		}
		// Short-circuits, so during a prior touch super.onInterceptTouchEvent is not called at
		// all.
		return !mPriorTouch && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			int position = pointToPosition((int) ev.getX(), (int) ev.getY());
			// pointToPosition gives an adapter position, and subtracting the first visible
			// position turns it into a child index.
			View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
			mFocusedRow = row instanceof SlideDeleteView ? (SlideDeleteView) row : null;
		}
		if (mFocusedRow != null) {
			mFocusedRow.onRequireTouchEvent(ev);
		}
		return super.onTouchEvent(ev);
	}
}
