/*
 * Shows one thread on a map header above a pull-to-refresh list of its comments, and sends the
 * thread's votes, comments, reports and deletions to the server. initView reads the thread id and
 * an encrypted map point from the launching intent, converts the point to Baidu coordinates and
 * binds a JijiDetailData list to a JijiDetailAdapter. Each successful data load arrives in
 * DataEvent, which fills the shared header through setHeaderInfo. Every network action posts
 * through the shared multi-task manager and treats a response "code" of 1 as success. The unsent
 * comment is saved per thread in default SharedPreferences on destroy and restored when the header
 * is filled.
 */
package me.jiji;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.handmark.pulltorefresh.library.JJPullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import me.app.MyApplication;
import me.data.Common;
import me.data.Data;
import me.data.DataListener;
import me.data.DataTransit;
import me.data.JijiDetailData;
import me.jiji.adapter.JijiDetailAdapter;
import me.jiji.dialog.ReportDialog;
import me.jiji.dialog.ShareDialog;
import me.jiji.view.LoadingDialog;
import me.jiji.view.NavigationBar;
import me.jiji.view.SlideDeleteView;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

import util.misc.AsyncTaskTransit;
import util.misc.CustomToast;
import util.misc.ImageDownloadManager;
import util.misc.JsonUtils;
import util.misc.Rsa;
import util.misc.utils;
import util.network.ConnectionAdapter;
import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;
import util.network.WebUtils;

/**
 * The activity listens for data loads (DataListener), header and input clicks (OnClickListener)
 * and row slides (OnSlideListener); the adapter reaches it through Ask for per-post report and
 * delete requests.
 */
public class JijiDetailActivity extends ListDataActivity implements DataListener, View.OnClickListener,SlideDeleteView.OnSlideListener{
    /**
     * Taken from the static MainActivity.mapHeader, so the same view object is reused by every
     * instance of this screen; onDestroy clears it so the next thread does not show this one's
     * text, arrows or overlays.
     */
    View mHeader;
    /**
     * Thread id from the "id" intent extra, default 0; it keys the saved comment draft and is sent
     * with delete and share requests.
     */
    int mId;
    View mInputView;
    View mMainView;
    /**
     * Filled by getStaticMap from the image cache, or later by downloadImage on its background
     * thread.
     */
    Bitmap mStaticMap;

    // karma status: 1 = up, 2 = down, 3 = none
    int mStatus = 3;
    /**
     * Set by a successful sendComment so the next successful DataEvent scrolls the list to the
     * end, then cleared there so later refreshes keep the user's position.
     */
    boolean mComment  = false;
    /**
     * Set from the thread's "created_by_me" field in setHeaderInfo; until the first load it stays
     * false, so the report dialog opened before then is built for a thread not made by the user.
     */
    boolean mCreatedByMe = false;

