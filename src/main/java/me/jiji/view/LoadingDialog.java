/*
 * Builds centred, modal loading dialogs in the WaitingAlertDialog style with the background dimmed
 * to 0.2. The constructors are private, so instances come only from the static factories. Each
 * factory sets an empty title, a loading layout and cancel behaviour; only show() also displays
 * the dialog, the others return it unshown. The R.id.view152 view is the message text, which
 * setLoadingText or show() fill in.
 */
package me.jiji.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import me.jiji.R;

public class LoadingDialog extends Dialog
{
	public static LoadingDialog createLoadingDialog(Context context)
	{
		LoadingDialog waittingAlert = new LoadingDialog(context,R.style.WaitingAlertDialog);

		waittingAlert.setTitle("");
		waittingAlert.setContentView(R.layout.dialog_loading);
		// Back key and outside touches do not dismiss this dialog.
		waittingAlert.setCancelable(false);
		waittingAlert.setOnCancelListener(null);
		// gravity is written straight into the window's attributes object; the dim is set on that
		// same object and setAttributes applies both.
		waittingAlert.getWindow().getAttributes().gravity = Gravity.CENTER;
		WindowManager.LayoutParams lp = waittingAlert.getWindow().getAttributes();
		lp.dimAmount=0.2f;
		waittingAlert.getWindow().setAttributes(lp);

		return waittingAlert;
	}
	/**
	 * Same as createLoadingDialog but inflates the white layout.
	 */
	public static LoadingDialog createWhiteLoadingDialog(Context context)
	{
		LoadingDialog waittingAlert = new LoadingDialog(context,R.style.WaitingAlertDialog);

		waittingAlert.setTitle("");
		waittingAlert.setContentView(R.layout.dialog_loading_white);
		waittingAlert.setCancelable(false);
		waittingAlert.setOnCancelListener(null);
		waittingAlert.getWindow().getAttributes().gravity = Gravity.CENTER;
		WindowManager.LayoutParams lp = waittingAlert.getWindow().getAttributes();
		lp.dimAmount=0.2f;
		waittingAlert.getWindow().setAttributes(lp);

		return waittingAlert;
	}
	
	public static LoadingDialog createLoadingDialog(Context context,
			OnCancelListener l)
	{
		LoadingDialog waittingAlert = new LoadingDialog(context,R.style.WaitingAlertDialog);

		waittingAlert.setTitle("");
		waittingAlert.setContentView(R.layout.dialog_loading);
		waittingAlert.setCancelable(false);
		// In Android's Dialog, enabling cancel-on-touch-outside also switches cancelable back on,
		// so the back key and outside touches both cancel and call l.
		waittingAlert.setCanceledOnTouchOutside(true);
		waittingAlert.setOnCancelListener(l);
		waittingAlert.getWindow().getAttributes().gravity = Gravity.CENTER;
		WindowManager.LayoutParams lp = waittingAlert.getWindow().getAttributes();
		lp.dimAmount=0.2f;
		waittingAlert.getWindow().setAttributes(lp);

		return waittingAlert;
	}

	private LoadingDialog(Context context)
	{
		super(context);
	}

	private LoadingDialog(Context context, int theme)
	{
		super(context, theme);
	}

	public void setLoadingText(String loadingText) {
		// Null or empty text leaves the message view as it is.
		if(loadingText!=null&& loadingText.length()>0) {
			// Made visible again because show() hides the view when given no message.
			findViewById(R.id.view152).setVisibility(View.VISIBLE);
			TextView txt = (TextView) findViewById(R.id.view152);
			txt.setText(loadingText);
		}

	}


	public void onWindowFocusChanged(boolean hasFocus)
	{
	}
	
	/**
	 * 快速实例化一个LoadingDialog并且显示
	 * @param context
	 * @param message 信息字符串
	 * @param isCancelable 是否允许返回键退出
	 * @param cancelListener 退出事件
	 * @return LoadingDialog
	 */
	public static LoadingDialog show(Context context,
            CharSequence message, boolean isCancelable,
            OnCancelListener cancelListener){
			LoadingDialog dialog = new LoadingDialog(context,R.style.WaitingAlertDialog);

			dialog.setTitle("");
			dialog.setContentView(R.layout.dialog_loading);
			// With no message the text view is GONE, so it takes no space in the dialog.
			if(message == null || message.length() == 0)
				dialog.findViewById(R.id.view152).setVisibility(View.GONE);
			else
			{
				TextView txt = (TextView) dialog.findViewById(R.id.view152);
				txt.setText(message);
			}
			
			dialog.setCancelable(isCancelable);
			dialog.setOnCancelListener(cancelListener);
			dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			lp.dimAmount=0.2f;
			dialog.getWindow().setAttributes(lp);
			dialog.show();
			return dialog;
	}
}
