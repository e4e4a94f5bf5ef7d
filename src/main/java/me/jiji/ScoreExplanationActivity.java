/*
 * Full-screen page with no title bar that shows the karma explanation in a WebView and closes on
 * the exit button; launch() opens it from any Context.
 */
package me.jiji;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import util.network.APIManager;

public class ScoreExplanationActivity extends Activity
									  
								      implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initView();
	}
	void initView()
	{
		setContentView(R.layout.activity_score_explanation);
		findViewById(R.id.btn_exit).setOnClickListener(this);
		WebView web = (WebView)findViewById(R.id.webview);
		// The address is passed through APIManager.signatureWapUrl, and the WebView loads the
		// result.
		String url = APIManager.signatureWapUrl("http://jiji-server.example/person/karma.json");
		web.loadUrl(url);
	}

	static public void launch(Context context)
	{
		Intent intent = new Intent(context, ScoreExplanationActivity.class);
		context.startActivity(intent);
	}
	
	@Override
	public void onClick(View v) {
		// Only the exit button is registered with this listener, so any click here closes the
		// screen.
		finish();
	}
	
}
