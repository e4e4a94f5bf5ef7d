/*
 * Shows one thread in detail: a header with a map, the thread's text, time and karma, then a list
 * of comments where each row slides open to reveal a delete or report button, plus a bottom input
 * bar for writing a comment. The thread id travels in the launching intent; CommentAdapter creates
 * the shared JijiDetailData for that id and, once its DataEvent reports success, refreshes the
 * rows and fills the header from the data's additional thread object. Votes, new comments,
 * deletions and reports each go out through InvokePostApi with a loading dialog, and a reply whose
 * "code" is 1 counts as success. mData, mStatus and mLastSlideView are the state the activity and
 * adapter share.
 */
package me.jiji;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.Hashtable;

import me.data.Common;
import me.data.Data;
import me.data.DataListener;
import me.data.DataTransit;
import me.data.JijiDetailData;
import me.jiji.dialog.ShareDialog;
import me.jiji.view.ListViewCompat;
import me.jiji.view.LoadingDialog;
import me.jiji.view.NavigationBar;
import me.jiji.view.RoundIconView;
import me.jiji.view.SlideDeleteView;

import util.misc.AsyncTaskTransit;
import util.misc.CustomToast;
import util.misc.JsonUtils;
import util.misc.Rsa;
import util.misc.utils;
import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

/**
 * Acts both as click listener for the header and input bar and as the slide listener for every
 * comment row, so only one row stays open at a time.
 */
