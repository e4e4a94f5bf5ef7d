/*
 * Shows a discovery screen with two fixed entries, the all-time hottest list and the global latest
 * list, plus one row per recommended place. Places are first drawn from the JSON cached under
 * place_list in the default SharedPreferences. A GET to the recommendation endpoint then
 * overwrites the cache and rebuilds the rows when the returned list differs. Both fixed entries
 * and every place row share one click handler, which launches the matching list or recommendation
 * screen.
 */
package me.jiji.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.app.MyApplication;
import me.data.Common;
import me.jiji.JijiListActivity;
import me.jiji.JijiRecommendActivity;
import me.jiji.R;

import util.misc.AsyncTaskTransit;
import util.misc.JsonUtils;
import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

public class SnoopFragment extends Fragment implements View.OnClickListener {
	View mContainer;
	LinearLayout mPlaceLayout;
	View[] mPlaceView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContainer = inflater.inflate(R.layout.fragment_snoop, container, false);
		initView();
		return mContainer;
	}

	void initView() {
		mPlaceLayout = (LinearLayout) mContainer.findViewById(R.id.layout_place);
		mContainer.findViewById(R.id.tv_history_hottest_jiji).setOnClickListener(this);
		mContainer.findViewById(R.id.tv_latest_jiji).setOnClickListener(this);
		// Draws the cached list at once so rows appear before the network reply. Rows are built
		// only when parsing yields a non-null value.
		Object list = JsonUtils.Parse(PreferenceManager.getDefaultSharedPreferences(MyApplication.mInstance).getString("place_list", ""));
		if (list != null) {
			setPlaceItem(list);
		}
		// Requested every time, even when a cache exists, so stale places get replaced.
		getPlace();
	}

	void getPlace() {
		String url = "/place/recommendationList.json?&auth_token=";
		Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi(url, new HttpManagerListener() {
			public void httpUploadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {
			}

			public void httpFinished(HttpManager queue, HttpResult httpResult, AsyncTaskTransit transit, int state) {
				if (JsonUtils.getInteger(httpResult.mJson, "code", -100) == 1) {
					Object list = JsonUtils.getObject(JsonUtils.getObject(httpResult.mJson, "result"), "list");
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.mInstance);
					// Compares serialized JSON so an identical reply neither rewrites preferences
					// nor rebuilds rows.
					if (!sp.getString("place_list", "").equals(list.toString())) {
						sp.edit().putString("place_list", list.toString()).commit();
						setPlaceItem(list);
					}
				}
			}

			public void httpDownloadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {
			}
		}, null, 0);
	}

	void setPlaceItem(Object list) {
		int size = JsonUtils.length(list);
		mPlaceView = new View[size];
		// Clears old rows first so a refresh after the cached render does not duplicate them.
		// mPlaceView is also replaced with a new array sized to the list.
		mPlaceLayout.removeAllViews();
		for (int i = 0; i < size; i++) {
			Object data = JsonUtils.getObject(list, i);
			View v = mPlaceView[i] = LayoutInflater.from(mContainer.getContext()).inflate(R.layout.view_more_cell, null);
			v.setOnClickListener(this);
			// The id defaults to 0 and the title to empty when missing. onClick reads both tags
			// back to open the place's recommendations.
			v.setTag(R.id.tag_id, JsonUtils.getInteger(data, "id", 0));
			TextView tv = (TextView) v.findViewById(R.id.tv_content);
			tv.setText(JsonUtils.getString(data, "title", ""));
			v.setTag(R.id.tag_name, JsonUtils.getString(data, "title", ""));
			mPlaceLayout.addView(v);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_history_hottest_jiji:
			JijiListActivity.launch(getActivity(), JijiListActivity.LIST_TYPE_HISTORY_HOTTEST);
			break;
		case R.id.tv_latest_jiji:
			JijiListActivity.launch(getActivity(), JijiListActivity.LIST_TYPE_GLOBAL_LATEST);
			break;
		// Any clicked view without one of the two fixed ids is treated as a place row, and its
		// tags supply the id and title.
		default:
			JijiRecommendActivity.launch(getActivity(), (Integer) v.getTag(R.id.tag_id), (String) v.getTag(R.id.tag_name));
		}
	}
}
