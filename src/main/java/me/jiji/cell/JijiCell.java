package me.jiji.cell;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.Hashtable;

import me.data.Common;
import me.jiji.JijiDetailActivity;
import me.jiji.R;
import me.jiji.view.ImageDownloadView;

import util.misc.AsyncTaskTransit;
import util.misc.JsonUtils;
import util.misc.utils;
import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

/**
 * 主页的列表
 *
 */
public class JijiCell extends ListCell implements View.OnClickListener{
	// 泡泡主体内容
	TextView mContent;
	// 时间
	TextView mTime;
	// 评论个数
	TextView mResponseCount;
	TextView mScore;
	// 点赞按钮
	ImageView mImgUp,mImgDown;
	ImageDownloadView mImgLogo;
	
	View mMainView;
	
	Object mData;
	
	int mID = 0; // 该泡泡的ID
	int mStatus = 3; // 1 已经点赞 2 已经反对 3 正常
	
	
	int mIndex = 0;
	
	/**
	 * karma_status defaults to 3 (no vote) when absent. post_count defaults to -1, and both -1 and
	 * 0 hide the reply count; post_count 5 shows "5条回复".
	 */
	@Override
	public void SetData(int row,Object json,int cellPosition) {
		
		mData = json;
		
		mID = JsonUtils.getInteger(json, "id", 0);

		mIndex = row;
		
		mStatus = JsonUtils.getInteger( json, "karma_status", 3 );
		
		mContent.setText(JsonUtils.getString(json, "content", ""));
		
		mTime.setText(utils.calcTime(JsonUtils.getLong(json, "created_at", 0)));
		
		int postCount = JsonUtils.getInteger(json, "post_count", -1);
		
		if(postCount>0)
		{
			mResponseCount.setVisibility(View.VISIBLE);
			
			mResponseCount.setText(postCount+"条回复");
		}
		else
		{
			mResponseCount.setVisibility(View.GONE);
		}
		
		// 设置点赞符号的信息
		setKarmaStatus( mStatus );
		
		mScore.setText("" + JsonUtils.getInteger(json, "karma", 0));
	}
	
	@Override
	public View LoadView(ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View v = inflater.inflate(R.layout.cell_home, null);
		mContent = (TextView)v.findViewById(R.id.tv_content);
		mTime = (TextView)v.findViewById(R.id.tv_time);
		mResponseCount = (TextView)v.findViewById(R.id.tv_comment_count);
		mScore = (TextView)v.findViewById(R.id.tv_score);
		mImgUp = (ImageView)v.findViewById(R.id.img_up);
		mImgDown = (ImageView)v.findViewById(R.id.img_down);
		mImgLogo = (ImageDownloadView)v.findViewById(R.id.img_logo);
		
		mImgUp.setOnClickListener(this);
		mImgDown.setOnClickListener(this);
		v.setTag(this);
		mMainView = v;
		return v;
	}

	/**
	 * The listener gets first say with {id, poi}. Only a Boolean true result stops the detail
	 * screen opening; null or false falls through. A non-Boolean result would throw on the cast.
	 * poi is "" when the item has none.
	 */
	@Override
	public boolean onCellClick(View view, Object json) {
		int id = JsonUtils.getInteger(json, "id",0 );
		String poi = "";
		if( JsonUtils.getObject(json, "poi") != null ) {
			poi = JsonUtils.getObject(json, "poi").toString();
		}
		if( mListener != null )
		{
			Object[] p = {id,poi};
			Object result = mListener.Ask("thread",p);
			if( result != null )
			{
				if( (Boolean)result ) return true;
			}
		} 
		JijiDetailActivity.launch(view.getContext(),JsonUtils.getInteger(json, "id",0 ), poi );
		return true;
	}

	/**
	 * No menu appears without a listener. Your own item offers delete, which sends {id, row};
	 * anyone else's offers report, which sends the id. A shown menu consumes the long click, so
	 * the row's click (opening the detail screen) doesn't follow it.
	 */
	@Override
	public boolean onCellLongClick(View view, Object json) {
		if( mListener != null )
		{
			if( JsonUtils.getInteger(json, "created_by_me", 0) == 1 )
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(view.getContext());
				alert.setItems(new String[] { "删除该叨叨" }, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							// mID and mIndex are read when the menu item is chosen, not when the
							// menu opens. If the cell is rebound to another row in between, the
							// new row's values are sent.
							Object[] param = { mID, mIndex };
							mListener.Ask( "delete", param );
						}
					}
				}).show();
			}
			else
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(view.getContext());
				alert.setItems(new String[] { "举报该叨叨" }, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							mListener.Ask( "report",mID );
						}
					}
				}).show();
			}
		}
		return mListener != null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_up:
			karma(true, v.getContext());
			break;
		case R.id.img_down:
			karma(false, v.getContext());
			break;
		}//end of switch
	}//end of onClick


	
	// 点赞
	void karma(boolean up, Context context) {
		// 没有点赞
		if (mStatus == 3) {

			String url;

			if (up) {
				url = "/thread/karmaUp.json";
				mStatus = 1;

				MobclickAgent.onEvent(context, "karma_up");

			} else {

				url = "/thread/karmaDown.json";
				mStatus = 2;

				MobclickAgent.onEvent(context, "karma_down");
			}

			// 更新状态图片
			setKarmaStatus(mStatus);

			url += "?&auth_token=";
			Hashtable<String, Object> body = new Hashtable<String, Object>();
			body.put( "thread_id", ""+mID );
			final Object data = mData;
			Common.GetSingletonsInstance().mMultiTaskManager.InvokePostApi(url,body,new HttpManagerListener() {
				
				@Override
				public void httpUploadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {
				}
				
				@Override
				public void httpFinished(HttpManager queue, HttpResult httpResult, AsyncTaskTransit transit, int state) {
					// The cell may show another row by now: the vote goes into the data of the row
					// it was cast on, and the cell shows it only while it still shows that row.
					if( JsonUtils.getInteger(httpResult.mJson, "code", -100) == 1 )
					{
						// SetData reads karma_status and karma from this same object, so writing
						// them here keeps the vote and the score when the row is rebound. The
						// score comes from result.thread.karma, with 0 when absent.
						JsonUtils.setInteger( data, "karma_status", up ? 1 : 2 );
						
						Object th = JsonUtils.getObject(JsonUtils.getObject(httpResult.mJson, "result"), "thread");
						JsonUtils.setInteger( data, "karma", JsonUtils.getInteger(th, "karma", 0) );
						if( mData == data )
						{
							mStatus = up ? 1 : 2;
							setKarmaStatus( mStatus );
							mScore.setText("" + JsonUtils.getInteger(th, "karma", 0));
						}
					}
					else if( mData == data )
					{
						// The vote wasn't recorded, so it may be cast again.
						mStatus = 3;
						setKarmaStatus( mStatus );
					}
				}
				
				@Override
				public void httpDownloadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {
				}
				
			}, null, 0);
		}
	}
	
	/**
	 * Both arrows are reset to gray first because a reused view may still show the previous row's
	 * vote. Any status other than 1 or 2 leaves both gray.
	 */
	void setKarmaStatus(final int status ) {
		
		mImgUp.setImageResource( R.drawable.arrow_up_gray );
		mImgDown.setImageResource( R.drawable.arrow_down_gray );
		
		switch (status) {
		case 1:
			mImgUp.setImageResource(R.drawable.arrow_up_red);
		break;
		case 2:
			mImgDown.setImageResource(R.drawable.arrow_down_green);
		break;
		}
	}
}
