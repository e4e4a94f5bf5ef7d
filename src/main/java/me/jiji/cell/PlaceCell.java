/*
 * Shows a place's title with a lock icon when the place is closed. A tap opens the recommendation
 * screen for that place and consumes the click.
 */
package me.jiji.cell;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import me.jiji.JijiRecommendActivity;
import me.jiji.R;

import util.misc.JsonUtils;

public class PlaceCell extends ListCell {
	// 名称
	TextView mName;
	
	ImageView mImgLock;
	
	int mID;
	
	@Override
	public void SetData(int row,Object json,int cellPosition) {
		mName.setText(JsonUtils.getString(json, "title", ""));
		mID = JsonUtils.getInteger(json, "id", 0);
		
		// Closed == 1 shows the lock. Otherwise INVISIBLE hides it but keeps its layout space.
		if( JsonUtils.getInteger(json, "closed", 0 ) == 1 )
		{
			mImgLock.setVisibility(View.VISIBLE);
		}
		else
		{
			mImgLock.setVisibility(View.INVISIBLE);
			
		}
	}

	@Override
	public View LoadView(ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View v = inflater.inflate(R.layout.cell_place, null);
		mName = (TextView)v.findViewById(R.id.tv_name);
		mImgLock = (ImageView)v.findViewById(R.id.img_lock);
		v.setTag(this);
		return v;
	}

	@Override
	public boolean onCellClick(View view, Object json) {
		// The id and title come from the fields set in SetData. The type is read from the json and
		// defaults to "location" when absent.
		JijiRecommendActivity.launch(view.getContext(), mID, mName.getText().toString(),JsonUtils.getString(json, "type", "location"));
		return true;
	}

	@Override
	public boolean onCellLongClick(View view, Object json) {
		return false;
	}

	
}
