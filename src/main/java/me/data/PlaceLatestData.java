/*
 * Requests the newest recommendations for one place id by GET, with the id in the query string and
 * no body fields.
 */
package me.data;

import java.util.Dictionary;

public class PlaceLatestData extends SingleApiList {

	int 	mID;
	
	public PlaceLatestData(int id) {
		mID = id;
	}
	@Override
	protected StringBuffer getAPI(int command_id) {
		return new StringBuffer("/thread/listRecommendationNewest.json?&auth_token=&place_id="+mID);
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
