/*
 * The single callback a TaskQueue makes once it has run and was not cleaned.
 */
package util.task;

/**
 * Told on the main thread when a queue has run; obj is the value given to start.
 */
public interface TaskQueueListener
{
	public void taskQueueFinished( TaskQueue task, Object obj );
}
