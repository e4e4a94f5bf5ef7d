/*
 * Builds a themed dialog from dialog_open_jiji and sets a fixed text. The dialog is its own click
 * listener, so dismiss is its only action.
 */
package me.jiji.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import me.jiji.R;

/**
 * Tells that posting is not open here yet. Its one button closes it.
 */
public class CantWriteDialog extends Dialog implements View.OnClickListener {

	public CantWriteDialog(Context context) {
		super(context, R.style.DialogThemeNoAnim);
		setContentView(R.layout.dialog_open_jiji);
		((TextView) findViewById(R.id.tv_content)).setText("这里还没有开放发布，暂时不能叽叽");
		findViewById(R.id.btn_ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		dismiss();
	}
}
