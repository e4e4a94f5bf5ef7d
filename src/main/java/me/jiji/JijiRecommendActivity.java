/*
 * Shows a two-tab pager (latest and hot) for one place, reusing the home screen's fragment
 * classes. Each fragment gets arguments copied from the launching intent: place_id, place_type and
 * title. The title is also shown in the score text view with its drawables cleared. The navigation
 * bar holds the tab indicator and a back button.
 */
package me.jiji;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.jiji.fragment.HotFragment;
import me.jiji.fragment.LatestFragment;
import me.jiji.view.IconPagerAdapter;
import me.jiji.view.NavigationBar;
import me.jiji.view.PageTabLabel;

public class JijiRecommendActivity extends FragmentActivity implements ViewPager.OnPageChangeListener
{
	final static String[] PAGE_TITLE = new String[] {"最新", "热门"};
	final static int PAGE_COUNT = PAGE_TITLE.length;
	private Fragment[] mFragment;
	private ViewPager mViewPager;
	PagerAdapter mPagerAdapter;
	NavigationBar mNaviBar;
	TextView mUnreadCount;
	private PageTabLabel mIndicator;
	
	/**
	 * Three-argument variant that also passes place_type; the two-argument one below leaves it
	 * out, so the fragments receive a null place type.
	 */
	public static void launch(Context context, int placeId, String name, String type)
	{
		Intent intent = new Intent(context, JijiRecommendActivity.class);
		intent.putExtra("place_id", placeId);
		intent.putExtra("title", name);
		intent.putExtra("place_type", type);
		context.startActivity(intent);
	}
	
	public static void launch(Context context, int placeId, String name)
	{
		Intent intent = new Intent(context, JijiRecommendActivity.class);
		intent.putExtra("place_id", placeId);
		intent.putExtra("title", name);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}
	
	void initView()
	{
		this.setContentView(R.layout.activity_recommend);
		// The cache is allocated before the adapter is attached, since the pager may request pages
		// right away.
		this.mFragment = new Fragment[PAGE_COUNT];
		mViewPager = (ViewPager)findViewById(R.id.viewpager);
		mViewPager.setAdapter(new MyPagerAdapter());
		mIndicator = new PageTabLabel(this);
		mIndicator.setOnPageChangeListener(this);
		mIndicator.setViewPager(mViewPager);
		
		TextView tv = (TextView)findViewById(R.id.score);
		tv.setText(this.getIntent().getStringExtra("title"));
		// The view that shows the place title has all its compound drawables removed.
		tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		this.initNaviBar();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	class MyPagerAdapter extends FragmentStatePagerAdapter implements IconPagerAdapter
	{
		public MyPagerAdapter() {
			super(getSupportFragmentManager());
		}

		@Override
		public Fragment getItem(int position) {
			return getFragment(position);
		}

		@Override
		public int getCount() {
			return getFragmentCount();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return  PAGE_TITLE[position];
		}

		@Override
		public int getIconResId(int index) {
			return 0;
		}
	}

	/**
	 * Builds the arguments once, on first creation of a position; a missing place_id becomes -1.
	 */
	Fragment getFragment(int index)
	{
		if(this.mFragment[index] == null)
		{
			Bundle args = new Bundle();
			args.putInt("place_id", this.getIntent().getIntExtra("place_id", -1));
			args.putString("place_type", this.getIntent().getStringExtra("place_type"));
			args.putString("title", this.getIntent().getStringExtra("title"));
			switch(index)
			{
			case 0:
				this.mFragment[index] = new LatestFragment();
				// Arguments are set immediately after construction, before the adapter hands the
				// fragment to the fragment manager.
				this.mFragment[index].setArguments(args);
				break;
			case 1:
				this.mFragment[index] = new HotFragment();
				this.mFragment[index].setArguments(args);
				break;
			}
		}
		return this.mFragment[index];
	}

	int getFragmentCount()
	{
		return PAGE_COUNT;
	}
	
	/**
	 * Reads the title extra on every call; it returns null if the screen was launched without one.
	 */
	public String getPlaceTitle()
	{
		return this.getIntent().getStringExtra("title");
	}
	
	void initNaviBar()
	{
		mNaviBar = new NavigationBar(this, findViewById(R.id.navi_bar));
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		mIndicator.setLayoutParams(lp);
		mNaviBar.setTitleView(mIndicator);
		
		// Only the left button is configured, and its click finishes the activity.
		mNaviBar.setLeftButtonResource(R.drawable.navi_back);
		
		mNaviBar.setNavigationBarClickListener(new NavigationBar.NavigationBarClickListener()
		{
			@Override
			public void onRightButtonClick() {
				
			}
			@Override
			public void onLeftButtonClick() 
			{
				finish();
			}
			@Override
			public void onCenterClick() {}
		});
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	
	@Override
	public void onPageSelected(int position) {
	}
}
