/*
 * Loads its value from the cache file at construction. refresh then starts the task chain the
 * subclass builds, and taskQueueFinished stores the result, rewrites the cache and notifies the
 * listeners. mTask doubles as the busy flag; it is cleared when the queue finishes or the object
 * is recycled.
 */
package me.data;

import android.text.TextUtils;

import me.app.MyApplication;

import util.misc.JsonUtils;
import util.network.SingleApiTaskChain;
import util.task.TaskQueue;
import util.task.TaskQueueListener;

/**
 * A data object holding one JSON value: the result of the queue from refresh_operation, kept in
 * the file named by getCacheFileKey when that is not empty.
 */
public abstract class SimpleData extends Data implements TaskQueueListener
{
	protected Object			data;
	SingleApiTaskChain		mTask;

	public SimpleData()
	{
		// Runs during construction, before the subclass's own fields are initialised, so the key
		// may depend only on what the subclass has before then.
		String key = getCacheFileKey();
		if ( !TextUtils.isEmpty( key ) )
			data = JsonUtils.Parse( MyApplication.mFileManager.ReadStringFormFile( key ) );
	}

	public Object getData()
	{
		return data;
	}

	protected abstract String getCacheFileKey();

	protected abstract SingleApiTaskChain refresh_operation();

	/**
	 * Fetches the value unless a fetch is running. On success the response's result becomes data.
	 * Listeners are told either way, with the queue's error code.
	 */
	public void refresh()
	{
		// A refresh requested while another runs is ignored, and its caller gets no separate
		// callback.
		if ( mTask == null )
		{
			mTask = refresh_operation();
			mTask.start( null );
			mTask.mListener = this;
		}
	}

	@Override
	public void taskQueueFinished( TaskQueue task, Object obj )
	{
		// Cleared first, so a listener called below can start a new refresh.
		mTask = null;
		Object json = task.GetTask( 0 ).mResult.mJson;
		int err = task.GetError();
		if ( err == ERROR_SUCCESSFULL )
		{
			// On failure, data keeps the cached or previous value.
			data = JsonUtils.getObject( json, "result" );
			String key = getCacheFileKey();
			if ( !TextUtils.isEmpty( key ) )
				MyApplication.mFileManager.WriteStringToFile( key, JsonUtils.Encode( data ) );
		}
		InvokeCallback( err, 0, JsonUtils.GetError( json, err ), null );
	}

	@Override
	public void recyle()
	{
		if ( mTask != null )
		{
			mTask.clean();
			mTask = null;
		}
		super.recyle();
	}
}
