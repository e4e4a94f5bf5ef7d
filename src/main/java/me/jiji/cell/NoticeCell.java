/*
 * Shows a notification row. Unread rows show new up votes, down votes and replies, taken from the
 * thread or, for type "post", from the post. Read rows are gray on a transparent background with a
 * no-new-message label instead. Tapping marks the notice read on the server and in its json, then
 * opens the thread's detail screen.
 */
package me.jiji.cell;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.data.Common;
import me.jiji.JijiDetailActivity;
import me.jiji.R;

import util.misc.JsonUtils;

public class NoticeCell extends ListCell {
	// 名称
	TextView mContent;
	// 点赞的个数
	TextView mKarmaUp;
	// 减二的个数
	TextView mKarmaDown;
	// 评论的个数
	TextView mCommentCount;
	// 状态
	TextView mStatus;
	View mStatusLayout;

	// 背景色
	View mBgLayout;
	
	int mThreadID; // 主题ID
	int mNoticeID;
	
	Object mData;

	@Override
	public void SetData(int row, Object json, int cellPosition) {

		mData = json;
		
		String type = JsonUtils.getString(json, "type", "");
		
		// Counters start hidden, so a reused row shows only the counts above zero for the item now
		// bound.
		mKarmaDown.setVisibility(View.GONE);
		mKarmaUp.setVisibility(View.GONE);
		mCommentCount.setVisibility(View.GONE);

		// 内容
		mContent.setText(JsonUtils.getString(json, "title", ""));

		// 获取d对应的内容
		Object data = JsonUtils.getObject(json, "data");
		Object thread = JsonUtils.getObject(data, "thread");
		Object post = JsonUtils.getObject(data, "post");
		
		mNoticeID = JsonUtils.getInteger(json, "id", -1);
		
		// The thread id is kept for the tap; a missing thread gives 0.
		mThreadID = JsonUtils.getInteger(thread, "id", 0);
		
		
		if (JsonUtils.getInteger(json, "readed", 0) == 1) {
			mContent.setTextColor(0xff717172 );
			
			mBgLayout.setBackgroundResource(R.drawable.transparent_bg);
			mStatus.setVisibility(View.VISIBLE);
			mStatusLayout.setVisibility(View.GONE);
			mStatus.setText(R.string.no_new_msg);
			// A read notice keeps id -1, so a later tap sends no read request.
			mNoticeID = -1;
			
		} else {
			mContent.setTextColor(0xff000000 );
			
			mBgLayout.setBackgroundResource(R.drawable.content_blue_bg);
			
			mStatus.setVisibility(View.GONE);
			mStatusLayout.setVisibility(View.VISIBLE);
			
			// Counts come from the thread unless the type is "post".
			Object source = thread;
			

			if( type.equals("post")) {
				source = post;
			}
			
			// A missing or zero diff keeps the counter hidden; e.g. karma_up_diff 3 shows "3".
			int count = JsonUtils.getInteger(source,"karma_up_diff", 0);
			
			if( count > 0 ) {
				mKarmaUp.setVisibility(View.VISIBLE);
				mKarmaUp.setText(""+ count );
			}
			
			count = JsonUtils.getInteger(source, "karma_down_diff", 0);
			if( count > 0 ) {
				mKarmaDown.setVisibility(View.VISIBLE);
				mKarmaDown.setText(""+ count);
			}
			
			count = JsonUtils.getInteger(source, "post_count_diff", 0);
			
			if( count > 0 )
			{
				// Replies on a post and replies on a thread get different icons.
				if( type.equals("post")) {
					mCommentCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_msg_other, 0, 0, 0);
				}else {
					mCommentCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_msg, 0, 0, 0);
				}
				
				mCommentCount.setVisibility(View.VISIBLE);
				mCommentCount.setText(""+ count );
			} 

		}
		
	}

	@Override
	public View LoadView(ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View v = inflater.inflate(R.layout.cell_notice, null);
		mContent = (TextView) v.findViewById(R.id.tv_content);
		mKarmaUp = (TextView) v.findViewById(R.id.tv_up);
		mKarmaDown = (TextView) v.findViewById(R.id.tv_down);
		mCommentCount = (TextView) v.findViewById(R.id.tv_msg);

		mStatusLayout = v.findViewById(R.id.layout_status);
		mStatus = (TextView) v.findViewById(R.id.status);
		mBgLayout = v.findViewById(R.id.layout_bg);
		
		v.setTag(this);
		return v;
	}

	@Override
	public boolean onCellClick(View view, Object json) {
		
		// Uses the id from the last SetData, which is -1 when the notice was already read.
		setReadStatus(mNoticeID);
		
		// poi
		Object data = JsonUtils.getObject(json, "data");
		Object thread = JsonUtils.getObject(data, "thread");
		JijiDetailActivity.launch(view.getContext(), mThreadID,
				JsonUtils.getObject(thread,"poi").toString());
		return false;
	}

	@Override
	public boolean onCellLongClick(View view, Object json) {
		return false;
	}
	
	void setReadStatus(int id) {
		
		if( id < 0 ) {
			return;
		}
		
		String url = "/notification/read.json?&auth_token=&id=" + id;
		// Sent without a listener. The local json is marked read at once rather than on reply, so
		// the next bind draws the row as read.
		Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi(url, null, null, 0);
		JsonUtils.setInteger(mData, "readed", 1);
	}
}
