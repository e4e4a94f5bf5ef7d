/*
 * Fetches notifications by GET, always asking for 30 from offset 0, and reloads the list on
 * "clear" or "set_read" messages.
 */
package me.data;

import java.util.Dictionary;

public class NoticeData extends SingleApiList {

	@Override
	protected StringBuffer getAPI(int command_id) {
		return new StringBuffer("/notification/list.json?&auth_token=&start=0&length=30");
	}

	@Override
	protected boolean usePostRequest() {
		return false;
	}

	@Override
	protected void updatePostBody(Dictionary<String, Object> post_body,
			int command_id) {

	}

	@Override
	public void messageHandler(String message, int param1, int param2,
			Object params) {

		// Using its own hashCode as the caller seq means repeated messages during one refresh keep
		// a single waiting entry.
		if("clear".equals(message)) {
			Refresh(hashCode());
			
		} else if("set_read".equals(message)) {
			Refresh(hashCode());
		}
	}
}
