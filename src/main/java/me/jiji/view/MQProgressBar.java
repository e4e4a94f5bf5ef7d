/*
 * An ImageView whose drawable is an AnimationDrawable, run only while the view is VISIBLE and
 * stopped for INVISIBLE or GONE.
 */
package me.jiji.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MQProgressBar extends ImageView {

	private AnimationDrawable mDrawable;
	
	public MQProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MQProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MQProgressBar(Context context) {
		super(context);
	}
	
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		
		// Fetched and cached on the first call; the cast needs the drawable to be an
		// AnimationDrawable or null.
		if(mDrawable == null)
			mDrawable = (AnimationDrawable)getDrawable();
		
		if(mDrawable != null)
		{
			if(visibility == VISIBLE)
				mDrawable.start();
			else
				mDrawable.stop();
		}
	}
}
