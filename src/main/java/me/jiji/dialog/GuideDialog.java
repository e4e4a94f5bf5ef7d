/*
 * A guide dialog that closes when its container view is tapped. initView sets nothing, so the
 * caller supplies the layout through setContentView.
 */
package me.jiji.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import me.jiji.R;

public class GuideDialog extends Dialog implements View.OnClickListener {
	public GuideDialog(Context context) {
		super(context, R.style.DialogThemeNoAnim);
		initView(context);
	}

	void initView(Context context) {

	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Layouts without a layout_container view get no tap-to-dismiss handler.
		View container = findViewById(R.id.layout_container);
		if (container != null) {
			container.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.layout_container) {
			this.dismiss();
		}
	}
}
