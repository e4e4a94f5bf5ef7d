/*
 * Hub screen: taps on fixed rows open other screens or the share dialog, and a slip button toggles
 * push notifications on the server. On creation two requests run through the shared
 * mMultiTaskManager: getPersonInfo sets the switch from the user's push bits, and getPlace fetches
 * recommended places, caches the list in default shared preferences and builds one clickable cell
 * per place. onResume refreshes the unread-message badge from the shared mMessageNumber data.
 * Network results arrive in httpFinished callbacks that update the views.
 */
package me.jiji;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.app.MyApplication;
import me.data.Common;
import me.jiji.dialog.ShareDialog;
import me.jiji.view.NavigationBar;
import me.jiji.view.SlipButton;

import util.misc.AsyncTaskTransit;
import util.misc.JsonUtils;
import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

public class MoreActivity extends BaseActivity implements View.OnClickListener {

    LinearLayout mPlaceLayout;
    /**
     * One entry per place cell in mPlaceLayout, in the same order; onClick matches clicked views
     * against it. Null until the place request succeeds.
     */
    View[] mPlaceView;
    TextView mMsgCount;
    TextView mTips;
    /**
     * Distinct bits, so adding flags equals OR-ing them: UP + DOWN + COMMENT_UP + COMMENT_DOWN = 1
     * + 2 + 8 + 16 = 27, leaving COMMENT (4) out.
     */
    static final int PUSH_FLAG_UP = 1;
    static final int PUSH_FLAG_DOWN = 2;
    static final int PUSH_FLAG_COMMENT = 4;
    static final int PUSH_FLAG_COMMENT_UP = 8;
    static final int PUSH_FLAG_COMMENT_DOWN = 16;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }
    
    void initView(){
        setContentView(R.layout.activity_more);
        initNaviBar();
        findViewById(R.id.tv_history_hottest_jiji).setOnClickListener(this);
        findViewById(R.id.tv_recommend_place).setOnClickListener(this);
        findViewById(R.id.tv_my_hottest_jiji).setOnClickListener(this);
        findViewById(R.id.tv_my_recent_jiji).setOnClickListener(this);
        findViewById(R.id.layout_msg).setOnClickListener(this);
        findViewById(R.id.tv_share).setOnClickListener(this);
        findViewById(R.id.tv_agreement).setOnClickListener(this);
        findViewById(R.id.tv_contain_us).setOnClickListener(this);
        mPlaceLayout = (LinearLayout) findViewById(R.id.layout_place);
        mMsgCount = (TextView) findViewById(R.id.tv_msg_count);
        mTips = (TextView) findViewById(R.id.tv_message);
        
        final SlipButton sb = (SlipButton) findViewById(R.id.slipbutton);
        sb.SetOnChangedListener(new SlipButton.OnChangedListener() {
			@Override
			public void OnChanged(boolean CheckState) {
				// CheckState is not used: both directions send the same mask 27 to togglePush.
				int flag = PUSH_FLAG_UP + PUSH_FLAG_DOWN + PUSH_FLAG_COMMENT_UP + PUSH_FLAG_COMMENT_DOWN;
				togglePush(flag);
			}
		});
        // Both requests start here and finish later; the views are updated only when the callbacks
        // run.
        getPersonInfo();
        getPlace();
    }
    
    void getPersonInfo(){
    	String url = "/person/info.json?&auth_token=";
		Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi(url, new HttpManagerListener() {

			@Override
			public void httpUploadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {
			}

			@Override
			public void httpFinished(HttpManager queue, HttpResult httpResult, AsyncTaskTransit transit, int state) {
				// -100 is the fallback when "code" is missing; only code 1 updates the switch, any
				// other result leaves it as it was.
				int code = JsonUtils.getInteger(httpResult.mJson, "code", -100);
		        if(code==1){
		        	Object result = JsonUtils.getObject(httpResult.mJson, "result");
		        	Log.d("push", "result="+result);
		        	int push = JsonUtils.getInteger(result, "push", 0);
		        	SlipButton sb = (SlipButton) findViewById(R.id.slipbutton);
		        	int flag = PUSH_FLAG_UP + PUSH_FLAG_DOWN + PUSH_FLAG_COMMENT_UP + PUSH_FLAG_COMMENT_DOWN;
		        	// The switch is on only when all four bits are set: push 31 gives 31 & 27 =
		        	// 27, on; push 25 gives 25 & 27 = 25, off.
		        	if((push&flag)==flag){
		        		sb.setCheck(true);
		        	}else {
		        		sb.setCheck(false);
					}
		        }
			}

			@Override
			public void httpDownloadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {
			}
		}, null, 0);
    }
    
    void togglePush(int flag){
    	Log.d("push", "flag="+flag);
    	String url = "/person/togglePush.json?&auth_token=&flag="+flag;
		// No listener is passed, so the server's reply is ignored and the switch is not re-read.
		Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi(url, null, null, 0);
    }
    
    public static void launch(Context context) {
        Intent intent = new Intent(context, MoreActivity.class);
        context.startActivity(intent);
    }

    void initNaviBar() {
        NavigationBar navi = new NavigationBar(this, findViewById(R.id.navi_bar));
        navi.setLeftButtonResource(R.drawable.navi_back);
        navi.setCenterString(R.string.more);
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
    
    void getPlace(){
    	String url = "/place/recommendationList.json?&auth_token=";
		Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi(url, new HttpManagerListener() {

			@Override
			public void httpUploadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {
			}

			@Override
			public void httpFinished(HttpManager queue, HttpResult httpResult, AsyncTaskTransit transit, int state) {
				int code = JsonUtils.getInteger(httpResult.mJson, "code", -100);
		        if(code==1){
		        	Object result = JsonUtils.getObject(httpResult.mJson, "result");
		        	Object list = JsonUtils.getObject(result, "list");
		        	
		        	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.mInstance);
    				// Writes only when the cached list text differs, sparing the synchronous
    				// commit on unchanged data.
    				if(!sp.getString("place_list", "").equals(list.toString())){
    					sp.edit().putString("place_list", list.toString()).commit();
    				}
    				// The cells are rebuilt on every successful response, whether or not the cache
    				// changed.
    				setPlaceItem(list);
		        }
			}

			@Override
			public void httpDownloadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {
			}
		}, null, 0);
    }
    
    /**
     * Replaces all place cells with one per list entry; a missing id becomes 0 and a missing title
     * an empty string.
     */
    void setPlaceItem(Object list){
    	int count = JsonUtils.length(list);
    	mPlaceView = new View[count];
    	mPlaceLayout.removeAllViews();
    	for(int i=0;i<count;i++){
    		Object data = JsonUtils.getObject(list, i);
    		View v = LayoutInflater.from(this).inflate(R.layout.view_more_cell, null);
    		mPlaceView[i] = v;
    		v.setOnClickListener(this);
    		// The id and title tags are what onClick passes to JijiRecommendActivity for this
    		// cell.
    		v.setTag(R.id.tag_id, JsonUtils.getInteger(data, "id", 0));
    		TextView tv = (TextView) v.findViewById(R.id.tv_content);
    		tv.setText(JsonUtils.getString(data, "title", ""));
    		v.setTag(R.id.tag_name, JsonUtils.getString(data, "title", ""));
    		mPlaceLayout.addView(v);
    	}
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_history_hottest_jiji:
        	//最热机记历史
            JijiListActivity.launch(this, JijiListActivity.LIST_TYPE_HISTORY_HOTTEST);
            break;
        case R.id.tv_recommend_place:
            PlaceListActivity.launch(this);
            break;
        case R.id.tv_my_recent_jiji:
        	JijiListActivity.launch(this, JijiListActivity.LIST_TYPE_MY_RECENT);
            break;
        case R.id.tv_my_hottest_jiji:
        	JijiListActivity.launch(this, JijiListActivity.LIST_TYPE_MY_HOTTEST);
        	break;
        case R.id.layout_msg:
        	NoticeActivity.launch(this);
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
        default:
        	// Place cells are matched by identity against mPlaceView, since they all come from the
        	// same cell layout.
        	for(int i=0;i<mPlaceView.length;i++){
        		if (v == mPlaceView[i]){
        			JijiRecommendActivity.launch(this, (Integer)v.getTag(R.id.tag_id), (String)v.getTag(R.id.tag_name));
        		}
        	}
        	break;
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Object data = Common.GetSingletonsInstance().mMessageNumber.getData();
        Log.d("jiji", "notification = "+data);
        // A missing or zero count hides the badge and shows the no-message text; otherwise the
        // badge shows the count and the tip shows the "title" of the "message" object.
        int count = JsonUtils.getInteger(data, "notification", 0);
        if(count==0){
        	mTips.setText(R.string.you_have_no_msg);
        	mTips.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        	mMsgCount.setVisibility(View.GONE);
        }else {
        	Object msg = JsonUtils.getObject(data, "message");
        	mMsgCount.setVisibility(View.VISIBLE);
        	mMsgCount.setText(""+count);
        	mTips.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_unread, 0, 0, 0);
        	mTips.setText(JsonUtils.getString(msg, "title", ""));
		}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
