/*
 * Shows two buttons and opens ChooseSchoolCompanyActivity with the school or company type for the
 * one tapped. The screen stays open underneath, and it sits in MyApplication's activity list, so
 * one clearActivities call finishes it together with the rest of the onboarding flow.
 */
package me.jiji;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import me.app.MyApplication;

/**
 * Asks whether the user is a student or an office worker and opens the matching school or company
 * choice. Registered with MyApplication so that the choice screen can clear it.
 */
public class ChooseOccupationActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.mInstance.addActivity(this);
		setContentView(R.layout.activity_choose_occupation);
		findViewById(R.id.btn_student).setOnClickListener(this);
		findViewById(R.id.btn_office_worker).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the two buttons get this listener, so no other ids arrive here.
		switch (v.getId()) {
		case R.id.btn_student:
			ChooseSchoolCompanyActivity.launch(this, ChooseSchoolCompanyActivity.TYPE_SCHOOL);
			break;
		case R.id.btn_office_worker:
			ChooseSchoolCompanyActivity.launch(this, ChooseSchoolCompanyActivity.TYPE_COMPANY);
			break;
		}
	}

	/**
	 * Starts the screen from any context.
	 */
	public static void launch(Context context) {
		Intent intent = new Intent(context, ChooseOccupationActivity.class);
		context.startActivity(intent);
	}
}
