/*
 * Lets the user choose a school or company, once, as their organization and saves that choice on
 * the server. The list data is built for the category from the intent's "type" extra. A disabled
 * Baidu map shows the current GPS position, and a search dialog offers more places. DataEvent
 * fills in the organization count and the search hint. A choice from the search dialog or from
 * Ask("set_location") goes through setLocation's confirmation to updateLocation. On success
 * updateLocation stores the id as "my_location" in the default SharedPreferences and clears the
 * activity stack.
 */
package me.jiji;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import me.app.MyApplication;
import me.data.Common;
import me.data.Data;
import me.data.DataListener;
import me.data.DataTransit;
import me.data.DefaultPlaceListData;
import me.jiji.adapter.DefaultPlaceAdapter;
import me.jiji.dialog.JJDialog;
import me.jiji.dialog.SearchDialog;
import me.jiji.dialog.UploadCompanyDialog;
import me.jiji.view.LoadingDialog;
import me.jiji.view.NavigationBar;

import util.geo.GPSCoordinate;
import util.geo.GPSService;
import util.misc.AsyncTaskTransit;
import util.misc.CustomToast;
import util.misc.JsonUtils;
import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

public class ChooseSchoolCompanyActivity extends ListDataActivity implements View.OnClickListener,DataListener {

