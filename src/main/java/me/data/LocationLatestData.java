/*
 * Requests the newest threads for one location id by GET, with the id in the query string and no
 * body fields.
 */
package me.data;

import java.util.Dictionary;

public class LocationLatestData extends SingleApiList {

	int 	mID;
	
	public LocationLatestData(int id) {
		mID = id;
	}
	@Override
	protected StringBuffer getAPI(int command_id) {
		return new StringBuffer("/thread/listLocationNewest.json?&auth_token=&location_id="+mID);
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
