/*
 * Runs its APITasks one by one on a shared worker and posts the outcome to the main looper, where
 * the status is stored for GetError before the listener is called. clean sets the flag both
 * threads check and cancels every task. Tasks are added before start, as the worker walks the
 * TreeMap without locking.
 */
package util.task;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import util.network.APITask;

/**
 * Runs its tasks one after another in the order of their ids on a background thread, stopping at
 * the first failure, then tells mListener on the main thread. A cleaned queue tells nobody.
 */
public class TaskQueue
{
	/**
	 * Shared by all queues; a cached pool gives each started queue its own thread, so queues run
	 * side by side while the tasks within one stay serial.
	 */
	private static final ExecutorService c_executor = Executors.newCachedThreadPool( new ThreadFactory()
	{
		@Override
		public Thread newThread( Runnable r )
		{
			Thread t = new Thread( r, "task-queue" );
			t.setDaemon( true );
			return t;
		}
	} );

	/**
	 * Set after start is fine: it is read only when the queue has finished.
	 */
	public TaskQueueListener mListener;

	/**
	 * Sorted by id, so ids added as 0, 2, 1 run as 0, 1, 2; adding an existing id replaces that
	 * task.
	 */
	private Map<Integer, APITask> mTasks = new TreeMap<Integer, APITask>();
	private volatile boolean m_bCleaned = false;
	private int mError = 0;

	public void AddTask( int id, APITask task )
	{
		mTasks.put( id, task );
	}

	public APITask GetTask( int id )
	{
		return mTasks.get( id );
	}

	/**
	 * param comes back as the obj of taskQueueFinished.
	 */
	public void start( final Object param )
	{
		final Handler main = new Handler( Looper.getMainLooper() );
		c_executor.execute( new Runnable()
		{
			@Override
			public void run()
			{
				// Starts at 1 so an empty queue reports success.
				int error = 1;
				for ( APITask t : mTasks.values() )
				{
					if ( m_bCleaned )
						return;
					error = t.Run();
					if ( error != 1 )
						break;
				}
				final int result = error;
				main.post( new Runnable()
				{
					@Override
					public void run()
					{
						mError = result;
						// clean can happen after the post and before this runs, so the flag is
						// checked again here.
						if ( !m_bCleaned && mListener != null )
							mListener.taskQueueFinished( TaskQueue.this, param );
					}
				} );
			}
		} );
	}

	/**
	 * 1 on success, -1 on a network failure, otherwise the code of the failed task's response.
	 */
	public int GetError()
	{
		return mError;
	}

	/**
	 * Cancels the running task; the listener is not told.
	 */
	public void clean()
	{
		m_bCleaned = true;
		for ( APITask t : mTasks.values() )
			t.Cancel();
	}
}
