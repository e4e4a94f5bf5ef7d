package util.misc;

/**
 * Caller's value handed back with the callbacks of a request.
 */
public class AsyncTaskTransit
{
}
