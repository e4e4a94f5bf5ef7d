/*
 * Turns the subclass's API path and optional POST body into a one-task queue for ListData's
 * refresh and get-more operations. When the queue finishes, its JSON goes into the field ListData
 * reads for that operation. usePostRequest is asked anew for every queue, and the body is filled
 * per command.
 */
package me.data;

import java.util.Dictionary;
import java.util.Hashtable;

import util.network.APITask;
import util.task.TaskQueue;

/**
 * A list fetched from one API that the subclass names, by GET or by POST with a body it fills. A
 * get-more request adds ListData's paging keys to the query.
 */
public abstract class SingleApiList extends ListData
{
	/**
	 * command_id is REFRESH_OPERATION or GET_MORE_OPERATION.
	 */
	protected abstract StringBuffer getAPI( int command_id );

	protected abstract boolean usePostRequest();

	protected abstract void updatePostBody( Dictionary<String, Object> post_body, int command_id );

	@Override
	protected TaskQueue GenRefreshTaskChain()
	{
		return GenTaskChain( getAPI( REFRESH_OPERATION ), REFRESH_OPERATION );
	}

	@Override
	protected TaskQueue GenGetMoreTaskChain()
	{
		// AppendGetMoreKeyValues appends to this buffer, so getAPI should hand out a new
		// StringBuffer on each call, or the paging keys pile up across calls.
		StringBuffer api = getAPI( GET_MORE_OPERATION );
		AppendGetMoreKeyValues( api );
		return GenTaskChain( api, GET_MORE_OPERATION );
	}

	TaskQueue GenTaskChain( StringBuffer api, int command_id )
	{
		// Stays null for GET requests, and the APITask gets it as is.
		Dictionary<String, Object> body = null;
		if ( usePostRequest() )
		{
			body = new Hashtable<String, Object>();
			updatePostBody( body, command_id );
		}

		TaskQueue queue = new TaskQueue();
		// Slot 0 is where taskQueueFinished reads the result.
		queue.AddTask( 0, new APITask( Common.GetSingletonsInstance().mMultiTaskManager, api.toString(), body ) );
		return queue;
	}

	/**
	 * Login and logout of the list's own account reach every list.
	 */
	@Override
	protected boolean MessageHandler( String msg, int arg1, int error, Object[] params )
	{
		return true;
	}

	/**
	 * Hands the response to ListData: the refresh queue's goes to mRefreshJson, a get-more or
	 * preload queue's to mGetMoreJson.
	 */
	@Override
	public void taskQueueFinished( TaskQueue task, Object obj )
	{
		Object json = task.GetTask( 0 ).mResult.mJson;
		// The refresh slot is checked for null first, because it is empty when only a get-more is
		// running.
		if ( mTasks[LIST_OPERATION_REFRESH] != null && mTasks[LIST_OPERATION_REFRESH].task == task )
		{
			mRefreshJson = json;
		}
		else
		{
			mGetMoreJson = json;
		}
		// Both fields are set before the super call, so ListData finds them when it processes the
		// queue.
		super.taskQueueFinished( task, obj );
	}
}
