/*
 * Asks the user for a school or company name and sends it to the server, either as the user's own
 * location or as a new place. The constructor inflates the view, so setLocationName and setType
 * can be chained right away; setType picks the category and the title text. When OK is pressed,
 * the my_location preference and whether the settings screen is active decide which endpoint is
 * called and what follows a successful reply.
 */
package me.jiji.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import me.app.MyApplication;
import me.data.Common;
import me.jiji.HomeActivity;
import me.jiji.R;
import me.jiji.SettingActivity;

import util.misc.AsyncTaskTransit;
import util.misc.CustomToast;
import util.misc.JsonUtils;
import util.misc.utils;
import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

public class UploadCompanyDialog extends Dialog implements View.OnClickListener{

	EditText mCompany;
	/**
	 * Category sent to the server; setType(1) titles the dialog as a school, and any other value
	 * titles it as a company.
	 */
	int mCategory=1;

	public UploadCompanyDialog(Context context)
	{
		super(context, R.style.DialogThemeNoAnim);
		// Runs in the constructor rather than in onCreate, so the views exist before the chained
		// setters use them.
		initView();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the keyboard hidden when the dialog opens and resizes the window when the keyboard
		// does appear.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	void initView()
	{
		setContentView(R.layout.dialog_upload_company);
		mCompany = (EditText)findViewById(R.id.et_name);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.img_exit).setOnClickListener(this);
	}

	public UploadCompanyDialog setLocationName(String name)
	{
		mCompany.setText(name);
		// Puts the cursor after the prefilled name; skipped for a null or empty name.
		if(!TextUtils.isEmpty(name))
			mCompany.setSelection(name.length());
		return this;
	}

	public UploadCompanyDialog setType(int type)
	{
		mCategory = type;
		TextView tv = (TextView) findViewById(R.id.tv_title);
		if(type==1)
			tv.setText(R.string.tips_upload_school);
		else
			tv.setText(R.string.tips_upload_company);
		return this;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId())
		{
			case R.id.btn_ok:
				uploadCompany();
				break;
			case R.id.img_exit:
				dismiss();
				break;
		}
	}

	void uploadCompany()
	{
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.mInstance);
		// 1: no location saved yet, 2: changed from settings, 3: create a place only
		final int from;
		// -1 is the default returned when no id is stored, so from stays 1 until a location id has
		// been saved.
		if (sp.getInt("my_location", -1) == -1)
			from = 1;
		else if (SettingActivity.active)
			from = 2;
		else
			from = 3;
		String url = "/place/createUserLocation";
		// Cases 1 and 2 both use createUserLocation; only case 3 creates a bare place.
		if (from == 3) {
			url = "/place/create";
		}
		// Example: with from 3, name Acme and category 2, the request path is
		// /place/create.json?&auth_token=&title=Acme&category=2.
		url += ".json?&auth_token=" + "&title=" + utils.URLEncode(mCompany.getText().toString()) + "&category=" + mCategory;


		Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi(url, new HttpManagerListener() {

			@Override
			public void httpUploadProgress(int current_pos, int total_size, AsyncTaskTransit asyncTaskTransit) {

			}

			@Override
			public void httpFinished(HttpManager httpManager, HttpResult result, AsyncTaskTransit transit, int state) {
				// Success is code 1; a missing code reads as -100 and leads to the error toast.
				if(JsonUtils.getInteger(result.mJson, "code", -100)==1)
				{
					// Reads result.location.location_id, giving 0 if any level is absent; cases 1
					// and 2 save it as my_location.
					int id = JsonUtils.getInteger(JsonUtils.getObject(JsonUtils.getObject(result.mJson,"result"),"location"), "location_id", 0);
					if (from == 1) {
						sp.edit().putInt("my_location", id).commit();
						// First-time setup clears the activity stack and opens the home screen,
						// while a change from settings shows a toast and only clears the stack.
						MyApplication.mInstance.clearActivities();
						HomeActivity.launch(getContext());
						dismiss();
					} else if (from == 2) {
						CustomToast.showToastBlack("修改成功", true, false);
						sp.edit().putInt("my_location", id).commit();
						MyApplication.mInstance.clearActivities();
						dismiss();
					}
					else{
						dismiss();
					}
				}
				else{
					CustomToast.showToastBlack(JsonUtils.getString(result.mJson, "error", "设置失败"), false, false);
				}

			}

			@Override
			public void httpDownloadProgress(int current_pos, int total_size, AsyncTaskTransit asyncTaskTransit) {

			}
		}, null, 0);
	}
}
