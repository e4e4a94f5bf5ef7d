/*
 * Extends the share dialog into an invite screen. init inflates the invite layout, wires each
 * share button and fills the area-unlock text from JijiHomeAdapter's counters. onClick handles SMS
 * itself and then passes every button to the base handler. The overridden Weixin, QQ and one-key
 * share methods set the inherited static type to app and build text and links from source. After a
 * successful QQ or one-key share, the callback posts a relative share callback path through
 * mHandler to the Common singleton's task manager.
 */
package me.jiji.dialog;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import me.data.Common;
import me.jiji.R;
import me.jiji.adapter.JijiHomeAdapter;

import util.fs.WXUtils;

public class InviteDialog extends ShareDialog {
	/**
	 * Same text as the literals used for single-chat and SMS sends; contentToAll matches the group
	 * and moments text.
	 */
	public static final String	contentToOne	= "刚刚发现一个惊人的app，我整个人都好了！ 叽叽-附近2500米的叽叽喳喳。不想错过我对你的爆料，就赶紧戳进来咬我啊！ ";
	public static final String	contentToAll	= "刚刚发现一个惊人的app，我整个人都好了！ 叽叽-附近2500米的叽叽喳喳。不想错过我对你们的爆料，就赶紧戳进来咬我啊！";
	public static final String	homeUrl			= "http://www.app.example";
	public static final String	downloadUrl		= "http://www.app.example/download?f=";

	public InviteDialog(Context context, int theme) {
		super(context, theme);
	}

	public InviteDialog(Context context) {
		super(context, R.style.DialogThemeNoAnim);
	}

	@Override
	void init() {
		setContentView(R.layout.dialog_invite);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_share_weixin).setOnClickListener(this);
		findViewById(R.id.btn_share_weibo).setOnClickListener(this);
		findViewById(R.id.btn_share_renren).setOnClickListener(this);
		findViewById(R.id.btn_share_pyq).setOnClickListener(this);
		findViewById(R.id.btn_share_qq).setOnClickListener(this);
		findViewById(R.id.btn_share_sms).setOnClickListener(this);

		//获取内容
		String txt = "附近2500米有" + JijiHomeAdapter.atLeast + "人以上安装叽叽该区域将被开启";
		TextView tv = (TextView) findViewById(R.id.tv_condition_detail);
		tv.setText(txt);

		TextView tvLeft = (TextView) findViewById(R.id.tv_left);
		txt = "目前还有" + JijiHomeAdapter.quota + "人";
		tvLeft.setText(txt);
	}

	@Override
	public void onClick(View v) {
		// The SMS button is handled here and is still passed to super.onClick, like every other
		// button.
		if (v.getId() == R.id.btn_share_sms) {
			type = "app";
			source = "sms";
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.putExtra("exit_on_sent", true);
			intent.putExtra(
					"sms_body",
					"刚刚发现一个惊人的app，我整个人都好了！ 叽叽-附近2500米的叽叽喳喳。不想错过我对你的爆料，就赶紧戳进来咬我啊！ " + homeUrl);
			intent.setType("vnd.android-dir/mms-sms");
			v.getContext().startActivity(intent);
		}
		super.onClick(v);
	}

	@Override
	void shareToWeixin(boolean isSession) {
		type = "app";
		String content = "刚刚发现一个惊人的app，我整个人都好了！ 叽叽-附近2500米的叽叽喳喳。不想错过我对你们的爆料，就赶紧戳进来咬我啊！";
		// A session share (one chat) uses the wording addressed to one person; otherwise the group
		// wording is used. homeUrl is appended either way.
		if (isSession) {
			content = "刚刚发现一个惊人的app，我整个人都好了！ 叽叽-附近2500米的叽叽喳喳。不想错过我对你的爆料，就赶紧戳进来咬我啊！ ";
		}
		WXUtils.shareToWX(content + homeUrl, isSession);
	}

	@Override
	void shareToQQ(String platform, boolean silent) {
		OnekeyShare oks = new OnekeyShare();
		oks.setNotification(R.drawable.ic_launcher, getContext()
				.getString(R.string.app_name));
		type = "app";
		oks.setTitle("刚刚发现了一个惊人的app");
		// The link ends with type and source joined by an underscore; for example, source qzone
		// gives showcase?f=app_qzone.
		oks.setTitleUrl("http://www.app.example/sundry/showcase?f=" + type + "_"
				+ source);
		oks.setText("叽叽-附近2500米的叽叽喳喳");
		oks.setImageUrl("http://static.app.example/assets/puppet/logo_100_square.png");
		oks.setSilent(silent);
		if (platform != null) {
			oks.setPlatform(platform);
		}
		oks.setDialogMode();
		oks.setCallback(new PlatformActionListener() {

			@Override
			public void onError(Platform platform, int action, Throwable throwable) {
				Log.d("share", "onError" + throwable.getMessage());
			}

			@Override
			public void onComplete(Platform platform, int action,
					HashMap<String, Object> data) {
				Log.d("share", "onComplete" + action);
				MobclickAgent.onEvent(getContext(), "share_qq");
				// The path carries the current static source and type; object_id is added only
				// when type is thread.
				String url = "/share/callback.json?&auth_token=" + "" + "&source=" + source
						+ "&type=" + type;
				// 支持thread类型
				if ("thread".equals(type)) {
					url = url + "&object_id=" + id;
				}
				final String tmp = url;
				// The request is posted to mHandler rather than issued inside the share callback,
				// so it runs on that handler's thread.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi(
								tmp, null, null, 0);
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

	@Override
	public void showOnekeyshare(String platform, boolean silent) {
		OnekeyShare oks = new OnekeyShare();
		oks.setNotification(R.drawable.ic_launcher, getContext()
				.getString(R.string.app_name));
		oks.setTitle("叽叽");
		type = "app";
		String from = type + "_" + source;
		// With source renren the title link becomes downloadUrl followed by app_renren, and the
		// same link is appended to the share text.
		oks.setTitleUrl(downloadUrl + from);
		String content = "刚刚发现一个惊人的app，我整个人都好了！ 叽叽-附近2500米的叽叽喳喳。不想错过我对你们的爆料，就赶紧戳进来咬我啊！";
		oks.setText(content + downloadUrl + from);
		oks.setImageUrl("http://static.app.example/assets/puppet/invite.png");
		oks.setComment("分享");
		oks.setSilent(silent);
		if (platform != null) {
			oks.setPlatform(platform);
		}
		oks.setDialogMode();
		oks.setCallback(new PlatformActionListener() {

			@Override
			public void onError(Platform platform, int action, Throwable throwable) {
				Log.d("share", "onError" + throwable.getMessage());
			}

			@Override
			public void onComplete(Platform platform, int action,
					HashMap<String, Object> data) {
				Log.d("share", "onComplete" + action);
				// qq_chat and qzone both count as share_qq. Sources outside these four record no
				// event, but the callback request is still sent.
				if ("qq_chat".equals(source)) {
					MobclickAgent.onEvent(getContext(), "share_qq");
				} else if ("qzone".equals(source)) {
					MobclickAgent.onEvent(getContext(), "share_qq");
				} else if ("renren".equals(source)) {
					MobclickAgent.onEvent(getContext(), "share_renren");
				} else if ("weibo".equals(source)) {
					MobclickAgent.onEvent(getContext(), "share_weibo");
				}
				String url = "/share/callback.json?&auth_token=" + "" + "&source=" + source
						+ "&type=" + type;
				// 支持thread类型
				if ("thread".equals(type)) {
					url = url + "&object_id=" + id;
				}
				final String tmp = url;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi(
								tmp, null, null, 0);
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
