/*
 * Builds one TextView tab per page of the pager's adapter when setViewPager is called. The adapter
 * must be set first, and a change in page count needs another setViewPager call. The strip takes
 * over as the pager's page-change listener, passes every event on to mListener and keeps the
 * marked tab in step with the selected page.
 */
package me.jiji.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tab labels for a ViewPager, titled by its adapter's getPageTitle. A tap selects the
 * page, the selected tab is marked, and the pager's page changes go on to the listener set here.
 */
public class PageTabLabel extends LinearLayout implements ViewPager.OnPageChangeListener, View.OnClickListener {

	ViewPager mViewPager;
	ViewPager.OnPageChangeListener mListener;

	public PageTabLabel(Context context) {
		super(context);
		setGravity(Gravity.CENTER_VERTICAL);
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	public void setViewPager(ViewPager pager) {
		mViewPager = pager;
		// Replaces any listener already on the pager; setOnPageChangeListener on this strip is the
		// way to keep receiving the events.
		pager.setOnPageChangeListener(this);
		removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		int pad = (int) (12 * getResources().getDisplayMetrics().density);
		// Tabs are added in page order, so a tab's child index equals its page index.
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setTextSize(18);
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(pad, 0, pad, 0);
			tab.setOnClickListener(this);
			addView(tab, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}
		// The current page is marked at once, without waiting for a page event.
		markTab(pager.getCurrentItem());
	}

	public void setCurrentItem(int item) {
		mViewPager.setCurrentItem(item);
		// Marked here as well, because setting the page that is already shown may not fire
		// onPageSelected.
		markTab(item);
	}

	/**
	 * The selected tab is white and in the selected state, the others grey.
	 */
	void markTab(int item) {
		for (int i = 0; i < getChildCount(); i++) {
			TextView tab = (TextView) getChildAt(i);
			tab.setSelected(i == item);
			// ARGB colours: the 0x99 alpha makes the unselected tabs a partly transparent white.
			tab.setTextColor(i == item ? 0xffffffff : 0x99ffffff);
		}
	}

	@Override
	public void onClick(View v) {
		// indexOfChild maps the tapped tab to its page, through the order set in setViewPager.
		setCurrentItem(indexOfChild(v));
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		markTab(position);
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}
}
