package me.jiji;

import android.app.Activity;

/**
 * Base of the app's screens that draw their own navi_bar. It adds nothing to Activity, so a
 * subclass may still call requestWindowFeature after super.onCreate.
 */
public class BaseActivity extends Activity {
}
