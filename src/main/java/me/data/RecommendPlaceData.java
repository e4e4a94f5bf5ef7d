/*
 * Requests the place recommendation list by GET, with no extra query values or body fields.
 */
package me.data;

import java.util.Dictionary;

public class RecommendPlaceData extends SingleApiList {

	@Override
	protected StringBuffer getAPI(int command_id) {
		return new StringBuffer("/place/recommendationList.json?&auth_token=");
	}

	@Override
	protected boolean usePostRequest() {
		return false;
	}
	
	@Override
	protected void updatePostBody(Dictionary<String, Object> post_body,
			int command_id) {
	}

}
