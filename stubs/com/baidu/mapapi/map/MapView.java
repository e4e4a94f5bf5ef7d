// Stand-in for the Baidu map SDK (map renderer): a plain View in a solid placeholder colour that
// keeps its controller's centre and its overlay list; no map tiles are drawn.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View
{
	private final MapController mController = new MapController();
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();

	public MapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setBackgroundColor(0xFFE8E4D8);
	}

	public MapController getController()
	{
		return mController;
	}

	/**
	 * Null until the controller's setCenter runs, whereas the SDK's map always has a centre.
	 */
	public GeoPoint getMapCenter()
	{
		return mController.mCenter;
	}

	public List<Overlay> getOverlays()
	{
		return mOverlays;
	}

	public void refresh()
	{
		invalidate();
	}

	public void setBuiltInZoomControls(boolean on)
	{
	}

	public void onResume()
	{
	}

	public void onPause()
	{
	}

	/** There is no native map to release. */
	public void destroy()
	{
	}
}
