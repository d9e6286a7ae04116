/*
 * Stand-in for com.google.android.gms.analytics.Tracker of Google Play services, which can't be
 * had here. It keeps the fields set on it and writes each hit, with those fields, to the log.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker
{
	private static final String TAG = "GAv4";

	private final int mConfigResId;
	private final Map<String, String> mFields = new TreeMap<>();

	Tracker(int configResId)
	{
		mConfigResId = configResId;
	}

	/** A null value removes the field. */
	public synchronized void set(String key, String value)
	{
		if (value == null)
		{
			mFields.remove(key);
		}
		else
		{
			mFields.put(key, value);
		}
	}

	public void setScreenName(String screenName)
	{
		set("&cd", screenName);
	}

	public synchronized void send(Map<String, String> params)
	{
		Map<String, String> hit = new TreeMap<>(mFields);
		hit.putAll(params);
		Log.i(TAG, "tracker 0x" + Integer.toHexString(mConfigResId) + " hit " + hit);
	}
}
