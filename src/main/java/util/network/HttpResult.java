package util.network;

/**
 * Result of one API request.
 */
public class HttpResult
{
	/**
	 * The parsed response body, or null when the request failed or the body was no JSON.
	 */
	public Object mJson;
}
