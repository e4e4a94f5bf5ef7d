/*
 * A search dialog that queries a server as the user types and lists the results. Each edit cancels
 * any pending query and calls getData, which sends at most one request per second. Within that
 * second it schedules mPendingQuery on the input view for the remaining time instead. Replies fill
 * mListData, which the inner adapter reads. An empty reply is swapped for a cached fallback of a
 * "no result" row and, optionally, an "add" row. Row clicks go to the listener given to
 * setOnItemClickListener.
 */
package me.jiji.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import me.data.Common;
import me.jiji.R;
import me.jiji.view.NameAutoComplete;

import util.geo.GPSCoordinate;
import util.misc.AsyncTaskTransit;
import util.misc.JsonUtils;
import util.misc.utils;
import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

public class SearchDialog extends Dialog {

	ListView mListView;
	EditText mInput;

	SearchAdapter mAdapter;
	/**
	 * Fallback list built by the first generateDefaultData call and reused after that.
	 */
	Object mDefaultData;
	/**
	 * Current rows as a JSON array; null shows an empty list.
	 */
	Object mListData;

	/**
	 * When set, the encoded keyword is appended to it to form the whole request URL; otherwise the
	 * place suggest API is used.
	 */
	String mApi;
	int mCategory;
	/**
	 * Time the last request was sent, used for the one-second throttle.
	 */
	long mLastQueryTime;

	/**
	 * Queries the text as it stands once the second since the last query is over.
	 */
	Runnable mPendingQuery = new Runnable() {
		@Override
		public void run() {
			getData(mInput.getText().toString());
		}
	};

	boolean mNeedAddApi = true;

	public SearchDialog(Context context) {
		super(context, R.style.DialogThemeNoAnim);
		initView(context);
	}

	void initView(Context context) {
		setContentView(R.layout.dialog_serach);

		mAdapter = new SearchAdapter();
		mListView = (ListView) findViewById(R.id.listview);
		mListView.setAdapter(mAdapter);

		mInput = (EditText) findViewById(R.id.tv_input);
		mInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Drops any scheduled query, so at most one is pending.
				mInput.removeCallbacks(mPendingQuery);
				if (TextUtils.isEmpty(s)) {
					findViewById(R.id.img_cancel).setVisibility(View.GONE);
					// Clearing the input empties the list without sending a request.
					mListData = null;
					mAdapter.notifyDataSetChanged();

				} else {
					findViewById(R.id.img_cancel).setVisibility(View.VISIBLE);
					getData(s.toString());
				}
			}
		});
		findViewById(R.id.img_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mInput.setText("");
			}
		});
		findViewById(R.id.tv_cancle).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

	}

	public SearchDialog setSearchHint(String hint) {
		mInput.setHint(hint);
		return this;
	}

	public SearchDialog setSearchApi(String api) {
		mApi = api;
		return this;
	}

	public String getSearchWord() {
		return mInput.getText().toString();
	}

	public SearchDialog setOnItemClickListener(AdapterView.OnItemClickListener l) {
		mListView.setOnItemClickListener(l);
		return this;
	}

	public void setType(int type) {
		mCategory = type;
	}

	public SearchDialog needAddApi(boolean need) {
		mNeedAddApi = need;
		return this;
	}

	void getData(String keyword) {
		// 限制查询频率，一秒最多一次; an edit within the second is queried when it is over
		if (System.currentTimeMillis() - mLastQueryTime < 1000) {
			// Delays by the rest of the second: with the last query at 0 ms and an edit at 400 ms,
			// the delay is 600 ms, after which the text as it then stands is sent.
			mInput.postDelayed(mPendingQuery, 1000 - (System.currentTimeMillis() - mLastQueryTime));
			return;
		}
		mLastQueryTime = System.currentTimeMillis();
		GPSCoordinate coor = Common.GetSingletonsInstance().mGPSService
				.getLocation();
		String url;
		// The default URL adds the category and the current location to the encoded query.
		if (TextUtils.isEmpty(mApi)) {
			url = "/place/suggest.json?&auth_token=" +
					"&query=" + utils.URLEncode(keyword) + "&category=" + mCategory
					+ "&lat="
					+ coor.latitude + "&lng=" + coor.longtitude;
		} else {
			url = mApi + utils.URLEncode(keyword);
		}
		Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi(url,
				new HttpManagerListener() {

					@Override
					public void httpUploadProgress(int current_pos,
							int total_size, AsyncTaskTransit transit) {
					}

					@Override
					public void httpFinished(HttpManager queue,
							HttpResult httpResult, AsyncTaskTransit transit,
							int state) {
						// A reply that arrives after the input was cleared is dropped, so it does
						// not refill the list.
						if (!TextUtils.isEmpty(mInput.getText())) {
							int code = JsonUtils.getInteger(httpResult.mJson,
									"code", -100);
							if (code == 1) {
								Object result = JsonUtils.getObject(
										httpResult.mJson, "result");
								mListData = JsonUtils.getObject(result, "list");
								// An empty or missing list is replaced with the fallback rows.
								if (JsonUtils.length(mListData) == 0) {
									mListData = generateDefaultData(mNeedAddApi);
								}
								mAdapter.notifyDataSetChanged();
							}
						}
					}

					@Override
					public void httpDownloadProgress(int current_pos,
							int total_size, AsyncTaskTransit transit) {
					}
				}, null, 0);
	}

	/**
	 * The no-result row has id -1 and the add row has id -2. The first call's result is cached, so
	 * later calls return it whatever needAdd or mCategory are by then.
	 */
	Object generateDefaultData(boolean needAdd) {
		if (mDefaultData != null) {
			return mDefaultData;
		}
		Object ret = JsonUtils.New(true);
		Object obj = JsonUtils.New(false);
		JsonUtils.setInteger(obj, "id", -1);
		JsonUtils.setString(obj, "title", "无结果");
		JsonUtils.add(obj, ret);

		if (needAdd) {
			obj = JsonUtils.New(false);
			JsonUtils.setInteger(obj, "id", -2);
			if (mCategory == NameAutoComplete.CATEGORY_SCHOOL) {
				JsonUtils.setString(obj, "title", "添加学校信息");
			} else {
				JsonUtils.setString(obj, "title", "添加公司信息");
			}
			JsonUtils.add(obj, ret);
		}
		mDefaultData = ret;
		return mDefaultData;
	}

	/**
	 * Reads mListData on every call, so after mListData is replaced, calling notifyDataSetChanged
	 * is enough to refresh the list.
	 */
	class SearchAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return JsonUtils.length(mListData);
		}

		@Override
		public Object getItem(int position) {
			return JsonUtils.getObject(mListData, position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Object object = JsonUtils.getObject(mListData, position);
			View view;
			// A row without an id reads as -3 and gets the normal cell; only id -1 gets the
			// no-result layout.
			int id = JsonUtils.getInteger(object, "id", -3);
			if (id == -1) {
				view = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.view_no_result, null);
			} else {
				view = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.cell_search, null);
			}
			TextView tv = (TextView) view.findViewById(R.id.tv_title);
			tv.setText(JsonUtils.getString(object, "title", "叽叽"));

			return view;
		}

	}

}
