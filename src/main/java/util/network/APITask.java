/*
 * Runs one API call for a TaskQueue: Run submits the api and optional body through the manager,
 * blocks on the Future and maps the response to a status. Cancel may come from another thread, so
 * the future and the flag are volatile and each side checks what the other wrote.
 */
package util.network;

import java.util.Dictionary;
import java.util.concurrent.Future;

import util.misc.JsonUtils;

/**
 * One API request of a TaskQueue: a GET, or a POST when a body is given.
 */
public class APITask
{
	private APIManager mManager;
	private String mApi;
	private Dictionary<String, Object> mPostBody;
	private volatile Future<HttpResult> mFuture;
	private volatile boolean m_bCanceled = false;

	/**
	 * The response once the task has run; its mJson stays null on a failure.
	 */
	public HttpResult mResult = new HttpResult();

	public APITask( APIManager manager, String api )
	{
		this( manager, api, null );
	}

	public APITask( APIManager manager, String api, Dictionary<String, Object> postBody )
	{
		mManager = manager;
		mApi = api;
		mPostBody = postBody;
	}

	/**
	 * Runs the request through the manager's HttpManager and waits for it. Returns 1 on success,
	 * -1 on a network failure, otherwise the response's code (-100 when it has none).
	 */
	public int Run()
	{
		try
		{
			mFuture = mManager.Submit( mApi, mPostBody );
			// Cancel can run before mFuture is stored and so find nothing to cancel; rechecking
			// the flag here catches that case, get then throws and Run returns -1.
			if ( m_bCanceled )
				mFuture.cancel( true );
			mResult = mFuture.get();
		}
		catch ( Exception e )
		{
			mResult = new HttpResult();
		}
		return mResult.mJson == null ? -1 : JsonUtils.getInteger( mResult.mJson, "code", -100 );
	}

	public void Cancel()
	{
		m_bCanceled = true;
		Future<HttpResult> f = mFuture;
		if ( f != null )
			f.cancel( true );
	}
}
