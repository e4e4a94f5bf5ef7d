/*
 * Requests the newest threads by POST. Latitude and longitude go into the post body only when a
 * location is known, and otherwise the request is sent without them.
 */
package me.data;

import java.util.Dictionary;

import util.geo.GPSCoordinate;

public class GlobalLatestJijiListData extends SingleApiList
{

	@Override
	protected StringBuffer getAPI( int command_id )
	{
		return new StringBuffer( "/thread/listNewest.json?" + "&auth_token=" );
	}

	@Override
	protected boolean usePostRequest()
	{
		return true;
	}

	@Override
	protected void updatePostBody( Dictionary<String, Object> post_body, int command_id )
	{
		GPSCoordinate coor = Common.GetSingletonsInstance().mGPSService.getLocation();
		
		if(coor != null)
		{
			post_body.put("lat", ""+coor.latitude);
			post_body.put("lng", ""+coor.longtitude);
		}
	}

}
