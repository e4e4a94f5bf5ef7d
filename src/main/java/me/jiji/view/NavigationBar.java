/*
 * Wraps a navi_bar that is already inflated. The constructor empties its three layouts and fills
 * them with white TextViews built in code; the left and right buttons stay hidden until an icon or
 * text is set. One click handler serves every part and sorts taps by identity: the right button
 * and the title layout have their own callbacks. Any other view, meaning the left button or a view
 * from setLeftView, counts as the left button. Without a listener, taps do nothing.
 */
package me.jiji.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.jiji.R;

/**
 * Drives an included navi_bar: a left button or view in left_layout, a title or title view in the
 * RelativeLayout title_layout, a right button in right_layout. A tap on the title or on a shown
 * button goes to the NavigationBarClickListener.
 */
public class NavigationBar implements View.OnClickListener {

	public interface NavigationBarClickListener {
		void onRightButtonClick();
		void onLeftButtonClick();
		void onCenterClick();
	}

	/**
	 * Looked up once in the constructor. The bar must contain left_layout, title_layout and
	 * right_layout, because every later call uses these fields.
	 */
	ViewGroup mLeftLayout, mTitleLayout, mRightLayout;
	TextView mLeftButton, mTitle, mRightButton;
	/**
	 * Null until set, and while null onClick ignores every tap.
	 */
	NavigationBarClickListener mListener;

	public NavigationBar(Context context, View naviBar) {
		mLeftLayout = (ViewGroup) naviBar.findViewById(R.id.left_layout);
		mTitleLayout = (ViewGroup) naviBar.findViewById(R.id.title_layout);
		mRightLayout = (ViewGroup) naviBar.findViewById(R.id.right_layout);

		mLeftButton = addButton(context, mLeftLayout);
		mRightButton = addButton(context, mRightLayout);
		mTitle = new TextView(context);
		mTitle.setTextColor(Color.WHITE);
		mTitle.setTextSize(18);
		mTitle.setGravity(Gravity.CENTER);
		// Anything the layout file put in the title area is dropped.
		mTitleLayout.removeAllViews();
		// CENTER_IN_PARENT keeps the title centred whatever width its text takes.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		mTitleLayout.addView(mTitle, lp);

		mLeftButton.setOnClickListener(this);
		// The listener sits on the title layout rather than on the TextView, so a tap anywhere in
		// that area counts, and it stays in place after setTitleView.
		mTitleLayout.setOnClickListener(this);
		mRightButton.setOnClickListener(this);
	}

	TextView addButton(Context context, ViewGroup layout) {
		TextView button = new TextView(context);
		button.setTextColor(Color.WHITE);
		button.setTextSize(16);
		button.setGravity(Gravity.CENTER);
		// Converts 10 dp to pixels; for example, density 2.0 gives 20 px.
		int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
		button.setPadding(pad, 0, pad, 0);
		button.setVisibility(View.GONE);
		layout.removeAllViews();
		layout.addView(button, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return button;
	}

	public void setNavigationBarClickListener(NavigationBarClickListener listener) {
		mListener = listener;
	}

	public void setLeftButtonResource(int drawable) {
		// The icon sits left of any text at its own size.
		mLeftButton.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
		mLeftButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Replaces the left button; a tap on the view still counts as the left button's.
	 */
	public void setLeftView(View view) {
		mLeftLayout.removeAllViews();
		mLeftLayout.addView(view);
		// The view is neither mRightButton nor mTitleLayout, so onClick sends its taps to
		// onLeftButtonClick.
		view.setOnClickListener(this);
	}

	public void setRightButtonResource(int drawable) {
		mRightButton.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
		mRightButton.setVisibility(View.VISIBLE);
	}

	public void setRigntButtonString(int string) {
		// Takes a string resource id, not text.
		mRightButton.setText(string);
		mRightButton.setVisibility(View.VISIBLE);
	}

	public TextView getRightButton() {
		return mRightButton;
	}

	public void setCenterString(int string) {
		mTitle.setText(string);
	}

	public void setCenterString(String title) {
		mTitle.setText(title);
	}

	/**
	 * Replaces the title with the view, centred like the title it replaces.
	 */
	public void setTitleView(View view) {
		// Only RelativeLayout params get the centring rule. A view without params gets default
		// params from addView and is not centred.
		if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
			((RelativeLayout.LayoutParams) view.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
		}
		// mTitle leaves the layout here, so setCenterString later writes to a view that is no
		// longer shown.
		mTitleLayout.removeAllViews();
		mTitleLayout.addView(view);
	}

	@Override
	public void onClick(View v) {
		if (mListener == null) {
			return;
		}
		if (v == mRightButton) {
			mListener.onRightButtonClick();
		} else if (v == mTitleLayout) {
			mListener.onCenterClick();
		} else {
			mListener.onLeftButtonClick();
		}
	}
}
