/*
 * Callback contract for one request: upload and download progress as a position within a total
 * size, and httpFinished with the HttpManager, the result and a state; each call carries an
 * AsyncTaskTransit.
 */
package util.network;

import util.misc.AsyncTaskTransit;

/**
 * Callbacks of one API request, called on the main thread.
 */
public interface HttpManagerListener
{
	public void httpUploadProgress( int current_pos, int total_size, AsyncTaskTransit transit );

	/**
	 * state is 1 when a JSON body was read and -1 when the request failed.
	 */
	public void httpFinished( HttpManager queue, HttpResult httpResult, AsyncTaskTransit transit, int state );

	public void httpDownloadProgress( int current_pos, int total_size, AsyncTaskTransit transit );
}
