/*
 * A dialog with two buttons, where the action button either reports or deletes an item; setByMe
 * chooses which and relabels the button. A tap always dismisses the dialog first. For the action
 * button it then calls the delete listener when the item is mine, or the report listener
 * otherwise, while cancel only dismisses.
 */
package me.jiji.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import me.jiji.R;

/**
 * 自定义Dialog，举报
 * */
public class ReportDialog extends Dialog implements View.OnClickListener {

	View.OnClickListener mReportListener, mDeleteListener;
	private boolean mByMe = false;

	public ReportDialog(Context context) {
		super(context, R.style.DialogTheme);
		initView(context);
	}

	public ReportDialog setByMe(boolean byMe) {
		mByMe = byMe;
		Button btn = (Button) findViewById(R.id.btn_report);
		if (byMe) {
			btn.setText(R.string.delete);
		} else {
			btn.setText(R.string.report);
		}
		return this;
	}

	public ReportDialog setOnReportListener(View.OnClickListener l) {
		mReportListener = l;
		return this;
	}

	public ReportDialog setOnDeleteListener(View.OnClickListener l) {
		mDeleteListener = l;
		return this;
	}

	void initView(android.content.Context context) {
		setContentView(R.layout.dialog_report);
		findViewById(R.id.btn_report).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		dismiss();

		// Any view other than cancel counts as the action button, and a listener left unset makes
		// the tap only close the dialog.
		if (v.getId() != R.id.btn_cancel) {
			if (mByMe) {
				if (mDeleteListener != null) {
					mDeleteListener.onClick(v);
				}
			} else {
				if (mReportListener != null) {
					mReportListener.onClick(v);
				}
			}
		}
	}
}
