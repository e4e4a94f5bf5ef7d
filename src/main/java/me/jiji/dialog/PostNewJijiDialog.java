/*
 * A full-screen dialog for writing and sending a short post along with the device location. Typing
 * updates a weighted length and the remaining-count label, and the send button runs post(). post()
 * checks the input, shows a loading dialog and waits for the next GPS callback, where GPSChanged
 * sends the text, coordinates and a show-location flag to the server. The unsent text is kept as a
 * draft in default shared preferences under "thread": init restores it, it is written on back, on
 * the left button and on a failed send, and it is cleared after a successful send. Once post() has
 * run, dismissing the dialog unregisters the GPS listener and closes the loading dialog.
 */
package me.jiji.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.Hashtable;

import me.app.MyApplication;
import me.data.Common;
import me.jiji.R;
import me.jiji.adapter.JijiHomeAdapter;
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

public class PostNewJijiDialog extends Dialog implements GPSListener {

	EditText mContent;
	TextView mTextCount, mTextSend;
	String mUniContent;
	/**
	 * Weighted length after halving, written by the text watcher and checked by post() against 0
	 * and 140.
	 */
	int mContentLength = 0;
	/**
	 * The location switch state, which GPSChanged sends as show_poi "1" or "0"; it starts true to
	 * match the switch that init sets checked.
	 */
	private boolean mShowLocation = true;
	OnPostFinishedListener mOnPostFinishedListener;
	/**
	 * Created in post() and dismissed either when the reply arrives or when this dialog closes.
	 */
	LoadingDialog mLoading;

	public PostNewJijiDialog(Context context) {
		super(context, R.style.DialogTheme);
		init();
	}

