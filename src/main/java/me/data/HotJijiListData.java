/*
 * Requests the hottest nearby threads by GET, appending the current latitude and longitude to the
 * query string after an empty auth_token.
 */
package me.data;

import java.util.Dictionary;

import util.geo.GPSCoordinate;

public class HotJijiListData extends SingleApiList
{

	@Override
	protected StringBuffer getAPI( int command_id )
	{
		StringBuffer sb = new StringBuffer( "/thread/listNearbyHottest.json?" + "&auth_token=" );
		// The coordinate's fields are read directly, so a location must be available when the URL
		// is built.
		GPSCoordinate coor = Common.GetSingletonsInstance().mGPSService.getLocation();
		sb.append( "&lat=" ).append( coor.latitude ).append( "&lng=" ).append( coor.longtitude );

		return sb;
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
