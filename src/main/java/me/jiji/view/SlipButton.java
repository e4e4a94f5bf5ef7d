package me.jiji.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch. A tap flips it and tells the OnChangedListener; setCheck changes it silently.
 */
public class SlipButton extends View {

	public interface OnChangedListener {
		void OnChanged(boolean CheckState);
	}

	boolean mChecked;
	OnChangedListener mListener;
	Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	RectF mRect = new RectF();

	public SlipButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public void setCheck(boolean check) {
		mChecked = check;
		invalidate();
	}

	public void SetOnChangedListener(OnChangedListener listener) {
		mListener = listener;
	}

	@Override
	public boolean performClick() {
		mChecked = !mChecked;
		invalidate();
		if (mListener != null) {
			mListener.OnChanged(mChecked);
		}
		return super.performClick();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
				resolveSize((int) (30 * density), heightMeasureSpec));
	}

	/**
	 * A green track with the knob on the right when on, a grey one with the knob on the left
	 * when off.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight(), r = h / 2;
		mPaint.setColor(mChecked ? 0xff4cbb5c : 0xffc8c8c8);
		mRect.set(0, 0, w, h);
		canvas.drawRoundRect(mRect, r, r, mPaint);
		mPaint.setColor(0xffffffff);
		canvas.drawCircle(mChecked ? w - r : r, r, r - 2, mPaint);
	}
}
