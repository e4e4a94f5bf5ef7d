/*
 * A generic two-button message dialog whose title and content are made visible only when set
 * through the chaining setters. Until setPositiveButton or setNegativeButton is called, both
 * buttons just dismiss through the shared onClick.
 */
package me.jiji.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import me.jiji.R;

public class JJDialog extends Dialog implements View.OnClickListener {

	TextView	mTitle;
	TextView	mContent;

	Button		mOk;
	Button		mCancel;

	public JJDialog(Context context) {
		super(context, R.style.DialogThemeNoAnim);
		init();
	}

	void init() {
		setContentView(R.layout.dialog_jj);

		mTitle = (TextView) findViewById(R.id.tv_title);
		mContent = (TextView) findViewById(R.id.tv_content);
		mOk = (Button) findViewById(R.id.btn_ok);
		mCancel = (Button) findViewById(R.id.btn_cancel);

		mOk.setOnClickListener(this);
		mCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		dismiss();
	}

	public JJDialog setDialogTitle(CharSequence title) {
		mTitle.setVisibility(View.VISIBLE);
		mTitle.setText(title);
		return this;
	}

	public JJDialog setContent(CharSequence content) {
		mContent.setVisibility(View.VISIBLE);
		mContent.setText(content);
		return this;
	}

	public JJDialog setContent(int resId) {
		mContent.setVisibility(View.VISIBLE);
		mContent.setText(getContext().getResources().getString(resId));
		return this;
	}

	/**
	 * A resId of 0 keeps the current label. The passed listener replaces the dismissing one, so
	 * the button closes the dialog only if l does.
	 */
	public JJDialog setPositiveButton(int resId, android.view.View.OnClickListener l) {
		if (resId != 0) {
			mOk.setText(resId);
		}
		mOk.setOnClickListener(l);
		return this;
	}

	/**
	 * Same rules as setPositiveButton, applied to the cancel button.
	 */
	public JJDialog setNegativeButton(int resId, android.view.View.OnClickListener l) {
		if (resId != 0) {
			mCancel.setText(resId);
		}
		mCancel.setOnClickListener(l);
		return this;
	}

}
