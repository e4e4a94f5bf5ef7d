/*
 * Lazily builds and holds one shared Common object that owns the user accounts, the data objects
 * made through DataFactory, the HTTP and API managers, the polling manager and the settings.
 * GetSingletonsInstance fills every part on its first call and returns the same object afterwards.
 * TimeToStringForNow turns a timestamp into Chinese relative-time text against the calibrated
 * server clock. mValidate and mGPSService are not assigned in this code, but the list classes read
 * mGPSService.
 */
package me.data;

import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;

import util.geo.GPSService;
import util.misc.Calibrator;
import util.misc.PollingManager;
import util.network.APIManager;
import util.network.HttpManager;

public class Common
{
	private static Common instance;

	public static final Common GetSingletonsInstance()
	{
		if ( instance == null )
		{
			instance = new Common();

			instance.mDataFactory = new DataFactory();

			/*
			 * account
			 */
			{
				instance.accounts = new Hashtable<String, UserAccount>();
				// One DataTransit is reused for all three accounts, and only m_sArg0 changes
				// between the CreateData calls.
				DataTransit uid = new DataTransit();
				uid.m_sArg0 = MAIN_ACCOUNT;

				instance.accounts.put( MAIN_ACCOUNT, (UserAccount) instance.mDataFactory.CreateData( UserAccount.class, uid ) );

				uid.m_sArg0 = ANONYMOUS_ACCOUNT;

				instance.accounts.put( ANONYMOUS_ACCOUNT, (UserAccount) instance.mDataFactory.CreateData( UserAccount.class, uid ) );

				uid.m_sArg0 = "memory";
				// The memory account is kept outside the accounts dictionary, so getAccount and
				// GetAnonymousAccount never return it.
				instance.mMemoryAccount = (UserAccount) instance.mDataFactory.CreateData(UserAccount.class, uid);
			}

			{
				DataTransit uid = new DataTransit();
				// MessageNumber is bound to the main account through the transit's mAccount.
				uid.mAccount = instance.accounts.get( MAIN_ACCOUNT );

				instance.mMessageNumber = (MessageNumber) instance.mDataFactory.CreateData( MessageNumber.class, uid );
			}

			instance.me = (Me) instance.mDataFactory.CreateData( Me.class, null );

			// Three separate HttpManager/APIManager pairs are created, and each APIManager sends
			// through the HttpManager created just before it.
			instance.mHttp = new HttpManager(1);
			instance.mSingleTaskApiRequest = new APIManager(instance.mHttp);
			instance.mMultiHttpManager = new HttpManager(5);
			instance.mMultiTaskManager = new APIManager(instance.mMultiHttpManager);

			instance.mPolling = new PollingManager();

			{
				// This re-enters GetSingletonsInstance, but instance is already non-null, so it
				// returns the partly built object instead of recursing.
				instance.mSetting = (Preference) Common.GetSingletonsInstance().mDataFactory.CreateData(Preference.class, null);
			}

			instance.mMessageHttpManager = new HttpManager(1);
			instance.mMessageTaskManager = new APIManager(instance.mMessageHttpManager);
		}

		return instance;
	}

	public UserAccount GetAnonymousAccount()
	{
		return accounts.get( ANONYMOUS_ACCOUNT );
	}

	public UserAccount getAccount()
	{
		return accounts.get( MAIN_ACCOUNT );
	}

	public UserAccount getMemoryAccount()
	{
		return mMemoryAccount;
	}

	private static final String ANONYMOUS_ACCOUNT = "anonymous";
	private static final String MAIN_ACCOUNT = "main";

	private UserAccount mMemoryAccount;

	public HttpManager mHttp;

	private Dictionary<String, UserAccount> accounts;

	public APIManager mSingleTaskApiRequest;
	public HttpManager mMultiHttpManager;
	public APIManager mMultiTaskManager;
	public APIManager mMessageTaskManager;

	public HttpManager mMessageHttpManager;
	public Preference mSetting;

	public MessageNumber mMessageNumber;

	public DataFactory mDataFactory;

	public PollingManager mPolling;

	public Me me;

	public Captcha mValidate;

	public GPSService mGPSService;

	/**
	 * Formats a time, given in seconds, relative to the current server time.
	 * 
	 * @param time time in seconds
	 * @return the formatted text
	 */
	public static String TimeToStringForNow( long time )
	{
		// Converts the server time to seconds so that it matches the unit of time.
		long now = Calibrator.currentServerMsTime() / 1000;

		double diffTime = now - time;
		String strTime;
		// A time in the future gives a negative difference and also yields "just now".
		if ( diffTime < 1 )
		{
			strTime = "刚刚";
		}
		else if ( diffTime / 60 < 1 )
		{
			strTime = (long) diffTime + "秒前";
		}
		else if ( diffTime / 3600 < 1 )
		{
			// For example, 90 seconds ago gives 90/60 = 1.5 and 90/3600 < 1, so the text is
			// "1分钟前".
			strTime = (long) ( diffTime / 60 ) + "分钟前";

		}
		else if ( diffTime / 3600 >= 1 && diffTime / ( 3600 * 24 ) < 1 )
		{
			strTime = (long) ( diffTime / 3600 ) + "小时前";

		}
		else
		{
			// The deprecated Date getters use the device's default time zone.
			@SuppressWarnings( "deprecation" )
			Date date = new Date( time * 1000 );
			int year = date.getYear() + 1900;
			int month = date.getMonth() + 1;
			int day = date.getDate();
			int hour = date.getHours();
			int minute = date.getMinutes();

			// This branch covers differences from one day up to just under 365 days.
			if ( diffTime / 86400 >= 1 && diffTime / ( 3600 * 24 * 365 ) < 1 )
			{
				if ( diffTime / 86400 < 1 )
				{
					strTime = String.format( "%1$02d:%2$02d", hour, minute );
				}
				else if ( diffTime / 86400 < 2 )
				{
					// For example, a difference of 100000 seconds is about 1.16 days, so the text
					// is "昨天 HH:mm".
					strTime = String.format( "昨天 %1$02d:%2$02d", hour, minute );
				}
				else if ( diffTime / 86400 < 3 )
				{
					strTime = String.format( "前天 %1$02d:%2$02d", hour, minute );
				}
				else
				{
					strTime = String.format( "%1$02d月%2$02d日 %3$02d:%4$02d", month, day, hour, minute );
				}
			}
			else
			{
				// Differences of a year or more show the full year, month, day and time.
				strTime = String.format( "%1$04d年%2$02d月%3$02d日 %4$02d:%5$02d", year, month, day, hour, minute );
			}
		}

		return strTime;
	}
}