	void init() {
		setContentView(R.layout.layout_post_new_jiji_dialog);
		initNaviBar();
		mTextCount = (TextView) findViewById(R.id.tv_word_count);
		EditText et = (EditText) findViewById(R.id.et_content);
		final TextView location = (TextView) findViewById(R.id.tv_location_tips);
		// 统计输入字数（非ASCII字符按两个计）
		et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				mUniContent = "";

				// Characters with a code below 255 count 1 and all others count 2, so the halved
				// total is in double-width units: two Chinese characters plus one letter give 5,
				// halved to 2.
				int tempCount = 0;
				for (int i = 0; i < s.length(); i++) {
					int code = (int) s.charAt(i);

					if (code < 255) {
						tempCount++;
					} else {
						tempCount += 2;
					}

					mUniContent = mUniContent + "\\u"
							+ Integer.toHexString(code);
				}

				// The send label darkens on any input, because it is judged on the count before
				// halving.
				if (tempCount > 0) {
					mTextSend.setTextColor(0xFF3A3A3B);
				} else {
					mTextSend.setTextColor(0xFFAEAEAE);
				}

				// Integer division rounds down, so an odd total loses its last half unit.
				tempCount = tempCount / 2;

				if (tempCount > 140) {
					mTextCount.setTextColor(0xffff0000);
				} else {
					mTextCount.setTextColor(0xffffffff);
				}

				mContentLength = tempCount;
				// The remaining count goes negative past the limit; for example, 145 shows -5 in
				// red.
				mTextCount.setText("" + (140 - tempCount));

			}
		});

		mContent = et;
		SlipButton sb = (SlipButton) findViewById(R.id.btn_location);
		sb.setCheck(true);
		sb.SetOnChangedListener(new SlipButton.OnChangedListener() {

			@Override
			public void OnChanged(boolean CheckState) {
				mShowLocation = CheckState;
				if (mShowLocation) {
					location.setText(R.string.show_location);
				} else {
					location.setText(R.string.hide_location);
				}
			}
		});

		// This only warns; post() checks GPS again and refuses to send while it is off.
		if (!GPSService.isOpen()) {
			new GPSAlertDialog(getContext()).setContent(R.string.post_gps_tips)
					.show();
		}

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(MyApplication.mInstance);
		String content = sp.getString("thread", "");

		// The watcher is already attached, so restoring the draft also sets mContentLength and the
		// remaining count, and post() sees the right length.
		if (!TextUtils.isEmpty(content)) {
			mContent.setText(content);
			mContent.setSelection(content.length());
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	/**
	 * 初始化导航
	 * */
	void initNaviBar() {
		NavigationBar navi = new NavigationBar(getContext(),
				findViewById(R.id.navi_bar));
		navi.setRigntButtonString(R.string.send);
		navi.setCenterString(R.string.post_one_jiji);
		navi.setLeftButtonResource(R.drawable.navi_back);
		// The right button is kept so the text watcher can recolour it.
		mTextSend = navi.getRightButton();
		mTextSend.setTextColor(0xFFAEAEAE);
		navi.setNavigationBarClickListener(new NavigationBar.NavigationBarClickListener() {

			@Override
			public void onRightButtonClick() {
				post();
			}

			@Override
			public void onLeftButtonClick() {
				dismiss();
				InputMethodManager inputMgr = (InputMethodManager) getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				// Leaving by the back arrow keeps the text as a draft for the next time the dialog
				// opens.
				saveThread();
			}

			@Override
			public void onCenterClick() {

			}
		});
	}

	void saveThread() {
		// 保存输入的内容
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(MyApplication.mInstance);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("thread", mContent.getText().toString());
		editor.commit();
	}

	/**
	 * 点击发送
	 * */
	void post() {
		// Checks run in this order: the posting-allowed flag, empty text, over 140, then GPS off.
		// Any failure returns before the loading dialog or GPS listener is set up.
		if (!JijiHomeAdapter.isAvailable) {
			new CantWriteDialog(getContext()).show();
			return;
		}

		if (mContentLength == 0) {
			CustomToast.showToast("你没说话，说点什么再发布", false, false);
			return;
		}

		if (mContentLength > 140) {
			CustomToast.showToast("亲，你的叽叽太长了！限140字。", false, false);
			return;
		}

		if (!GPSService.isOpen()) {
			new GPSAlertDialog(getContext()).setContent(R.string.post_gps_tips)
					.show();
			return;
		}

		mLoading = LoadingDialog.createWhiteLoadingDialog(getContext());
		mLoading.setLoadingText("正在发送...");
		mLoading.show();

		// 等待定位结果后再提交
		Common.GetSingletonsInstance().mGPSService.addListener(this);
		// The dismiss listener is set only here, so it also runs on the dismiss after the server
		// reply and removes this dialog from the GPS listeners.
		setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				Common.GetSingletonsInstance().mGPSService
						.removeListener(PostNewJijiDialog.this);
				if (mLoading != null && mLoading.isShowing()) {
					mLoading.dismiss();
				}
			}
		});

	}

	/**
	 * 提交API
	 * */
	@Override
	public void GPSChanged(GPSCoordinate data) {
		// Reads the service's current location rather than the callback argument.
		GPSCoordinate coor = Common.GetSingletonsInstance().mGPSService
				.getLocation();

		Hashtable<String, Object> postBody = new Hashtable<String, Object>();
		postBody.put("content", mContent.getText().toString());
		postBody.put("lat", coor.latitude + "");
		postBody.put("lng", coor.longtitude + "");
		if (mShowLocation) {
			postBody.put("show_poi", "1");
		} else {
			postBody.put("show_poi", "0");
		}

		String url = "/thread/create.json?&auth_token=";

		// The reply handler closes the loading dialog, and both of its branches then dismiss this
		// dialog.
		Common.GetSingletonsInstance().mMultiTaskManager.InvokePostApi(url,
				postBody, new HttpManagerListener() {

					@Override
					public void httpUploadProgress(int current_pos,
							int total_size, AsyncTaskTransit transit) {
					}

					@Override
					public void httpFinished(HttpManager queue,
							HttpResult httpResult, AsyncTaskTransit transit,
							int state) {
						mLoading.dismiss();
						// A missing code reads as -100 and falls to the failure branch.
						int code = JsonUtils.getInteger(httpResult.mJson,
								"code", -100);
						if (code == 1) {
							CustomToast.showToast("发送成功", false, false);

							if (mOnPostFinishedListener != null) {
								mOnPostFinishedListener
										.onPostFinished(PostNewJijiDialog.this);
							}

							// 清空保存的内容
							SharedPreferences sp = PreferenceManager
									.getDefaultSharedPreferences(MyApplication.mInstance);
							SharedPreferences.Editor editor = sp.edit();
							editor.putString("thread", "");
							editor.commit();

							MobclickAgent.onEvent(getContext(), "new_jiji");
						} else {
							// Shows the server's error text, or a default message when there is
							// none, and keeps the text as a draft.
							String error = JsonUtils.getString(
									httpResult.mJson, "error", "发送失败");
							CustomToast.showToast(error, false, false);
							saveThread();
						}
						dismiss();
					}

					@Override
					public void httpDownloadProgress(int current_pos,
							int total_size, AsyncTaskTransit transit) {
					}
				}, null, 0);
	}

	/**
	 * 点击发成功后回调
	 * */
	public interface OnPostFinishedListener {
		void onPostFinished(Dialog dialog);
	}

	/**
	 * 点击发成功后回调
	 * */
	public PostNewJijiDialog setOnPostFinishedListener(OnPostFinishedListener l) {
		mOnPostFinishedListener = l;
		return this;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Back also saves the draft, after the default handling has closed the dialog.
		saveThread();
	}

}
