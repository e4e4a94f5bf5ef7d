/*
 * Base class for the activity tests. It starts one StubServer for the JVM and publishes its
 * address through the jiji.server system property. Before each test it sets a GPS fix, and after
 * each it clears process-wide singletons. HTTP replies come on other threads and their callbacks
 * are posted to the main thread, so the wait helpers idle Robolectric's main looper in a loop.
 * call and newPerson act on the server directly, while logIn also installs the person as the app's
 * account. A test usually logs in, builds data with call, builds an activity, then waits for a
 * view condition.
 */
package me.jiji;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import me.data.Common;
import server.StubServer;
import util.network.APIManager;

/**
 * Base of the job tests: one stub server for the run (the app's jiji.server points at it),
 * a location fix, and waiting for the HTTP threads by idling the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest
{
	/**
	 * Static, so it outlives each test class; the null check below starts it only once per JVM.
	 */
	protected static StubServer sServer;

	@BeforeClass
	public static void startServer() throws Exception
	{
		if ( sServer == null )
		{
			sServer = StubServer.start( 0 );
			// Set before any activity is built, so the app's requests go to this server.
			System.setProperty( "jiji.server", sServer.url() );
		}
	}

	@Before
	public void setUpLocation()
	{
		// The same coordinates that logIn gives new persons, so the app's position and the
		// server's person agree.
		setFix( 39.9990, 116.3260 );
	}

	/**
	 * Common, the shared detail header and the settings screen's flag are process-wide: the next
	 * test starts without them, as a new process would.
	 */
	@After
	public void forgetSingletons() throws Exception
	{
		// The static field instance is nulled through reflection, so the next
		// GetSingletonsInstance call builds a new Common.
		java.lang.reflect.Field f = Common.class.getDeclaredField( "instance" );
		f.setAccessible( true );
		f.set( null, null );
		MainActivity.mapHeader = null;
		SettingActivity.active = false;
	}

	/** Sets the device's last known fix, as the location service would see it. */
	protected static void setFix( double lat, double lng )
	{
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService( Context.LOCATION_SERVICE );
		Location l = new Location( LocationManager.GPS_PROVIDER );
		l.setLatitude( lat );
		l.setLongitude( lng );
		l.setTime( System.currentTimeMillis() );
		// Enables the GPS provider, which OnboardingTest's locationOff disables, before the fix is
		// delivered.
		shadowOf( lm ).setProviderEnabled( LocationManager.GPS_PROVIDER, true );
		shadowOf( lm ).simulateLocation( l );
	}

	/** Runs the main looper until the condition holds, or fails after ten seconds. */
	protected static void waitFor( String what, BooleanSupplier condition )
	{
		// Deadline of ten seconds of wall-clock time from the call.
		long deadline = System.currentTimeMillis() + 10000;
		while ( true )
		{
			// Idling comes before the check, so even an already-true condition runs pending
			// main-thread tasks once.
			shadowOf( Looper.getMainLooper() ).idle();
			if ( condition.getAsBoolean() )
				return;
			// Fails only after a check has returned false past the deadline, never before the
			// condition has been tried.
			assertTrue( "timed out waiting for " + what, System.currentTimeMillis() < deadline );
			// Gives the HTTP threads a chance to run between idles.
			Thread.yield();
		}
	}

	/** Runs the main looper until the app's API requests have ended and told their listeners. */
	@SuppressWarnings("unchecked")
	protected static void waitForRequests() throws Exception
	{
		java.lang.reflect.Field f = APIManager.class.getDeclaredField( "c_running" );
		f.setAccessible( true );
		// Holds the live map object, so requests added during the wait are also waited for.
		Map<?, Future<?>> running = (Map<?, Future<?>>) f.get( null );
		// An empty map makes allMatch true, so with no requests this returns after one idle.
		waitFor( "the requests", () -> running.values().stream().allMatch( Future::isDone ) );
		// A request can end before its listener's callback runs on the main thread, so one more
		// idle delivers it.
		shadowOf( Looper.getMainLooper() ).idle();
	}

	/** Runs the steps with the server out of reach, as with no network. */
	protected static void withoutServer( Runnable steps )
	{
		String server = System.getProperty( "jiji.server" );
		// Loopback port 1, where the steps' requests are expected to fail to connect.
		System.setProperty( "jiji.server", "http://127.0.0.1:1" );
		try
		{
			steps.run();
		}
		finally
		{
			// Restored in finally, so a failing assertion inside the steps does not cut later
			// tests off from the server.
			System.setProperty( "jiji.server", server );
		}
	}

	/** Builds and shows the activity that the given one started last. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next( Activity from, Class<T> expected )
	{
		// getNextStartedActivity consumes the intent, so each call moves to the next one started.
		Intent intent = shadowOf( from ).getNextStartedActivity();
		assertTrue( "expected " + expected.getSimpleName() + ", got " + intent, intent != null
				&& expected.getName().equals( intent.getComponent().getClassName() ) );
		// setup() runs create, start and resume, so the activity is on screen when returned.
		return (T) Robolectric.buildActivity( expected, intent ).setup().get();
	}

	/** Calls the stub server as another person would (GET; every endpoint takes query parameters). */
	protected static JSONObject call( String token, String pathAndQuery ) throws Exception
	{
		// Adds auth_token with '&' or '?' depending on the existing query; the token goes in as
		// is, and newPerson passes "" for the anonymous call.
		String url = sServer.url() + pathAndQuery + ( pathAndQuery.contains( "?" ) ? "&" : "?" ) + "auth_token=" + token;
		try ( java.io.InputStream in = new java.net.URL( url ).openStream() )
		{
			// The whole body is read as UTF-8 and parsed; a reply that is not a JSON object
			// throws.
			return new JSONObject( new String( in.readAllBytes(), "UTF-8" ) );
		}
	}

	/** Makes a person on the server, logged in at the given position; returns {token, person id, device token}. */
	protected static String[] newPerson( double lat, double lng ) throws Exception
	{
		// Makes an anonymous account first; its token and device token then log in at the given
		// position.
		JSONObject anonymous = call( "", "/auth/anonymous.json" ).getJSONObject( "result" );
		String device = anonymous.getString( "device_token" );
		JSONObject login = call( anonymous.getString( "auth_token" ), "/auth/login.json?device_token=" + device + "&lat=" + lat + "&lng=" + lng ).getJSONObject( "result" );
		// Callers rely on this order: [0] auth token, [1] person id, [2] device token.
		return new String[] { login.getString( "auth_token" ), login.getJSONObject( "person" ).getString( "person_id" ), device };
	}

	/** Logs the app's main account in as a new person at the default fix, as StartActivity does. */
	protected static String[] logIn() throws Exception
	{
		String[] p = newPerson( 39.9990, 116.3260 );
		Common c = Common.GetSingletonsInstance();
		// The account is moved from the anonymous one to this person and then reset with the same
		// token and id, both before any activity reads it.
		c.getAccount().loginAs( c.GetAnonymousAccount(), Long.parseLong( p[1] ), p[0], p[2] );
		c.getAccount().reset( p[0], Long.parseLong( p[1] ) );
		return p;
	}

	protected static String text( View root, int id )
	{
		return ( (TextView) root.findViewById( id ) ).getText().toString();
	}

	/** The text of the last toast (CustomToast puts it in its own view). */
	protected static String toast()
	{
		Toast t = ShadowToast.getLatestToast();
		// Null when no toast has been shown. Otherwise the text is read from the custom view's
		// textview, since the toast has no plain text.
		return t == null ? null : text( t.getView(), R.id.textview );
	}

	/** Taps the navigation bar's button in its container, left_layout or right_layout. */
	protected static void tapButtonIn( View layout )
	{
		( (ViewGroup) layout ).getChildAt( 0 ).performClick();
	}
}
