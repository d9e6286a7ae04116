/*
 * Stand-in for com.google.android.gms.analytics.HitBuilders of Google Play services, which can't
 * be had here. The builders put hit parameters under the Measurement Protocol keys.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders
{
	public static class HitBuilder
	{
		private final Map<String, String> mParams = new HashMap<>();

		HitBuilder(String hitType)
		{
			mParams.put("&t", hitType);
		}

		void set(String key, String value)
		{
			mParams.put(key, value);
		}

		/**
		 * Returns nothing in this stub, unlike the Google Analytics library, whose
		 * setCustomDimension returns the builder for chaining.
		 */
		public void setCustomDimension(int index, String dimension)
		{
			set("&cd" + index, dimension);
		}

		public Map<String, String> build()
		{
			return new HashMap<>(mParams);
		}
	}

	public static class ScreenViewBuilder extends HitBuilder
	{
		public ScreenViewBuilder()
		{
			super("screenview");
		}
	}

	public static class EventBuilder extends HitBuilder
	{
		public EventBuilder()
		{
			super("event");
		}

		public EventBuilder setCategory(String category)
		{
			set("&ec", category);
			return this;
		}

		public EventBuilder setAction(String action)
		{
			set("&ea", action);
			return this;
		}

		public EventBuilder setLabel(String label)
		{
			set("&el", label);
			return this;
		}
	}
}
