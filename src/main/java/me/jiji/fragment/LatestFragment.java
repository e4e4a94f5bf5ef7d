/*
 * Shows a list of the latest posts, either the home feed when no arguments are given or the feed
 * for one place described by place_type and place_id. It overrides the base list fragment's hooks
 * for data class, adapter class, layout and a DataTransit carrying the place id, matching
 * HotFragment but with the Latest data classes. Resuming makes it the adapter's listener, so the
 * adapter can call Ask to delete, report or open a post. A confirmed delete posts to the server
 * and drops the row locally on code 1. Returning OK from the detail screen reloads the data.
 */
package me.jiji.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.Hashtable;

import me.data.Common;
import me.data.Data;
import me.data.DataTransit;
import me.data.LatestJijiListData;
import me.data.LocationLatestData;
import me.data.PlaceLatestData;
import me.jiji.HomeActivity;
import me.jiji.JijiDetailActivity;
import me.jiji.ListDataFragment;
import me.jiji.R;
import me.jiji.adapter.AdatperListener;
import me.jiji.adapter.JijiHomeAdapter;
import me.jiji.adapter.ListDataAdapter;
import me.jiji.adapter.PlaceDetailAdapter;
import me.jiji.view.LoadingDialog;

import util.misc.AsyncTaskTransit;
import util.misc.CustomToast;
import util.misc.JsonUtils;
import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

public class LatestFragment extends ListDataFragment implements AdatperListener {
	TextView mPlaceTitle;

