/*
 * Checks the server for a newer app version and tells the user about it. checkVersion sends
 * channel and platform ids and applies throttles stored in default preferences for automatic runs.
 * It then compares versions with isNeedUpdate and posts a system notification that opens the
 * download URL. check runs at most once per local day, keyed by getToday, and shows a dialog
 * through downloadNewVersion instead. The static mIsChecking flag keeps checkVersion from starting
 * a second request while one is outstanding.
 */
package util.misc;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;

import java.util.Date;

import me.app.MyApplication;
import me.data.Common;
import me.jiji.R;
import me.jiji.dialog.JJDialog;

import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

public class VersionManager {

    private static final String VERSION_API = "/app/version.json?&auth_token=";

    /**
     * Set when checkVersion sends a request, and cleared when its callback runs or when building
     * the request throws. While it is true, further checkVersion calls return at once.
     */
    private static boolean mIsChecking = false;

    //一天
    private static final long VERSION_NOTIFY_DELTA_TIME = 1000 * 60 * 60 * 24;

    //七天
    private static final long VERSION_SAME_DELTA_TIME = 1000 * 60 * 60 * 24 * 7;

    private static final int PLAT_IOS = 1;
    private static final int PLAT_ANDROID = 2;
    private static final int PLAT_OTHER = 9;


    /**
     * 检查版本
     *
     * @param isAuto 是否为自动检查
     */
    public static void checkVersion(final Application context, final boolean isAuto) {

        if (mIsChecking) {
            return;
        }

        mIsChecking = true;

        try {
            // GET_META_DATA is needed so that metaData is filled in for the "channel" lookup. Any
            // exception while building the request, such as a failed package lookup, lands in the
            // catch block, which clears mIsChecking.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            Object channel = appInfo.metaData.get("channel");

            // Example: channel 5 gives VERSION_API + "&channel_id=5&platform_id=2".
            String api = VERSION_API + "&channel_id=" + channel;

            api += "&platform_id=" + String.valueOf(PLAT_ANDROID);

            // The installed versionName is the local side of the isNeedUpdate comparison.
            final String lastVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

            Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi(api, new HttpManagerListener() {
                @Override
                public void httpUploadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {
                }

                @Override
                public void httpFinished(HttpManager queue, HttpResult httpResult, AsyncTaskTransit transit, int state) {

                    // Cleared first so that every return below leaves the guard open for the next
                    // call.
                    mIsChecking = false;

                    // -100 is only the default when "code" is absent; any value other than 1 ends
                    // the callback with no toast and no notification.
                    int code = JsonUtils.getInteger(httpResult.mJson, "code", -100);

                    if (code == 1) {
                        Object result = JsonUtils.get(httpResult.mJson, "result");

                        String version = JsonUtils.getString(result, "version", "");
                        String url = JsonUtils.getString(result, "url", "");

                        // A missing version or url counts as up to date; only a manual check
                        // (isAuto false) tells the user.
                        if (TextUtils.isEmpty(version) || TextUtils.isEmpty(url)) {
                            if (!isAuto) {
                                CustomToast.showToast("当前已是最新版本", true, true);
                            }
                            return;
                        }

                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

                        long lastNotificationTime = sp.getLong("last_notification_time", 0);

                        long now = System.currentTimeMillis();

                        // First automatic throttle: within one day of the last notification,
                        // nothing more is checked. A stored time of 0 means no notification has
                        // been posted yet, and it skips this test.
                        if (isAuto && lastNotificationTime != 0 && now - lastNotificationTime < VERSION_NOTIFY_DELTA_TIME) {
                            return;
                        }


                        String lastVersionTmp = sp.getString("version", "");


                        // Second automatic throttle. Example: 2.1 was notified three days ago.
                        // Three days passes the one-day test, but the same 2.1 within seven days
                        // returns here, while 2.2 would go on to be notified.
                        if (isAuto
                                && !TextUtils.isEmpty(lastVersionTmp)
                                && version.equals(lastVersionTmp)
                                && now - lastNotificationTime < VERSION_SAME_DELTA_TIME) {
                            return;
                        }


                        boolean need = isNeedUpdate(version, lastVersion);

                        if (!need) {
                            if (!isAuto) {
                                CustomToast.showToast("当前已是最新版本", true, true);
                            }
                            return;
                        }

                        // Time and version are stored only after a notification is posted, so both
                        // throttles measure from the last notification actually shown.
                        notificationVersion(context, url);

                        SharedPreferences.Editor editor = sp.edit();
                        editor.putLong("last_notification_time", now);
                        editor.putString("version", version);
                        editor.commit();
                    }
                }

                @Override
                public void httpDownloadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {
                }
            }, null, 0);
        } catch (Exception e) {
            mIsChecking = false;
            e.printStackTrace();
        }
    }

