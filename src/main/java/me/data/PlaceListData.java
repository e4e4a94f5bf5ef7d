/*
 * Requests default place suggestions by GET, with an empty query and the current GPS latitude and
 * longitude in the URL rather than in a post body.
 */
package me.data;

import java.util.Dictionary;

import util.geo.GPSCoordinate;

public class PlaceListData extends SingleApiList {

	@Override
	protected StringBuffer getAPI(int command_id) {
		GPSCoordinate coor = Common.GetSingletonsInstance().mGPSService.getLocation();
		String url = "/place/defaultVoyeurSuggest.json?&auth_token=&query=&lat="+coor.latitude+"&lng="+coor.longtitude;
		return new StringBuffer( url);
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
