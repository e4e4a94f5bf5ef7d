/*
 * A TextView used as an in-layout toast: setMessage shows text and hides it 2500 ms later, while
 * setTextMsg shows text with no timer of its own.
 */
package me.jiji.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MQToast extends TextView {

	private Runnable mDisappear;
	
	public MQToast(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MQToast(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MQToast(Context context) {
		super(context);
	}
	
	public void setMessage(CharSequence msg)
	{
		setText(msg);
		setVisibility(VISIBLE);
		
		// Built once so removeCallbacks can find the same instance that was posted.
		if(mDisappear == null)
		{
			mDisappear = new Runnable() {
				
				@Override
				public void run() {
					setVisibility(GONE);
				}
			};
		}
		
		// restart the timer so an earlier message does not hide this one early
		removeCallbacks(mDisappear);
		postDelayed(mDisappear, 2500);
	}
	
	public void setMessage(int res)
	{
		setMessage(getContext().getResources().getText(res));
		
	}
	
	public void setTextMsg(String text){
		// A hide scheduled by an earlier setMessage still fires and hides this text.
		setVisibility(VISIBLE);
		setText(text);
	}
}
