/*
 * Inflates the shared header on the first launch only. It then picks home or the start screen by
 * the main account's login flag and finishes, so the back button never returns here.
 */
package me.jiji;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import me.data.Common;

/**
 * The launcher. It builds the shared detail header once, then opens home for a logged-in main
 * account and the start screen otherwise, and finishes.
 */
public class MainActivity extends BaseActivity {

	/**
	 * The list header of every JijiDetailActivity, inflated once from layout_jiji_detail_header
	 * with the application context so that it outlives this screen.
	 */
	public static View mapHeader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept in a static field, so every later launch in the same process reuses the same view.
		if (mapHeader == null) {
			mapHeader = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_jiji_detail_header, null);
		}
		if (Common.GetSingletonsInstance().getAccount().IsLogin()) {
			HomeActivity.launch(this);
		} else {
			StartActivity.launch(this, true);
		}
		finish();
	}
}
