/*
 * Composes and sends a short post tagged with the device's position. Typing updates a
 * remaining-characters counter and the send button colour. post() checks the length and GPS, shows
 * a loading dialog and registers the activity as a GPS listener; the first update GPSChanged
 * receives triggers the upload. The text is kept as a draft under the "thread" key in the default
 * shared preferences: restored in init(), written on back press and after a failed send, and
 * blanked after a successful one.
 */
package me.jiji;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Hashtable;

import me.app.MyApplication;
import me.data.Common;
import me.jiji.dialog.GPSAlertDialog;
import me.jiji.dialog.PostNewJijiDialog;
import me.jiji.view.LoadingDialog;
import me.jiji.view.NavigationBar;
import me.jiji.view.SlipButton;

import util.geo.GPSCoordinate;
import util.geo.GPSListener;
import util.geo.GPSService;
import util.misc.AsyncTaskTransit;
import util.misc.CustomToast;
import util.misc.JsonUtils;
import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

public class PostNewJijiActvity extends 
		BaseActivity implements GPSListener {
	/**
	 * The input field; saveThread() and GPSChanged() also read it to get the text to store or
	 * send.
	 */
	EditText mContent;
	PostNewJijiDialog.OnPostFinishedListener   mOnPostFinishedListener;
	TextView mTextCount;
	TextView mTextSend;
	LoadingDialog mLoading;
	/**
	 * Length in display units after the halving in afterTextChanged; post() refuses to send at 0
	 * and above 140.
	 */
	int mContentLength = 0;
	String mUniContent;
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Must run before setContentView, which is why init() is called after it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		init();
		
	}
	void init()
	{
		setContentView(R.layout.layout_post_new_jiji_dialog);
		initNaviBar();
		
		mTextCount = (TextView)findViewById(R.id.tv_word_count);
		
		EditText et = (EditText)findViewById(R.id.et_content);
		
		final TextView location = (TextView)findViewById(R.id.tv_location_tips);
		
		et.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Characters below 255 weigh 1 and all others weigh 2, then the sum is halved with
				// integer division, so two Latin letters equal one wide character. Example: "ab"
				// plus one CJK character gives 1+1+2 = 4, halved to 2, and the counter shows 138.
				int count = 0;
				mUniContent = "";
				for (int i = 0; i < s.length(); i++)
				{
				    int code = (int) s.charAt(i);
				    if (code < 255)
				    {                        
				        count +=  1;
				    }
				    else
				    {
				        count+=2;
				    }
				    mUniContent+=("\\u"+ Integer.toHexString(code));
				}
				// Send turns dark as soon as any character is present, judged on the weight before
				// halving.
				if(count > 0)
				{
					mTextSend.setTextColor(0xff3a3a3b);
				}
				else
				{
					mTextSend.setTextColor(0xffaeaeae);
				}
				count/=2;
				// Over the limit the counter turns red and shows a negative remainder, such as -5
				// for a weight of 145.
				if(count>140)
				{
					mTextCount.setTextColor(0xffff0000);
				}
				else
				{
					mTextCount.setTextColor(0xffffffff);
				}
				mContentLength = count;
				mTextCount.setText("" + (140- count));
			}
		});
		mContent = et;
		
		SlipButton sb = (SlipButton)findViewById(R.id.btn_location);
		// Starts on, matching the initial value of mShowLocation.
		sb.setCheck(true);
		sb.SetOnChangedListener(new SlipButton.OnChangedListener() {
			
			@Override
			public void OnChanged(boolean CheckState) {
				mShowLocation = CheckState;
				if(mShowLocation)
				{
					
					location.setText(R.string.show_location);
				}
				else
				{
					location.setText(R.string.hide_location);
				}
			}
		});
		
		// Only a warning here; post() checks GPS again and will not send while it is off.
		if(!GPSService.isOpen())
		{
			new GPSAlertDialog(this).setContent(R.string.post_gps_tips).show();
		}
		//恢复上一次存储的内容
		String content = PreferenceManager.getDefaultSharedPreferences(MyApplication.mInstance).getString("thread", "");
		// Setting the text fires the watcher above, so the counter and send colour reflect the
		// restored draft.
		if(!TextUtils.isEmpty(content))
		{
			mContent.setText(content);
		}
		
	}
	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Focuses the input and toggles the soft keyboard so that it opens when the screen
		// appears.
		mContent.requestFocus();
		InputMethodManager m =  (InputMethodManager)getSystemService( INPUT_METHOD_SERVICE );
		m.toggleSoftInput( 0, InputMethodManager.HIDE_NOT_ALWAYS );
	}
	void hideInputMethod()
	{
		
	}
	void initNaviBar()
	{
		NavigationBar navi = new NavigationBar(this,findViewById(R.id.navi_bar));
		navi.setRigntButtonString(R.string.send);
		navi.setCenterString(R.string.post_one_jiji);
		navi.setLeftButtonResource(R.drawable.navi_back);
		
		mTextSend = navi.getRightButton();
		mTextSend.setTextColor(0xffaeaeae);
		
		navi.setNavigationBarClickListener(new NavigationBar.NavigationBarClickListener() {
			
			@Override
			public void onRightButtonClick() {
				post();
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
	public void onBackPressed()
	{
		
		super.onBackPressed();
		saveThread();
	}
	/**
	 * An empty field writes nothing, so any draft stored earlier stays in place.
	 */
	void saveThread()
	{
		//存储输入的内容
		if(!TextUtils.isEmpty(mContent.getText()))
		{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.mInstance);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("thread", mContent.getText().toString());
			editor.commit();
		}
	}
	/**
	 * Whether the server is asked to show the place; sent as show_poi "1" or "0".
	 */
	private boolean mShowLocation = true;
	void post()
	{
		// Empty input is ignored without a toast.
		if(mContentLength==0)
		{
			return;
		}
		if(mContentLength>140)
		{
			CustomToast.showToast("亲！你的叽叽太长了！",false,false);
		}
		else
		{
			if(!GPSService.isOpen())
			{
				new GPSAlertDialog(this).setContent(R.string.post_gps_tips).show();
				return;
			}
			mLoading = LoadingDialog.createWhiteLoadingDialog(this);
			mLoading.setLoadingText("正在发送...");
			mLoading.show();
			
			// Sending waits for the next GPS update; the loading dialog stays up until the request
			// finishes.
			Common.GetSingletonsInstance().mGPSService.addListener(this);

		}
	}

	@Override
	public void GPSChanged(GPSCoordinate data) {
		// One fix sends one post.
		Common.GetSingletonsInstance().mGPSService.removeListener(this);
		// The coordinates come from the service's current location, not from the argument passed
		// in.
		GPSCoordinate coor = Common.GetSingletonsInstance().mGPSService.getLocation();
		String url = "/thread/create.json?&auth_token=";
		Hashtable<String, Object> postBody = new Hashtable<String, Object>();
		postBody.put("content", mContent.getText().toString());
		postBody.put("lat", ""+coor.latitude);
		postBody.put("lng", ""+coor.longtitude);
		if(mShowLocation)
		{
			postBody.put("show_poi", "1");
		}
		else
		{
			postBody.put("show_poi", "0");
		}
		
	
		Common.GetSingletonsInstance().mMultiTaskManager.InvokePostApi(url, postBody, new HttpManagerListener() {
			
			@Override
			public void httpUploadProgress(int current_pos, int total_size,
					AsyncTaskTransit transit) {
			}
			
			@Override
			public void httpFinished(HttpManager queue, HttpResult httpResult,
					AsyncTaskTransit transit, int state) {
				mLoading.dismiss();
				// A response without "code" defaults to -100 and counts as a failure, which shows
				// the server's "error" text when present.
				int code = JsonUtils.getInteger(httpResult.mJson, "code", -100);
				if(code==1)
				{
					CustomToast.showToast("发送成功",false,false);
					//清除存储的内容
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.mInstance);
					SharedPreferences.Editor editor = sp.edit();
					// Blanks the draft so the next visit starts empty; init() skips restoring an
					// empty string.
					editor.putString("thread", "");
					editor.commit();
				}
				else
				{
					CustomToast.showToast(JsonUtils.getString(httpResult.mJson, "error", "发送失败"),false,false);
					saveThread();
				}
				// The screen closes on success and on failure alike. On failure the text is kept
				// as the draft.
				finish();
				
			}
			
			@Override
			public void httpDownloadProgress(int current_pos, int total_size,
					AsyncTaskTransit transit) {
				
			}
		}, null,0);
	}	
}
