/*
 * Shows one list screen whose data source, adapter and title all come from the "type" extra set by
 * launch. initView passes the data class, params and adapter class to initWith in
 * ListDataActivity. Ask handles questions from the list: "delete" asks the user for confirmation,
 * then posts a delete request and removes the row locally, and "report" posts a report request.
 * Both requests show a loading dialog that the HTTP callback dismisses, and they treat a "code" of
 * 1 as success.
 */
package me.jiji;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.util.Hashtable;

import me.data.Common;
import me.data.Data;
import me.data.DataListener;
import me.data.DataTransit;
import me.data.GlobalLatestJijiListData;
import me.data.HistoryHottestJijiListData;
import me.data.ListData;
import me.data.MyHottestJijiListData;
import me.data.MyRecentJijiListData;
import me.data.PlaceDetailData;
import me.data.PlaceLatestData;
import me.jiji.adapter.JijiAdapter;
import me.jiji.adapter.ListDataAdapter;
import me.jiji.adapter.PlaceDetailAdapter;
import me.jiji.view.LoadingDialog;
import me.jiji.view.NavigationBar;

import util.misc.AsyncTaskTransit;
import util.misc.CustomToast;
import util.misc.JsonUtils;
import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

public class JijiListActivity extends ListDataActivity implements
		DataListener {
	/**
	 * These codes travel in the "type" extra and select the data class, params, adapter, title and
	 * empty-list hint.
	 */
	public static final int LIST_TYPE_HISTORY_HOTTEST = 1;
	public static final int LIST_TYPE_NEARBY_HOTTEST = 2;
	public static final int LIST_TYPE_OTHER = 3;
	public static final int LIST_TYPE_MY_RECENT = 4;
	public static final int LIST_TYPE_MY_HOTTEST = 5;
	public static final int LIST_TYPE_RECOMMEND = 6;
	public static final int LIST_TYPE_GLOBAL_LATEST = 7;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}

	private void initView() {
		setContentView(R.layout.activity_list);
		// A missing extra gives 0, which matches no case, so the defaults apply: a null data
		// class, the JijiAdapter class and the generic title.
		int type = getIntent().getIntExtra("type", 0);
		initWith(getDataClass(type), getParams(type), getAdapter(type));
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Set in onStart because mAdapter only exists after initWith has run in onCreate; it is
		// reapplied on every start.
		this.mAdapter.mEmptyDataHint = getEmptyDataHint(getIntent().getIntExtra("type", 0));
	}
	
	String getEmptyDataHint(int type){
		switch (type) {
		// Both of the user's own lists share the invitation to post; every other type gets the
		// generic hint.
		case LIST_TYPE_MY_RECENT:
			return "你还没有叽叽，赶紧爆料吧";
		case LIST_TYPE_MY_HOTTEST:
			return "你还没有叽叽，赶紧爆料吧";
		default:
			return "这里没有叽叽";
		}
	}

	@Override
	public void onItemLongClick(String type, int position, Object tag) {
	}

	@Override
	protected void initNavigationBar() {
		this.mNavigationBar.setLeftButtonResource(R.drawable.navi_back);
		int type = this.getIntent()
				.getIntExtra("type", 0);
		this.mNavigationBar.setCenterString(getTitle(type));
		this.mNavigationBar
				.setNavigationBarClickListener(new NavigationBar.NavigationBarClickListener() {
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

	public static void launch(Context context, int type) {
		Intent intent = new Intent(context, JijiListActivity.class);
		intent.putExtra("type", type);
		context.startActivity(intent);
	}

	/**
	 * Overload for place lists: it also carries the place id, the place name used as the title,
	 * and the place type that selects the data class.
	 */
	public static void launch(Context context, int type, int id,
			String place, String placeType) {
		Intent intent = new Intent(context, JijiListActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("id", id);
		intent.putExtra("place", place);
		intent.putExtra("place_type", placeType);
		context.startActivity(intent);
	}

	/**
	 * Only the recommend type gets params, with the place id in m_iArg0; every other type passes
	 * null.
	 */
	DataTransit getParams(int type) {
		DataTransit transit = null;
		switch (type) {
		case LIST_TYPE_RECOMMEND:
			transit = new DataTransit();
			transit.m_iArg0 = this.getIntent().getIntExtra("id", 0);
			break;
		}
		return transit;
	}

	Class<? extends ListData> getDataClass(int type) {
		Class<? extends ListData> cls = null;
		switch (type) {
		case LIST_TYPE_HISTORY_HOTTEST:
			cls = HistoryHottestJijiListData.class;
			break;
		case LIST_TYPE_MY_RECENT:
			cls = MyRecentJijiListData.class;
			break;
		case LIST_TYPE_MY_HOTTEST:
			cls = MyHottestJijiListData.class;
			break;
		case LIST_TYPE_RECOMMEND:
			String placeType = getIntent().getStringExtra("place_type");
			// Calling equals on the literal means a missing place_type (null) selects
			// PlaceDetailData instead of throwing.
			if ("location".equals(placeType)) {
				cls = PlaceLatestData.class;
			} else {
				cls = PlaceDetailData.class;
			}
			break;
		case LIST_TYPE_GLOBAL_LATEST:
			cls = GlobalLatestJijiListData.class;
		}
		return cls;
	}

	Class<? extends ListDataAdapter> getAdapter(int type) {
		// The place adapter is used only for recommend lists; every other type uses JijiAdapter.
		return type == LIST_TYPE_RECOMMEND ? PlaceDetailAdapter.class
				: JijiAdapter.class;
	}

	int getTitleRes(int type) {
		switch (type) {
		case LIST_TYPE_RECOMMEND:
			return R.string.recommemd_place;
		case LIST_TYPE_HISTORY_HOTTEST:
			return R.string.history_hottest_jiji;
		case LIST_TYPE_MY_RECENT:
			return R.string.my_recent_jiji;
		case LIST_TYPE_MY_HOTTEST:
			return R.string.my_hottest_jiji;
		}
		return R.string.app_name;
	}

	String getTitle(int type) {
		switch (type) {
		case LIST_TYPE_RECOMMEND:
			// Comes from the "place" extra, which is null when the screen is opened through the
			// single-argument launch.
			return getIntent().getStringExtra("place");
		case LIST_TYPE_HISTORY_HOTTEST:
			return "史上最牛叽叽";
		case LIST_TYPE_MY_RECENT:
			return "我最近的叽叽";
		case LIST_TYPE_MY_HOTTEST:
			return "我最牛的叽叽";
		case LIST_TYPE_GLOBAL_LATEST:
			return "最新叽叽";
		default:
			return "叽叽";
		}
	}

	@Override
	public void DataEvent(Data data, int error, int op, String str_error,
			Object[] params) {
		if (mData.mStatus == Data.STATUS_EMPTY) {
		}
	}

	@Override
	public Object Ask(String question, Object param) {
		// For "delete" the param is an Object[] of {thread id, row index}; for "report" it is the
		// thread id. Every branch returns null.
		if ("delete".equals(question)) {
			Object[] p = (Object[]) param;
			confirmDelete((Integer) p[0], (Integer) p[1]);
		} else if ("report".equals(question)) {
			final int id = (Integer) param;
			// Reports are sent with an empty reason.
			this.reportThread(id, "");
		}
		return null;
	}

	void reportThread(final int id, String reason) {
		String url = "/thread/report.json?&auth_token=";
		Hashtable<String, Object> body = new Hashtable<String, Object>();
		// The thread id is sent as a string form field.
		body.put("thread_id", "" + id);
		body.put("reason", reason);

		final LoadingDialog loading = LoadingDialog
				.createWhiteLoadingDialog(this);
		loading.setLoadingText("举报中...");
		loading.show();
		Common.GetSingletonsInstance().mMultiTaskManager.InvokePostApi(url, body,
				new HttpManagerListener() {

					@Override
					public void httpUploadProgress(int current_pos, int total_size,
							AsyncTaskTransit transit) {
					}

					@Override
					public void httpFinished(HttpManager queue, HttpResult httpResult,
							AsyncTaskTransit transit, int state) {
						loading.dismiss();
						// A missing "code" becomes -100, which takes the failure branch and shows
						// the server's "error" text or the fallback.
						int code = JsonUtils.getInteger(httpResult.mJson, "code", -100);
						if (code == 1) {
							CustomToast.showToast("已举报",
									true, false);
						} else {
							CustomToast.showToast(JsonUtils.getString(
									httpResult.mJson, "error", "删除失败"), false, false);
						}
					}

					@Override
					public void httpDownloadProgress(int current_pos,
							int total_size, AsyncTaskTransit transit) {

					}
				}, null, 0);
	}

	/**
	 * Nothing is deleted until the user confirms; the negative button has no listener, so it only
	 * closes the dialog.
	 */
	void confirmDelete(final int id, final int index) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.app_name);
		alert.setMessage("你确认要删除该条叽叽吗？");
		alert.setNegativeButton(R.string.cancel, null).setPositiveButton(
				R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						deleteThread(id, index);
					}
				}).show();
	}

	void deleteThread(final int id, final int index) {
		String url = "/thread/delete.json?&auth_token=";
		Hashtable<String, Object> body = new Hashtable<String, Object>();
		body.put("thread_id", "" + id);

		final LoadingDialog loading = LoadingDialog
				.createWhiteLoadingDialog(this);
		loading.setLoadingText("正在删除...");
		loading.show();
		Common.GetSingletonsInstance().mMultiTaskManager.InvokePostApi(url, body,
				new HttpManagerListener() {

					@Override
					public void httpUploadProgress(int current_pos, int total_size,
							AsyncTaskTransit transit) {
					}

					@Override
					public void httpFinished(HttpManager queue, HttpResult httpResult,
							AsyncTaskTransit transit, int state) {
						loading.dismiss();
						int code = JsonUtils.getInteger(httpResult.mJson, "code", -100);
						if (code == 1) {
							CustomToast.showToast("已删除",
									true, false);
							// The row is removed locally by the index captured when the question
							// was asked, then the adapter is told to redraw; the list is not
							// reloaded from the server.
							mData.RemoveRow(index);
							mAdapter.notifyDataSetChanged();
						} else {
							CustomToast.showToast(JsonUtils.getString(
									httpResult.mJson, "error", "删除失败"), false, false);
						}
					}

					@Override
					public void httpDownloadProgress(int current_pos,
							int total_size, AsyncTaskTransit transit) {

					}
				}, null, 0);
	}
}
