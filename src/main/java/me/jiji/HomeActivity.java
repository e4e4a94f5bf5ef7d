/*
 * Builds the home screen: a three-page swipeable list with a tab indicator, a navigation bar with
 * an unread-notice badge and a post button, and a static map overlay. onCreate starts push
 * messaging and a version check, then initView builds the pager, navigation bar and map in that
 * order. Page fragments are created lazily and cached in mFragment. The activity listens to the
 * shared Me data so each successful Me event refreshes the badge. Resume, pause and destroy are
 * forwarded to the map view, and the listener is removed in onDestroy.
 */
package me.jiji;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.igexin.slavesdk.MessageManager;
import com.umeng.analytics.MobclickAgent;

import me.app.MyApplication;
import me.data.Common;
import me.data.Data;
import me.data.DataListener;
import me.data.Me;
import me.jiji.adapter.JijiHomeAdapter;
import me.jiji.dialog.CantWriteDialog;
import me.jiji.dialog.GPSAlertDialog;
import me.jiji.dialog.GuideDialog;
import me.jiji.dialog.PostNewJijiDialog;
import me.jiji.fragment.HotFragment;
import me.jiji.fragment.LatestFragment;
import me.jiji.fragment.SnoopFragment;
import me.jiji.view.IconPagerAdapter;
import me.jiji.view.NavigationBar;
import me.jiji.view.PageTabLabel;

import util.geo.GPSCoordinate;
import util.geo.GPSService;
import util.misc.JsonUtils;
import util.misc.VersionManager;

