/*
 * Requests the hottest threads for one location id by GET, with the id in the query string and no
 * body fields.
 */
package me.data;

import java.util.Dictionary;

public class LocationHotData extends SingleApiList {

	int 	mID;
	
	public LocationHotData(int id) {
		mID = id;
	}
	@Override
	protected StringBuffer getAPI(int command_id) {
		return new StringBuffer("/thread/listLocationHottest.json?&auth_token=&location_id="+mID);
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
