/*
 * An action sheet offering three invite routes: Weixin chat, Weixin moments and SMS. The text
 * depends on the entry point and the target place. Callers set type, location name, remaining
 * count, category and ownership through the setters before an item is tapped. The item listener
 * then picks the route by index and dismisses. Each route writes the static ShareDialog type and
 * source, the same fields InviteDialog reads.
 */
package me.jiji.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import me.jiji.view.NameAutoComplete;

import util.fs.WXUtils;
import util.misc.SloganUtils;

public class InviteOpenDialog extends ActionSheetDialog {
	public static final int	TYPE_INVITE_SETTING	= 1;	// 从设置界面进入
	public static final int	TYPE_INVITE_SNOOP	= 2;	// 从围观界面进入
	/**
	 * Order matters: the listener maps index 0, 1 and 2 to these labels.
	 */
	final String[]			ITEMS				= { "邀请微信好友", "分享到朋友圈", "短信邀请" };
	int						mType				= TYPE_INVITE_SETTING;

	boolean					mIsMine				= false;
	String					mTitle				= "";
	int						mQuota				= 0;
	int						mCategory			= 1;

	public InviteOpenDialog(final Context context) {
		super(context);
		ShareDialog.type = "invite";
		setItems(ITEMS);
		setOnItemClickListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0 :// 邀请微信好友
						shareToWX(context, true);
						break;
					case 1 :// 分享到微信朋友圈
						shareToWX(context, false);
						break;
					case 2 :// 短信邀请
						shareToSMS(context);
						break;
				}
				// Dismisses after any index, including values outside 0 to 2 that match no case.
				dismiss();
			}
		});
	}

	public void setType(int type) {
		mType = type;
	}

	public void setLocation(String name) {
		mTitle = name;
	}

	public void setLeftNumber(int num) {
		mQuota = num;
	}

	public void setCategory(int category) {
		mCategory = category;
	}

	public void setIsMine(boolean mine) {
		mIsMine = mine;
	}

	void shareToWX(Context context, boolean session) {
		WXUtils.registerApp(context);
		ShareDialog.type = "invite";
		// source is set before the lookups below, which pass it to SloganUtils.get.
		ShareDialog.source = "weixin_moment";
		if (session) {
			ShareDialog.source = "weixin_chat";
		}

		// Only TYPE_INVITE_SETTING sends the fixed text with homeUrl. Any other type, such as
		// TYPE_INVITE_SNOOP, builds the text from a slogan template.
		if (mType == TYPE_INVITE_SETTING) {
			String content = "刚刚发现一个惊人的app，我整个人都好了！ 叽叽-附近2500米的叽叽喳喳。不想错过我对你的爆料，就赶紧戳进来咬我啊！ " + InviteDialog.homeUrl;
			WXUtils.shareToWX(content, session);
		} else {
			String content = "";
			// Any category other than CATEGORY_SCHOOL takes the company keys; mIsMine picks the me
			// or other variant.
			if (mCategory == NameAutoComplete.CATEGORY_SCHOOL) {
				if (mIsMine) {
					content = SloganUtils.get(ShareDialog.source, "invite_me_school", SloganUtils.TYPE_CONTENT);
				} else {
					content = SloganUtils.get(ShareDialog.source, "invite_other_school", SloganUtils.TYPE_CONTENT);
				}
			} else {
				if (mIsMine) {
					content = SloganUtils.get(ShareDialog.source, "invite_me_company", SloganUtils.TYPE_CONTENT);
				} else {
					content = SloganUtils.get(ShareDialog.source, "invite_other_company", SloganUtils.TYPE_CONTENT);
				}
			}
			// With mTitle set to a place name and mQuota 3, {name} becomes that name and {num}
			// becomes 3.
			content = SloganUtils.replace(content, "\\{name\\}", mTitle);
			content = SloganUtils.replace(content, "\\{num\\}", "" + mQuota);
			WXUtils.shareToWX(content, session);
		}
	}

	void shareToSMS(Context context) {
		ShareDialog.type = "invite";
		ShareDialog.source = "sms";
		// Same split as shareToWX: the setting entry sends a fixed SMS body, and other entries
		// fill a slogan template into the body.
		if (mType == TYPE_INVITE_SETTING) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.putExtra("exit_on_sent", true);
			intent.putExtra(
					"sms_body",
					"刚刚发现一个惊人的app，我整个人都好了！ 叽叽-附近2500米的叽叽喳喳。不想错过我对你的爆料，就赶紧戳进来咬我啊！ " + InviteDialog.homeUrl);
			intent.setType("vnd.android-dir/mms-sms");
			context.startActivity(intent);
		} else {
			String content = "";
			if (mCategory == NameAutoComplete.CATEGORY_SCHOOL) {
				if (mIsMine) {
					content = SloganUtils.get(ShareDialog.source, "invite_me_school", SloganUtils.TYPE_CONTENT);
				} else {
					content = SloganUtils.get(ShareDialog.source, "invite_other_school", SloganUtils.TYPE_CONTENT);
				}
			} else {
				if (mIsMine) {
					content = SloganUtils.get(ShareDialog.source, "invite_me_company", SloganUtils.TYPE_CONTENT);
				} else {
					content = SloganUtils.get(ShareDialog.source, "invite_other_company", SloganUtils.TYPE_CONTENT);
				}
			}
			content = SloganUtils.replace(content, "\\{name\\}", mTitle);
			content = SloganUtils.replace(content, "\\{num\\}", "" + mQuota);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.putExtra("exit_on_sent", true);
			intent.putExtra("sms_body", content);
			intent.setType("vnd.android-dir/mms-sms");
			context.startActivity(intent);
		}
	}
}
