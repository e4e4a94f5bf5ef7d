/*
 * First-run guide that pages through three images and signs the user in from its join button. Join
 * does nothing but show an alert while GPS is off. Otherwise it requests an anonymous account and
 * stores the returned tokens. Only after that does it listen for one GPS reading, whose
 * coordinates go to login. A successful login resets the account with the new token and person id,
 * then replaces the guide with HomeActivity. mLoading stays up across both requests and is
 * dismissed on each failure and when login answers.
 */
package me.jiji;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

import me.data.Common;
import me.jiji.dialog.GPSAlertDialog;
import me.jiji.view.LoadingDialog;

import util.geo.GPSCoordinate;
import util.geo.GPSListener;
import util.geo.GPSService;
import util.misc.AsyncTaskTransit;
import util.misc.CustomToast;
import util.misc.JsonUtils;
import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

public class GuideActivity extends BaseActivity implements View.OnClickListener{

	
	ViewPager mViewPager;
	
	/**
	 * Pages appear in this order; PAGE_COUNT follows the array length, so adding a drawable adds a
	 * page.
	 */
	static final int[] IMG_RES = {
		R.drawable.login_guide1,
		R.drawable.login_guide2,
		R.drawable.login_guide3,
	};
	final static int PAGE_COUNT = IMG_RES.length;
	GPSListener mGPSListener;
	LoadingDialog mLoading;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}
	
	void initView(){
		setContentView(R.layout.activity_guide);
		
		mViewPager = (ViewPager)findViewById(R.id.viewPager);
		mViewPager.setAdapter(new GuideImageAdapter());
		
		findViewById(R.id.btn_join).setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_join:
			getAuth();
			break;

		default:
			break;
		}
	}
	
	void getAuth(){
		if(!GPSService.isOpen()){
			GPSAlertDialog alertDialog = new GPSAlertDialog(GuideActivity.this);
			alertDialog.show();
	   	}
	   	else{
		mLoading = LoadingDialog.createWhiteLoadingDialog(this);
		mLoading.setLoadingText("账户初始中...");
		mLoading.show();
		
		String url = "/auth/anonymous.json?&auth_token=";
		// logs in with the current position once the GPS reports it
		mGPSListener = new GPSListener() {
			
			@Override
			public void GPSChanged(GPSCoordinate data) {
				// error_code 1 means a usable fix; anything else dismisses the loading dialog and
				// shows a location error.
				if(data.error_code==1){
					login(data.latitude, data.longtitude);
				}
				else{
					mLoading.dismiss();
					CustomToast.showToast("未能获取您的位置信息", false, false);
				}
				// The listener removes itself after the first reading, so each registration leads
				// to at most one login.
				Common.GetSingletonsInstance().mGPSService.removeListener(this);
			}
		};
		Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi(url, new HttpManagerListener() {
			
			@Override
			public void httpUploadProgress(int current_pos, int total_size,
					AsyncTaskTransit transit) {

			}
			
			@Override
			public void httpFinished(HttpManager queue, HttpResult httpResult,
					AsyncTaskTransit transit, int state) {
				// A missing "code" counts as -100, so a failed or empty reply takes the error
				// path.
				if(JsonUtils.getInteger(httpResult.mJson, "code", -100)==1){
					Object result = JsonUtils.getObject(httpResult.mJson, "result");
					String auth = JsonUtils.getString(result, "auth_token", null);
					String device = JsonUtils.getString(result, "device_token", null);
					long personId = JsonUtils.getLong(result, "person_id",0L);
					Common.GetSingletonsInstance().getAccount().loginAs(Common.GetSingletonsInstance().GetAnonymousAccount(), personId, auth, device);
					Common.GetSingletonsInstance().mGPSService.addListener(mGPSListener);
				}
				else{
					mLoading.dismiss();
					CustomToast.showToast(JsonUtils.getString(httpResult.mJson, "error", "登录失败"), false, false);
				}
			}
			
			@Override
			public void httpDownloadProgress(int current_pos, int total_size,
					AsyncTaskTransit transit) {
				
			}
		}, null, 0);
	   }
	}
	
	void login(double lat,double lng){
		String device = Common.GetSingletonsInstance().getAccount().getDeviceToken();
		// The coordinates are appended with Java's double formatting, e.g. 31.23 becomes "31.23".
		String url = "/auth/login.json?&auth_token=&device_token="+device+"&lat="+lat+"&lng="+lng;
		Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi(url, new HttpManagerListener() {
			
			@Override
			public void httpUploadProgress(int current_pos, int total_size,
					AsyncTaskTransit transit) {
				
			}
			
			@Override
			public void httpFinished(HttpManager queue, HttpResult httpResult,
					AsyncTaskTransit transit, int state) {
				// The loading dialog closes whatever the result; when the code is not 1 nothing
				// else happens and the guide stays open.
				mLoading.dismiss();
				if(JsonUtils.getInteger(httpResult.mJson, "code", -100)==1){
					Object r = JsonUtils.getObject(httpResult.mJson,
							"result");
					Object person = JsonUtils.getObject(r, "person");
					String auth = JsonUtils.getString(r, "auth_token", null);
					Common.GetSingletonsInstance().getAccount().reset(auth, JsonUtils.getLong(person, "person_id", 0L));
					Intent intent = new Intent(GuideActivity.this, HomeActivity.class);
					startActivity(intent);
					finish();
					
				}
			}
			
			@Override
			public void httpDownloadProgress(int current_pos, int total_size,
					AsyncTaskTransit transit) {
				
			}
		}, null, 0);
	}
	/**
	 * All page views are built up front and reused. instantiateItem returns the view itself, so
	 * the identity check in isViewFromObject matches, and destroyItem removes the same cached
	 * view.
	 */
	class GuideImageAdapter extends PagerAdapter{
		
		ArrayList<View> mList = new ArrayList<View>();
		
		public GuideImageAdapter(){
			for (int i=0; i<PAGE_COUNT; i++) {
				ImageView img = new ImageView(GuideActivity.this);
				img.setScaleType(ImageView.ScaleType.CENTER_CROP);
				img.setImageResource(IMG_RES[i]);
				mList.add(img);
			}
		}
		
		@Override
		public int getCount() {
			return PAGE_COUNT;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(mList.get(position));
			return mList.get(position);
		}
		@Override
		public void destroyItem(ViewGroup container, int position,Object object) {
			container.removeView(mList.get(position));
		}
	}
}
