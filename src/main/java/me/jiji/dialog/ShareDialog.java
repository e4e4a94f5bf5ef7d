/*
 * Shows a share sheet whose buttons send either an app promotion or a single thread to WeChat chat
 * or moments, Weibo, Renren, QQ or Qzone. Callers build the dialog, chain setters for content,
 * coordinates and thread id, then show it. A click stores the chosen channel in the static source
 * field and routes to the WeChat path or to one of two OnekeyShare paths. Each path picks the
 * thread variant when the content is non-empty and the app variant otherwise, fetches title, URL,
 * text and image templates from SloganUtils and fills in their placeholders. The static source,
 * type and id fields are shared by every instance and are read later by the OnekeyShare callbacks,
 * which send a callback request to the server and log an analytics event.
 */
package me.jiji.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.renren.Renren;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import me.data.Common;
import me.jiji.R;

import util.fs.WXUtils;
import util.misc.SloganUtils;

public class ShareDialog extends Dialog implements View.OnClickListener {

    /**
     * Channel of the latest click, one of the SOURCE_ constants; being static, it is shared by all
     * instances and overwritten on every share.
     */
    public static String source = "";
    /**
     * Thread id kept for the completion callbacks; it is set only through setThreadId, which also
     * sets the per-instance mThreadId.
     */
    public static int id = 0;
    /**
     * TYPE_APP or TYPE_THREAD of the latest share; each share path sets it before building its
     * from tag, and the callbacks read it again.
     */
    public static String type = "";
    public static final String SOURCE_WX = "weixin_chat";
    public static final String SOURCE_PYQ = "weixin_moment";
    public static final String SOURCE_WEIBO = "weibo";
    public static final String SOURCE_RENREN = "renren";
    public static final String SOURCE_QQ = "qq_chat";
    public static final String SOURCE_QZONE = "qzone";
    public static final String SOURCE_SMS = "sms";


    public static final String TYPE_APP = "app";
    public static final String TYPE_THREAD = "thread";
    public static final String TYPE_INVITE = "invite";

    public static String wxShare;

    /**
     * Empty content selects the app promotion in every share path; non-empty content selects the
     * thread share and fills the {content} placeholder.
     */
    String mContent="";
    /**
     * Coordinates are read only by the thread branch of showOnekeyshare to build a static map
     * image URL; both default to 0.
     */
    double mLat=0,mLng=0;
    Bitmap mStaticMap=null;
    private String mShareUrl = "";
    private int mThreadId = 0;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that created
     * the dialog; the share callbacks use it to send the server request there.
     */
    Handler mHandler = new Handler();

    public ShareDialog(Context context) {
        super(context, R.style.DialogTheme);
        WXUtils.registerApp(context);
        init();
    }

    public ShareDialog(Context context, int theme) {
        super(context, theme);
        WXUtils.registerApp(context);
        init();
    }

