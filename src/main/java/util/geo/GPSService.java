/*
 * Wraps a location client that delivers fixes to registered listeners and keeps the last position
 * across runs. The constructor sets high-accuracy mode with GPS, gcj02 coordinates, a 5-second
 * scan span and full addresses, loads the last saved latitude and longitude from default shared
 * preferences, and starts the client. Each fix updates the one shared GPSCoordinate, saves its
 * position, maps the client's result type to 1 or -100, notifies a copy of the listener list and
 * then stops the client. addListener and requestLocation start the client again for the next fix.
 */
package util.geo;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.Vector;

import me.app.MyApplication;

public class GPSService {
	
	/**
	 * One object is reused for every fix and returned by getLocation, so callers see later fixes
	 * written into it in place.
	 */
	GPSCoordinate locData = new GPSCoordinate();
    public MyLocationListenner myListener = new MyLocationListenner();
    
    LocationClient mLocClient;
    
    /**
     * A Vector, so adding and removing are synchronized; notification loops over a copy.
     */
    Vector<GPSListener> listeners = new Vector<GPSListener>();
    
    public GPSService(Context contenxt)
    {
    	super();
    	
    	mLocClient = new LocationClient(contenxt);
    	mLocClient.registerLocationListener(myListener);
       
    	LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("gcj02");
        
        
        option.setScanSpan(5000);//5s
        option.setAddrType("all");
    	mLocClient.setLocOption(option);
    	
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.mInstance);
    	// The "0" defaults give 0.0 before any fix has been saved; a stored value that is not a
    	// number would make parseDouble throw.
    	locData.latitude = Double.parseDouble(sp.getString("lat", "0"));
    	locData.longtitude = Double.parseDouble(sp.getString("lng", "0"));
    	
    	mLocClient.start();
    	
    }
    
    /**
     * Restarts the client if it is stopped, as it is after every delivered fix, before asking for
     * a new one.
     */
    public void requestLocation()
    {
    	if(mLocClient!=null)
    	{
    		if(!mLocClient.isStarted())
    			mLocClient.start();
    		
    		mLocClient.requestLocation();
    	}
    }
    
    public void stop()
    {
    	if(mLocClient!=null)
    		mLocClient.stop();
    }
    
    /**
     * Starts the client and requests a fix for every added listener; duplicates are kept and would
     * be notified twice.
     */
    public void addListener(GPSListener listener)
    {
    	listeners.addElement(listener);
    	
    	mLocClient.start();
    	mLocClient.requestLocation();
    }
    
    /**
     * Stops the client only when this call empties a non-empty list; removing an absent listener
     * from an empty list leaves the client running.
     */
    public void removeListener(GPSListener listener)
    {
    	int count = listeners.size();
    	
    	listeners.removeElement(listener);
    	
    	if(listeners.size()==0&&count>0)
    		mLocClient.stop();
    }
    
	public GPSCoordinate getLocation()
	{
		return locData;
	}
	
	/**
	 * True if either the GPS or the network provider is enabled; the location client is not
	 * involved.
	 */
	public static final boolean isOpen() {
        LocationManager locationManager = (LocationManager) MyApplication.mInstance
                .getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gps || network;
    }
	
	class MyLocationListenner implements BDLocationListener {


		@Override
		public void onReceiveLocation(BDLocation location) {
			 if (location == null)
		            return ;
			 
			 locData.latitude = location.getLatitude();
			 locData.longtitude = location.getLongitude();
			 locData.direction = 2;
			 locData.accuracy = location.getRadius();
			 locData.direction = location.getDerect();
			 locData.error_code = location.getLocType();
			 locData.addr =location.getAddrStr();
			 
			 SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.mInstance);
			 SharedPreferences.Editor editor = sp.edit();
			 editor.putString("lat", "" + locData.latitude);
			 editor.putString("lng", "" + locData.longtitude);
			 editor.commit();
			 
			 Log.d("jiji",String.format("before: lat: %f lon: %f type:%d",location.getLatitude(),location.getLongitude(),location.getLocType())+"addr="+locData.addr);
			 
			 // Zero coordinates are only logged as a warning; they are still saved and delivered.
			 if(locData.latitude==0||locData.longtitude==0)
				 Log.w("jiji",String.format("before: lat: %f lon: %f type:%d",location.getLatitude(),location.getLongitude(),location.getLocType()));
			 
			
			 // Types 61, 65, 66 and 161 count as success (1); 62, 63, 67, 68 and any other type
			 // count as failure (-100). For example, type 62 replaces the raw type stored above
			 // with -100.
			 int type = location.getLocType();
			 //62和63都为失败
			    if(type==61){
			    	locData.error_code=1;
			    }
			    else if(type==62){
			    	locData.error_code=-100;
			    }
			    else if(type==63){
			    	locData.error_code=-100;
			    }
			    else if (type==65){
			    	locData.error_code=1;
			    }
			    else if (type==66){
			    	locData.error_code=1;
			    }
			    else if (type==67){
			    	locData.error_code=-100;
			    }
			    else if (type==68){
			    	locData.error_code=-100;
			    }
			    else if (type==161){
			    	locData.error_code=1;
			    }
			    else{
			    	locData.error_code=-100;
			    }
			    
			    // Listeners are notified from a copy, so one may remove itself inside GPSChanged
			    // without disturbing the loop.
			    Vector<GPSListener> temp = new Vector<GPSListener>();
			    temp.addAll(listeners);
			    
			    for(GPSListener listener:temp)
			    {
			    	listener.GPSChanged(locData);
			    }
			    
			    temp.removeAllElements();
			    // Stops the client after each delivery, so updates do not keep arriving at the
			    // 5-second scan span on their own.
			    stop();
		}


		@Override
		public void onReceivePoi(BDLocation poiLocation) {
			
		}
	
	}
}
