/*
 * Holds share texts. A slogan JSON tree is fetched from the server at most once per 24 hours and
 * cached in a file; between fetches it is reread from that file, and in both cases it is kept in
 * the static mSlogan. The lookup methods walk that tree by share type, then platform key, then a
 * TYPE_* field selector, and return a plain string. Built-in DEFAULT_* templates carry
 * placeholders such as {content}, {thread_id}, {from}, {location} and {num}, which replace fills
 * in. downloadSlogan has to have run before lookups can find anything in mSlogan, and on a fetch
 * its callback has to have fired as well.
 */
package util.misc;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.regex.Matcher;

import me.app.MyApplication;
import me.data.Common;

import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

public class SloganUtils {

    /**
     * Share type strings; getWX and getShareType compare their type argument against these.
     */
    public static final String SHARE_APP = "app";
    public static final String SHARE_THREAD = "thread";
    public static final String SHARE_INVITE_ME_COMPANY = "invite_me_company";
    public static final String SHARE_INVITE_OTHER_COMPANY = "invite_other_company";
    public static final String SHARE_INVITE_OTHER_SCHOOOL = "invite_other_school";
    public static final String SHARE_INVITE_ME_SCHOOOL = "invite_me_school";

    /**
     * Field selectors for getItem: 1 reads "title", 2 "titleUrl", 3 "content" and 4 "imgUrl" from
     * a platform node, and any other number yields an empty string.
     */
    public static final int TYPE_TITLE = 1;
    public static final int TYPE_URL = 2;
    public static final int TYPE_CONTENT = 3;
    public static final int TYPE_IMG = 4;

    /**
     * Fallback texts for sharing the app, grouped by platform, with one entry per TYPE_* field.
     * {from} is a placeholder that replace can fill, for example replace(DEFAULT_APP_WX_URL,
     * "\\{from\\}", value).
     */
    public static final String DEFAULT_APP_PYQ_TITLE = "这个应用好生猛！叽叽-附近2500米的匿名爆料！";
    public static final String DEFAULT_APP_PYQ_CONTENT = "这个应用好生猛！叽叽-附近2500米的匿名爆料！";
    public static final String DEFAULT_APP_PYQ_URL = "http://app.example/sundry/showcase?f={from}";
    public static final String DEFAULT_APP_PYQ_IMG = "";

    public static final String DEFAULT_APP_WX_TITLE = "这个应用好生猛！叽叽-附近2500米的匿名爆料！";
    public static final String DEFAULT_APP_WX_CONTENT = "这个应用好生猛！叽叽-附近2500米的匿名爆料！";
    public static final String DEFAULT_APP_WX_URL = "http://app.example/sundry/showcase?f={from}";
    public static final String DEFAULT_APP_WX_IMG = "";

    public static final String DEFAULT_APP_WEIBO_TITLE = "叽叽";
    public static final String DEFAULT_APP_WEIBO_CONTENT = "这个应用好生猛！叽叽-附近2500米的匿名爆料！http://app.example/download?f={from}";
    public static final String DEFAULT_APP_WEIBO_URL = "http://app.example/download?f={from}";
    public static final String DEFAULT_APP_WEIBO_IMG = "http://cdn.app.example/assets/puppet/weixin_showcase.png";

    public static final String DEFAULT_APP_RENREN_TITLE = "叽叽";
    public static final String DEFAULT_APP_RENREN_CONTENT = "这个应用好生猛！叽叽-附近2500米的匿名爆料！http://app.example/download?f={from}";
    public static final String DEFAULT_APP_RENREN_URL = "http://app.example/download?f={from}";
    public static final String DEFAULT_APP_RENREN_IMG = "http://cdn.app.example/assets/puppet/weixin_showcase.png";

    public static final String DEFAULT_APP_QQ_TITLE = "这个应用好生猛！叽叽-附近2500米的匿名爆料！";
    public static final String DEFAULT_APP_QQ_CONTENT = "这个应用好生猛！叽叽-附近2500米的匿名爆料！http://app.example/download?f={from}";
    public static final String DEFAULT_APP_QQ_URL = "http://app.example/sundry/showcase?f={from}";
    public static final String DEFAULT_APP_QQ_IMG = "http://cdn.app.example/assets/puppet/logo_100_square.png";


