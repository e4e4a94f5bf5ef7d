/*
 * Requests default place suggestions by GET for the category given at construction, with the
 * current GPS coordinates in the query string. auth_token and query are sent empty.
 */
package me.data;

import java.util.Dictionary;

import util.geo.GPSCoordinate;

public class DefaultPlaceListData extends SingleApiList
{
	int mCategory;
	public DefaultPlaceListData(int category)
	{
		mCategory = category;
	}

	@Override
	protected StringBuffer getAPI( int command_id )
	{
		// getLocation must return a coordinate here, because its fields are read directly.
		GPSCoordinate coor = Common.GetSingletonsInstance().mGPSService.getLocation();
		String url = "/place/defaultSuggest.json" + "?" +
				"&auth_token=" +
				"&query="+
				"&category="+mCategory+
				"&lat="+coor.latitude+
				"&lng="+coor.longtitude;
		return new StringBuffer(url);
	}

	@Override
	protected boolean usePostRequest()
	{
		return false;
	}

	@Override
	protected void updatePostBody( Dictionary<String, Object> post_body, int command_id )
	{
		
	}

}
