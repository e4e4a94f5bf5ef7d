/*
 * Fills the navigation bar through the initNavigationBar override with a back arrow and a title.
 * onCreate sets the shared list layout and hands NoticeData and NoticeAdapter to
 * ListDataActivity.initWith, which builds the list.
 */
package me.jiji;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import me.data.NoticeData;
import me.jiji.adapter.NoticeAdapter;
import me.jiji.view.NavigationBar;

/**
 * The notices about the user's threads and comments. A tap on one marks it read and opens its
 * thread (NoticeCell).
 */
public class NoticeActivity extends ListDataActivity {

	@Override
	protected void initNavigationBar() {
		mNavigationBar.setLeftButtonResource(R.drawable.navi_back);
		mNavigationBar.setCenterString(R.string.message);
		mNavigationBar.setNavigationBarClickListener(new NavigationBar.NavigationBarClickListener() {
			@Override public void onRightButtonClick() {
			}
			@Override public void onLeftButtonClick() {
				// The back arrow just closes the screen; the notice data is left to the base
				// activity.
				finish();
			}
			@Override public void onCenterClick() {
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		initWith(NoticeData.class, null, NoticeAdapter.class);
	}

	public static void launch(Context context) {
		Intent intent = new Intent(context, NoticeActivity.class);
		context.startActivity(intent);
	}

	@Override
	public void onItemLongClick(String name, int identifier, Object object) {
	}
}
