/*
 * First screen. The start button checks GPS, then either signs a new device in or goes straight to
 * choosing an occupation. A new sign-in takes three steps in order: an anonymous-auth request
 * stores tokens through loginAs, a GPS listener waits for a fix, and login() sends the device
 * token with the coordinates and resets the account with the returned token and person id. The
 * "new_account" intent extra, set by launch() and cleared after a successful login, decides
 * whether the sign-in runs again.
 */
package me.jiji;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import me.app.MyApplication;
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

public class StartActivity extends BaseActivity {
	LoadingDialog mLoading;
	/**
	 * Created in getAuth() and kept here so onDestroy() can unregister it.
	 */
	GPSListener mGPSListener;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.mInstance.addActivity(this);
		initView();
	}
	@Override
	protected void onDestroy() {
		// A fix that comes after the screen is gone finds no listener that uses its dialog.
		Common.GetSingletonsInstance().mGPSService.removeListener(mGPSListener);
		super.onDestroy();
	}
	void initView()
	{
		setContentView(R.layout.activity_start);
		findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				
				if(checkGPSState())
				{
					getAuth();
				}
			}
				
		});
	}
	boolean checkGPSState()
	{
		if(!GPSService.isOpen())
		{
			// With GPS off, the dialog is shown and false is returned; cancelling the dialog still
			// goes on to getAuth().
			new GPSAlertDialog(this).setOnCancelListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					getAuth();
				}
			}).show();
			return false;
		}
		return true;
	}
	void getAuth()
	{
		// The extra defaults to true when absent, so only an explicit false or an existing login
		// skips sign-in and opens the occupation screen.
		if(getIntent().getBooleanExtra("new_account", true)
				&& !Common.GetSingletonsInstance().getAccount().IsLogin())
		{
			mLoading = LoadingDialog.createLoadingDialog(this);
			mLoading.show();
			String url = "/auth/anonymous.json?&auth_token=";
			
			mGPSListener = new GPSListener() {
				
				@Override
				public void GPSChanged(GPSCoordinate data) {
					mLoading.dismiss();
					// error_code 1 marks a usable fix; any other value ends the flow with a toast,
					// and the user can tap start again.
					if(data.error_code==1)
					{
						login(data.latitude,data.longtitude);
					}
					else//没有获取到GPS信息，弹出提示
					{
						CustomToast.showToast("未能获取您的位置信息",false,false);
					}
					// Removed after the first update, so each sign-in uses one fix.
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
					
					int code = JsonUtils.getInteger(httpResult.mJson, "code", -100);
					if(code==1)
					{
						Object result = JsonUtils.getObject(httpResult.mJson, "result");
						String auth = JsonUtils.getString(result, "auth_token", null);
						String device = JsonUtils.getString(result, "device_token", null);
						long personId = JsonUtils.getLong(result, "person_id",0);
						
						//进行登录
						Common.GetSingletonsInstance().getAccount().loginAs(Common.GetSingletonsInstance().GetAnonymousAccount(),
								personId, auth, device);
						
						//等待取到GPS信息以后才进行本次登录
						Common.GetSingletonsInstance().mGPSService.addListener(mGPSListener);
						
					}
					else
					{
						// On failure the dialog is closed here, because no GPS step follows.
						mLoading.dismiss();
						CustomToast.showToast(JsonUtils.getString(httpResult.mJson, "error", "登录失败"),false,false);
					}
					
				}
				
				@Override
				public void httpDownloadProgress(int current_pos, int total_size,
						AsyncTaskTransit transit) {

				}
			}, null,0);
		}
		else
		{
			ChooseOccupationActivity.launch(this);
		}
	}
	void login(double lat,double lng)
	{
		String device = Common.GetSingletonsInstance().getAccount().getDeviceToken();
		// The device token comes from the account set by loginAs() in getAuth(), so login() must
		// run after that step.
		String url = "/auth/login.json?&auth_token=&device_token="
				+ device
				+ "&lat="
				+ lat
				+ "&lng="
				+ lng;
		Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi(url, new HttpManagerListener() {
			
			@Override
			public void httpUploadProgress(int current_pos, int total_size,
					AsyncTaskTransit transit) {
				
			}
			
			@Override
			public void httpFinished(HttpManager queue, HttpResult httpResult,
					AsyncTaskTransit transit, int state) {
				mLoading.dismiss();
				int code = JsonUtils.getInteger(httpResult.mJson, "code", -100);
				// Any other code leaves the screen as it is, with no message.
				if(code==1)
				{
					Object result = JsonUtils.getObject(httpResult.mJson, "result");
					
					Object person = JsonUtils.getObject(result, "person");
					String auth = JsonUtils.getString(result, "auth_token", null);
					
					long personId = JsonUtils.getLong(person, "person_id",0);
					
					//把当前用户转化为真实登录用户
					Common.GetSingletonsInstance().getAccount().reset(auth, personId);
					
					//再也不是第一次登录了！
					getIntent().putExtra("new_account", false);
					
					ChooseOccupationActivity.launch(StartActivity.this);
				}
				
			}
			
			@Override
			public void httpDownloadProgress(int current_pos, int total_size,
					AsyncTaskTransit transit) {
				
			}
		}, null,0);
	}
	/**
	 * True asks for the sign-in flow; false makes a tap go straight to choosing an occupation.
	 */
	static public void launch(Context context,boolean newAccount)
	{
		Intent intent = new Intent(context, StartActivity.class);
		intent.putExtra("new_account", newAccount);
		context.startActivity(intent);
	}
}
