/*
 * Stand-in for com.google.android.gms.analytics.GoogleAnalytics of Google Play services, which
 * can't be had here. Its trackers write hits to the log instead of sending them.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics
{
	private static GoogleAnalytics sInstance;

	public static synchronized GoogleAnalytics getInstance(Context context)
	{
		if (sInstance == null)
		{
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	/** configResId names the tracker's configuration XML; the stand-in only tags its hits with it. */
	public Tracker newTracker(int configResId)
	{
		return new Tracker(configResId);
	}
}