	@Override
	public void onResume() {
		super.onResume();
		// Reassigned on each resume so adapter requests land in this fragment's Ask; mAdapter must
		// already exist when this runs.
		mAdapter.mListener = this;
		// onPageEnd in onPause uses the same page name, and Umeng pairs the two calls to time the
		// page.
		MobclickAgent.onPageStart("LatestFragment");
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("LatestFragment");
	};

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		mPlaceTitle = (TextView) v.findViewById(R.id.score);
		mPlaceTitle.setText("附近2500米");
		// The home feed makes the score row open the map, and only when the captured activity is a
		// HomeActivity. A place feed hides the row.
		if (getArguments() == null) {
			final Activity activity = getActivity();
			v.findViewById(R.id.layout_score).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (activity != null && activity instanceof HomeActivity) {
						((HomeActivity) activity).showMapLayout();
					}
				}
			});
		} else {
			v.findViewById(R.id.layout_score).setVisibility(View.GONE);
		}
		return v;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Class<? extends Data> getDataClass() {
		// No arguments gives LatestJijiListData and a "location" place_type gives
		// LocationLatestData. Every other place_type, including null, gives PlaceLatestData.
		return getArguments() == null ? LatestJijiListData.class : "location".equals(getArguments().getString("place_type")) ? LocationLatestData.class : PlaceLatestData.class;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Class<? extends ListDataAdapter> getAdapterClass() {
		// A missing place_id reads as 0 from Bundle.getInt and so picks PlaceDetailAdapter. Only
		// place_id -1 keeps JijiHomeAdapter.
		return getArguments() == null ? JijiHomeAdapter.class : getArguments().getInt("place_id") != -1 ? PlaceDetailAdapter.class : JijiHomeAdapter.class;
	}

	@Override
	protected int getFrameLayoutID() {
		return R.layout.fragment_list_margin_bottom;
	}

	@Override
	public void onItemClick(String type, int position, Object param) {
	}

	@Override
	public void onItemLongClick(String type, int position, Object param) {
	}

	/**
	 * The keyword selects the action. "delete" takes Object[]{Integer id, Integer index}, "report"
	 * takes an Integer id, and "thread" takes Object[]{Integer id, String poi}. Only "thread"
	 * returns true; every other question returns null.
	 */
	public Object Ask(String question, Object param) {
		if ("delete".equals(question)) {
			Object[] p = (Object[]) param;
			confirmDelete((Integer) p[0], (Integer) p[1]);
		} else if ("report".equals(question)) {
			// No reason is collected here; an empty string is sent.
			reportThread((Integer) param, "");
		} else if ("thread".equals(question)) {
			Intent intent = new Intent(getActivity(), JijiDetailActivity.class);
			Object[] p = (Object[]) param;
			intent.putExtra("id", (Integer) p[0]);
			intent.putExtra("poi", (String) p[1]);
			// Code 1000 ties this launch to the refresh check in onActivityResult.
			startActivityForResult(intent, 1000);
			return true;
		}
		return null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && requestCode == 1000) {
			// An OK result from the detail screen reloads all rows, passing this fragment's
			// hashCode to Refresh.
			mData.Refresh(hashCode());
		}
	}

	/**
	 * Opens a confirmation before deleting. It is skipped when detached, and the Cancel button has
	 * no listener, so it only closes the dialog.
	 */
	void confirmDelete(final int id, final int index) {
		if (getActivity() != null) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle(R.string.app_name);
			alert.setMessage("你确认要删除该条叽叽吗？");
			alert.setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					deleteThread(id, index);
				}
			}).show();
		}
	}

	void reportThread(final int id, String reason) {
		if (getActivity() != null) {
			String url = "/thread/report.json?&auth_token=";
			Hashtable<String, Object> body = new Hashtable<String, Object>();
			body.put("thread_id", "" + id);
			body.put("reason", reason);
			final LoadingDialog loading = LoadingDialog.createWhiteLoadingDialog(getActivity());
			loading.setLoadingText("举报中...");
			loading.show();
			Common.GetSingletonsInstance().mMultiTaskManager.InvokePostApi(url, body, new HttpManagerListener() {
				public void httpUploadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {
				}

				public void httpFinished(HttpManager queue, HttpResult httpResult, AsyncTaskTransit transit, int state) {
					// Dismissed first so the loading dialog closes on every outcome.
					loading.dismiss();
					// Only code 1 is success. The -100 default makes a reply without a code a
					// failure, which shows the "error" field or the fallback text.
					if (JsonUtils.getInteger(httpResult.mJson, "code", -100) == 1) {
						CustomToast.showToast("已举报", true, false);
					} else {
						CustomToast.showToast(JsonUtils.getString(httpResult.mJson, "error", "举报失败"), false, false);
					}
				}

				public void httpDownloadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {
				}
			}, null, 0);
		}
	}

	void deleteThread(final int id, final int index) {
		if (getActivity() != null) {
			String url = "/thread/delete.json?&auth_token=";
			Hashtable<String, Object> body = new Hashtable<String, Object>();
			// The id is converted to a string for the POST body.
			body.put("thread_id", "" + id);
			final LoadingDialog loading = LoadingDialog.createWhiteLoadingDialog(getActivity());
			loading.setLoadingText("正在删除...");
			loading.show();
			Common.GetSingletonsInstance().mMultiTaskManager.InvokePostApi(url, body, new HttpManagerListener() {
				public void httpUploadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {
				}

				public void httpFinished(HttpManager queue, HttpResult httpResult, AsyncTaskTransit transit, int state) {
					loading.dismiss();
					if (JsonUtils.getInteger(httpResult.mJson, "code", -100) == 1) {
						CustomToast.showToast("已删除", true, false);
						// Drops the row at the index captured when delete was asked, then notifies
						// the adapter to redraw.
						mData.RemoveRow(index);
						mAdapter.notifyDataSetChanged();
					} else {
						CustomToast.showToast(JsonUtils.getString(httpResult.mJson, "error", "删除失败"), false, false);
					}
				}

				public void httpDownloadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {
				}
			}, null, 0);
		}
	}

	@Override
	protected DataTransit getTransit() {
		// Returns a DataTransit only for a place feed with place_id other than -1. For example,
		// place_id 7 gives m_iArg0 = 7, while no arguments or -1 gives null.
		if (getArguments() != null) {
			int place_id = getArguments().getInt("place_id");
			if (place_id != -1) {
				DataTransit dt = new DataTransit();
				dt.m_iArg0 = place_id;
				return dt;
			}
		}
		return null;
	}

}
