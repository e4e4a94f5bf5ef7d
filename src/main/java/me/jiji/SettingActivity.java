/*
 * Settings screen that links to the user's lists, sharing, help, contact, invite and occupation
 * screens, and manages notifications and push options. On creation it fetches the person's info
 * and sets three push switches from the server's "push" bitmask. Flipping a switch sends a toggle
 * request for that switch's bits. Two actions mark all notifications read or clear them, each
 * behind a loading dialog, and on success they broadcast to NoticeData listeners.
 */
package me.jiji;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import me.data.Common;
import me.data.NoticeData;
import me.jiji.dialog.InviteOpenDialog;
import me.jiji.dialog.ShareDialog;
import me.jiji.view.LoadingDialog;
import me.jiji.view.NavigationBar;
import me.jiji.view.SlipButton;

import util.misc.AsyncTaskTransit;
import util.misc.CustomToast;
import util.misc.JsonUtils;
import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

public class SettingActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Public and static so other code can tell whether this screen exists; set in onCreate and
	 * cleared in onDestroy.
	 */
	public static boolean active = false;
	/**
	 * Single-bit masks for the server's "push" value; the first switch covers UP, DOWN, COMMENT_UP
	 * and COMMENT_DOWN together, 0x1B or 27.
	 */
	static final int PUSH_FLAG_UP = 0x0001;
	static final int PUSH_FLAG_DOWN = 0x0002;
	static final int PUSH_FLAG_COMMENT = 0x0004;
	static final int PUSH_FLAG_COMMENT_UP = 0x0008;
	static final int PUSH_FLAG_COMMENT_DOWN = 0x0010;
	static final int PUSH_FLAG_COMMENT_REPLY	= 0x0020;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		active = true;
		initView();
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		active = false;
	}
	void initView()
	{
		setContentView(R.layout.activity_setting);
		initNaviBar();

		findViewById(R.id.tv_my_hottest_jiji).setOnClickListener(this);
		findViewById(R.id.tv_my_recent_jiji).setOnClickListener(this);
		findViewById(R.id.tv_share).setOnClickListener(this);
		findViewById(R.id.tv_agreement).setOnClickListener(this);
		findViewById(R.id.tv_contain_us).setOnClickListener(this);
		findViewById(R.id.tv_set_read).setOnClickListener(this);
		findViewById(R.id.tv_clear_all).setOnClickListener(this);
		findViewById(R.id.tv_invite_friend).setOnClickListener(this);
		findViewById(R.id.tv_modify_identity).setOnClickListener(this);
		SlipButton sb = (SlipButton)findViewById(R.id.slipbutton1);
		sb.SetOnChangedListener(new SlipButton.OnChangedListener() {
			
			@Override
			public void OnChanged(boolean CheckState) {
				// The new check state is not sent; the request only names the bits for the server
				// to toggle.
				togglePush(PUSH_FLAG_UP|PUSH_FLAG_DOWN|
						PUSH_FLAG_COMMENT_UP|PUSH_FLAG_COMMENT_DOWN);
			}
		});
		
		sb = (SlipButton)findViewById(R.id.slipbutton2);
		sb.SetOnChangedListener(new SlipButton.OnChangedListener() {
			
			@Override
			public void OnChanged(boolean CheckState) {
				
				togglePush(PUSH_FLAG_COMMENT);
			}
		});
		
		sb = (SlipButton)findViewById(R.id.slipbutton3);
		sb.SetOnChangedListener(new SlipButton.OnChangedListener() {
			
			@Override
			public void OnChanged(boolean CheckState) {
				
				togglePush(PUSH_FLAG_COMMENT_REPLY);
			}
		});
		
		// The switches keep their layout state until this request answers and sets them.
		getPersonInfo();
	}
	
	void getPersonInfo()
	{
		String url = "/person/info.json?&auth_token=";
		Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi(url, new HttpManagerListener() {
			
			@Override
			public void httpUploadProgress(int current_pos, int total_size,
					AsyncTaskTransit transit) {
				
			}
			
			@Override
			public void httpFinished(HttpManager queue, HttpResult httpResult,
					AsyncTaskTransit transit, int state) {
				// Any code other than 1, including a missing one, leaves the switches unchanged.
				int code = JsonUtils.getInteger(httpResult.mJson, "code", -100);
				if(code==1)
				{
					Object result = JsonUtils.getObject(httpResult.mJson, "result");
					
					// A missing "push" value reads as 0, which turns every switch off.
					int push = JsonUtils.getInteger(result, "push", 0);
					
					SlipButton sb = (SlipButton)findViewById(R.id.slipbutton1);
					// Checked only when all four bits are set. Example: with push 0x1F, all of
					// 0x1B is present and so is 0x04, so switches one and two are on; switch three
					// stays off because 0x20 is clear.
					if((push & (PUSH_FLAG_UP|PUSH_FLAG_DOWN|
							PUSH_FLAG_COMMENT_UP|PUSH_FLAG_COMMENT_DOWN))==(PUSH_FLAG_UP|PUSH_FLAG_DOWN|
									PUSH_FLAG_COMMENT_UP|PUSH_FLAG_COMMENT_DOWN))
					{
						sb.setCheck(true);
					}
					else
					{
						sb.setCheck(false);
					}
					sb = (SlipButton)findViewById(R.id.slipbutton2);
					if((push & PUSH_FLAG_COMMENT)==(PUSH_FLAG_COMMENT))
					{
						sb.setCheck(true);
					}
					else
					{
						sb.setCheck(false);
					}
					sb = (SlipButton)findViewById(R.id.slipbutton3);
					if((push & PUSH_FLAG_COMMENT_REPLY)==(PUSH_FLAG_COMMENT_REPLY))
					{
						sb.setCheck(true);
					}
					else
					{
						sb.setCheck(false);
					}
				}
			}
			
			@Override
			public void httpDownloadProgress(int current_pos, int total_size,
					AsyncTaskTransit transit) {
				
			}
		}, null,0);
	}
	void togglePush(int flag)
	{
		// No listener is passed, so the result is not reported and the switch keeps its new
		// position. Example: the first switch sends flag=27.
		String url = "/person/togglePush.json?&auth_token=&flag=" + flag;
		
		Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi(url, null, null,0);
	}
	
	void setRead()
	{
		String url = "/notification/readAll.json?&auth_token=";
		
		// Local and final so the callback can close it; it is dismissed before the result is
		// checked, on success and failure alike.
		final LoadingDialog loading = LoadingDialog.createLoadingDialog(this);
		loading.show();
		Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi(url, new HttpManagerListener() {
			
			@Override
			public void httpUploadProgress(int current_pos, int total_size,
					AsyncTaskTransit transit) {
				
			}
			
			@Override
			public void httpFinished(HttpManager queue, HttpResult httpResult,
					AsyncTaskTransit transit, int state) {
				loading.dismiss();
				int code = JsonUtils.getInteger(httpResult.mJson, "code", -100);
				if(code==1)
				{
					CustomToast.showToastBlack("已假装",true,false);
					// Notifies NoticeData holders through the data factory with the "set_read"
					// message.
					Common.GetSingletonsInstance().mDataFactory.BoardCastMessage(NoticeData.class,
							  null,
							  "set_read",
							  1, 1,
								null);
				}
				else
				{
					CustomToast.showToastBlack(JsonUtils.getString(httpResult.mJson, "error", "设置失败"),false,false);
				}
				
			}
			
			@Override
			public void httpDownloadProgress(int current_pos, int total_size,
					AsyncTaskTransit transit) {

			}
		}, null,0);
	}
	void clearAllNotice()
	{
		String url = "/notification/clear.json?&auth_token=";
		
		final LoadingDialog loading = LoadingDialog.createLoadingDialog(this);
		loading.show();
		Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi(url, new HttpManagerListener() {
			
			@Override
			public void httpUploadProgress(int current_pos, int total_size,
					AsyncTaskTransit transit) {
				
			}
			
			@Override
			public void httpFinished(HttpManager queue, HttpResult httpResult,
					AsyncTaskTransit transit, int state) {
				loading.dismiss();
				int code = JsonUtils.getInteger(httpResult.mJson, "code", -100);
				if(code==1)
				{
					CustomToast.showToastBlack("已清空",true,false);
					// The same broadcast as in setRead(), but with the "clear" message.
					Common.GetSingletonsInstance().mDataFactory.BoardCastMessage(NoticeData.class,
							  null,
							  "clear",
							  1, 1,
								null);
				}
				else
				{
					CustomToast.showToastBlack(JsonUtils.getString(httpResult.mJson, "error", "清空失败"),false,false);
				}
				
			}
			
			@Override
			public void httpDownloadProgress(int current_pos, int total_size,
					AsyncTaskTransit transit) {

			}
		}, null,0);
	}
	static public void launch(Context context)
	{
		Intent intent = new Intent(context, SettingActivity.class);
		context.startActivity(intent);
	}
	void initNaviBar()
	{
		NavigationBar navi = new NavigationBar(this,findViewById(R.id.navi_bar));
		navi.setLeftButtonResource(R.drawable.navi_back);
		navi.setCenterString("设置");
		navi.setNavigationBarClickListener(new NavigationBar.NavigationBarClickListener() {
			
			@Override
			public void onRightButtonClick() {
				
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
	@Override
	public void onClick(View v)
	{
		// Dispatches on the view id; each case opens a screen, shows a dialog or starts one of the
		// two notice requests.
		switch(v.getId())
		{
		case R.id.tv_recommend_place:
			
			PlaceListActivity.launch(this);
			break;
		case R.id.tv_my_recent_jiji:
			
			JijiListActivity.launch(this, JijiListActivity.LIST_TYPE_MY_RECENT);
			break;
		case R.id.tv_my_hottest_jiji:
			
			JijiListActivity.launch(this, JijiListActivity.LIST_TYPE_MY_HOTTEST);
			break;
		case R.id.tv_share:
			
			new ShareDialog(this).show();
			break;
		case R.id.tv_agreement:
			HelpActivity.launch(this);
			break;
		case R.id.tv_contain_us:
			ContactActivity.launch(this);
			break;
		case R.id.tv_set_read:
			setRead();
			break;
		case R.id.tv_clear_all:
			clearAllNotice();
			break;
		case R.id.tv_invite_friend:

			new InviteOpenDialog(this).show();
			break;
		case R.id.tv_modify_identity:
			ChooseOccupationActivity.launch(this);
			break;

		}
		
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs on every return to this screen, so the score shows the current "karma" in the
		// user's data, or 0 if it is absent, even after other screens change it.
		TextView tv = (TextView)findViewById(R.id.tv_my_score);
		tv.setText("我的叽分：" + JsonUtils.getInteger(Common.GetSingletonsInstance().me.getData(), "karma", 0));
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
	}
}
