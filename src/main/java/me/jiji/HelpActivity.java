/*
 * Builds a navigation bar that shows only a back arrow and a title. It then loads the agreement
 * address after passing it through APIManager.signatureWapUrl.
 */
package me.jiji;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import me.jiji.view.NavigationBar;

import util.network.APIManager;

/**
 * Shows the user agreement, a page of the app's server, in a WebView. The back button finishes.
 */
public class HelpActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		NavigationBar navi = new NavigationBar(this, findViewById(R.id.navi_bar));
		navi.setLeftButtonResource(R.drawable.navi_back);
		navi.setCenterString(R.string.user_agreement);
		// Only the left button is shown, so the other two callbacks have nothing to do.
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
		WebView web = (WebView) findViewById(R.id.webview);
		web.loadUrl(APIManager.signatureWapUrl("http://jiji-server.example/person/agreement.json"));
	}

	/**
	 * Starts the screen from any context.
	 */
	public static void launch(Context context) {
		Intent intent = new Intent(context, HelpActivity.class);
		context.startActivity(intent);
	}
}
