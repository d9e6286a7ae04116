/*
 * Drives the app from launch the way a phone would and reports each screen it reaches. The web,
 * billing and monitor services from the standin packages are started or installed on the
 * Robolectric application first. Phone.onScreen is then pointed at show, and only after that is
 * Phone.startApp called. For each activity it is given, show waits for the activity to settle,
 * writes its frame as a PNG under target/, and prints its view tree. On the main screen it also
 * prints the name of the main monitor.
 */
package com.garrolor.g_ignitionmobile;

import android.app.Activity;
import android.graphics.Bitmap;

import com.garrolor.g_ignitionmobile.activity.MainActivity;
import com.garrolor.g_ignitionmobile.application.MobileApplication;
import com.garrolor.g_ignitionmobile.common.DeviceManager;
import com.garrolor.g_ignitionmobile.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

import standin.billing.PlayStore;
import standin.monitor.StandInMonitor;
import standin.web.WebStandIn;

/**
 * The start command (README): runs the app in its host as a phone launches it, printing what each
 * screen shows and writing a screenshot of it under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() {
		// These are set up before Phone.startApp so they are already in place when the app's first
		// screen runs.
		WebStandIn.start();
		PlayStore.install(RuntimeEnvironment.getApplication());
		StandInMonitor.install(RuntimeEnvironment.getApplication());
		// This is assigned before startApp so that screens reached during the launch are passed to
		// show.
		Phone.onScreen = AppStart::show;
		Phone.startApp();
	}

	private static void show(Activity activity) {
		Bitmap frame = Phone.settle(activity);
		// There is one file per activity class, so a screen reached twice overwrites its earlier
		// picture, e.g. target/screen-MainActivity.png.
		String file = "target/screen-" + activity.getClass().getSimpleName() + ".png";
		try (FileOutputStream out = new FileOutputStream(file)) {
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			// A failed write stops the run as a test failure instead of being skipped.
			throw new AssertionError(e);
		}
		System.out.println("== " + activity.getClass().getSimpleName() + " (" + file + ")");
		System.out.print(Phone.describe(activity.getWindow().getDecorView()));
		DeviceManager devices = ((MobileApplication) activity.getApplication()).getAppDeviceManager();
		// Index 99 is passed to getMainDevice as it stands. The monitor line is printed only on
		// MainActivity, and only when that call returns a device.
		if (activity instanceof MainActivity && devices.getMainDevice(99) != null) {
			System.out.println("monitor " + devices.getMainDevice(99).getMonitorName());
		}
	}
}
