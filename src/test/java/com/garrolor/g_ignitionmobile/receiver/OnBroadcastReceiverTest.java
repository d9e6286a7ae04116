package com.garrolor.g_ignitionmobile.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garrolor.g_ignitionmobile.AppTestBase;
import com.garrolor.g_ignitionmobile.application.MobileApplication;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import standin.monitor.StandInMonitor;

public class OnBroadcastReceiverTest extends AppTestBase {

	@Test
	public void afterBootTheAppConnectsTheBondedMonitor() {
		MobileApplication app = (MobileApplication) RuntimeEnvironment.getApplication();
		// The app's own first look for monitors, when its process started, found none and has ended.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		StandInMonitor.install(app, false);
		idle();
		// An empty map here ties the connection checked below to the broadcast alone.
		assertTrue(app.getAppDeviceManager().getBLEDeviceMap().isEmpty());

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();

		assertEquals(Collections.singleton("00:80:92:27:35:01"), app.getAppDeviceManager().getBLEDeviceMap().keySet());
	}
}
