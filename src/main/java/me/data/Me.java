/*
 * Holds one JSON object and reports success to listeners each time it is set.
 */
package me.data;

public class Me extends Data {
	
	private Object json;
	public Object getData() {
		return json;
	}
	public void setData(Object dt) {
		json = dt;
		InvokeCallback(ERROR_SUCCESSFULL, 0, null, null);
	}

}
