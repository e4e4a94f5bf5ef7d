/*
 * Reads the account's saved fields from the default SharedPreferences when the factory builds it.
 * Every change goes through Save, which updates memory and commits all four keys together. loginAs
 * copies an anonymous identity into two accounts as not logged in, and reset later marks this
 * account logged in with new credentials.
 */
package me.data;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import me.app.MyApplication;

/**
 * One account, named by the transit's m_sArg0 ("main", "anonymous" or "memory"). Its tokens,
 * person id and login state live in the default preferences under keys prefixed with the name,
 * so they survive restarts.
 */
public class UserAccount extends Data
{
	String	mName;
	String	mAuthToken;
	String	mDeviceToken;
	long	mPersonID;
	boolean	m_bLogin;

	public UserAccount()
	{
		// A null m_sArg0 makes every key start with "null_".
		mName = mTransit.m_sArg0;
		SharedPreferences sp = getPreferences();
		// Missing keys give null tokens, person id 0 and not logged in.
		mAuthToken = sp.getString( mName + "_auth_token", null );
		mDeviceToken = sp.getString( mName + "_device_token", null );
		mPersonID = sp.getLong( mName + "_person_id", 0 );
		m_bLogin = sp.getBoolean( mName + "_login", false );
	}

	/**
	 * Stores the server's anonymous user in account and signs this account in as that user. This
	 * is not yet a real login; reset makes it one.
	 */
	public void loginAs( UserAccount account, long personId, String authToken, String deviceToken )
	{
		// Both accounts get the same tokens and person id, each stored under its own name prefix.
		account.Save( authToken, deviceToken, personId, false );
		Save( authToken, deviceToken, personId, false );
	}

	/**
	 * Turns this account into a real login with the token and person id of /auth/login. The device
	 * token stays.
	 */
	public void reset( String authToken, long personId )
	{
		Save( authToken, mDeviceToken, personId, true );
	}

	public boolean IsLogin()
	{
		return m_bLogin;
	}

	/**
	 * The token the API calls carry; null before any login.
	 */
	public String getAuthToken()
	{
		return mAuthToken;
	}

	public String getDeviceToken()
	{
		return mDeviceToken;
	}

	public long getPersonID()
	{
		return mPersonID;
	}

	void Save( String authToken, String deviceToken, long personId, boolean bLogin )
	{
		mAuthToken = authToken;
		mDeviceToken = deviceToken;
		mPersonID = personId;
		m_bLogin = bLogin;
		// commit writes synchronously and returns only after the preferences are written.
		getPreferences().edit().putString( mName + "_auth_token", authToken )
				.putString( mName + "_device_token", deviceToken )
				.putLong( mName + "_person_id", personId )
				.putBoolean( mName + "_login", bLogin ).commit();
	}

	private SharedPreferences getPreferences()
	{
		// Looked up on every call through the application instance, so it needs
		// MyApplication.onCreate to have run.
		return PreferenceManager.getDefaultSharedPreferences( MyApplication.getInstance() );
	}
}
