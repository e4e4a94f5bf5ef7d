/*
 * Requests the current account's hottest thread list by POST, adding the device's GPS latitude and
 * longitude to the body when a position is known.
 */
package me.data;

import java.util.Dictionary;

import util.geo.GPSCoordinate;

public class MyHottestJijiListData extends SingleApiList {

	@Override
	protected StringBuffer getAPI(int command_id) {
		return new StringBuffer("/thread/listMeHottest.json?&auth_token=");
	}

	@Override
	protected boolean usePostRequest() {
		return true;
	}

	@Override
	protected void updatePostBody(Dictionary<String, Object> post_body,
			int command_id) {
		// Without a location fix the body is sent with no lat or lng fields.
		GPSCoordinate coor = Common.GetSingletonsInstance().mGPSService.getLocation();
		if(coor!= null) {
			post_body.put("lat", "" + coor.latitude);
			post_body.put("lng", "" + coor.longtitude);
		}		
	}
}
