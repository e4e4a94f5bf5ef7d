/*
 * Wraps a fixed pool of maxParallel threads; Execute hands a request to the pool, which queues it
 * until a thread is free.
 */
package util.network;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs at most maxParallel requests at once; the rest wait in order.
 */
public class HttpManager
{
	private ExecutorService mExecutor;

	public HttpManager( int maxParallel )
	{
		mExecutor = Executors.newFixedThreadPool( maxParallel, new ThreadFactory()
		{
			@Override
			public Thread newThread( Runnable r )
			{
				Thread t = new Thread( r, "http" );
				// Daemon threads never keep the process alive.
				t.setDaemon( true );
				return t;
			}
		} );
	}

	void Execute( Runnable request )
	{
		mExecutor.execute( request );
	}
}