    /**
     * Point in degrees after conversion to Baidu coordinates; used for the static map URL and
     * passed to the share dialog.
     */
    double mLat = 0,mLng = 0;
    /**
     * Thread text shown in the header, also passed as the content of the share dialog.
     */
    String mContent = "";
    /**
     * Half of the weighted character count computed by the input's TextWatcher; sendComment
     * rejects a comment when this exceeds 140.
     */
    int mCommentLength = 0;
    /**
     * Holds the last location overlay added when the thread has "show_poi" set to 1.
     */
    MyLocationOverlay mMylocOverlay = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class must create its views before initView, which uses mListView,
        // mPullToRefreshListView and mAdapter from it.
        super.onCreate(savedInstanceState);
        initView();
    }

    /**
     * Order matters here: the header listeners are attached, initWith binds the data and adapter
     * using the id from the intent, the input bar is added over the list, and only then is the map
     * set up from the "poi" extra, because the static map request needs mLat and mLng already
     * converted.
     */
    void initView(){
        setContentView(R.layout.activity_jiji_detail);
        mMainView = findViewById(R.id.main);
        // Only the button and arrow listeners are attached here; the header text is filled later
        // by setHeaderInfo when data arrives.
        mHeader = MainActivity.mapHeader;
        mHeader.findViewById(R.id.btn_call_friend).setOnClickListener(this);
        mHeader.findViewById(R.id.img_up).setOnClickListener(this);
        mHeader.findViewById(R.id.img_down).setOnClickListener(this);

        // The data object is configured through DataTransit; m_iArg0 carries the thread id that
        // JijiDetailData is initialised with.
        DataTransit dt = new DataTransit();
        dt.m_iArg0 = getIntent().getIntExtra("id",0);
        mId = dt.m_iArg0;

        initWith(JijiDetailData.class,dt, JijiDetailAdapter.class);

        // The comment input is inflated without a parent and pinned to the bottom of the root
        // RelativeLayout, so the root in activity_jiji_detail must be a RelativeLayout for the
        // cast below.
        mInputView = LayoutInflater.from(this).inflate(R.layout.view_input_comment,null);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ((RelativeLayout)mMainView).addView(mInputView, lp);
        mInputView.findViewById(R.id.btn_send).setOnClickListener(this);
        mInputView.findViewById(R.id.et_input).setBackgroundResource(R.drawable.dialog_input_bg);

        //add touch prior view for mapview
        if(mPullToRefreshListView != null)
            ((JJPullToRefreshListView)mPullToRefreshListView).addTouchPriorView(mHeader.findViewById(R.id.mapview));

        // The "poi" extra is a JSON string whose "lat" and "lng" values are encrypted strings;
        // each is decrypted with Rsa.decryptByPublic before being parsed as a double.
        Object poi = JsonUtils.Parse(getIntent().getStringExtra("poi"));
        MapView map = (MapView) mHeader.findViewById(R.id.mapview);
        map.setBuiltInZoomControls(false);
        // Overlays are cleared because the map view belongs to the shared header and may still
        // carry a location overlay from a previously shown thread.
        map.getOverlays().clear();
        MapController controller = map.getController();
        String strLat = JsonUtils.getString(poi, "lat", "");
        String strLng = JsonUtils.getString(poi, "lng", "");
        strLat = Rsa.decryptByPublic(strLat);
        strLng = Rsa.decryptByPublic(strLng);
        mLat = Double.parseDouble(strLat);
        mLng = Double.parseDouble(strLng);
        // GeoPoint takes microdegrees as ints, so a latitude of 39.9 becomes 39900000; the cast
        // truncates any digits beyond the sixth decimal.
        int lat = (int) (mLat * 1E6);
        int lng = (int) (mLng * 1E6);
        GeoPoint p = new GeoPoint(lat, lng);
        // The point is converted from GCJ-02 to Baidu coordinates, and mLat and mLng are then
        // recomputed from the converted microdegrees, so later users see the Baidu values rather
        // than the decoded ones.
        p = CoordinateConvert.fromGcjToBaidu(p);
        mLat = p.getLatitudeE6() *1e-6;
        mLng = p.getLongitudeE6() *1e-6;
        // Called after the conversion above so the static image URL is centred on the converted
        // point.
        getStaticMap();
        controller.setCenter(p);
        controller.setZoom(14.2F);
        controller.setRotateWithTouchEventCenterEnabled(false);
        controller.setRotationGesturesEnabled(false);

        // Fast scroll gives a drag thumb on long comment lists.
        mListView.setFastScrollEnabled(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Redraws the list when the activity becomes visible again, so rows changed while it was
        // hidden are shown.
        this.mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        // The shared header is attached to the adapter only when WebUtils reports the network as
        // available; without it the list is shown without the map header.
        super.onResume();
        // register listener
        if(WebUtils.isAvailable(this))
            this.mAdapter.SetHeaderView(mHeader);

        // Listener registration happens in onResume and removal in onPause, so DataEvent and
        // adapter callbacks only reach this activity while it is in the foreground.
        this.mAdapter.mListener = this;
        this.mData.AddListener(this);

        ((MapView) mHeader.findViewById(R.id.mapview)).onResume();
    }

    @Override
    protected void onPause() {
        // Removing the listener here stops data events from updating a paused screen; the map view
        // is paused alongside it to match the onResume call.
        super.onPause();
        // unregister listener
        this.mData.RemoveListener(this);

        ((MapView) mHeader.findViewById(R.id.mapview)).onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The current input text, empty or not, is written under "thread_comment_" plus the thread
        // id; setHeaderInfo restores it the next time this thread is opened, and a successful send
        // stores an empty string instead.
        String str = ((EditText)mInputView.findViewById(R.id.et_input)).getText().toString();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.mInstance);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("thread_comment_" + mId,str).commit();

        // Resets the shared header so the next instance starts blank.
        clearHeaderInfo();
    }

    @Override
    public void onItemLongClick(String type, int position, Object param) {

    }

    @Override
    protected void initNavigationBar() {
        // The right button opens the report/delete dialog; the left button closes the screen.
        mNavigationBar.setLeftButtonResource(R.drawable.navi_back);
        mNavigationBar.setRightButtonResource(R.drawable.detail_more);
        mNavigationBar.setCenterString(R.string.app_name);

        mNavigationBar.setNavigationBarClickListener(new NavigationBar.NavigationBarClickListener() {
            @Override
            public void onRightButtonClick() {
                // setByMe passes whether the thread belongs to the user, as last reported by the
                // server in setHeaderInfo.
                new ReportDialog(JijiDetailActivity.this)
                        .setByMe(mCreatedByMe)
                        .setOnReportListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Reports the thread id from the intent with an empty reason.
                                reportThread(getIntent().getIntExtra("id",0),"");
                            }
                        }).setOnDeleteListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deletion needs a confirmation; only the positive button calls
                        // deleteThread, and the negative button just closes the alert.
                        AlertDialog.Builder alert = new AlertDialog.Builder(JijiDetailActivity.this);
                        alert.setTitle(R.string.app_name);
                        alert.setMessage("你确认要删除该条叽叽吗？");
                        alert.setNegativeButton(R.string.cancel, null).
                                setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        deleteThread(mId);
                                    }
                                }).show();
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

    /**
     * Starts this screen with the thread id and the poi JSON string that initView decrypts; the
     * caller must pass a poi whose lat and lng decrypt to numbers, or parsing in initView throws.
     */
    public static void launch(Context context,int id,String poi){
        Intent intent = new Intent(context,JijiDetailActivity.class);
        intent.putExtra("id",id);
        intent.putExtra("poi",poi);
        context.startActivity(intent);
    }

    /**
     * Fills the shared header from the thread JSON found under "thread" in the data's additional
     * object, repeating the coordinate decode and conversion done in initView, then sets text,
     * karma arrows, the optional location overlay, the input's enabled state and the saved draft.
     */
    void setHeaderInfo(Object json) {
        Object poi = JsonUtils.getObject(json, "poi");
        MapView map = (MapView) mHeader.findViewById(R.id.mapview);
        map.setBuiltInZoomControls(false);
        MapController controller = map.getController();
        String strLat = JsonUtils.getString(poi, "lat", "");
        String strLng = JsonUtils.getString(poi, "lng", "");
        strLat = Rsa.decryptByPublic(strLat);
        strLng = Rsa.decryptByPublic(strLng);
        mLat = Double.parseDouble(strLat);
        mLng = Double.parseDouble(strLng);
        int lat = (int) (mLat * 1E6);
        int lng = (int) (mLng * 1E6);
        GeoPoint p = new GeoPoint(lat, lng);
        p = CoordinateConvert.fromGcjToBaidu(p);
        mLat = p.getLatitudeE6() *1e-6;
        mLng = p.getLongitudeE6() *1e-6;
        controller.setCenter(p);
        controller.setZoom(14.2F);

        TextView content = (TextView)mHeader.findViewById(R.id.tv_content);
        TextView time = (TextView)mHeader.findViewById(R.id.tv_time);
        TextView score = (TextView)mHeader.findViewById(R.id.tv_score_up);
        TextView commentCount = (TextView)mHeader.findViewById(R.id.tv_comment_count);

        // The reply count is only written when it is above zero, so with zero replies the label
        // keeps whatever text it already has.
        if(JsonUtils.getInteger(json,"post_count",0) > 0){
            commentCount.setText(JsonUtils.getInteger(json,"post_count",0)+"条回复");
        }

        mContent = JsonUtils.getString(json,"content","");
        content.setText(mContent);
        time.setText(utils.calcTime(JsonUtils.getLong(json, "created_at", 0l)));

        // Only the integer 1 marks the thread as the user's own; a missing field reads as 0.
        mCreatedByMe = JsonUtils.getInteger(json,"created_by_me",0) == 1 ;

        score.setText(""+ JsonUtils.getInteger(json,"karma",0));
        // A missing "karma_status" reads as 3, meaning no vote, which keeps both arrows gray and
        // lets karma send a vote.
        mStatus = JsonUtils.getInteger(json,"karma_status",3);
        setKarmaStatus(mStatus);

        // set circle position
        if(JsonUtils.getInteger(json,"show_poi", 0) == 1) {
            // A thread with a visible place is zoomed closer (16 rather than 14.2) and gets a
            // marker at the converted point.
            controller.setZoom(16.0F);
            MyLocationOverlay myloc = new MyLocationOverlay(map);
            mMylocOverlay = myloc;
            LocationData loc = new LocationData();
            loc.latitude = p.getLatitudeE6() * 1e-6;
            loc.longitude = p.getLongitudeE6() * 1e-6;
            loc.direction = 2.0f;
            myloc.setData(loc);
            myloc.setMarker(getResources().getDrawable(R.drawable.location_point));
            map.getOverlays().add(myloc);
            map.refresh();
        }

        EditText et = (EditText)mInputView.findViewById(R.id.et_input);
        // A missing "commentable" field reads as 1, so comments are allowed unless the server
        // sends 0; when disabled both the field and the send button are grayed and made inert.
        if(JsonUtils.getInteger(json,"commentable",1) == 0){// not commentable
            et.setHint(R.string.cant_comment);
            et.setBackgroundResource(R.drawable.gray_bg);
            et.setEnabled(false);
            mInputView.findViewById(R.id.btn_send).setBackgroundResource(R.drawable.gray_bg);
            mInputView.findViewById(R.id.btn_send).setClickable(false);
        }
        else{ // commentable
            et.setHint(R.string.write_comment);
            et.setEnabled(true);
            et.setBackgroundResource(R.drawable.dialog_input_bg);
            // The send button starts with the disabled background; the TextWatcher below switches
            // it once text is typed.
            mInputView.findViewById(R.id.btn_send).setBackgroundResource(R.drawable.blue_bg_disable);
            mInputView.findViewById(R.id.btn_send).setClickable(true);
        }

        // Recomputes the weighted length on every edit, colours the send button by whether there
        // is any text, and stores the result in mCommentLength for sendComment.
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // wide characters count double
                int len = s.length();
                int count = 0;
                for (int i = 0; i < len; i++)
                {
                    // Characters below 255 count 1 and all others count 2; for example "hi" plus
                    // two Chinese characters counts 1+1+2+2 = 6.
                    if (s.charAt(i) < 255){
                        count += 1;
                    }
                    else{
                        count += 2;
                    }
                }
                if(count > 0) {
                    mInputView.findViewById(R.id.btn_send).setBackgroundResource(R.drawable.blue_bg);
                }else{
                    mInputView.findViewById(R.id.btn_send).setBackgroundResource(R.drawable.blue_bg_disable);
                }
                // Halving the weighted count means the 140 limit allows 140 wide characters or 280
                // narrow ones; with the example above, 6/2 gives 3, and a single narrow character
                // gives 0 by integer division.
                mCommentLength = count/2;
            }
        });

        // The draft is restored after the watcher is attached, so the send button colour and
        // mCommentLength already reflect the restored text. Text already in the field is kept.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.mInstance);
        // The draft is only put into an empty field, so text typed before a later refresh re-runs
        // this method is not overwritten.
        String str = sp.getString("thread_comment_" + mId,"");
        if(!TextUtils.isEmpty(str) && et.length() == 0)
            et.setText(str);
    }

    /**
     * Clears the header's map overlays, texts and arrows; it does not touch the comment input.
     */
    void clearHeaderInfo(){
        MapView map = (MapView) mHeader.findViewById(R.id.mapview);
        map.getOverlays().clear();

        TextView content = (TextView)mHeader.findViewById(R.id.tv_content);
        TextView time = (TextView)mHeader.findViewById(R.id.tv_time);
        TextView score = (TextView)mHeader.findViewById(R.id.tv_score_up);
        TextView commentCount = (TextView)mHeader.findViewById(R.id.tv_comment_count);

        content.setText("");
        time.setText("");

        score.setText("");
        ((TextView)mHeader.findViewById(R.id.tv_score_down)).setText("");

        commentCount.setText("");
        setKarmaStatus(3);
    }

    /**
     * Both arrows are set gray first, so any status other than 1 or 2 leaves them gray; 1 turns
     * the up arrow red and 2 turns the down arrow green.
     */
    void setKarmaStatus(int status){
        ImageView imgUp = (ImageView)mHeader.findViewById(R.id.img_up);
        ImageView imgDown = (ImageView)mHeader.findViewById(R.id.img_down);
        imgUp.setImageResource(R.drawable.arrow_up_gray);
        imgDown.setImageResource(R.drawable.arrow_down_gray);
        switch (status){
            case 1:
                imgUp.setImageResource(R.drawable.arrow_up_red);
                break;
            case 2:
                imgDown.setImageResource(R.drawable.arrow_down_green);
                break;
            case 3:
                imgUp.setImageResource(R.drawable.arrow_up_gray);
                imgDown.setImageResource(R.drawable.arrow_down_gray);
                break;
        }
    }

    @Override
    public void DataEvent(Data data, int error, int op, String str_error, Object[] params) {
        // Only a successful JijiDetailData load updates the header; the thread JSON is read from
        // the "thread" key of mAdditional.
        if(error == Data.ERROR_SUCCESSFULL){
            if(data instanceof  JijiDetailData){
                JijiDetailData dt = (JijiDetailData)data;
                setHeaderInfo(JsonUtils.getObject(dt.mAdditional,"thread"));
                if(mComment) {
                    mComment = false;

                    // After a new comment the list jumps to the position equal to the row count,
                    // the end of the list that now includes the comment.
                    mPullToRefreshListView.getRefreshableView().setSelection(dt.mList.length);
                }
            }
        }
        else if(error == 0){
            // An error value of 0 that is not the success code replaces the list and input with
            // the error panel showing the server's message; other error codes are ignored here.
            setJijiError(str_error);
        }
    }

    /**
     * Hides the list and comment input and shows layout_error with the given text; nothing in this
     * class shows them again.
     */
    void setJijiError(String err){
        TextView tv = (TextView)findViewById(R.id.tv_msg);
        mListView.setVisibility(View.GONE);
        mInputView.setVisibility(View.GONE);
        findViewById(R.id.layout_error).setVisibility(View.VISIBLE);
        tv.setText(err);
    }

    @Override
    public void onClick(View v) {
        // Arrow taps pass the current mStatus so karma can refuse a second vote; the share button
        // passes the thread text, converted coordinates and id.
        switch (v.getId()){
            case R.id.img_up:
                karma(mStatus,true);
                break;
            case R.id.img_down:
                karma(mStatus,false);
                break;
            case R.id.btn_call_friend:
                new ShareDialog(JijiDetailActivity.this) .setContent(mContent).setLocation(mLat,mLng).setThreadId(mId).show();
                break;
            case R.id.btn_send:
                sendComment();
                break;
        }
    }

    /**
     * Posts the thread id to the delete endpoint behind a loading dialog; on success the activity
     * returns RESULT_OK to its caller and closes, otherwise it shows the server's "error" text.
     */
    void deleteThread(int id){
        String url = "/thread/delete.json?&auth_token=";
        Hashtable<String, Object> body = new Hashtable<String, Object>();
        body.put("thread_id",id+"");

        final LoadingDialog loading = LoadingDialog.createWhiteLoadingDialog(this);
        loading.setLoadingText("正在删除...");
        loading.show();
        Common.GetSingletonsInstance().mMultiTaskManager.InvokePostApi(url, body, new HttpManagerListener() {
            @Override
            public void httpUploadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {

            }

            @Override
            public void httpFinished(HttpManager queue, HttpResult httpResult, AsyncTaskTransit transit, int state) {
                loading.dismiss();
                // A response without "code" reads as -100, so a missing or unparsed body is
                // handled as a failure.
                if (JsonUtils.getInteger(httpResult.mJson, "code", -100) == 1) {
                    CustomToast.showToast("已删除", true, false);
                    // RESULT_OK reaches the caller only if this screen was started for a result;
                    // launch uses startActivity.
                    setResult(RESULT_OK);
                    finish();
                } else
                    CustomToast.showToast(JsonUtils.getString(httpResult.mJson, "error", "删除失败"), false, false);
            }

            @Override
            public void httpDownloadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {

            }
        }, null, 0);
    }

    /**
     * Only a thread without a vote (status 3) can be voted on. mStatus and the arrow change before
     * the request is sent, so a second tap while the request runs does nothing; a failed vote
     * turns both back.
     */
    void karma(int status,boolean up){
        // Any status other than 3 returns without a request, which is how a repeated tap or an
        // existing vote is ignored.
        if( status == 3 ) {
            String url = "";
            if (up) {
                mStatus = 1;
                url = "/thread/karmaUp.json";
            } else {
                mStatus = 2;
                url = "/thread/karmaDown.json";
            }
            setKarmaStatus(mStatus);
            // The same query suffix is appended to every endpoint in this class before posting.
            url = url + "?&auth_token=";

            Hashtable<String, Object> body = new Hashtable<String, Object>();
            // The thread id is read again from the intent extra rather than from mId; both come
            // from the same "id" extra.
            body.put("thread_id", "" + getIntent().getIntExtra("id",0));
            Common.GetSingletonsInstance().mMultiTaskManager.InvokePostApi(url, body, new HttpManagerListener() {
                @Override
                public void httpUploadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {

                }

                @Override
                public void httpFinished(HttpManager queue, HttpResult httpResult, AsyncTaskTransit transit, int state) {
                    // On success the up and down counts are shown separately from the response's
                    // result.thread, while setHeaderInfo writes the combined "karma" value into
                    // tv_score_up.
                    if (JsonUtils.getInteger(httpResult.mJson, "code", -100) == 1) {
                        Object th = JsonUtils.getObject(JsonUtils.getObject(httpResult.mJson, "result"),"thread");
                        TextView scoreUp = (TextView)mHeader.findViewById(R.id.tv_score_up);
                        scoreUp.setText(""+ JsonUtils.getInteger(th,"karma_up",0));
                        TextView scoreDown = (TextView)mHeader.findViewById(R.id.tv_score_down);
                        scoreDown.setText(""+ JsonUtils.getInteger(th,"karma_down",0));
                    } else {
                        // The vote wasn't recorded, so it may be cast again.
                        mStatus = 3;
                        setKarmaStatus(mStatus);
                        CustomToast.showToast(JsonUtils.getString(httpResult.mJson, "error", "操作失败"), false, false);
                    }
                }

                @Override
                public void httpDownloadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {

                }
            }, null, 0);
        }
    }

    @Override
    public Object Ask(String question, Object param) {
        // The adapter asks through this method: "report" carries a post id as an Integer, and
        // "delete" carries an Object array of the post id and its row index.
        if("report".equals(question)){
            reportPost((Integer)param,"");
        }
        else if("delete".equals(question)){
            Object[] p = ((Object[])param);
            // Both elements must be Integers or the casts throw; the index is later passed to
            // RemoveRow.
            deletePost((Integer)p[0], (Integer) p[1]);
        }
        // The base class still receives every question, including the two handled above.
        return super.Ask(question, param);
    }

    /**
     * Posts the thread id and reason to the report endpoint behind a loading dialog and shows a
     * toast with the outcome; it does not change any state of the screen.
     */
    void reportThread(int id,String reason){
        String url = "/thread/report.json?&auth_token=";
        Hashtable<String, Object> body = new Hashtable<String, Object>();
        body.put("thread_id",id+"");
        body.put("reason",reason);

        final LoadingDialog loading = LoadingDialog.createWhiteLoadingDialog(this);
        loading.setLoadingText("举报中...");
        loading.show();
        Common.GetSingletonsInstance().mMultiTaskManager.InvokePostApi(url, body, new HttpManagerListener() {
            @Override
            public void httpUploadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {

            }

            @Override
            public void httpFinished(HttpManager queue, HttpResult httpResult, AsyncTaskTransit transit, int state) {
                loading.dismiss();
                if (JsonUtils.getInteger(httpResult.mJson, "code", -100) == 1) {
                    CustomToast.showToast("举报成功", true, false);
                } else
                    CustomToast.showToast(JsonUtils.getString(httpResult.mJson, "error", "删除失败"), false, false);
            }

            @Override
            public void httpDownloadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {

            }
        }, null, 0);
    }

    /**
     * Refuses empty text and comments whose halved weighted length exceeds 140, then posts the
     * text; on success it clears the field and the saved draft and refreshes the data so DataEvent
     * can scroll to the new comment.
     */
    public void sendComment(){
        String content = ((EditText)mInputView.findViewById(R.id.et_input)).getText().toString();
        if(TextUtils.isEmpty(content))
            return ;
        // mCommentLength is only as current as the last TextWatcher run, which happens on every
        // text change, so it matches the text read above.
        if(mCommentLength > 140){
            CustomToast.showToast("亲，你的叽叽太长了！限140字。", false, false);
            return ;
        }

        Hashtable<String, Object> body = new Hashtable<String, Object>();
        final LoadingDialog loading = LoadingDialog.createWhiteLoadingDialog(this);
        loading.setLoadingText("发送中...");
        loading.show();
        // The thread id comes from the intent extra, the same value held in mId.
        body.put("thread_id",""+JijiDetailActivity.this.getIntent().getIntExtra("id",0));
        body.put("content",content);

        String url = "/post/create.json?&auth_token=";
        Common.GetSingletonsInstance().mMultiTaskManager.InvokePostApi(url, body, new HttpManagerListener() {
            @Override
            public void httpUploadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {

            }

            @Override
            public void httpFinished(HttpManager queue, HttpResult httpResult, AsyncTaskTransit transit, int state) {
                loading.dismiss();
                if (JsonUtils.getInteger(httpResult.mJson, "code", -100) == 1) {
                    JsonUtils.getObject(httpResult.mJson,"result");
                    CustomToast.showToast("评论成功", false, false);
                    ((EditText)mInputView.findViewById(R.id.et_input)).setText("");
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.mInstance);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("thread_comment_" + mId,"").commit();
                    // Must be set before Refresh so the DataEvent that follows sees it and scrolls
                    // to the end.
                    mComment = true;

                    // The activity's hashCode is passed to Refresh as its argument.
                    mData.Refresh(JijiDetailActivity.this.hashCode());

                    // event: 回复
                    MobclickAgent.onEvent(JijiDetailActivity.this, "comment");
                } else
                    CustomToast.showToast(JsonUtils.getString(httpResult.mJson, "error", "评论失败"), false, false);
            }

            @Override
            public void httpDownloadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {

            }
        }, null, 0);
    }

    /**
     * Unlike karma, this variant waits for the server before changing mStatus, then writes the new
     * karma and status into the cached thread JSON and redraws the header from it.
     */
    void threadKarma(int status,boolean up){
        if( status == 3 ) {
            String url = "";
            if (up) {
                url = "/thread/karmaUp.json";
            } else {
                url = "/thread/karmaDown.json";
            }
            url = url + "?&auth_token=";

            Hashtable<String, Object> body = new Hashtable<String, Object>();
            body.put("thread_id", "" + getIntent().getIntExtra("id",0));
            final LoadingDialog loading = LoadingDialog.createWhiteLoadingDialog(this);
            loading.setLoadingText("操作中...");
            loading.show();
            Common.GetSingletonsInstance().mMultiTaskManager.InvokePostApi(url, body, new HttpManagerListener() {
                @Override
                public void httpUploadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {

                }

                @Override
                public void httpFinished(HttpManager queue, HttpResult httpResult, AsyncTaskTransit transit, int state) {
                    loading.dismiss();
                    if (JsonUtils.getInteger(httpResult.mJson, "code", -100) == 1) {
                        CustomToast.showToast("操作成功", true, false);
                        if(up) {
                            mStatus = 1;
                        }
                        else {
                            mStatus = 2;
                        }
                        Object th = JsonUtils.getObject(JsonUtils.getObject(httpResult.mJson, "result"),"thread");
                        // The thread object inside mData.mAdditional is updated in place, so later
                        // reads of the data see the new karma and status without a reload.
                        Object thread = JsonUtils.getObject(mData.mAdditional,"thread");
                        JsonUtils.setInteger(thread,"karma",JsonUtils.getInteger(th,"karma",0));
                        JsonUtils.setInteger(thread,"karma_status",mStatus);
                        // Re-runs the full header fill from the updated JSON, including the map
                        // centre and the input setup.
                        setHeaderInfo(thread);
                    } else
                        CustomToast.showToast(JsonUtils.getString(httpResult.mJson, "error", "操作失败"), false, false);
                }

                @Override
                public void httpDownloadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {

                }
            }, null, 0);
        }
    }

    /**
     * Votes on the comment at the given list position; the row must still be at that position when
     * the response arrives, since the result is written back to mData.mList[position].
     */
    void postKarma(final View v,boolean up,final int position){
        final Object json = mData.mList[position];
        // A row with no "karma_status" reads as 3 and may be voted on; rows already voted on are
        // left alone.
        if( JsonUtils.getInteger(json,"karma_status",3) == 3 ) {
            String url = "";
            if (up) {
                url = "/post/karmaUp.json";
            } else {
                url = "/post/karmaDown.json";
            }
            url = url + "?&auth_token=";

            Hashtable<String, Object> body = new Hashtable<String, Object>();
            body.put("post_id", "" + JsonUtils.getInteger(json,"id",0));
            final LoadingDialog loading = LoadingDialog.createWhiteLoadingDialog(this);
            loading.setLoadingText("操作中");
            loading.show();
            Common.GetSingletonsInstance().mMultiTaskManager.InvokePostApi(url, body, new HttpManagerListener() {
                @Override
                public void httpUploadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {

                }

                @Override
                public void httpFinished(HttpManager queue, HttpResult httpResult, AsyncTaskTransit transit, int state) {
                    Log.d("slide","result="+httpResult.mJson);
                    loading.dismiss();
                    if (JsonUtils.getInteger(httpResult.mJson, "code", -100) == 1) {
                        CustomToast.showToast("操作成功", true, false);
                        if(up) {
                            ((ImageView)v).setImageResource(R.drawable.arrow_up_red);
                            // The row JSON is updated as well as the image, so the adapter shows
                            // the same arrow when the row is redrawn.
                            JsonUtils.setInteger(mData.mList[position], "karma_status", 1);
                        }
                        else {
                            ((ImageView)v).setImageResource(R.drawable.arrow_down_green);
                            JsonUtils.setInteger(mData.mList[position], "karma_status", 2);
                        }
                        Object th = JsonUtils.getObject(JsonUtils.getObject(httpResult.mJson, "result"),"post");
                        JsonUtils.setInteger(mData.mList[position],"karma",JsonUtils.getInteger(th,"karma",0));
                        // Redraws the list so the new karma count from result.post is shown.
                        mAdapter.notifyDataSetChanged();
                    } else
                        CustomToast.showToast(JsonUtils.getString(httpResult.mJson, "error", "操作失败"), true, false);
                }

                @Override
                public void httpDownloadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {

                }
            }, null, 0);
        }
    }

    /**
     * Deletes a comment by id; on success the row at index is removed from the data and the list
     * redrawn, so index must still point at that comment when the response arrives.
     */
    void deletePost(int id,final int index){
        String url = "/post/delete.json?&auth_token=";
        Hashtable<String, Object> body = new Hashtable<String, Object>();
        body.put("post_id",id+"");

        final LoadingDialog loading = LoadingDialog.createWhiteLoadingDialog(this);
        loading.setLoadingText("正在删除...");
        loading.show();
        Common.GetSingletonsInstance().mMultiTaskManager.InvokePostApi(url, body, new HttpManagerListener() {
            @Override
            public void httpUploadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {

            }

            @Override
            public void httpFinished(HttpManager queue, HttpResult httpResult, AsyncTaskTransit transit, int state) {
                loading.dismiss();
                if (JsonUtils.getInteger(httpResult.mJson, "code", -100) == 1) {
                    CustomToast.showToast("已删除", true, false);
                    mData.RemoveRow(index);
                    mAdapter.notifyDataSetChanged();
                } else
                    CustomToast.showToast(JsonUtils.getString(httpResult.mJson, "error", "删除失败"), false, false);
            }

            @Override
            public void httpDownloadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {

            }
        }, null, 0);
    }

    @Override
    public void onSlide(View view, int status) {

    }

    /**
     * Posts a comment id and reason to the report endpoint, with the same toast handling as
     * reportThread.
     */
    void reportPost(int id,String reason){
        String url = "/post/report.json?&auth_token=";
        Hashtable<String, Object> body = new Hashtable<String, Object>();
        body.put("post_id",id+"");
        body.put("reason",reason);

        final LoadingDialog loading = LoadingDialog.createWhiteLoadingDialog(this);
        loading.setLoadingText("举报中...");
        loading.show();
        Common.GetSingletonsInstance().mMultiTaskManager.InvokePostApi(url, body, new HttpManagerListener() {
            @Override
            public void httpUploadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {

            }

            @Override
            public void httpFinished(HttpManager queue, HttpResult httpResult, AsyncTaskTransit transit, int state) {
                loading.dismiss();
                if (JsonUtils.getInteger(httpResult.mJson, "code", -100) == 1) {
                    CustomToast.showToast("举报成功", true, false);
                } else
                    CustomToast.showToast(JsonUtils.getString(httpResult.mJson, "error", "删除失败"), false, false);
            }

            @Override
            public void httpDownloadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {

            }
        }, null, 0);
    }

    /**
     * Loads a 300 by 300 static image of the thread's area: from the image cache when a file
     * exists for the URL's key, otherwise by downloading it on a new thread.
     */
    void getStaticMap(){
        // Longitude comes before latitude in the center parameter, and both are the converted
        // values set in initView.
        final String url = "http://api.map.baidu.com/staticimage?center=" + mLng + "," +mLat + "&width=300&height=300&zoom=15";
        String _path = ImageDownloadManager.GetKeyForURL(url);
        // The cache file name is derived from the full URL, so a different point or size gives a
        // different file.
        if (ImageDownloadManager.IsFileExist(_path)) {
            try {
                InputStream in = MyApplication.mFileManager.GetImageFileUtil().ReadAsInputStream(_path);
                mStaticMap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
                mStaticMap = null;
            }
            catch (OutOfMemoryError e){
                mStaticMap = null;
            }

            // drop a cached file that cannot be decoded
            if (mStaticMap == null) {
                MyApplication.mFileManager.GetImageFileUtil().DeleteFile(_path);
            }
        }
        else{
            // The download runs on a plain background thread so network access stays off the main
            // thread; its result is written to mStaticMap from that thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    downloadImage(url);
                }
            }).start();
        }
    }

    /**
     * Fetches the URL, and on HTTP 200 reads the body in 2048-byte chunks, saves it to the image
     * cache under the URL's key and decodes it into mStaticMap; other status codes save nothing.
     */
    private void downloadImage(String url) {
        HttpGet httpGet = new HttpGet(url);
        HttpClient httpclient = ConnectionAdapter.getHttpClient();
        ByteArrayOutputStream out = null;
        InputStream instream = null;
        try {
            HttpResponse httpResponse = httpclient.execute(httpGet);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            HttpEntity entity = httpResponse.getEntity();
            instream = entity.getContent();
            byte[] data = null;
            int readed = 0;
            // The body stream is opened before the status check, so it is closed below even when
            // the status is not 200.
            if (statusCode == HttpStatus.SC_OK) {
                entity.getContentLength();
                out = new ByteArrayOutputStream();
                byte[] tmp = new byte[2048];
                int l;
                while ((l = instream.read(tmp)) != -1) {
                    out.write(tmp,0,l);
                    readed += l;
                }
                data = out.toByteArray();
                // The bytes are saved before decoding, so a later getStaticMap finds the file; a
                // decode that throws deletes it again.
                MyApplication.mFileManager.GetImageFileUtil().WriteToFile(ImageDownloadManager.GetKeyForURL(url), data);
                try{
                    mStaticMap = BitmapFactory.decodeByteArray(data, 0, data.length);
                }
                catch (Exception e) {
                    MyApplication.mFileManager.GetImageFileUtil().DeleteFile(ImageDownloadManager.GetKeyForURL(url));
                }
                catch (OutOfMemoryError e){
                    mStaticMap = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        catch (OutOfMemoryError e){
            mStaticMap = null;
        }
        // Both streams are closed with errors ignored, whether or not the read succeeded.
        if (out != null)
            try {
                out.close();
            } catch (Exception e) {
            }
        if (instream != null)
            try {
                instream.close();
            } catch (Exception e) {
            }

        try {
            // abort releases the request's connection in every case, including after a completed
            // read.
            httpGet.abort();
        } catch (Exception e) {
        }
    }
}
