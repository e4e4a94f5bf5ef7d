/*
 * Shows centered toasts through the application context, so callers need no Activity.
 * showToastBlack builds its view in code: a vertical layout with a success or failure icon above
 * white text. showToast inflates view_toast_white and fills its textview. In both, toast_nol set
 * to true chooses LENGTH_LONG and false chooses LENGTH_SHORT.
 */
package util.misc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import me.app.MyApplication;
import me.jiji.R;

public class CustomToast {

	/**
	 * result picks the toast_succeed or toast_fail icon. The minimum height and width, the text
	 * padding and the maximum text width all come from dimension resources, so the box never
	 * shrinks below a fixed size.
	 */
	public static void showToastBlack(String tip, boolean result, boolean toast_nol) {// TRUE
																						// 成功
																						// FALSE
																						// 失败
		Context context = MyApplication.getInstance();

		ImageView toastImageView = new ImageView(context);
		TextView toastTextView = new TextView(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundResource(R.drawable.loading_dialog_bg);
		layout.setMinimumHeight(MyApplication.getInstance().getResources()
				.getDimensionPixelSize(R.dimen.toast_min_height));
		layout.setMinimumWidth(MyApplication.getInstance().getResources()
				.getDimensionPixelSize(R.dimen.toast_min_width));
		toastTextView.setPadding(MyApplication.getInstance().getResources()
				.getDimensionPixelSize(R.dimen.toast_text_padding), 0, MyApplication.getInstance().getResources()
				.getDimensionPixelSize(R.dimen.toast_text_padding), 0);
		toastTextView.setText(tip);
		toastTextView.setMaxWidth(MyApplication.getInstance().getResources()
				.getDimensionPixelSize(R.dimen.toast_text_width));
		toastTextView.setTextColor(Color.WHITE);
		toastTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		Toast toast;
		if (toast_nol) {
			// makeText only creates the toast with its duration; setView below replaces the
			// default view with the custom layout.
			toast = Toast.makeText(context, toastTextView.getText(), Toast.LENGTH_LONG);
		} else {
			toast = Toast.makeText(context, toastTextView.getText(), Toast.LENGTH_SHORT);
		}
		if (result) {
			toastImageView.setImageResource(R.drawable.toast_succeed);
		} else {
			toastImageView.setImageResource(R.drawable.toast_fail);
		}
		layout.addView(toastImageView);
		layout.addView(toastTextView);
		toast.setView(layout);
		// CENTER_VERTICAL with zero offsets places the toast mid-screen.
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.show();
	}

	@SuppressLint("InflateParams")
	public static void showToast(String msg, boolean result, boolean toast_nol) {

		Context context = MyApplication.getInstance();

		Toast toast = new Toast(context);
		if (toast_nol) {
			toast.setDuration(Toast.LENGTH_LONG);
		} else {
			toast.setDuration(Toast.LENGTH_SHORT);
		}

		// Inflated with a null parent because a toast view has no container. The layout must hold
		// a TextView with id textview, or setText fails with a NullPointerException.
		View v = LayoutInflater.from(context).inflate(R.layout.view_toast_white, null);
		TextView tv = (TextView) v.findViewById(R.id.textview);
		tv.setText(msg);

		toast.setView(v);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.show();

	}

}