public class HomeActivity extends FragmentActivity implements ViewPager.OnPageChangeListener,
		DataListener {
	public static final int REQUEST_CODE_DELETE_THREAD = 1000;
	/**
	 * Titles are indexed by pager position, and getFragment's switch uses the same indices, so the
	 * two must change together; PAGE_COUNT follows the title array's length.
	 */
	final static String[] PAGE_TITLE = new String[] { "最新", "热门", "偷窥" };
	final static int PAGE_COUNT = PAGE_TITLE.length;
	/**
	 * One cached fragment per page position, sized in initView and filled on demand by
	 * getFragment.
	 */
	private Fragment[] mFragment;
	private ViewPager mViewPager;
	PagerAdapter mPagerAdapter;
	NavigationBar mNaviBar;
	TextView mUnreadCount;
	private PageTabLabel mIndicator;
	MapView mMap;
	RelativeLayout mContainer;
	
	/**
	 * Map overlay that showMapLayout shows; it is hidden by its exit button or by the back key.
	 */
	View mMapLayout;

	public static void launch(Context context) {
		Intent intent = new Intent(context, HomeActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Push messaging is initialised with the application context, so it does not hold on to
		// this activity.
		MessageManager.getInstance().initialize(
				getApplicationContext());
		VersionManager.check(this, true);
		initView();
	}

	void initView() {
		this.setContentView(R.layout.activity_home);
		mContainer = (RelativeLayout)findViewById(R.id.layout_container);
		// The cache must exist before the adapter is attached, because the pager may ask for pages
		// as soon as it has an adapter.
		this.mFragment = new Fragment[PAGE_COUNT];
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mViewPager.setAdapter(new MyPagerAdapter());
		mIndicator = new PageTabLabel(this);
		mIndicator.setOnPageChangeListener(this);
		// The indicator is created here because initNaviBar, called next, places it in the bar as
		// the title view.
		mIndicator.setViewPager(mViewPager);

		this.initNaviBar();

		// From here on DataEvent receives Me updates; onDestroy undoes this registration.
		Common.GetSingletonsInstance().me.AddListener(this);
		initMapLayout();
		
		// 首次进入，显示打分攻略
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(MyApplication.mInstance);
		// The flag is written before the dialog is shown, so the guide appears only once even if
		// the screen is closed while it is open; commit writes synchronously.
		boolean guideShown = sp.getBoolean("show_score_guide", false);
		if (!guideShown) {
			sp.edit().putBoolean("show_score_guide", true).commit();
			final GuideDialog dialog = new GuideDialog(this);
			dialog.setContentView(R.layout.dialog_score_guide);
			dialog.show();
		}
	}
	
	public void showMapLayout(){
		mMapLayout.setVisibility(View.VISIBLE);
	}
	
	
	void initMapLayout(){
		mMapLayout = findViewById(R.id.layout_map);
		mMapLayout.findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mMapLayout.setVisibility(View.GONE);
				
			}
		});
		
		GPSCoordinate coor = Common.GetSingletonsInstance().mGPSService.getLocation();
		// Degrees become integer microdegrees, e.g. 31.2304 becomes 31230400; the cast truncates
		// toward zero.
		int lat = (int)(coor.latitude*1e6);
		int log = (int)(coor.longtitude*1e6);
		
		GeoPoint p = new GeoPoint(lat, log);
		// The location is converted from GCJ coordinates into the map's own coordinate system
		// before it is used as the centre.
		p = CoordinateConvert.fromGcjToBaidu(p);
		
		MapView map = (MapView)findViewById(R.id.mapview);
		this.mMap = map;
		// Disabling the map together with the touch listener below keeps it from panning or
		// zooming.
		map.setEnabled(false);
		
		MapController controller = map.getController();
		controller.setCenter(p);
		controller.setZoom(13.4f);
		
		// swallow touches so the map stays static
		View.OnTouchListener ontouch = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		};
		// Returning true marks each event as consumed, both on the cover image and on the whole
		// overlay, so no gesture reaches the views underneath.
		mMapLayout.findViewById(R.id.img_map_cover).setOnTouchListener(ontouch);
		mMapLayout.setOnTouchListener(ontouch);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// mMap was set in initMapLayout during onCreate, so it is non-null here; the map view
		// needs these lifecycle calls forwarded.
		mMap.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		mMap.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering keeps the shared Me object from calling back into a destroyed activity.
		Common.GetSingletonsInstance().me.RemoveListener(this);
		ShareSDK.stopSDK(this);
		mMap.destroy();
	}

	public void setScore(int score) {
		TextView tv = (TextView) findViewById(R.id.score);
		tv.setText("我的得分：" + score);
	}

	// -----------------------------------------------------------
	// fragment part

	class MyPagerAdapter extends FragmentStatePagerAdapter implements
			IconPagerAdapter {
		/**
		 * State-saving adapter over the support fragment manager; when it asks for a page again it
		 * gets the instance cached by getFragment.
		 */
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
			return PAGE_TITLE[position];
		}

		@Override
		public int getIconResId(int index) {
			// Zero means no icon is shown next to a tab title.
			return 0;
		}
	}

	/**
	 * Creates the fragment for a position on first request and returns the cached one afterwards.
	 */
	Fragment getFragment(int index) {
		if (this.mFragment[index] == null) {
			switch (index) {
			case 0:
				this.mFragment[index] = new LatestFragment();
				break;
			case 1:
				this.mFragment[index] = new HotFragment();
				break;
			case 2:
				this.mFragment[index] = new SnoopFragment();
				break;
			}
		}
		return this.mFragment[index];
	}

	int getFragmentCount() {
		return PAGE_COUNT;
	}

	void initNaviBar() {
		mNaviBar = new NavigationBar(this, findViewById(R.id.navi_bar));
		// Wrap width and match height let the tab indicator fill the bar's height.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		mIndicator.setLayoutParams(lp);
		mNaviBar.setTitleView(mIndicator);

		mNaviBar.setRightButtonResource(R.drawable.edit);
		
		// Inflated without a parent; setLeftView attaches it to the bar.
		View more = LayoutInflater.from(this).inflate(R.layout.view_home_msg, null);
		this.mUnreadCount = (TextView)more.findViewById(R.id.tv_unread);
		mNaviBar.setLeftView(more);

		mNaviBar.setNavigationBarClickListener(new NavigationBar.NavigationBarClickListener() {
			@Override
			public void onRightButtonClick() {
				// A static flag on the home adapter decides between the can't-post dialog and the
				// post dialog.
				if (!JijiHomeAdapter.isAvailable) {
					CantWriteDialog dialog = new CantWriteDialog(HomeActivity.this);
					dialog.show();
				} else {
					PostNewJijiDialog dialog = new PostNewJijiDialog(HomeActivity.this);
					dialog.setOnPostFinishedListener(new PostNewJijiDialog.OnPostFinishedListener() {

						@Override
						public void onPostFinished(Dialog dialog) {
							// After a post the pager returns to the first tab. The latest list is
							// refreshed only if that fragment has already been created.
							mIndicator.setCurrentItem(0);
							if (mFragment[0] != null) {
								((LatestFragment) mFragment[0]).Refresh();
							}
						}
					});
					dialog.show();
				}
			}

			@Override
			public void onLeftButtonClick() {
				NoticeActivity.launch(HomeActivity.this);
			}

			@Override
			public void onCenterClick() {
			}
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
		// Only the first two pages check GPS. The check runs on every selection, so the alert
		// shows each time GPS is still off.
		if (position == 0 || position == 1) {
			if (!GPSService.isOpen()) {
				GPSAlertDialog dialog = new GPSAlertDialog(this);
				dialog.show();
			}
		}
	}

	// ---------------------------------------------------------
	// Events
	@Override
	public void DataEvent(Data data, int error, int op, String str_error,
			Object[] params) {
		// Failed events are ignored, so the badge keeps its last value.
		if (error != Data.ERROR_SUCCESSFULL)
			return;
		if (data instanceof Me) {
			setNotice();
		}
	}

	void setNotice() {
		// Reads the "notification" count from the shared message-number data, using 0 when the key
		// is missing.
		int count = JsonUtils.getInteger(Common.GetSingletonsInstance().mMessageNumber.getData(),
				"notification", 0);
		if (count == 0) {
			// INVISIBLE rather than GONE keeps the badge's space in the bar.
			mUnreadCount.setVisibility(View.INVISIBLE);
		} else {
			mUnreadCount.setVisibility(View.VISIBLE);
			mUnreadCount.setText("" + count);
		}
	}
	
	@Override
	public void onBackPressed() {
		// The first back press closes a visible map overlay; only a second press leaves the
		// activity.
		if(mMapLayout.getVisibility() == View.VISIBLE){
			mMapLayout.setVisibility(View.GONE);
		}else{
			super.onBackPressed();
		}
	}

}
