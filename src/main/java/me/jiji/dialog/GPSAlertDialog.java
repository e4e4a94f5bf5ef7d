/*
 * Shows a titled message with an OK button that opens the system location source settings and a
 * cancel button that forwards to an optional listener. Both buttons share onClick, which dismisses
 * the dialog after either action. The title and content setters return the dialog for chaining.
 */
package me.jiji.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import me.jiji.R;

public class GPSAlertDialog extends Dialog implements View.OnClickListener {
	TextView		mTitle;
	TextView		mContent;

	Button			mOk;
	View.OnClickListener	mCancelListener;

	public GPSAlertDialog(Context context) {
		super(context, R.style.DialogThemeNoAnim);
		init();
	}

	void init() {
		setContentView(R.layout.dialog_gps_alert);

		mTitle = (TextView) findViewById(R.id.tv_title);
		mContent = (TextView) findViewById(R.id.tv_content);
		mOk = (Button) findViewById(R.id.btn_ok);

		mOk.setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			if (mCancelListener != null) {
				mCancelListener.onClick(v);
			}
			break;
		case R.id.btn_ok:
			// 跳转GPS设置界面
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			getContext().startActivity(intent);
			break;
		default:
			break;
		}

		// Runs for every click, so the dialog closes whether OK or cancel was pressed and whether
		// or not a cancel listener is set.
		dismiss();
	}

	public GPSAlertDialog setDialogTitle(CharSequence title) {
		mTitle.setText(title);
		return this;
	}

	public GPSAlertDialog setContent(CharSequence content) {
		mContent.setText(content);
		return this;
	}

	/**
	 * The string resource is resolved here, so an unknown id throws from getString.
	 */
	public GPSAlertDialog setContent(int resId) {
		mContent.setText(getContext().getResources().getString(resId));
		return this;
	}

	public GPSAlertDialog setOnCancelListener(View.OnClickListener l) {
		mCancelListener = l;
		return this;
	}
}
