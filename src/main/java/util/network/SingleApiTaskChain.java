/*
 * Builds a TaskQueue holding one GET of api as task 0, using the singleton's mMultiTaskManager.
 */
package util.network;

import me.data.Common;

import util.task.TaskQueue;

/**
 * A queue of one GET request, task id 0.
 */
public class SingleApiTaskChain extends TaskQueue
{
	public SingleApiTaskChain( String api )
	{
		AddTask( 0, new APITask( Common.GetSingletonsInstance().mMultiTaskManager, api ) );
	}
}
