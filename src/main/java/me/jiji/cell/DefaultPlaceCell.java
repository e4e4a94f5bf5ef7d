/*
 * Shows a place's title in a list row. A tap sends the title and id to the listener as a
 * "set_location" request and consumes the click; long clicks are left unhandled.
 */
package me.jiji.cell;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.jiji.R;

import util.misc.JsonUtils;

public class DefaultPlaceCell extends ListCell {
	// 名称
	TextView mName;
	int mID;
	
	@Override
	public void SetData(int row,Object json,int cellPosition) {
		mName.setText(JsonUtils.getString(json, "title", ""));
		mID = JsonUtils.getInteger(json, "id", 0);
	}

	@Override
	public View LoadView(ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View v = inflater.inflate(R.layout.cell_default_place, null);
		mName = (TextView)v.findViewById(R.id.tv_name);
		v.setTag(this);
		return v;
	}

	@Override
	public boolean onCellClick(View view, Object json) {
		// Title and id are read from the tapped item's json, not from the bound fields. A missing
		// title gives "" and a missing id gives 0.
		Object[] p = {JsonUtils.getString(json, "title", ""),JsonUtils.getInteger(json, "id", 0)};
		mListener.Ask("set_location",p);
		return true;
	}

	@Override
	public boolean onCellLongClick(View view, Object json) {
		return false;
	}
	
}