    /**
     * Thread share fallbacks hold {thread_id} and {content} as well as {from}, so one replace call
     * is needed per placeholder; a placeholder that is not replaced stays in the text as written.
     */
    public static final String DEFAULT_THREAD_PYQ_TITLE = "#附近2500米的匿名爆料#{content}";
    public static final String DEFAULT_THREAD_PYQ_CONTENT = "#附近2500米的匿名爆料#{content}";
    public static final String DEFAULT_THREAD_PYQ_URL = "http://app.example/thread/{thread_id}?f={from}";
    public static final String DEFAULT_THREAD_PYQ_IMG = "";

    public static final String DEFAULT_THREAD_WX_TITLE = "#附近2500米的匿名爆料#";
    public static final String DEFAULT_THREAD_WX_CONTENT = "{content}";
    public static final String DEFAULT_THREAD_WX_URL = "http://app.example/thread/{thread_id}?f={from}";
    public static final String DEFAULT_THREAD_WX_IMG = "";

    public static final String DEFAULT_THREAD_WEIBO_TITLE = "叽叽";
    public static final String DEFAULT_THREAD_WEIBO_CONTENT = "我刚在#叽叽APP#看到一条附近2500米的匿名爆料：{content}http://app.example/thread/{thread_id}?f={from}（分享自@叽叽APP）";
    public static final String DEFAULT_THREAD_WEIBO_URL = "http://app.example/thread/{thread_id}?f={from}";
    public static final String DEFAULT_THREAD_WEIBO_IMG = "";

    public static final String DEFAULT_THREAD_RENREN_TITLE = "叽叽";
    public static final String DEFAULT_THREAD_RENREN_CONTENT = "我刚在#叽叽APP#看到一条附近2500米的匿名爆料：{content}http://app.example/thread/{thread_id}?f={from}（分享自@叽叽APP）";
    public static final String DEFAULT_THREAD_RENREN_URL = "http://app.example/thread/{thread_id}?f={from}";
    public static final String DEFAULT_THREAD_RENREN_IMG = "";

    public static final String DEFAULT_THREAD_QQ_TITLE = "#附近2500米的匿名爆料#";
    public static final String DEFAULT_THREAD_QQ_CONTENT = "{content}http://app.example/thread/{thread_id}?f={from}";
    public static final String DEFAULT_THREAD_QQ_URL = "http://app.example/thread/{thread_id}?f={from}";
    public static final String DEFAULT_THREAD_QQ_IMG = "http://cdn.app.example/assets/puppet/logo_100_square.png";

    /**
     * Invite fallbacks, filled through replace with {location} and {num}; each one has a _MINE
     * variant with different wording.
     */
    public static final String DEFAULT_INVITE_COMPANY_CONTENT = "{location}的小伙伴，在叽叽里面有很多关于你们公司的匿名爆料！还差{num}人才能开启查看，为了满足咱们的偷窥欲，你也快下载一个叽叽吧！app.example";
    public static final String DEFAULT_INVITE_COMPANY_CONTENT_MINE = "{location}的小伙伴，在叽叽里面有很多关于咱们公司的匿名爆料！还差{num}人才能开启查看，为了满足咱们的偷窥欲，你也快下载一个叽叽吧！app.example";
    public static final String DEFAULT_INVITE_SCHOOL_CONTENT = "{location}的同学们，快一起来叽叽匿名爆料吧！清华北大的同学在里面已经玩儿的超high，我也想知道关于你们学校的爆料，还差{num}人将被开启，我在叽叽等你哟~ app.example ";
    public static final String DEFAULT_INVITE_SCHOOL_CONTENT_MINE = "{location}的同学们，快一起来叽叽匿名爆料吧！清华北大的同学在里面已经玩儿的超high，我们学校还差{num}人就能开启了，我在叽叽等你哟~app.example";


    /**
     * Parsed slogan tree shared by every lookup. It is null until downloadSlogan assigns it, and a
     * fetch replaces it with the response's result.text node, which may be null.
     */
    private static Object mSlogan;

    /**
     * 下载slogan
     */
    public static void downloadSlogan() {

        // The preference holds the time of the last fetch. When it is absent, last equals the
        // current epoch time and the 24-hour test fails, so the first run always fetches.
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.mInstance);
        long last = System.currentTimeMillis() - sp.getLong("last_slogan_download_time", 0);

