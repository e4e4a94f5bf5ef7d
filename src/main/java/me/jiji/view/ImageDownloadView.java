/*
 * Shows an image fetched by URL through DiscreteManagerUtils, falling back to a placeholder
 * resource, or to no bitmap, while none is ready. setImageUrl cancels the earlier request, starts
 * a new one with this view as listener and stores its handle in mHandle. DiscreteFinished applies
 * a result only when its handle matches mHandle, so replies to superseded requests are dropped. A
 * URL set before the first layout is requested with width -1, and the first onLayout then passes
 * the real size for that pending handle. m_bUsePlaceholder records whether the placeholder is
 * showing, so setPlaceholder replaces only that.
 */
package me.jiji.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import util.misc.DiscreteListener;
import util.misc.DiscreteManager;
import util.misc.DiscreteManagerUtils;

public class ImageDownloadView extends ImageView implements DiscreteListener
{
	private int        mHandle;
	private int        mPlaceholder;

	private int        mType;
	private String     mUrl;
	private boolean    m_bUsePlaceholder = true;
	private boolean m_bHaveWidth = false;
	private OnImageChangeListenner mChangeListener;
	public ImageDownloadView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public ImageDownloadView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ImageDownloadView(Context context)
	{
		super(context);
	}
	
	public void setOnImageChangeListenner(OnImageChangeListenner l) {
		mChangeListener = l;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {

		super.onLayout(changed, left, top, right, bottom);
		
		// Runs once, on the first layout; later size changes do not re-request.
		if ( !m_bHaveWidth) {
			m_bHaveWidth= true;
		
			// Only a pending request (nonzero handle) of a nonzero type is resized.
			if(mType != 0 && mHandle > 0)
			{
				int[] handleOut = new int[1];
				Bitmap img = DiscreteManagerUtils.WidthGenerated(mHandle, getWidth(), getHeight(), handleOut);
				// The handle may change here, and DiscreteFinished must compare against the new
				// one.
				mHandle = handleOut[0];			
				if( img == null){
					if( mPlaceholder > 0 )
						setImageResource(mPlaceholder);
					else
						setImageBitmap(null);
					m_bUsePlaceholder = true;
				}else{
					m_bUsePlaceholder = false;
					setImageBitmap( img );
				}
			}
		}
	}

	public void setPlaceholder(int res_id)
	{
		mPlaceholder = res_id;
		if( m_bUsePlaceholder )
		{
			if( mPlaceholder > 0 )
				setImageResource(mPlaceholder);
			else
				setImageBitmap(null);
		}
	}

	public String getUrl()
	{
		return mUrl;
	}

	public int getType()
	{
		return mType;
	}

	/**
	 * Exceptions from the framework draw are printed and swallowed instead of propagating out of
	 * the draw pass.
	 */
	protected void onDraw(Canvas canvas)
	{
		try{
			super.onDraw(canvas);
		}
		catch(Exception error)
		{
			error.printStackTrace();
		}
	}

	public void setImageUrl(String url, int type)
	{
		// The old handle is cancelled and zeroed before a new one is stored, so a late reply for
		// it cannot match.
		DiscreteManagerUtils.Cancel(mHandle);
		mHandle = 0;

		mType = type;
		m_bUsePlaceholder = true;
		mUrl = url;

		if(url != null)
		{
			int width = getWidth();
			
			// Before the first layout getWidth is not yet meaningful, so -1 is sent and onLayout
			// supplies the size later.
			if (m_bHaveWidth == false)
				width = -1;

			int[] handleOut = new int[1];
			Bitmap img = DiscreteManagerUtils.DownloadURL(url, width, getHeight(), type, this, null, handleOut);
			mHandle = handleOut[0];

			// No immediate bitmap: the placeholder stays until DiscreteFinished delivers one.
			if( img == null ){
				if( mPlaceholder > 0 )
					setImageResource(mPlaceholder);
				else
					setImageBitmap(null);
			}else{
				m_bUsePlaceholder = false;
				setImageBitmap( img );
			}
		}
		else
		{
			if( mPlaceholder > 0 )
				setImageResource(mPlaceholder);
			else
				setImageBitmap(null);
		}
	}
	
	@Override
	public void setImageBitmap(Bitmap bitmap) {
		// Placeholders set through setImageResource bypass this, so the listener only sees bitmap
		// changes, null included.
		if (mChangeListener != null)
			mChangeListener.onBitmapImageChanged(this, bitmap);
		super.setImageBitmap(bitmap);
	}

	@Override
	public void DiscreteFinished(DiscreteManager queue, Object data,
			int hDownload, Object param, int state) {
		if(hDownload == mHandle)
		{
			// A null result clears the handle but leaves the placeholder showing.
			mHandle = 0;

			if(data != null)
			{
				setImageBitmap((Bitmap)data);
				m_bUsePlaceholder = false;
			}
		}	
	}

	@Override
	public void queue_upload_progress(DiscreteManager queue, int hDownload,
			Object param, int current_pos, int total_size) {
	}

	@Override
	public void queue_download_progress(DiscreteManager queue, int hDownload,
			Object param, int current_pos, int total_size) {
	}
	
	public interface OnImageChangeListenner {
		void onBitmapImageChanged(ImageDownloadView view, Bitmap bitmap);
	}
}