    /**
     * Start of the local day: subtracts the hours, minutes and seconds since midnight from now,
     * keeping now's millisecond part. At 14:30:15.250, nowLong is 52,215 and the result is
     * midnight plus 250 ms; check drops those milliseconds by dividing by 1000.
     */
    public static long getToday() {
        long now = System.currentTimeMillis();
        Date date = new Date(now);//今天的时间
        long nowLong = date.getHours() * 3600 + date.getMinutes() * 60 + date.getSeconds();

        long today = now - nowLong * 1000;
        return today;
    }

    public static void check(final Context context, final boolean isAuto) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.mInstance);
        long timeTmp = sp.getLong("version_check_time", 0);
        long todayTmp = getToday() / 1000;

        // Compares the stored day with today's midnight in seconds, so at most one request goes
        // out per local day. The day is stored before sending, so a failed request is not retried
        // until the next day.
        if (timeTmp != todayTmp) {

            sp.edit().putLong("version_check_time", todayTmp).commit();

            // Sends the bare VERSION_API with no channel or platform ids, unlike checkVersion, and
            // it has no mIsChecking guard and no notification throttle.
            String api = VERSION_API;

            try {
                final String lastVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

                Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi(api, new HttpManagerListener() {
                    @Override
                    public void httpUploadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {
                    }

                    @Override
                    public void httpFinished(HttpManager queue, HttpResult httpResult, AsyncTaskTransit transit, int state) {

                        int code = JsonUtils.getInteger(httpResult.mJson, "code", -100);
                        if (code == 1) {
                            Object result = JsonUtils.get(httpResult.mJson, "result");

                            String version = JsonUtils.getString(result, "version", "");
                            String address = JsonUtils.getString(result, "url", "");

                            boolean isNeedUpdate = VersionManager.isNeedUpdate(version, lastVersion);

                            if (isNeedUpdate) {
                                // Uses the context passed to check to show a dialog rather than a
                                // notification.
                                downloadNewVersion(context, address, version);
                            }
                        }
                    }

                    @Override
                    public void httpDownloadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {
                    }
                }, null, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public static void downloadNewVersion(final Context context, final String url, final String version) {

        final JJDialog dialog = new JJDialog(context);
        dialog.setDialogTitle("叽叽").setContent(R.string.find_new_version)
                .setPositiveButton(0, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Closes the dialog before opening the URL in whatever activity handles
                        // ACTION_VIEW for it.
                        dialog.dismiss();

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        context.startActivity(intent);

                    }
                }).show();
    }

    /**
     * @param newVersion 线上版本
     * @param oldVersion 本地版本
     * @return 是否需要更新
     */
    public static boolean isNeedUpdate(String newVersion, String oldVersion) {

        // Compares dot-separated parts as integers, for example "1.10" vs "1.9" gives true. With
        // equal common parts the longer is newer, so "1.2.1" vs "1.2" gives true. A non-numeric
        // part or a null newVersion ends in the catch block and returns false. An empty oldVersion
        // returns true.
        try {

            if (!TextUtils.isEmpty(oldVersion)) {
                // split takes a regex, so the dot is escaped; an unescaped "." would match every
                // character and leave no parts.
                String[] newVersions = newVersion.split("\\.");
                String[] oldVersions = oldVersion.split("\\.");

                int length = Math.min(newVersions.length, oldVersions.length);

                for (int i = 0; i < length; i++) {
                    if (Integer.parseInt(newVersions[i]) > Integer.parseInt(oldVersions[i])) {
                        return true;
                    }
                    if (Integer.parseInt(newVersions[i]) < Integer.parseInt(oldVersions[i])) {
                        return false;
                    }
                }

                // Reached only when all common parts are equal, so equal strings such as "1.2" and
                // "1.2" give false.
                return newVersions.length > oldVersions.length;
            } else {
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private static void notificationVersion(Context context, String path) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // This Notification only collects the icon, ticker and defaults, which are fed into the
        // Builder below; the object itself is then replaced.
        Notification notification = new Notification();

        notification.icon = R.drawable.ic_launcher;
        String tmp;
        tmp = "叽叽发现新版本！点击更新~";
        notification.tickerText = tmp;
        notification.defaults = Notification.DEFAULT_SOUND;
        // The default audio stream for the sound.
        notification.audioStreamType = Notification.STREAM_DEFAULT;
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.icon = R.drawable.ic_launcher;

        tmp = "叽叽";

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // The context is an Application when called from checkVersion, so the new-task flag is set
        // for the activity start.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(path));

        // FLAG_CANCEL_CURRENT replaces an earlier pending intent with request code 0, so the
        // newest URL is the one opened.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notification = new Notification.Builder(context).setSmallIcon(notification.icon).setTicker(notification.tickerText)
                .setDefaults(notification.defaults).setAutoCancel(true).setContentTitle(tmp)
                .setContentText("叽叽发现新版本！点击更新~").setContentIntent(pendingIntent).build();

        // The id is fixed at 0, so a later update notification replaces one that is still showing.
        notificationManager.notify(0, notification);
    }

}
