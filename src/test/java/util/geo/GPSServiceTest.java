/*
 * Drives the shared GPSService from Common's singleton, with fixes supplied through setFix, and
 * collects each fix a listener receives. A fix is handed on once; after that the service waits
 * until requestLocation, and the last fix is saved so that a new service starts from it.
 * Separately, with both providers off, the Hot tab's GPSAlertDialog must send the user to the
 * location settings.
 */
package util.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;

import me.app.MyApplication;
import me.data.Common;
import me.jiji.HomeActivity;
import me.jiji.JobTest;
import me.jiji.MainActivity;
import me.jiji.R;
import me.jiji.dialog.GPSAlertDialog;

public class GPSServiceTest extends JobTest
{
	/**
	 * A listener gets the fix, the service keeps and saves it and stops; the next fix comes
	 * only when asked. A later start begins at the saved position.
	 */
	@Test
	public void handsOnFixAndStops()
	{
		GPSService gps = Common.GetSingletonsInstance().mGPSService;
		List<double[]> fixes = new ArrayList<>();
		setFix( 40.0123, 116.4567 );
		// Records latitude, longtitude and error_code; each delivered fix here carries error_code
		// 1.
		gps.addListener( c -> fixes.add( new double[] { c.latitude, c.longtitude, c.error_code } ) );
		waitFor( "the fix", () -> fixes.size() == 1 );
		assertEquals( "[40.0123, 116.4567, 1.0]", Arrays.toString( fixes.get( 0 ) ) );

		setFix( 41.5, 117.5 );
		// Six seconds on the looper with a new fix pending still deliver nothing, proving the
		// service stopped after the first fix.
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 6 ) );
		assertEquals( 1, fixes.size() );
		gps.requestLocation();
		waitFor( "the asked fix", () -> fixes.size() == 2 );
		assertEquals( 41.5, gps.getLocation().latitude, 0 );

		// The fresh service is stopped at once, so the position it reports can only be the saved
		// one.
		GPSService later = new GPSService( MyApplication.mInstance );
		later.stop();
		assertEquals( 41.5, later.getLocation().latitude, 0 );
		assertEquals( 117.5, later.getLocation().longtitude, 0 );

		// a fix on the equator is handed on too
		setFix( 0, 9.5 );
		gps.requestLocation();
		waitFor( "the fix on the equator", () -> fixes.size() == 3 );
		assertEquals( 0, gps.getLocation().latitude, 0 );
	}

	/** With location off, choosing the Hot tab prompts; its button opens the location settings. */
	@Test
	public void alertOpensLocationSettings() throws Exception
	{
		logIn();
		LocationManager lm = (LocationManager) MyApplication.mInstance.getSystemService( Context.LOCATION_SERVICE );
		// Both providers are disabled, so location counts as off.
		shadowOf( lm ).setProviderEnabled( LocationManager.GPS_PROVIDER, false );
		shadowOf( lm ).setProviderEnabled( LocationManager.NETWORK_PROVIDER, false );
		Activity main = Robolectric.buildActivity( MainActivity.class ).setup().get();
		Activity home = next( main, HomeActivity.class );
		( (ViewPager) home.findViewById( R.id.viewpager ) ).setCurrentItem( 1 );
		assertTrue( ShadowDialog.getLatestDialog() instanceof GPSAlertDialog );
		ShadowDialog.getLatestDialog().findViewById( R.id.btn_ok ).performClick();
		assertEquals( Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf( home ).getNextStartedActivity().getAction() );
		// The OK button also dismisses the prompt.
		assertTrue( !ShadowDialog.getLatestDialog().isShowing() );
	}
}
