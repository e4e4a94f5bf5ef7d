/*
 * Drives the app as a user would under Robolectric: each step clicks a button, takes the activity
 * it started from the shadow application, builds it with the started intent, gives it three
 * seconds of wall time, and prints the visible texts of its view tree on one line. It asserts
 * nothing.
 */
package me.jiji;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The README's start command (not part of the test run): launches MainActivity against the stub
 * server as a first run, signs up, then starts again logged in, printing each screen it opens.
 */
public class AppStart extends JobTest
{
	@Test
	public void start()
	{
		Activity main = Robolectric.buildActivity( MainActivity.class ).setup().get();
		Activity screen = show( main );
		screen.findViewById( R.id.btn_start ).performClick();
		// show needs a pending intent, so wait until the start click has produced one.
		waitFor( "the identity screen", () -> shadowOf( RuntimeEnvironment.getApplication() ).peekNextStartedActivity() != null );
		screen = show( screen );
		screen.findViewById( R.id.btn_student ).performClick();
		show( screen );
		show( Robolectric.buildActivity( MainActivity.class ).setup().get() );
	}

	/** Opens the screen that the given one started, lets its requests finish and prints it. */
	private static Activity show( Activity from )
	{
		// getNextStartedActivity removes the intent, so each started screen is opened once.
		Intent intent = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity();
		Activity screen;
		try
		{
			screen = Robolectric.buildActivity( Class.forName( intent.getComponent().getClassName() ).asSubclass( Activity.class ), intent ).setup().get();
		}
		catch ( ClassNotFoundException e )
		{
			throw new RuntimeException( e );
		}
		// Repeats waitFor with an always-true condition until three seconds of wall time pass,
		// giving the screen's requests time to finish.
		long end = System.currentTimeMillis() + 3000;
		while ( System.currentTimeMillis() < end )
			waitFor( "the screen", () -> true );
		StringBuilder texts = new StringBuilder();
		collect( screen.getWindow().getDecorView(), texts );
		System.out.println( "== " + screen.getClass().getSimpleName() + ":" + texts );
		return screen;
	}

	private static void collect( View v, StringBuilder texts )
	{
		// A hidden view's whole subtree is skipped, so only what a user sees is printed.
		if ( v.getVisibility() != View.VISIBLE )
			return;
		// Empty texts are left out and newlines become spaces, keeping each screen on one printed
		// line.
		if ( v instanceof TextView && ( (TextView) v ).getText().length() > 0 )
			texts.append( " [" ).append( ( (TextView) v ).getText().toString().replace( '\n', ' ' ) ).append( "]" );
		if ( v instanceof ViewGroup )
			for ( int i = 0; i < ( (ViewGroup) v ).getChildCount(); i++ )
				collect( ( (ViewGroup) v ).getChildAt( i ), texts );
	}
}
