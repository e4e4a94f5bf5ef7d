/*
 * An AutoCompleteTextView that fetches suggestions from the server as the user types, sending at
 * most one request per second. Each typed change calls getData; a throttled call reposts
 * mPendingQuery to query the current text once the second is over. A reply with code 1 puts its
 * result.list into the adapter's mList, read by position through JsonUtils, and opens the
 * drop-down; an empty list gives way to two default rows. Picking a row passes its raw object to
 * the drop-item listener, and the optional cancel view clears the text and is shown only while
 * text is present.
 */
package me.jiji.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import me.data.Common;

import util.geo.GPSCoordinate;
import util.misc.AsyncTaskTransit;
import util.misc.JsonUtils;
import util.misc.utils;
import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

public class NameAutoComplete extends AutoCompleteTextView
{
	MyAdatper 	mAdapter;
	/**
	 * Time the last request was sent, in milliseconds; zero lets the first call go out at once.
	 */
	long		mLastQueryTime;
	View 		mCancelView;
	/**
	 * When set, the request URL is this string followed by the encoded keyword; otherwise the
	 * built-in suggest path with category and location is used.
	 */
	String mApi = null;
	/** Queries the text as it stands once the second since the last query is over. */
	Runnable	mPendingQuery = new Runnable()
	{
		@Override
		public void run()
		{
			getData(getText().toString());
		}
	};
	
	public static final int CATEGORY_SCHOOL = 1;
	public static final int CATEGORY_COMPANY = 2;
	
	/**
	 * Sent as the category parameter of the built-in URL; ignored when mApi is set.
	 */
	int mCategory = CATEGORY_SCHOOL;
	public static interface OnDropItemClickListener
	{
		void onClick(View v, Object item);
	}

	public NameAutoComplete(Context context)
	{
		super(context);
		init(context);
	}

