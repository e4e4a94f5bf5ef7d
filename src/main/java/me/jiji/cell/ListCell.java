/*
 * Base for list rows. An adapter calls LoadView to build a row and SetData to bind a json item to
 * it. It routes taps and long taps to the click methods, where true means handled. Subclasses
 * reach the adapter through mListener.
 */
package me.jiji.cell;

import android.view.View;
import android.view.ViewGroup;

import me.jiji.adapter.AdatperListener;

public abstract class ListCell {
	public static final int CELL_POSITION_ONLY_ONE = 0;
	public static final int CELL_POSITION_FIRST = 1;
	public static final int CELL_POSITION_MIDDLE = 2;
	public static final int CELL_POSITION_LAST = 3;
	public AdatperListener mListener;
	public abstract void SetData(int index,Object json,int cellPosition);
	public abstract View LoadView(ViewGroup parent);
	/**
	 * 
	 * @return true 表示处理了，不需要其他组件去处理
	 */
	public abstract boolean onCellClick(View view , Object json);
	/**
	 * 
	 * @return true 表示处理了，不需要其他组件去处理
	 */
	public abstract boolean onCellLongClick(View view , Object json);
	
	/**
	 * The position is ignored; subclasses can override this to build different views per position.
	 */
	public View LoadView(ViewGroup parent,int position){
		return LoadView(parent);
	}
}