        // 86400 * 1000L is 24 hours in milliseconds, computed as a long. Example: a fetch 5 hours
        // ago makes last 18,000,000, which is below 86,400,000, so the cached file is parsed
        // instead of calling the API.
        if (last < 86400 * 1000L) {
            String src = MyApplication.mFileManager.ReadStringFormFile("jj_slogan");
            mSlogan = JsonUtils.Parse(src);
        } else {

            String api = "/share/text.json?&auth_token=";

            Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi(api, new HttpManagerListener() {
                @Override
                public void httpUploadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {

                }

                @Override
                public void httpDownloadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {

                }

                @Override
                public void httpFinished(HttpManager queue, HttpResult httpResult, AsyncTaskTransit transit, int state) {
                    // The time is stored before the response is inspected, so even a response
                    // without result.text starts a new 24-hour window during which the cached file
                    // is read.
                    sp.edit().putLong("last_slogan_download_time", System.currentTimeMillis()).commit();
                    // Walks response.result.text. The assignment happens in the callback, so
                    // lookups made before it runs see the previous value.
                    mSlogan = JsonUtils.getObject(JsonUtils.getObject(httpResult.mJson, "result"), "text");

                    // Only a non-null node is written, so the file keeps its last good content for
                    // the cache branch to parse later.
                    if (mSlogan != null) {
                        MyApplication.mFileManager.WriteStringToFile("jj_slogan", mSlogan.toString());
                    }

                }
            }, null, 0);
        }
    }

    /**
     * 获取分享的slogan
     */
    public static String get(String key, String type, int sub_type) {
        // An empty key returns null before mSlogan is touched.
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        // Reads mSlogan[type][key] and then the field chosen by sub_type; for example,
        // get("weixin_chat", SHARE_THREAD, TYPE_CONTENT) reads mSlogan.thread.weixin_chat.content.
        Object item = JsonUtils.getObject(mSlogan, type);
        return getItem(JsonUtils.getObject(item, key), sub_type);
    }

    public static String getWX(String type, int sub_type) {

        if (TextUtils.isEmpty(type)) {
            return null;
        }

        // Every type other than app or thread maps to the "invite" node, including all four invite
        // types and any unknown string. The platform node read is always "weixin_chat".
        Object item = null;
        if (SHARE_APP.equals(type)) {
            item = JsonUtils.getObject(mSlogan, "app");
        } else if (SHARE_THREAD.equals(type)) {
            item = JsonUtils.getObject(mSlogan, SHARE_THREAD);
        } else {
            item = JsonUtils.getObject(mSlogan, "invite");
        }

        return getItem(JsonUtils.getObject(item, "weixin_chat"), sub_type);
    }

    public static Object getShareType(String type) {

        // Unlike getWX, only SHARE_INVITE_ME_COMPANY maps to "invite"; the other invite types,
        // unknown strings and null all return null.
        Object item = null;
        if (SHARE_APP.equals(type)) {
            item = JsonUtils.getObject(mSlogan, "app");
        } else if (SHARE_THREAD.equals(type)) {
            item = JsonUtils.getObject(mSlogan, SHARE_THREAD);
        } else if (SHARE_INVITE_ME_COMPANY.equals(type)) {
            item = JsonUtils.getObject(mSlogan, "invite");
        }

        return item;
    }

    public static String getItem(Object json, int sub_type) {
        // Starts empty so that an unmatched sub_type returns "" rather than null; for the matched
        // ones, JsonUtils.getString is also given "" as its default.
        String tmp = "";

        switch (sub_type) {
            case TYPE_TITLE:
                tmp = JsonUtils.getString(json, "title", "");
                break;
            case TYPE_URL:
                tmp = JsonUtils.getString(json, "titleUrl", "");
                break;
            case TYPE_CONTENT:
                tmp = JsonUtils.getString(json, "content", "");
                break;
            case TYPE_IMG:
                tmp = JsonUtils.getString(json, "imgUrl", "");
                break;
        }
        return tmp;
    }


    public static String getPYQ(String type, int sub_type) {
        return null;
    }

    public static String getWeibo(String type, int sub_type) {
        return null;
    }

    public static String getRenren(String type, int sub_type) {
        return null;
    }

    public static String getQQ(String type, int sub_type) {
        return null;
    }

    public static String getSms(String type, int sub_type) {
        return null;
    }

    /**
     * regex is a Java regular expression, so braces in a placeholder must be escaped. For example,
     * replace(DEFAULT_THREAD_WX_URL, "\\{thread_id\\}", "42") gives ".../thread/42?f={from}". The
     * content is put in literally, '$' and '\' included.
     */
    public static String replace(String src, String regex, String content) {
        // A null template returns null without evaluating the regex.
        if (src == null) {
            return null;
        }
        return src.replaceAll(regex, Matcher.quoteReplacement(content));
    }
}
