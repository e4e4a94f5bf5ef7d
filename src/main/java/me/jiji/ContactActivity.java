/*
 * Shows the contact-us layout under a navigation bar whose back button finishes the activity;
 * launch(context) is how other screens open it.
 */
package me.jiji;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import me.jiji.view.NavigationBar;

public class ContactActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}
	
	void initView(){
		setContentView(R.layout.activity_contact);
		initNaviBar();
	}
	
	void initNaviBar(){
		NavigationBar navi = new NavigationBar(this, findViewById(R.id.navi_bar));
		navi.setLeftButtonResource(R.drawable.navi_back);
		navi.setCenterString(R.string.contact_us);
		// Only the left button acts here; the right and center clicks do nothing.
		navi.setNavigationBarClickListener(new NavigationBar.NavigationBarClickListener() {
			@Override
			public void onRightButtonClick() {
			}
			@Override
			public void onLeftButtonClick() {
				finish();
			}
			@Override
			public void onCenterClick() {
			}
		});
	}
	
	public static void launch(Context context){
		Intent intent = new Intent(context, ContactActivity.class);
		context.startActivity(intent);
	}
}
