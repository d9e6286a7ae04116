package com.garrolor.g_ignitionmobile.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;

import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.activity.LicenseActivity;
import com.garrolor.g_ignitionmobile.activity.MainActivity;
import com.garrolor.g_ignitionmobile.activity.SplashActivity;

import org.robolectric.Robolectric;

import java.time.Duration;

/** Starts the app as a phone does, from its launcher icon. */
public class Phone {

	/** Splash, then after 700 ms the main screen; a first start agrees to the licence with OK. */
	public static MainActivity startApp() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
		Intent licence = shadowOf(main).getNextStartedActivity();
		if (licence != null && licence.getComponent().getClassName().equals(LicenseActivity.class.getName())) {
			LicenseActivity agreement = Robolectric.buildActivity(LicenseActivity.class, licence).setup().get();
			agreement.findViewById(R.id.btnOk).performClick();
			shadowOf(main).receiveResult(licence, shadowOf(agreement).getResultCode(), shadowOf(agreement).getResultIntent());
			// Android's TabHost selects the first tab added to it; Robolectric's does not.
			((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(0);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}
}
