/*
 * Shows a list of text buttons plus a cancel button, configured by chaining setItems,
 * setOnItemClickListener and showCancelButton after construction. Each item button carries its
 * array index as a view tag. The shared onClick sends cancel to dismiss and item taps to the
 * listener with that index.
 */
package me.jiji.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import me.jiji.R;

public class ActionSheetDialog extends Dialog implements View.OnClickListener {
	LinearLayout		mLLItem;
	DialogInterface.OnClickListener	mOnItemClickListener;

	public ActionSheetDialog(Context context) {
		super(context, R.style.DialogTheme);
		initView(context);
	}

	void initView(Context context) {
		setContentView(R.layout.dialog_common);
		mLLItem = (LinearLayout) findViewById(R.id.layout_item);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	/**
	 * Each call appends buttons after any already added, with indices restarting at 0. For one
	 * item both checks match and the bottom background, applied last, wins. An empty array adds
	 * nothing.
	 */
	public ActionSheetDialog setItems(String[] items) {
		int len = items.length;
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i = 0; i < len; i++) {
			final View v = inflater.inflate(R.layout.cell_dialog_item, null);
			Button btn = (Button) v.findViewById(R.id.btn_item);
			btn.setText(items[i]);
			btn.setTag(R.id.tag_index, i);
			btn.setOnClickListener(this);
			if (i == 0) {
				btn.setBackgroundResource(R.drawable.white_top_2corner_bg);
			}

			if (i == len - 1) {
				btn.setBackgroundResource(R.drawable.white_bottom_2corner_bg);
			}
			mLLItem.addView(v);
		}

		return this;
	}
	
	public ActionSheetDialog setOnItemClickListener(DialogInterface.OnClickListener l) {
		mOnItemClickListener = l;
		return this;
	}

	@Override
	public void onClick(View v) {
		// Item taps do not dismiss; the listener must call dismiss itself if the sheet should
		// close.
		if (v.getId() == R.id.btn_cancel) {
			dismiss();
		} else {
			if (mOnItemClickListener != null) {
				mOnItemClickListener.onClick(this, (Integer) v.getTag(R.id.tag_index));
			}
		}
	}

	public ActionSheetDialog showCancelButton(boolean show) {
		if (show) {
			findViewById(R.id.btn_cancel).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.btn_cancel).setVisibility(View.GONE);
		}
		return this;
	}
}