	MapView mMap;
	TextView mLocationTips;
	TextView mInput;
	TextView mNoGPS;
	Object mListData;
	TextView mDescription;
	String mApi;
	/**
	 * Taken from "school_count" or "company_count" in the list data's additional JSON in
	 * DataEvent; it stays 0 until then, so any hint built earlier reads 0.
	 */
	int mOrganizationCount = 0;
	/**
	 * Defaults to school and is replaced by the intent's "type" extra in initView.
	 */
	int mCategory = TYPE_SCHOOL;
	String mHint = null;
	public static final int TYPE_SCHOOL = 1;
	public static final int TYPE_COMPANY = 2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registering with the application lets clearActivities close this screen once a choice or
		// skip is done.
		MyApplication.mInstance.addActivity(this);
		initView();
	}
	
	void initView(){
		setContentView(R.layout.activity_choose_location);
		// This runs before mCategory is read from the intent, which works because the click
		// handler reads mCategory only when the search field is tapped.
		initSearch();
		mCategory = getIntent().getIntExtra("type", TYPE_SCHOOL);
		DataTransit trans = new DataTransit();
		// The category goes to DefaultPlaceListData as m_iArg0, so the suggestions match school or
		// company.
		trans.m_iArg0 = mCategory;
		initWith(DefaultPlaceListData.class, trans, DefaultPlaceAdapter.class);
		mNavigationBar = new NavigationBar(this, findViewById(R.id.navi_bar));
		initNavigationBar();
		// The listener is added before Refresh so the result of this refresh can reach DataEvent.
		mData.AddListener(this);
		mData.Refresh(hashCode());
		// Runs after initWith because it hides mListView in company mode.
		initMapLayout();
		
	}
	void initMapLayout(){
		mMap = (MapView)findViewById(R.id.mapview);
		mNoGPS = (TextView)findViewById(R.id.tv_no_gps);
		mLocationTips = (TextView)findViewById(R.id.tv_map_des);
		if(mCategory == TYPE_SCHOOL){
			mLocationTips.setText(R.string.guess_school);
		} else {
			mLocationTips.setText(R.string.find_your_company);
			// In company mode the suggestion list is hidden from the start.
			mListView.setVisibility(View.GONE);
		}
		GPSCoordinate coor = Common.GetSingletonsInstance().mGPSService.getLocation();
		// The Baidu GeoPoint takes microdegrees, so 39.9 becomes 39900000; the int cast truncates
		// anything finer.
		int lat = (int) (coor.latitude * 1E6);
		int log = (int) (coor.longtitude * 1E6);
		GeoPoint p = new GeoPoint(lat, log);
		// The GPS service's GCJ coordinates are converted to Baidu's system so the marker lines up
		// with the Baidu map.
		p = CoordinateConvert.fromGcjToBaidu(p);
		
		// Disabling the map makes it a display only, with no panning or zooming.
		mMap.setEnabled(false);
		
		MapController controller = mMap.getController();
		controller.setCenter(p);
		controller.setZoom(12.7f);
		
		MyLocationOverlay myloc = new MyLocationOverlay(mMap);
		LocationData loc = new LocationData();
		// The overlay wants degrees, so the converted microdegree values are scaled back, e.g.
		// 39900000 becomes 39.9.
		loc.latitude = (p.getLatitudeE6() 	* 1e-6);
		loc.longitude = (p.getLongitudeE6() * 1e-6);
		loc.direction = 2.0f;
		
		myloc.setData(loc);
		myloc.setMarker(getResources().getDrawable(R.drawable.location_point));
		mMap.getOverlays().add(myloc);
		mMap.refresh();
	
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		// This is checked on each resume, so turning GPS on or off in settings while away updates
		// the screen on return.
		if (!GPSService.isOpen()) {
			findViewById(R.id.img_map_cover).setVisibility(View.GONE);
			mMap.setVisibility(View.GONE);
			mLocationTips.setVisibility(View.GONE);
			mNoGPS.setVisibility(View.VISIBLE);
			findViewById(R.id.img_triangle_up).setVisibility(View.GONE);
		}
		else{
			findViewById(R.id.img_map_cover).setVisibility(View.VISIBLE);
			mMap.setVisibility(View.VISIBLE);
			mLocationTips.setVisibility(View.VISIBLE);
			mNoGPS.setVisibility(View.GONE);
			findViewById(R.id.img_triangle_up).setVisibility(View.VISIBLE);
		}
		// MapView must be resumed and paused along with the activity.
		mMap.onResume();
	}
	@Override
	protected void onPause() {

		mMap.onPause();
		super.onPause();

	}
	void initSearch(){
		mInput = (TextView)findViewById(R.id.tv_search);
		mInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SearchDialog dialog = new SearchDialog(v.getContext());
				dialog.setSearchApi("/place/user.json?&auth_token=&query=");
				if(mCategory == TYPE_SCHOOL){
					dialog.setSearchHint("输入你的学校名称");
				} else {
					dialog.setSearchHint("输入你的公司名称");
				}
				dialog.setType(mCategory);
				dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Object location = parent.getAdapter().getItem(position);
						int locationId = JsonUtils.getInteger(location, "id", 0);
						// Positive ids are real places and open the confirmation in setLocation;
						// -2 marks the entry that opens the upload dialog, prefilled with the
						// current search word.
						if (locationId>0) {
							setLocation(JsonUtils.getString(location, "title", ""), locationId);
						} else if (locationId==-2) {
							UploadCompanyDialog upload = new UploadCompanyDialog(view.getContext());
							upload.setType(mCategory).setLocationName(dialog.getSearchWord()).show();
						}
						else{
							// other items keep the search dialog open
							return;
						}
						// Reached only for a positive id or -2, so the search dialog closes only
						// when one of those two actions starts.
						dialog.dismiss();
						
					}
				});
				dialog.show();	
			}
		});
	}
	/**
	 * The type should be TYPE_SCHOOL or TYPE_COMPANY; initView reads it back.
	 */
	public  static  void launch(Context context, int type){
		Intent intent = new Intent(context, ChooseSchoolCompanyActivity.class);
		intent.putExtra("type", type);
		context.startActivity(intent);
	}

	/**
	 * With mOrganizationCount 1200 and TYPE_SCHOOL, the school hint is returned with 1200 inside
	 * it; an unknown category keeps the default text.
	 */
	String getHint(int category){
		String value="叽叽";
		switch (category) {
		case TYPE_SCHOOL:
			value = "输入你的学校名称，目前支持全国"+mOrganizationCount+"所学校";
			break;
		case TYPE_COMPANY:
			value = "输入你的公司名称，目前支持全国"+mOrganizationCount+"所公司";
		}
		return value;
	}
	@Override
	protected void onDestroy() {
		// Removing the listener and destroying the map stops later data events from touching a
		// destroyed view.
		mData.RemoveListener(this);
		mMap.destroy();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		}
	}

	@Override
	public void onItemLongClick(String type, int position, Object param) {

	}
	
	public void setSearchHint(String hint){
		mInput.setHint(hint);
	}

	@Override
	protected void initNavigationBar() {
		mNavigationBar.setLeftButtonResource(R.drawable.navi_back);
		mNavigationBar.setCenterString(getTitle(mCategory));
		// The skip button appears only in company mode, and only when SettingActivity is not
		// active.
		if(!SettingActivity.active && mCategory == TYPE_COMPANY)
		{
		mNavigationBar.setRigntButtonString(R.string.skip);
		mNavigationBar.getRightButton().setTextColor(0xffaeaeae);	
		}
		mNavigationBar.setNavigationBarClickListener(new NavigationBar.NavigationBarClickListener() {

			@Override
			public void onRightButtonClick() {
				final JJDialog dialog = new JJDialog(ChooseSchoolCompanyActivity.this);
				dialog.setContent("只能选择一次"+"\n"+"跳过之后你将成为无组织的叽友");
				dialog.setPositiveButton(0, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						Intent intent = new Intent(ChooseSchoolCompanyActivity.this,HomeActivity.class);
						startActivity(intent);
						// Skipping opens HomeActivity, clears the stack and writes 0 to
						// "my_location".
						MyApplication.mInstance.clearActivities();
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.mInstance);
						sp.edit().putInt("my_location", 0).commit();
					}
				}).show();
			}
			
			@Override
			public void onLeftButtonClick() {
				finish();
			}
			
			@Override
			public void onCenterClick() {
				
				
			}
		});
	}
	String getTitle(int category){
		String value = "叽叽";
		switch (category) {
		case TYPE_SCHOOL:
			value = "选择你的学校";
			break;
		case TYPE_COMPANY:
			value = "选择你的公司";
			break;
		}
		return value;
	}
	String getDescription(int category){
		String value="叽叽";
		switch (category) {
		case TYPE_SCHOOL:
			value = "输入你的学校名称，目前支持全国"+mOrganizationCount+"所学校";
			break;
		case TYPE_COMPANY:
			value = "输入你的公司名称，目前支持全国"+mOrganizationCount+"所公司";
		}
		return value;
	}
	
	@Override
	public Object Ask(String question, Object param) {
		if("set_location".equals(question)){
			Object[] p = (Object[])param;
			setLocation((String)p[0], (Integer)p[1]);
		}
		return super.Ask(question, param);
	}
	/**
	 * Only the positive button leads on to updateLocation; closing the dialog any other way saves
	 * nothing.
	 */
	void setLocation(String name,final int id){
		final JJDialog dialog = new JJDialog(this);
		dialog.setContent("只能选择一次"+"\n"+"确定选择\""+name+"\"吗?");
		dialog.setPositiveButton(0, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				updateLocation(id);
			}
		}).show();
	}
	/**
	 * Sends the id with a GET and dismisses the loading dialog when the reply arrives. A missing
	 * "code" counts as -100, which is a failure. On code 1 it stores the id, opens HomeActivity
	 * unless SettingActivity is active, and then clears the activity stack. Any other code shows
	 * the server's "error" text, or a default message.
	 */
	void updateLocation(final int id){
		String url = "/person/setLocation.json?&auth_token=&location_id="+id;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.mInstance);
		// The editor is made before the request, but it commits only when the server confirms.
		final SharedPreferences.Editor editor = sp.edit();
		final LoadingDialog loading = LoadingDialog.createLoadingDialog(this);
		loading.setLoadingText("正在设置...");
		loading.show();
		Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi(url,
				new HttpManagerListener() {

					@Override
					public void httpUploadProgress(int current_pos,
							int total_size, AsyncTaskTransit transit) {
					}

					@Override
					public void httpFinished(HttpManager queue,
							HttpResult httpResult, AsyncTaskTransit transit, int state) {
						loading.dismiss();
						if(JsonUtils.getInteger(httpResult.mJson, "code", -100)==1){
							editor.putInt("my_location", id).commit();
							if(!SettingActivity.active){
							Intent intent = new Intent(ChooseSchoolCompanyActivity.this,HomeActivity.class);
							startActivity(intent);
							}
							MyApplication.mInstance.clearActivities();
						}
						else{
							CustomToast.showToastBlack(JsonUtils.getString(httpResult.mJson,"error","设置失败"), false, false);
						}
					}

					@Override
					public void httpDownloadProgress(int current_pos,
							int total_size, AsyncTaskTransit transit) {

					}
				}, null, 0);
	}

	@Override
	public void DataEvent(Data data, int error, int op, String str_error,
			Object[] params) {
		
		// Only events from this screen's own list data count.
		if(mData ==data){
			if(mCategory == TYPE_SCHOOL){
				mOrganizationCount = JsonUtils.getInteger(mData.mAdditional, "school_count", 0);
			}
			else{
				mOrganizationCount = JsonUtils.getInteger(mData.mAdditional, "company_count", 0);
			}
			// With no suggestions the list is hidden and the tip switches to the plain
			// find-your-school or find-your-company text.
			if(mData.mStatus ==Data.STATUS_EMPTY){
				mListView.setVisibility(View.GONE);
				mLocationTips.setText(mCategory == TYPE_SCHOOL ? R.string.find_your_school : R.string.find_your_company);
			}
			mHint = getHint(mCategory);
			setSearchHint(mHint);
		}
	}
}
