/*
 * Holds the process-wide state. onCreate puts the instance and the file manager in static fields
 * that other code reads, then sets up the GPS service and the startup download. Onboarding
 * activities join a list through addActivity, and clearActivities finishes them all at once.
 * activateMe chains two requests: it waits for the unread-count refresh to report, then fetches
 * the person's info and stores it in Common.me on success.
 */
package me.app;

import android.app.Activity;
import android.app.Application;

import java.util.Vector;

import me.data.Common;
import me.data.Data;
import me.data.DataListener;

import util.fs.FileManager;
import util.geo.GPSService;
import util.misc.AsyncTaskTransit;
import util.misc.Calibrator;
import util.misc.JsonUtils;
import util.misc.SloganUtils;
import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

/**
 * The application: the process-wide context and file manager, and the activities of the
 * onboarding flow that are finished together.
 */
public class MyApplication extends Application
{
	/**
	 * Null until onCreate runs; getInstance returns it as it is.
	 */
	public static MyApplication	mInstance;
	public static FileManager	mFileManager;

	/**
	 * Entries stay until clearActivities, even after an activity has finished some other way.
	 */
	Vector<Activity>			mActivities	= new Vector<Activity>();

	public static MyApplication getInstance()
	{
		return mInstance;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set first: the file manager, GPSService and Common read the context through mInstance.
		mInstance = this;
		mFileManager = new FileManager( this );
		Common.GetSingletonsInstance().mGPSService = new GPSService( this );
		// Loading Calibrator here binds its clock to the main looper.
		Calibrator.init();
		SloganUtils.downloadSlogan();
	}

	public void addActivity( Activity activity )
	{
		mActivities.addElement( activity );
	}

	/**
	 * Finishes every activity registered through addActivity.
	 */
	public void clearActivities()
	{
		for ( Activity activity : mActivities )
		{
			activity.finish();
		}
		mActivities.removeAllElements();
	}

	/**
	 * Refreshes the unread counts and then the person, whose listeners (the home badge) read both.
	 */
	public static void activateMe()
	{
		final Common common = Common.GetSingletonsInstance();
		common.mMessageNumber.AddListener( new DataListener()
		{
			@Override
			public void DataEvent( Data data, int error, int op, String str_error, Object[] params )
			{
				// Removed on the first event, so each activateMe call fetches the person once,
				// whatever the count refresh returned.
				common.mMessageNumber.RemoveListener( this );
				common.mMultiTaskManager.InvokeGetApi( "/person/info.json?&auth_token=", new HttpManagerListener()
				{
					@Override
					public void httpUploadProgress( int current_pos, int total_size, AsyncTaskTransit transit )
					{
					}

					@Override
					public void httpFinished( HttpManager queue, HttpResult httpResult, AsyncTaskTransit transit, int state )
					{
						// Only a response whose code is 1 updates me; any other response is
						// dropped without a callback.
						if ( JsonUtils.getInteger( httpResult.mJson, "code", -100 ) == 1 )
						{
							common.me.setData( JsonUtils.getObject( httpResult.mJson, "result" ) );
						}
					}

					@Override
					public void httpDownloadProgress( int current_pos, int total_size, AsyncTaskTransit transit )
					{
					}
				}, null, 0 );
			}
		} );
		// The listener is added before this call, so the event from this refresh cannot be missed.
		common.mMessageNumber.refresh();
	}
}
