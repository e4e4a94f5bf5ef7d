/*
 * Binds a comment row: avatar, text, relative time, floor and score, with up and down vote arrows.
 * LoadView must run before SetData, because SetData writes into the views LoadView finds. A vote
 * is drawn at once and sent as a POST; the reply then keeps it or resets it. The result is written
 * into the comment's own json, so rebinding that json shows it. A long click offers delete for the
 * user's own comment and report for anyone else's, both passed to the listener.
 */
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
import me.jiji.R;
import me.jiji.view.RoundIconView;

import util.misc.AsyncTaskTransit;
import util.misc.JsonUtils;
import util.misc.utils;
import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

public class JijiCommentCell extends ListCell implements View.OnClickListener {
	// 圆形头像
	RoundIconView mImgLogo;
	// 泡泡主体内容
	TextView mContent;
	// 时间
	TextView mTime;
	// 楼层个数
	TextView mFloor;
	// 评分
	TextView mScore;
	// 点赞按钮
	ImageView mImgUp,mImgDown;

	int mID; // 该评论的ID
	int mStatus = 3; // 1 已经点赞 2 已经反对 3 正常
	/**
	 * Row index from the last SetData, sent with a delete request so the listener knows which row
	 * to drop.
	 */
	int mIndex = 0;
	
	/**
	 * Json object from the last SetData. The vote callback compares it by identity with the object
	 * it captured, to tell whether the cell still shows the same comment.
	 */
	Object mData;
	
	@Override
	public void SetData(int row,Object json,int cellPosition) {
		mData = json;
		String logo = JsonUtils.getString(json, "avatar",null);
		mImgLogo.setImageUrl(logo,2);
		mID = JsonUtils.getInteger(json, "id", 0);
		mIndex = row;
		// A missing karma_status counts as 3 (no vote), so the arrows stay active.
		mStatus = JsonUtils.getInteger(json, "karma_status", 3);
		
		setKarmaStatus( mStatus );
		
		mContent.setText(JsonUtils.getString(json, "content", ""));
		mTime.setText(utils.calcTime(JsonUtils.getLong(json, "created_at", 0)));
		
		// A missing floor is shown as "1楼".
		int floor = JsonUtils.getInteger(json, "floor", 1);
		mFloor.setText(floor+"楼");
		
		if( JsonUtils.getInteger(json, "created_by_me",0) == 1 )
		{
		}
		
		mScore.setText("" + JsonUtils.getInteger(json, "karma", 0));
	}

	@Override
	public View LoadView(ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View v = inflater.inflate(R.layout.cell_comment, null);
		mContent = (TextView) v.findViewById(R.id.tv_content);
		mTime = (TextView) v.findViewById(R.id.tv_time);
		mFloor = (TextView) v.findViewById(R.id.tv_floor);
		mScore = (TextView) v.findViewById(R.id.tv_score);
		mImgUp = (ImageView)v.findViewById(R.id.img_up);
		mImgDown = (ImageView)v.findViewById(R.id.img_down);
		mImgLogo = (RoundIconView) v.findViewById(R.id.img_logo);

		mImgUp.setOnClickListener(this);
		mImgDown.setOnClickListener(this);
		v.setTag(this);
		return v;
	}

	@Override
	public boolean onCellClick(View view, Object json) {
		// Taps on a comment body are not handled here and are left to other components.
		return false;
	}

	@Override
	public boolean onCellLongClick(View view, Object json) {
		if( JsonUtils.getInteger(json, "created_by_me", 0) == 1 )
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(view.getContext());
			alert.setItems(new String[] { "删除该评论" }, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						// mID and mIndex are read when the menu item is chosen, so they belong to
						// whatever comment the cell is bound to at that moment.
						Object[] param = { mID, mIndex };
						mListener.Ask( "delete", param );
					}
				}
			}).show();
		}
		else
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(view.getContext());
			alert.setItems(new String[] { "举报该评论" }, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						mListener.Ask( "report",mID );
					}
				}
			}).show();
		}
		// Returns false even after a menu is shown, so the long click is not marked as handled.
		return false;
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
		// The delete button carries its own tags: tag_me holds the created-by-me flag and
		// tag_index the row. This path uses those tags instead of mIndex.
		case R.id.delete:
			int createdByMe = (Integer)v.getTag(R.id.tag_me);
			if( createdByMe == 1 )
			{
				Object[] param = { mID, v.getTag(R.id.tag_index) };
				mListener.Ask( "delete", param );
			}
			else
			{
				mListener.Ask( "report",mID );
			}
			break;
		}
	}
	
	// 点赞
	void karma(boolean up, Context context) {
		// 没有点赞
		if (mStatus == 3) {

			String url;

			// The status is set to 1 or 2 before the request goes out. Further taps on either
			// arrow therefore do nothing until a failed reply resets it to 3.
			if (up) {
				url = "/post/karmaUp.json";
				mStatus = 1;

				MobclickAgent.onEvent(context, "post_up");

			} else {

				url = "/post/karmaDown.json";
				mStatus = 2;

				MobclickAgent.onEvent(context, "post_down");
			}

			// 更新状态图片
			setKarmaStatus(mStatus);

			url += "?&auth_token=";
			Hashtable<String, Object> body = new Hashtable<String, Object>();
			// The id is sent as a string, e.g. 42 becomes "42".
			body.put( "post_id", ""+mID );
			// Captured so the reply updates this comment's data even if the cell has been rebound
			// to another comment meanwhile.
			final Object data = mData;
			Common.GetSingletonsInstance().mMultiTaskManager.InvokePostApi(url,body,new HttpManagerListener() {
				
				@Override
				public void httpUploadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {
				}
				
				@Override
				public void httpFinished(HttpManager queue, HttpResult httpResult, AsyncTaskTransit transit, int state) {
					// The cell may show another comment by now: the vote goes into the data of the
					// comment it was cast on, and the cell shows it only while it still shows that one.
					if( JsonUtils.getInteger(httpResult.mJson, "code", -100) == 1 )
					{
						// The score comes from result.post.karma; it and karma_status are written
						// back into the comment's data so that a rebind keeps the vote and the score.
						Object post = JsonUtils.getObject(JsonUtils.getObject(httpResult.mJson, "result"), "post");
						JsonUtils.setInteger(data, "karma", JsonUtils.getInteger(post, "karma", 0));

						JsonUtils.setInteger(data, "karma_status", up ? 1 : 2);
						if( mData == data )
						{
							mStatus = up ? 1 : 2;
							setKarmaStatus( mStatus );
							mScore.setText("" + JsonUtils.getInteger(post, "karma", 0));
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
	 * Both arrows are reset to gray first. Status 1 turns the up arrow red and 2 turns the down
	 * arrow green; 3 or any other value leaves both gray.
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