    /**
     * Inflates the layout and points the cancel button and the six channel buttons at onClick;
     * both constructors call it.
     */
    void init()
    {
        setContentView(R.layout.layout_share_dialog);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_share_weixin).setOnClickListener(this);
        findViewById(R.id.btn_share_weibo).setOnClickListener(this);
        findViewById(R.id.btn_share_renren).setOnClickListener(this);
        findViewById(R.id.btn_share_pyq).setOnClickListener(this);
        findViewById(R.id.btn_share_qq).setOnClickListener(this);
        findViewById(R.id.btn_share_qzone).setOnClickListener(this);
    }

    public ShareDialog setContent(String content){
        mContent = content;
        return this;
    }

    public ShareDialog setLocation(double lat,double lng){
        mLat = lat;
        mLng = lng;
        return this;
    }
    public ShareDialog setShareImage(Bitmap bmp){
        mStaticMap = bmp;
        return this;
    }

    public ShareDialog setShareUrl(String url) {
        mShareUrl = url;
        return this;
    }

    /**
     * Stores the id per instance for placeholder filling and in the static id that the callbacks
     * append as object_id; this.id resolves to that static field.
     */
    public ShareDialog setThreadId(int id) {
        mThreadId = id;
        this.id = id;
        return this;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_share_weixin: {
                source = SOURCE_WX;
                shareToWeixin(true);
                break;
            }

            case R.id.btn_share_pyq: {
                source = SOURCE_PYQ;
                shareToWeixin(false);
                break;
            }

            case R.id.btn_share_weibo: {
                source = SOURCE_WEIBO;
                showOnekeyshare(SinaWeibo.NAME, false);
                break;
            }

            case R.id.btn_share_qq: {
                source = SOURCE_QQ;
                shareToQQ(QQ.NAME, false);
                break;
            }

            case R.id.btn_share_qzone: {
                source = SOURCE_QZONE;
                // Passes the same platform name as the QQ button; only source differs, which
                // changes the templates fetched and the source reported to the server.
                shareToQQ(QQ.NAME, false);
                break;
            }

            case R.id.btn_share_renren: {
                source = SOURCE_RENREN;
                showOnekeyshare(Renren.NAME, false);
                break;
            }

            case R.id.btn_cancel: {
                ShareDialog.this.dismiss();
                break;
            }
        }
        // Runs after every case, so the dialog closes whatever was clicked.
        ShareDialog.this.dismiss();
    }

    /**
     * isSession is true for the WeChat chat button and false for moments. Both branches use the
     * bundled app share icon as the thumbnail, and fall back to built-in title, URL and text
     * templates when SloganUtils returns an empty string.
     */
    void shareToWeixin(boolean isSession)
    {
        Bitmap bmp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_app_share);
        // Example: with empty content and source weixin_chat, type becomes app and from becomes
        // app_weixin_chat, which then replaces {from} in the URL, the title and the text.
        if (TextUtils.isEmpty(mContent)) {
            ShareDialog.type = TYPE_APP;
            String from = ShareDialog.type + "_" + source;
            String msgTitle = SloganUtils.get(source, TYPE_APP, SloganUtils.TYPE_TITLE);
            if (TextUtils.isEmpty(msgTitle)) {
                msgTitle = "这个应用好生猛！叽叽-附近2500米的匿名爆料！";
            }
            String url = SloganUtils.get(source, TYPE_APP, SloganUtils.TYPE_URL);
            if (TextUtils.isEmpty(url)) {
                url = "http://app.example/sundry/showcase?f={from}";
            }
            String msgText = SloganUtils.get(source, TYPE_APP, SloganUtils.TYPE_CONTENT);
            if (TextUtils.isEmpty(msgText)) {
                msgText = "这个应用好生猛！叽叽-附近2500米的匿名爆料！http://app.example/download?f={from}";
            }
            // Each of the three strings gets the same three substitutions; here {content} is
            // replaced by the empty content, so it drops out.
            url = SloganUtils.replace(url, "\\{from\\}", from);
            url = SloganUtils.replace(url, "\\{thread_id\\}", "" + mThreadId);
            url = SloganUtils.replace(url, "\\{content\\}", mContent);

            msgTitle = SloganUtils.replace(msgTitle, "\\{from\\}", from);
            msgTitle = SloganUtils.replace(msgTitle, "\\{thread_id\\}", "" + mThreadId);
            msgTitle = SloganUtils.replace(msgTitle, "\\{content\\}", mContent);

            msgText = SloganUtils.replace(msgText, "\\{from\\}", from);
            msgText = SloganUtils.replace(msgText, "\\{thread_id\\}", "" + mThreadId);
            msgText = SloganUtils.replace(msgText, "\\{content\\}", mContent);
            WXUtils.shareToWX(url, msgTitle, msgText, isSession, bmp);
        }
        else {
            // Thread branch: the default URL and text carry {thread_id}, so with thread id 42 and
            // source weixin_moment the URL path ends in thread/42 and from is
            // thread_weixin_moment.
            ShareDialog.type = TYPE_THREAD;
            String from = ShareDialog.type + "_" + source;
            String msgTitle = SloganUtils.get(source, TYPE_THREAD, SloganUtils.TYPE_TITLE);
            if (TextUtils.isEmpty(msgTitle)) {
                msgTitle = "#附近2500米的匿名爆料#";
            }
            String url = SloganUtils.get(source, TYPE_THREAD, SloganUtils.TYPE_URL);
            if (TextUtils.isEmpty(url)) {
                url = "http://app.example/thread/{thread_id}?f={from}";
            }
            String msgText = SloganUtils.get(source, TYPE_THREAD, SloganUtils.TYPE_CONTENT);
            if (TextUtils.isEmpty(msgText)) {
                msgText = "{content}http://app.example/thread/{thread_id}?f={from}";
            }
            url = SloganUtils.replace(url, "\\{from\\}", from);
            url = SloganUtils.replace(url, "\\{thread_id\\}", "" + mThreadId);
            url = SloganUtils.replace(url, "\\{content\\}", mContent);

            msgTitle = SloganUtils.replace(msgTitle, "\\{from\\}", from);
            msgTitle = SloganUtils.replace(msgTitle, "\\{thread_id\\}", "" + mThreadId);
            msgTitle = SloganUtils.replace(msgTitle, "\\{content\\}", mContent);

            msgText = SloganUtils.replace(msgText, "\\{from\\}", from);
            msgText = SloganUtils.replace(msgText, "\\{thread_id\\}", "" + mThreadId);
            msgText = SloganUtils.replace(msgText, "\\{content\\}", mContent);

            WXUtils.shareToWX(url, msgTitle, msgText, isSession, bmp);
        }
    }

    /**
     * Builds a OnekeyShare request from SloganUtils templates with no built-in fallbacks, and sets
     * the title exactly as fetched. Unlike shareToWeixin, it also fetches an image URL template.
     */
    void shareToQQ(String platform, boolean silent)
    {
        OnekeyShare oks = new OnekeyShare();
        oks.setNotification(R.drawable.ic_launcher, getContext().getString(R.string.app_name));
        if(!TextUtils.isEmpty(mContent)) {
            type = TYPE_THREAD;
            String from = type + "_" + source;
            String msgTitle = SloganUtils.get(source, TYPE_THREAD, SloganUtils.TYPE_TITLE);
            String url = SloganUtils.get(source, TYPE_THREAD, SloganUtils.TYPE_URL);
            String msgText = SloganUtils.get(source, TYPE_THREAD, SloganUtils.TYPE_CONTENT);
            String imgUrl = SloganUtils.get(source, TYPE_THREAD, SloganUtils.TYPE_IMG);
            url = SloganUtils.replace(url, "\\{from\\}", from);
            url = SloganUtils.replace(url, "\\{thread_id\\}", "" + mThreadId);
            url = SloganUtils.replace(url, "\\{content\\}", mContent);

            msgText = SloganUtils.replace(msgText, "\\{from\\}", from);
            msgText = SloganUtils.replace(msgText, "\\{thread_id\\}", "" + mThreadId);
            msgText = SloganUtils.replace(msgText, "\\{content\\}", mContent);

            oks.setTitle(msgTitle);
            oks.setTitleUrl(url);
            oks.setText(msgText);
            oks.setImageUrl(imgUrl);
        }
        else{
            type=TYPE_APP;
            String from = type+"_"+source;
            String msgTitle = SloganUtils.get(source, TYPE_APP, SloganUtils.TYPE_TITLE);
            String url = SloganUtils.get(source, TYPE_APP, SloganUtils.TYPE_URL);
            String text = SloganUtils.get(source, TYPE_APP, SloganUtils.TYPE_CONTENT);
            String imgUrl = SloganUtils.get(source, TYPE_APP, SloganUtils.TYPE_IMG);

            url = SloganUtils.replace(url, "\\{from\\}", from);
            url = SloganUtils.replace(url, "\\{thread_id\\}", "" + mThreadId);
            url = SloganUtils.replace(url, "\\{content\\}", mContent);

            text = SloganUtils.replace(text, "\\{from\\}", from);
            text = SloganUtils.replace(text, "\\{thread_id\\}", "" + mThreadId);
            text = SloganUtils.replace(text, "\\{content\\}", mContent);

            oks.setTitle(msgTitle);
            oks.setTitleUrl(url);
            oks.setText(text);
            oks.setImageUrl(imgUrl);
        }

        oks.setComment("分享");
        oks.setSilent(silent);
        // With a null platform OnekeyShare chooses how to share; both buttons that call this
        // method pass QQ.NAME.
        if (platform != null) {
            oks.setPlatform(platform);
        }
        oks.setDialogMode();
        // The callbacks run after this method returns and read the static source, type and id when
        // they fire, so a share started in the meantime changes what is reported.
        oks.setCallback(new PlatformActionListener() {
            @Override
            public void onError(Platform platform, int action, Throwable throwable) {
                Log.d("share", "onError"+throwable.getMessage());
            }
            @Override
            public void onComplete(Platform platform, int action, HashMap<String, Object> hashMap) {
                Log.d("share", "onComplete"+action);
                // Logs share_qq whatever the source, Qzone included.
                MobclickAgent.onEvent(getContext(), "share_qq");
                    // Example: source qq_chat, type thread and id 42 give
                    // source=qq_chat&type=thread&object_id=42; app shares leave object_id off.
                    String tmp = "/share/callback.json?&auth_token=&source=" + source + "&type=" + type;
                    if(TYPE_THREAD.equals(type))
                        tmp += "&object_id=" + id;
                    final String url = tmp;
                    // Posts the request through mHandler so it runs on the dialog's creating
                    // thread instead of directly inside the callback.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi(url, null, null, 0);
                        }
                    });
            }
            @Override
            public void onCancel(Platform platform, int action) {
                Log.d("share", "onCancel");
            }
        });

        oks.show(getContext());
    }


    /**
     * Serves the Weibo and Renren buttons. It differs from shareToQQ in three ways: it starts with
     * a fixed title that the template title then replaces, it builds a map image for threads, and
     * it supplies a default image for app shares.
     */
    public void showOnekeyshare(String platform, boolean silent) {
        OnekeyShare oks = new OnekeyShare();
        oks.setNotification(R.drawable.ic_launcher, getContext().getString(R.string.app_name));
        oks.setTitle("叽叽");

        if(!TextUtils.isEmpty(mContent)) {
            type=TYPE_THREAD;
            String from = type+"_"+source;
            String msgTitle = SloganUtils.get(source, TYPE_THREAD, SloganUtils.TYPE_TITLE);
            String url = SloganUtils.get(source, TYPE_THREAD, SloganUtils.TYPE_URL);
            String text = SloganUtils.get(source, TYPE_THREAD, SloganUtils.TYPE_CONTENT);

            url = SloganUtils.replace(url, "\\{from\\}", from);
            url = SloganUtils.replace(url, "\\{thread_id\\}", "" + mThreadId);
            url = SloganUtils.replace(url, "\\{content\\}", mContent);

            text = SloganUtils.replace(text, "\\{from\\}", from);
            text = SloganUtils.replace(text, "\\{thread_id\\}", "" + mThreadId);
            text = SloganUtils.replace(text, "\\{content\\}", mContent);

            oks.setTitle(msgTitle);
            oks.setTitleUrl(url);
            oks.setText(text);

            // The map is centred and marked at the stored point, longitude first: mLat 39.9 and
            // mLng 116.4 give center=116.4,39.9. With no location set, both values are 0.
            String imgUrl = "http://api.map.baidu.com/staticimage?center="+mLng+","+mLat+"&width=300&height=300&zoom=13&markers="+mLng+","+mLat+"&markerStyles=s,A,0xff0000";
            oks.setImageUrl(imgUrl);
        }
        else{
            type=TYPE_APP;
            String from = type+"_"+source;
            String msgTitle = SloganUtils.get(source, TYPE_APP, SloganUtils.TYPE_TITLE);
            String url = SloganUtils.get(source, TYPE_APP, SloganUtils.TYPE_URL);
            String text = SloganUtils.get(source, TYPE_APP, SloganUtils.TYPE_CONTENT);
            String imgUrl = SloganUtils.get(source, TYPE_APP, SloganUtils.TYPE_IMG);

            url = SloganUtils.replace(url, "\\{from\\}", from);
            url = SloganUtils.replace(url, "\\{thread_id\\}", "" + mThreadId);
            url = SloganUtils.replace(url, "\\{content\\}", mContent);

            text = SloganUtils.replace(text, "\\{from\\}", from);
            text = SloganUtils.replace(text, "\\{thread_id\\}", "" + mThreadId);
            text = SloganUtils.replace(text, "\\{content\\}", mContent);

            oks.setTitle(msgTitle);
            oks.setTitleUrl(url);
            oks.setText(text);
            // Uses a fixed showcase image only when the template returns none.
            if(TextUtils.isEmpty(imgUrl))
                imgUrl = "http://static.example/assets/puppet/weixin_showcase.png";
            oks.setImageUrl(imgUrl);
        }

        oks.setComment("分享");
        oks.setSilent(silent);
        if (platform != null) {
            oks.setPlatform(platform);
        }
        oks.setDialogMode();
        oks.setCallback(new PlatformActionListener() {
            @Override
            public void onError(Platform platform, int action, Throwable throwable) {
                Log.d("share", "onError"+throwable.getMessage());
            }
            @Override
            public void onComplete(Platform platform, int action, HashMap<String, Object> hashMap) {
                Log.d("share", "onComplete"+action);
                // Maps source to an analytics event. QQ and Qzone share one event, and any source
                // outside these four logs nothing.
                if(SOURCE_QQ.equals(source))
                    MobclickAgent.onEvent(getContext(), "share_qq");
                else if(SOURCE_QZONE.equals(source))
                    MobclickAgent.onEvent(getContext(), "share_qq");
                else if(SOURCE_RENREN.equals(source))
                    MobclickAgent.onEvent(getContext(), "share_renren");
                else if(SOURCE_WEIBO.equals(source))
                    MobclickAgent.onEvent(getContext(), "share_weibo");
                // Same server callback as in shareToQQ, sent for every channel routed through this
                // method.
                String tmp = "/share/callback.json?&auth_token=&source=" + source + "&type=" + type;
                if(TYPE_THREAD.equals(type))
                    tmp += "&object_id=" + id;
                final String url = tmp;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi(url, null, null, 0);
                    }
                });
            }
            @Override
            public void onCancel(Platform platform, int action) {
                Log.d("share", "onCancel");
            }
        });
        oks.show(getContext());
    }
}