public class JijiDetailSlideDeleteActivity extends BaseActivity implements
		View.OnClickListener, SlideDeleteView.OnSlideListener {

	ListViewCompat mListView;
	View mMainView;
	View mHeader;
	View mInputView;
	/**
	 * Assigned inside the CommentAdapter constructor, so it is null until initView has created the
	 * adapter; every method that reads mData depends on that order.
	 */
	JijiDetailData mData;
	CommentAdapter mAdapter;
	/**
	 * Most recently opened row; onSlide collapses it when a different row opens, and deletePost
	 * collapses it after a delete succeeds.
	 */
	SlideDeleteView mLastSlideView;

	/**
	 * Thread's own vote state: 1 after an up vote, 2 after a down vote; 3 is the only value for
	 * which threadKarma sends a request, and it is also the default when the server omits
	 * karma_status.
	 */
	int mStatus = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}

	/**
	 * The header and input bar are inflated without a parent, so the input bar is attached by hand
	 * below and the header goes in as a list header view.
	 */
	void initView() {
		setContentView(R.layout.activity_list_slide_delete);
		mMainView = findViewById(R.id.main);
		mHeader = LayoutInflater.from(this).inflate(
				R.layout.layout_jiji_detail_header, null);
		mHeader.findViewById(R.id.tv_share).setOnClickListener(this);
		mHeader.findViewById(R.id.img_up).setOnClickListener(this);
		mHeader.findViewById(R.id.img_down).setOnClickListener(this);
		mInputView = LayoutInflater.from(this).inflate(
				R.layout.view_input_comment, null);
		// Full width and pinned to the bottom of the RelativeLayout root, so the comment bar stays
		// put while the list scrolls.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		((RelativeLayout) mMainView).addView(mInputView, lp);
		mInputView.findViewById(R.id.btn_send).setOnClickListener(this);

		initNavigationBar();

		mListView = (ListViewCompat) findViewById(R.id.listview);
		mListView.addTouchPriorView(mHeader);
		mListView.addHeaderView(mHeader);

		// Creating the adapter also starts the network load and shows the loading dialog; an
		// intent without "id" loads thread 0.
		mAdapter = new CommentAdapter(getIntent().getIntExtra("id", 0));
		mListView.setAdapter(mAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	protected void initNavigationBar() {
		NavigationBar navi = new NavigationBar(this,
				findViewById(R.id.navi_bar));
		navi.setLeftButtonResource(R.drawable.navi_back);
		navi.setCenterString(R.string.app_name);
		navi.setNavigationBarClickListener(new NavigationBar.NavigationBarClickListener() {

			@Override
			public void onRightButtonClick() {
			}

			@Override
			public void onLeftButtonClick() {
				JijiDetailSlideDeleteActivity.this.finish();
			}

			@Override
			public void onCenterClick() {

			}
		});
	}

	/**
	 * Starts this screen for the given thread; the id is read back as the "id" extra with default
	 * 0 by initView, sendComment and threadKarma.
	 */
	public static void launch(Context context, int id) {
		Intent intent = new Intent(context, JijiDetailSlideDeleteActivity.class);
		intent.putExtra("id", id);
		context.startActivity(intent);
	}

	/**
	 * Fills the header from a thread JSON object and is called again after every successful thread
	 * vote, so it also resets mStatus and the input bar state from that object.
	 */
	void setHeaderInfo(Object json) {
		Object poi = JsonUtils.getObject(json, "poi");

		MapView map = (MapView) mHeader.findViewById(R.id.mapview);
		map.setBuiltInZoomControls(true);

		MapController controller = map.getController();

		String strLat = JsonUtils.getString(poi, "lat", "");
		String strLng = JsonUtils.getString(poi, "lng", "");

		// Coordinates arrive encrypted; if the decrypted text is not a number, parseDouble throws
		// NumberFormatException.
		strLat = Rsa.decryptByPublic(strLat);
		strLng = Rsa.decryptByPublic(strLng);

		// Degrees are scaled to the integer millionths GeoPoint expects, truncating toward zero;
		// for example 39.9151234 becomes 39915123.
		int lat = (int) (Double.parseDouble(strLat) * 1E6);
		int lng = (int) (Double.parseDouble(strLng) * 1E6);

		GeoPoint p = new GeoPoint(lat, lng);

		// The server values are converted from GCJ coordinates to Baidu's system before the map is
		// centred on them.
		p = CoordinateConvert.fromGcjToBaidu(p);

		controller.setCenter(p);
		controller.setZoom(15);

		TextView content = (TextView) mHeader.findViewById(R.id.tv_content);
		TextView time = (TextView) mHeader.findViewById(R.id.tv_time);
		TextView score = (TextView) mHeader.findViewById(R.id.tv_score);

		content.setText(JsonUtils.getString(json, "content", ""));
		time.setText(utils.calcTime(JsonUtils.getLong(json, "created_at", 0)));
		score.setText("" + JsonUtils.getInteger(json, "karma", 0));

		// Defaults to 3, the "not voted" value, when the field is missing, so the header arrows
		// then stay gray and voting stays possible.
		mStatus = JsonUtils.getInteger(json, "karma_status", 3);

		setKarmaStatus(mHeader, mStatus);

		// Only when show_poi is 1 is a pin drawn; it uses the converted point, turned back from
		// millionths into degrees.
		if (JsonUtils.getInteger(json, "show_poi", 0) == 1) {
			MyLocationOverlay myloc = new MyLocationOverlay(map);
			LocationData loc = new LocationData();
			loc.latitude = p.getLatitudeE6() * 1e-6;
			loc.longitude = p.getLongitudeE6() * 1e-6;
			loc.direction = 2;
			myloc.setData(loc);
			myloc.setMarker(this.getResources().getDrawable(
					R.drawable.location_pin));
			map.getOverlays().add(myloc);

			map.refresh();

		}

		// commentable defaults to 1, so the input is disabled only when the server sends an
		// explicit 0; the else branch restores enabled styling because this method can run more
		// than once.
		if (JsonUtils.getInteger(json, "commentable", 1) == 0) {
			EditText et = (EditText) mInputView.findViewById(R.id.et_input);
			et.setHint(R.string.cant_comment);
			et.setBackgroundResource(R.drawable.gray_bg);
			et.setEnabled(false);
			mInputView.findViewById(R.id.btn_send).setBackgroundResource(
					R.drawable.gray_bg);
			mInputView.findViewById(R.id.btn_send).setClickable(false);
		} else {
			EditText et = (EditText) mInputView.findViewById(R.id.et_input);
			et.setHint(R.string.write_comment);
			et.setEnabled(true);
			et.setBackgroundResource(R.drawable.dialog_input_bg);
			mInputView.findViewById(R.id.btn_send).setBackgroundResource(
					R.drawable.blue_bg);
			mInputView.findViewById(R.id.btn_send).setClickable(true);
		}

	}

	/**
	 * Used for both the header and each comment row, since both layouts carry img_up and img_down
	 * ids.
	 */
	void setKarmaStatus(View v, int status) {
		ImageView imgUp = (ImageView) v.findViewById(R.id.img_up);
		ImageView imgDown = (ImageView) v.findViewById(R.id.img_down);
		// Both arrows are reset to gray first so a recycled row or a redrawn header never keeps an
		// earlier colour; any status other than 1 or 2 leaves both gray.
		imgUp.setImageResource(R.drawable.arrow_up_gray);
		imgDown.setImageResource(R.drawable.arrow_down_gray);
		switch (status) {
		case 1:// up
			imgUp.setImageResource(R.drawable.arrow_up_red);
			break;
		case 2:
			imgDown.setImageResource(R.drawable.arrow_down_green);
			break;
		}
	}

	/**
	 * Handles only the header and input bar; the arrows inside comment rows are given the adapter
	 * as their listener instead.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_share:
			new ShareDialog(this).show();
			break;

		case R.id.img_up:
			threadKarma(mStatus, true);
			break;

		case R.id.img_down:
			threadKarma(mStatus, false);
			break;

		case R.id.btn_send:
			sendComment();
			break;
		}
	}

	/**
	 * Posts a report for a whole thread, with the same success and failure handling as reportPost.
	 */
	void reportThread(int id, String reason) {
		String url = "/thread/report.json?&auth_token=";
		Hashtable<String, Object> body = new Hashtable<String, Object>();
		body.put("thread_id", "" + id);
		body.put("reason", reason);
		final LoadingDialog loading = LoadingDialog
				.createWhiteLoadingDialog(this);
		loading.setLoadingText("举报中...");
		loading.show();
		Common.GetSingletonsInstance().mMultiTaskManager.InvokePostApi(url,
				body, new HttpManagerListener() {

					@Override
					public void httpUploadProgress(int pos, int max,
							AsyncTaskTransit httpParams) {
					}

					@Override
					public void httpFinished(HttpManager queue,
							HttpResult httpResult,
							AsyncTaskTransit httpParams, int iError) {
						loading.dismiss();
						// A missing reply or missing "code" falls back to -100, which is treated
						// as failure, and the toast then shows the server's "error" text when
						// present.
						int code = JsonUtils.getInteger(httpResult.mJson,
								"code", -100);
						if (code == 1) {
							CustomToast.showToast("举报成功", true, false);
						} else {
							CustomToast.showToast(JsonUtils.getString(
									httpResult.mJson, "error", "删除失败"), false,
									false);
						}

					}

					@Override
					public void httpDownloadProgress(int pos, int max,
							AsyncTaskTransit httpParams) {
					}
				}, null, 0);
	}

	/**
	 * Counts length in width units, rejects text over 280 units, and otherwise posts the comment
	 * and reloads the thread on success; empty input does nothing.
	 */
	public void sendComment() {
		String content = ((EditText) mInputView.findViewById(R.id.et_input))
				.getText().toString();
		if (!TextUtils.isEmpty(content)) {
			int len = content.length();
			int count = 0;
			// characters from 0xff up count double
			for (int i = 0; i < len; i++) {
				char c = content.charAt(i);
				if (c < 0xff) {
					count++;
				} else {
					count += 2;
				}
			}
			// 140 wide characters make 280 units and pass, 141 make 282 and are rejected; 139 wide
			// characters plus 2 ASCII letters make exactly 280 and pass.
			if (count > 280) {
				CustomToast.showToast("评论不能超过140个汉字", false, false);
			} else {
				Hashtable<String, Object> body = new Hashtable<String, Object>();
				final LoadingDialog loading = LoadingDialog
						.createWhiteLoadingDialog(this);
				loading.setLoadingText("发送中...");
				loading.show();
				// The comment is attached to the thread id from the launching intent, not to
				// anything read from mData.
				body.put("thread_id", "" + getIntent().getIntExtra("id", 0));
				body.put("content", content);
				String url = "/post/create.json?&auth_token=";
				Common.GetSingletonsInstance().mMultiTaskManager.InvokePostApi(url, body, new HttpManagerListener() {

					@Override
					public void httpUploadProgress(int pos, int max,
							AsyncTaskTransit httpParams) {
					}

					@Override
					public void httpFinished(HttpManager queue,
							HttpResult httpResult,
							AsyncTaskTransit httpParams, int iError) {
						loading.dismiss();
						int code = JsonUtils.getInteger(httpResult.mJson,
								"code", -100);
						if (code == 1) {
							JsonUtils.getObject(httpResult.mJson, "result");
							CustomToast.showToast("评论成功", true, false);
							((EditText) mInputView.findViewById(R.id.et_input))
									.setText("");
							// On success the field is cleared and the whole thread is reloaded, so
							// the new comment reaches the list through the adapter's DataEvent.
							mData.Refresh(JijiDetailSlideDeleteActivity.this
									.hashCode());
						} else {
							CustomToast.showToast(JsonUtils.getString(
									httpResult.mJson, "error", "评论失败"), false,
									false);
						}

					}

					@Override
					public void httpDownloadProgress(int pos, int max,
							AsyncTaskTransit httpParams) {
					}
				}, null, 0);
			}
		}
	}

	/**
	 * Sends an up or down vote for the thread, but only while status is 3; once mStatus is 1 or 2
	 * further taps on the header arrows do nothing.
	 */
	void threadKarma(int status, final boolean up) {
		if (status == 3) {
			String url;
			if (up) {
				url = "/thread/karmaUp.json";
			} else {
				url = "/thread/karmaDown.json";
			}
			url += "?&auth_token=";

			Hashtable<String, Object> body = new Hashtable<String, Object>();
			body.put("thread_id", "" + getIntent().getIntExtra("id", 0));
			final LoadingDialog loading = LoadingDialog
					.createWhiteLoadingDialog(this);
			loading.setLoadingText("操作中...");
			loading.show();
			Common.GetSingletonsInstance().mMultiTaskManager.InvokePostApi(url,
					body, new HttpManagerListener() {

						@Override
						public void httpUploadProgress(int pos, int max,
								AsyncTaskTransit httpParams) {
						}

						@Override
						public void httpFinished(HttpManager queue,
								HttpResult httpResult,
								AsyncTaskTransit httpParams, int iError) {
							loading.dismiss();
							int code = JsonUtils.getInteger(httpResult.mJson,
									"code", -100);
							if (code == 1) {
								CustomToast.showToast("操作成功", true, false);
								if (up) {
									mStatus = 1;
								} else {
									mStatus = 2;
								}
								// The new karma total is taken from result.thread in the reply and
								// written into the cached thread object along with the new status,
								// so later redraws use the updated values.
								Object th = JsonUtils.getObject(JsonUtils.getObject(
										httpResult.mJson, "result"), "thread");
								Object thread = JsonUtils.getObject(mData.mAdditional,
										"thread");
								JsonUtils
										.setInteger(
												thread,
												"karma",
												JsonUtils.getInteger(th, "karma",
														0));
								JsonUtils.setInteger(thread, "karma_status", mStatus);
								// Redrawing the header from the updated cache also reads
								// karma_status back into mStatus, so both stay in step.
								setHeaderInfo(thread);
							} else {
								CustomToast.showToast(JsonUtils.getString(
										httpResult.mJson, "error", "操作失败"), false,
										false);
							}

						}

						@Override
						public void httpDownloadProgress(int pos, int max,
								AsyncTaskTransit httpParams) {
						}
					}, null, 0);
		}
	}

	/**
	 * Votes on one comment; v is the tapped arrow and position indexes mData.mList, and nothing is
	 * sent unless that comment's karma_status is 3.
	 */
	void postKarma(final View v, final boolean up, final int position) {
		final Object json = mData.mList[position];
		if (JsonUtils.getInteger(json, "karma_status", 3) == 3) {
			String url;
			if (up) {
				url = "/post/karmaUp.json";
			} else {
				url = "/post/karmaDown.json";
			}
			url += "?&auth_token=";

			Hashtable<String, Object> body = new Hashtable<String, Object>();
			body.put("post_id", "" + JsonUtils.getInteger(json, "id", 0));
			final LoadingDialog loading = LoadingDialog
					.createWhiteLoadingDialog(this);
			loading.setLoadingText("操作中");
			loading.show();
			Common.GetSingletonsInstance().mMultiTaskManager.InvokePostApi(url,
					body, new HttpManagerListener() {

						@Override
						public void httpUploadProgress(int pos, int max,
								AsyncTaskTransit httpParams) {
						}

						@Override
						public void httpFinished(HttpManager queue,
								HttpResult httpResult,
								AsyncTaskTransit httpParams, int iError) {
							loading.dismiss();
							int code = JsonUtils.getInteger(httpResult.mJson,
									"code", -100);
							if (code == 1) {
								CustomToast.showToast("操作成功", true, false);
								if (up) {
									((ImageView) v)
											.setImageResource(R.drawable.arrow_up_red);
									JsonUtils.setInteger(
											mData.mList[position],
											"karma_status", 1);
								} else {
									((ImageView) v)
											.setImageResource(R.drawable.arrow_down_green);
									JsonUtils.setInteger(
											mData.mList[position],
											"karma_status", 2);
								}
								// The new karma for the comment comes from result.post; the status
								// and karma are stored in mData.mList so notifyDataSetChanged
								// redraws the row from them.
								Object th = JsonUtils.getObject(JsonUtils.getObject(
										httpResult.mJson, "result"), "post");
								JsonUtils
										.setInteger(
												mData.mList[position],
												"karma",
												JsonUtils.getInteger(th, "karma",
														0));
								mAdapter.notifyDataSetChanged();
							} else {
								CustomToast.showToast(JsonUtils.getString(
										httpResult.mJson, "error", "操作失败"), true,
										false);
							}

						}

						@Override
						public void httpDownloadProgress(int pos, int max,
								AsyncTaskTransit httpParams) {
						}
					}, null, 0);
		}
	}

	/**
	 * Binds comment JSON objects from mData.mList to slide rows, listens for the data's load
	 * results, and handles the row arrows and the slide-out button.
	 */
	class CommentAdapter extends BaseAdapter implements DataListener,
			View.OnClickListener {

		/**
		 * Maps a list position to the row view last bound there; getItem returns these views
		 * rather than the JSON objects.
		 */
		SparseArray<View> mViews = new SparseArray<View>();
		LoadingDialog mLoading;

		/**
		 * The thread id is passed to the data factory as m_iArg0; the loading dialog shown here is
		 * dismissed in DataEvent, whatever the result.
		 */
		public CommentAdapter(int id) {
			DataTransit dt = new DataTransit();
			dt.m_iArg0 = id;
			mData = (JijiDetailData) Common.GetSingletonsInstance().mDataFactory
					.CreateData(JijiDetailData.class, dt);
			mData.AddListener(this);
			mData.Refresh(hashCode());

			mLoading = LoadingDialog
					.createWhiteLoadingDialog(JijiDetailSlideDeleteActivity.this);
			mLoading.setLoadingText("加载中..");
			mLoading.show();

		}

		@Override
		public int getCount() {
			// Assumes mList is already a non-null array when the list first asks for a count.
			return mData.mList.length;
		}

		@Override
		public Object getItem(int position) {
			return mViews.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SlideDeleteView slideView;
			// A new row wraps the inflated comment cell in a SlideDeleteView, registers the
			// activity for slide events, and caches a ViewHolder in the row's tag; recycled rows
			// reuse all of this.
			if (convertView == null) {
				View itemView = LayoutInflater.from(
						JijiDetailSlideDeleteActivity.this).inflate(
						R.layout.cell_comment, null);

				slideView = new SlideDeleteView(
						JijiDetailSlideDeleteActivity.this);
				slideView
						.setOnSlideListener(JijiDetailSlideDeleteActivity.this);
				slideView.setContentView(itemView);

				ViewHolder viewHolder = new ViewHolder(slideView);
				slideView.setTag(viewHolder);
			} else {
				slideView = (SlideDeleteView) convertView;
			}
			// Stored on every bind, so after scrolling a position maps to the view now showing it.
			mViews.put(position, slideView);

			ViewHolder viewHolder = (ViewHolder) slideView.getTag();
			Object json = mData.mList[position];

			viewHolder.content.setText(JsonUtils.getString(json, "content", ""));
			viewHolder.floor.setText(JsonUtils.getInteger(json, "floor", 1)
					+ "楼");
			setKarmaStatus(slideView, JsonUtils.getInteger(json, "karma_status", 3));

			viewHolder.imgUp.setTag(position);
			viewHolder.imgUp.setOnClickListener(this);
			viewHolder.imgDown.setTag(position);
			viewHolder.imgDown.setOnClickListener(this);

			viewHolder.score
					.setText("" + JsonUtils.getInteger(json, "karma", 0));
			viewHolder.time.setText(utils.calcTime(JsonUtils.getLong(json,
					"created_at", 0)));

			// The button carries the comment id, its list index and the created_by_me flag, which
			// onClick reads back to pick delete or report.
			viewHolder.delete.setTag(R.id.tag_id,
					JsonUtils.getInteger(json, "id", 0));
			viewHolder.delete.setTag(R.id.tag_index, position);
			int me = JsonUtils.getInteger(json, "created_by_me", 0);
			viewHolder.delete.setTag(R.id.tag_me, me);

			// A created_by_me value of 1 labels the slide button for deletion; any other value
			// labels it for reporting.
			if (me == 1) {
				slideView.setButtonText("删除");
			} else {
				slideView.setButtonText("举报");
			}

			viewHolder.delete.setOnClickListener(this);

			viewHolder.imgLogo.setImageUrl(
					JsonUtils.getString(json, "avatar", ""), 2);
			slideView.setTag(R.id.tag_me,
					JsonUtils.getInteger(json, "created_by_me", 0));
			return slideView;
		}

		class ViewHolder {
			Object json;

			TextView content;
			TextView time;
			TextView floor;
			TextView score;
			TextView delete;
			ImageView imgUp;
			ImageView imgDown;
			RoundIconView imgLogo;

			public ViewHolder(View v) {
				content = (TextView) v.findViewById(R.id.tv_content);
				time = (TextView) v.findViewById(R.id.tv_time);
				floor = (TextView) v.findViewById(R.id.tv_floor);
				score = (TextView) v.findViewById(R.id.tv_score);
				imgUp = (ImageView) v.findViewById(R.id.img_up);
				imgDown = (ImageView) v.findViewById(R.id.img_down);
				imgLogo = (RoundIconView) v.findViewById(R.id.img_logo);
				delete = (TextView) v.findViewById(R.id.delete);
			}
		}

		/**
		 * Success redraws the rows and fills the header from the "thread" object in mAdditional; a
		 * network error leaves the screen unchanged; any other error is treated as the thread
		 * being gone.
		 */
		@Override
		public void DataEvent(Data data, int iError, int iOp, String strError,
				Object[] params) {
			mLoading.dismiss();
			if (iError == Data.ERROR_SUCCESSFULL) {
				notifyDataSetChanged();
				JijiDetailData dt = (JijiDetailData) data;
				setHeaderInfo(JsonUtils.getObject(dt.mAdditional, "thread"));
			} else if (iError == Data.ERROR_NETWORK) {

			} else {
				// Hides the list and shows the deleted-thread placeholder.
				JijiDeleted();
			}
		}

		@Override
		public void onClick(View v) {
			// Arrow tags hold the row position set in getView, and the delete button's tags decide
			// between deletePost and reportPost.
			switch (v.getId()) {
			case R.id.img_up:
				postKarma(v, true, (Integer) v.getTag());
				break;

			case R.id.img_down:
				postKarma(v, false, (Integer) v.getTag());
				break;

			case R.id.delete:
				// The flag comes from created_by_me, so only a value of 1 routes to deletion;
				// reports are sent with an empty reason.
				if ((Integer) v.getTag(R.id.tag_me) == 1) {
					deletePost((Integer) v.getTag(R.id.tag_id),
							(Integer) v.getTag(R.id.tag_index));
				} else {
					reportPost((Integer) v.getTag(R.id.tag_id), "");
				}
				break;
			}
		}

		/**
		 * Reports one comment by id; on failure the toast shows the server's "error" text or a
		 * fallback.
		 */
		void reportPost(int id, String reason) {
			String url = "/post/report.json?&auth_token=";
			Hashtable<String, Object> body = new Hashtable<String, Object>();
			body.put("post_id", "" + id);
			body.put("reason", reason);
			final LoadingDialog loading = LoadingDialog
					.createWhiteLoadingDialog(JijiDetailSlideDeleteActivity.this);
			loading.setLoadingText("举报中...");
			loading.show();
			Common.GetSingletonsInstance().mMultiTaskManager.InvokePostApi(url,
					body, new HttpManagerListener() {

						@Override
						public void httpUploadProgress(int pos, int max,
								AsyncTaskTransit httpParams) {
						}

						@Override
						public void httpFinished(HttpManager queue,
								HttpResult httpResult,
								AsyncTaskTransit httpParams, int iError) {
							loading.dismiss();
							int code = JsonUtils.getInteger(httpResult.mJson,
									"code", -100);
							if (code == 1) {
								CustomToast.showToast("举报成功", true, false);
							} else {
								CustomToast.showToast(JsonUtils.getString(
										httpResult.mJson, "error", "删除失败"),
										false, false);
							}

						}

						@Override
						public void httpDownloadProgress(int pos, int max,
								AsyncTaskTransit httpParams) {
						}
					}, null, 0);
		}

		/**
		 * Deletes one comment by id; index is the row's position, used to drop it from mData
		 * locally instead of reloading the thread.
		 */
		void deletePost(int id, final int index) {
			String url = "/post/delete.json?&auth_token=";
			Hashtable<String, Object> body = new Hashtable<String, Object>();
			body.put("post_id", "" + id);
			final LoadingDialog loading = LoadingDialog
					.createWhiteLoadingDialog(JijiDetailSlideDeleteActivity.this);
			loading.setLoadingText("正在删除...");
			loading.show();
			Common.GetSingletonsInstance().mMultiTaskManager.InvokePostApi(url,
					body, new HttpManagerListener() {

						@Override
						public void httpUploadProgress(int pos, int max,
								AsyncTaskTransit httpParams) {
						}

						@Override
						public void httpFinished(HttpManager queue,
								HttpResult httpResult,
								AsyncTaskTransit httpParams, int iError) {
							loading.dismiss();
							int code = JsonUtils.getInteger(httpResult.mJson,
									"code", -100);
							if (code == 1) {
								CustomToast.showToast("已删除", true, false);
								// The row whose button was tapped had to be slid open, so it is
								// the one in mLastSlideView and is collapsed before the rows
								// shift.
								mLastSlideView.shrink();
								mData.RemoveRow(index);
								mAdapter.notifyDataSetChanged();
							} else {
								CustomToast.showToast(JsonUtils.getString(
										httpResult.mJson, "error", "删除失败"),
										false, false);
							}

						}

						@Override
						public void httpDownloadProgress(int pos, int max,
								AsyncTaskTransit httpParams) {
						}
					}, null, 0);
		}
	}

	/**
	 * Called by each row as it slides; any other open row is collapsed first, so at most one row
	 * stays open.
	 */
	@Override
	public void onSlide(View view, int status) {
		if (mLastSlideView != null && mLastSlideView != view) {
			mLastSlideView.shrink();
		}

		// 2: the slide view has been opened
		if (status == 2) {
			mLastSlideView = (SlideDeleteView) view;
		}
	}

	/**
	 * Reached only from DataEvent, for load errors other than success or a network error.
	 */
	void JijiDeleted() {
		mListView.setVisibility(View.GONE);
		findViewById(R.id.jiji_deleted).setVisibility(View.VISIBLE);
	}

}
