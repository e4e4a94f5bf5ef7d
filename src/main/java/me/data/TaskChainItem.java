/*
 * A plain holder. SingleApiList compares the task in ListData's refresh slot by identity.
 */
package me.data;

import java.util.Vector;

import util.task.TaskQueue;

/**
 * One running operation of a list: its queue and the sequence numbers of the callers waiting on
 * it.
 */
public class TaskChainItem
{
	public TaskQueue		task;
	public Vector<Integer>	mEnvironment	= new Vector<Integer>();
}