	public NameAutoComplete(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	
	
	public void setApi(String api){
		mApi = api;
	}
	
	public void setCategory(int category){
		mCategory = category;
	}
	
	public void setCancelView(View v)
	{
		mCancelView = v;	
		
		// Clearing the text fires afterTextChanged, which then hides this view.
		mCancelView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setText("");
			}
		});
		mCancelView.setVisibility(View.GONE);
	}

	private void init(Context context)
	{
		mAdapter = new MyAdatper(context);
		setAdapter(mAdapter);
		addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after)
			{
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				// Dropping the queued query on each change keeps at most one pending, and empty
				// text cancels it outright.
				removeCallbacks(mPendingQuery);
				if (TextUtils.isEmpty(s)) {
					if(mCancelView != null)
						mCancelView.setVisibility(View.GONE);
				} else {
					if(mCancelView != null)
						mCancelView.setVisibility(View.VISIBLE);
					// Every typed non-empty change asks for data; getData decides whether a request
					// is actually sent. A picked row's title is not a new query.
					if(!isPerformingCompletion())
						getData(s.toString());
				}
			}
		});
		// Filtering, and so the drop-down, may start after a single character.
		setThreshold(1);
		
		setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The raw row object, not the title string getItem returns, is kept and handed to
				// the listener.
				mSelectedItem = JsonUtils.getObject(mAdapter.mList, position);
				if(mDropItemClickListener != null)
					mDropItemClickListener.onClick(view, mSelectedItem);
				dismissDropDown();
			}
		});
		
	}
	
	public void setOnDropItemClickListener(OnDropItemClickListener l)
	{
		mDropItemClickListener = l;
	}
	
	private static final String[] emailSuffix = {
			"1@qq.com",
			"2@163.com",
			"@126.com",
			"@gmail.com",
			"@sina.com",
			"@hotmail.com",
			"@yahoo.cn",
			"@sohu.com",
			"@foxmail.com",
			"@139.com",
			"@yeah.net",
			"@vip.qq.com",
			"@vip.sina.com"
	};
	
	
	
	class MyAdatper extends BaseAdapter implements Filterable
	{
		private MyFilter mFilter;
		Object mList;
		private Context mContext;
		public MyAdatper(Context context)
		{
			mContext = context;
		}
		
		@Override
		public int getCount()
		{
			return mList == null ? 0  : JsonUtils.length(mList);
		}

		@Override
		public Object getItem(int position)
		{
			
			// This title string is what the field shows once a row is picked.
			return mList == null ? null : JsonUtils.getString(JsonUtils.getObject(mList, position), "title", "");
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Recycled rows are reused; only new ones get a TextView.
			if(convertView == null)
			{
				TextView tv = new TextView(mContext);
				tv.setTextColor(Color.BLACK);
				tv.setTextSize(20);
				convertView = tv;
			}
			
			TextView txt = (TextView)convertView;
			txt.setText(JsonUtils.getString(JsonUtils.getObject(mList, position), "title", ""));
			
			return txt;
		}

		@Override
		public Filter getFilter()
		{
			if(mFilter == null)
				mFilter = new MyFilter();
			return mFilter;
		}

		private class MyFilter extends Filter
		{

			@Override
			protected FilterResults performFiltering(CharSequence constraint)
			{
				FilterResults results = new FilterResults();
				// No local filtering: the list already comes matched from the server, so the whole
				// current mList is returned.
				results.values = mList;
				results.count = JsonUtils.length(mList);
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results)
			{
				if(results.count > 0)
					notifyDataSetChanged();
				else
					notifyDataSetInvalidated();
			}
		}

	}
	
	OnDropItemClickListener mDropItemClickListener;
	Object mSelectedItem;
	
	void getData(String keyword)
	{
		// At most one request per 1000 ms. A later keystroke waits for the rest of the second:
		// typing "ab" 300 ms after "a" sends "a" at once and "ab" 700 ms later.
		if(System.currentTimeMillis() - mLastQueryTime >= 1000)
		{
			// The timestamp is taken when the request is sent, not when the reply arrives.
			mLastQueryTime = System.currentTimeMillis();
			
			// The location is read on each request but only used in the built-in URL.
			GPSCoordinate coor =  Common.GetSingletonsInstance().mGPSService.getLocation();
			
			String url;
			if(TextUtils.isEmpty(mApi)){
				url = "/place/suggest.json?&auth_token="
						+ "&query="+utils.URLEncode(keyword)+"&category="+mCategory+"&lat="+coor.latitude+"&lng="+coor.longtitude;
			}else{
				url = mApi+utils.URLEncode(keyword);
			}
			
			
			Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi( url, new HttpManagerListener() {
				
				@Override
				public void httpUploadProgress(int current_pos, int total_size,
						AsyncTaskTransit transit) {
				}
				
				@Override
				public void httpFinished(HttpManager queue, HttpResult httpResult,
						AsyncTaskTransit transit, int state) {
					
					// A missing code reads as -100, so only replies with code 1 change the list;
					// otherwise the old list stays.
					if( JsonUtils.getInteger(httpResult.mJson, "code", -100) == 1)	{
						Object result = JsonUtils.getObject(httpResult.mJson, "result");
						mAdapter.mList = JsonUtils.getObject(result, "list");
						if(JsonUtils.length(mAdapter.mList) == 0){
							mAdapter.mList = generateDefaultData();
						}
						mAdapter.notifyDataSetChanged();
						
					
						// Opened directly because the server list arrives outside the filter's own
						// cycle.
						showDropDown();	
					}
					
				}
				
				@Override
				public void httpDownloadProgress(int current_pos, int total_size,
						AsyncTaskTransit transit) {
					
				}
			}, null, 0);
		}
		else
			postDelayed(mPendingQuery, 1000 - (System.currentTimeMillis() - mLastQueryTime));
	}
	
	
	Object mDefaultData;
	/**
	 * Built once and cached: two rows with ids -1 and -2 and fixed titles, shown when the server
	 * returns an empty list.
	 */
	Object generateDefaultData(){
		if(mDefaultData != null)
			return mDefaultData;
		
		Object ret = JsonUtils.New(true);
		
		Object obj = JsonUtils.New(false);
		JsonUtils.setInteger(obj, "id", -1);
		JsonUtils.setString(obj, "title", "无结果");
		JsonUtils.add(obj, ret);
		
		obj = JsonUtils.New(false);
		JsonUtils.setInteger(obj, "id", -2);
		JsonUtils.setString(obj, "title", "添加公司信息");
		JsonUtils.add(obj, ret);
		
		mDefaultData = ret;
		
		return mDefaultData;
	}
}
