/*
 * Checks the relative time text against SimpleDateFormat at each boundary offset, using the server
 * time from Calibrator.
 */
package me.data;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import me.jiji.JobTest;
import util.misc.Calibrator;

/**
 * Common.TimeToStringForNow, the time a row shows.
 */
public class CommonTest extends JobTest
{
	/**
	 * Seconds, minutes and hours ago up to a day, each from its very first second; then
	 * yesterday, the day before, the date, and from a year on the date with its year.
	 */
	@Test
	public void timeToStringForNow()
	{
		// -60 is a minute in the future, which still reads as just now.
		check( "'刚刚'", -60 );
		check( "'59秒前'", 59 );
		check( "'1分钟前'", 60 );
		check( "'1小时前'", 3600 );
		check( "'23小时前'", 86399 );
		check( "'昨天 'HH:mm", 86400 );
		check( "'前天 'HH:mm", 2 * 86400 );
		check( "MM月dd日 HH:mm", 3 * 86400 );
		check( "yyyy年MM月dd日 HH:mm", 365 * 86400 );
	}

	/** The text for a time so many seconds before now is that time in the pattern (read within one server second). */
	private static void check( String pattern, long seconds )
	{
		// If the server second ticks between reading the time and checking it, the two sides could
		// differ at a boundary, e.g. 59 s turning into 60; the loop retries until both reads fall
		// in the same second.
		while ( true )
		{
			long time = Calibrator.currentServerMsTime() / 1000 - seconds;
			String text = Common.TimeToStringForNow( time );
			if ( time + seconds == Calibrator.currentServerMsTime() / 1000 )
			{
				assertEquals( new SimpleDateFormat( pattern ).format( new Date( time * 1000 ) ), text );
				return;
			}
		}
	}
}
