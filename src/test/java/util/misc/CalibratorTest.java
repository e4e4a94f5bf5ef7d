package util.misc;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import me.jiji.JobTest;

public class CalibratorTest extends JobTest
{
	@After
	public void forgetSamples()
	{
		Calibrator.mStartTimeIndex = Calibrator.mEndTimeIndex = 0;
		Calibrator.mTimeLag = 0;
	}

	/**
	 * One sample gives the server time less the round trip's midpoint; several give the fitted
	 * server-minus-send at no delay, here with the server stamping 30% into each round trip.
	 */
	@Test
	public void offsetFromSamples()
	{
		sample( 0, 1000, 200, 4100 );
		Calibrator.mEndTimeIndex = 1;
		Calibrator.ComputeTimeLag();
		assertEquals( 4000, Calibrator.getTimeLag() );
		assertEquals( System.currentTimeMillis() + 4000, Calibrator.currentServerMsTime(), 50 );

		sample( 0, 1000, 200, 4060 );
		sample( 1, 5000, 300, 4090 );
		sample( 2, 9000, 40, 4012 );
		Calibrator.mEndTimeIndex = 3;
		Calibrator.ComputeTimeLag();
		assertEquals( 4000, Calibrator.mTimeLag, 0.001 );
	}

	/** A wrapped ring uses its 100 samples and skips the spare slot. */
	@Test
	public void offsetFromWrappedRing()
	{
		for ( int slot = 0; slot <= Calibrator.NUMBER_SAVED_TIME; slot++ )
			sample( slot, slot * 1000, 100 + slot % 7 * 30, slot == 49 ? 90000 : -2470 + slot % 7 * 9 );
		Calibrator.mStartTimeIndex = 50;
		Calibrator.mEndTimeIndex = 49;
		Calibrator.ComputeTimeLag();
		assertEquals( -2500, Calibrator.mTimeLag, 0.001 );
	}

	/** Stores a sample sent at send and answered rtt ms later, whose server time is send + serverLead. */
	private static void sample( int slot, long send, long rtt, long serverLead )
	{
		Calibrator.mTimes[slot * 3] = send + rtt;
		Calibrator.mTimes[slot * 3 + 1] = send;
		Calibrator.mTimes[slot * 3 + 2] = send + serverLead;
	}
}
