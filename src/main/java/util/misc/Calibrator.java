/*
 * Keeps an estimated offset between server time and local time and drives a once-per-second tick
 * from it. A self-scheduling TimerTask fires every 100 ms and posts a message to a Handler, so
 * time() runs on that Handler's thread. time() notifies registered TimerListeners each time the
 * server-time second changes, then runs ClockCalibration. ComputeTimeLag derives mTimeLag from
 * (receive, send, server) triples in the mTimes ring, and currentServerMsTime applies that lag.
 * Listeners live in two parallel vectors that must stay index-aligned with the environments
 * recorded for them.
 */
package util.misc;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import me.app.AppUtil;
import me.app.MyApplication;

public class Calibrator {

	private static String TAG = "Calibrator";
	static int mGPSTicker;

	/**
	 * Ring of triples: slot i uses i*3 for receive, i*3+1 for send and i*3+2 for server, which
	 * gives 101 slots for NUMBER_SAVED_TIME 100.
	 */
	static long[] mTimes;
	static int mStartTimeIndex, mEndTimeIndex;
	static final int NUMBER_SAVED_TIME = 100;

	static Vector<TimerListener> mListenerList = new Vector<TimerListener>();
	static Vector<int[]> mListenerEnvironmentList = new Vector<int[]>();
	static long lastTime;

	static {
		new TimerTask() {
			Handler handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					time();
					super.handleMessage(msg);
				}
			};

			{
				// Scheduling from the instance initializer makes the anonymous task start itself
				// as soon as it is created, first after 100 ms and then every 100 ms.
				new Timer().schedule(this, 100, 100);
			}

			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		};

		mTimes = new long[NUMBER_SAVED_TIME * 3 + 3];// 100个时间
		mTimeLagArray = new double[200];
		timeoutState = 0;
	}

	static double mTimeLag;// server time = local time + mTimeLag
	static double[] mTimeLagArray;

	static int mTaskID;

	/**
	 * Removes every listener whose saved environment passes Environment.CheckEnvironment; i-- and
	 * size-- re-examine the slot that shifted down after each removal.
	 */
	public static void Cancel(int[] environment) {
		int size = mListenerEnvironmentList.size();
		for (int i = 0; i < size; i++) {
			int[] env = mListenerEnvironmentList.elementAt(i);
			if (Environment.CheckEnvironment(env, environment)) {
				mListenerList.removeElementAt(i);
				mListenerEnvironmentList.removeElementAt(i);
				i--;
				size--;
			}
		}
	}

	/**
	 * Registers a listener only once, paired with the environment current at that moment so that
	 * Cancel can drop it later.
	 */
	public static void CheckAndListened(TimerListener listener) {
		if (mListenerList.indexOf(listener) == -1) {
			mListenerList.addElement(listener);
			mListenerEnvironmentList.addElement(Environment.getEnvironment());
		}
	}

	public static void RemoveListener(TimerListener listener) {
		int index = mListenerList.indexOf(listener);
		if (index >= 0) {
			mListenerList.removeElementAt(index);
			mListenerEnvironmentList.removeElementAt(index);
		}
	}

	private static void time() {
		long timeNow = currentServerMsTime();
		// lastTime holds whole seconds, so only the first 100 ms tick in a new second fires: ticks
		// at 12900 and 13000 ms give 12 and then 13, and only the second one notifies. A server
		// time of zero is skipped.
		if (lastTime != timeNow / 1000 && timeNow != 0) {
			lastTime = timeNow / 1000;
			for (TimerListener listener : mListenerList) {
				listener.secondPass(timeNow);
			}
			ClockCalibration();
		}
	}

	public Calibrator() {

	}

	public static void init() {
	}

	static boolean isruning;

	static void ClockCalibration() {
		boolean running = AppUtil.isRunInForground();
		Log.i(TAG, "ClockCalibration, running=" + running + ", isruning=" + isruning);
		if (running && !isruning) {
			MyApplication.activateMe();
			mGPSTicker = 0;
			timeoutState = 1;
		}
		// Runs about once per second, so the app is reactivated roughly every 3000 ticks; a switch
		// from background to foreground also reactivates it and restarts the count.
		if (mGPSTicker >= 3000) {
			MyApplication.activateMe();
			mGPSTicker = 0;
		}
		mGPSTicker++;

		isruning = running;

		// mTimeTick cycles through 1..10.
		if (mTimeTick >= 10) {
			mTimeTick = 0;
		}
		mTimeTick++;
	}

	static int mTimeTick;
	static int timeoutState;

	static void ComputeTimeLag() {
		if (mStartTimeIndex == mEndTimeIndex) {
			return;
		}

		// A single sample assumes the server stamped its time midway between send and receive:
		// send 900, receive 1000 and server 5000 give 5000 - 950 = 4050.
		if (mEndTimeIndex - mStartTimeIndex == 1) {
			long timeReceive = mTimes[mStartTimeIndex * 3 + 0];
			long timeSend = mTimes[mStartTimeIndex * 3 + 1];
			long timeServer = mTimes[mStartTimeIndex * 3 + 2];
			mTimeLag = timeServer - (timeReceive + timeSend) / 2;

		} else {

			int len = (mEndTimeIndex - mStartTimeIndex);
			// An end index below the start index means the ring wrapped, so all 100 samples are
			// used.
			if (len < 0) {
				len = NUMBER_SAVED_TIME;
			}

			for (int i = len, index = mStartTimeIndex; i > 0; i--) {
				long timeReceive = mTimes[index * 3 + 0];
				long timeSend = mTimes[index * 3 + 1];
				long timeServer = mTimes[index * 3 + 2];

				// Stores pairs of (round trip, server minus send) consecutively; 200 doubles hold
				// 100 pairs, and only result[0] of the regression becomes the lag.
				mTimeLagArray[((len - i) << 1) + 0] = timeReceive - timeSend;
				mTimeLagArray[((len - i) << 1) + 1] = timeServer - timeSend;

				index++;
				if (index == mTimes.length / 3) {
					index = 0;
				}
			}

			double[] result = LinearRegression.OneRegression(mTimeLagArray, len, null);
			mTimeLag = result[0];

		}
	}

	public final static long currentServerMsTime() {
		// The sum is a double, and the cast truncates it toward zero.
		return (long) (System.currentTimeMillis() + mTimeLag);
	}

	public final static long getTimeLag() {
		return (long) mTimeLag;
	}
}
