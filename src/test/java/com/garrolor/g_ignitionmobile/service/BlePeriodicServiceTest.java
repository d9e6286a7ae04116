/*
 * Checks that the periodic BLE service books an alarm ten seconds ahead each time it starts, and
 * that stopping it cancels the alarm and stops the service. With auto-schedule on, the shadow
 * alarm manager fires a booked alarm once the main looper's clock reaches it.
 */
package com.garrolor.g_ignitionmobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.garrolor.g_ignitionmobile.AppTestBase;
import com.garrolor.g_ignitionmobile.host.Services;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

public class BlePeriodicServiceTest extends AppTestBase {

	@Test
	public void runsEveryTenSecondsUntilStopped() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.setAutoSchedule(true);
		Services services = new Services();

		BlePeriodicService service = services.start(new Intent(app, BlePeriodicService.class));
		// The shadow clock stands still between the start and this check, so the trigger must be
		// exactly 10000 ms from now.
		assertEquals(SystemClock.elapsedRealtime() + 10000, alarms.peekNextScheduledAlarm().getTriggerAtMs());

		// At its time the alarm starts the service again, whose run books the next one.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		services.run();
		// The clock is now 10 s later, so this equality shows a newly booked alarm, not the first
		// one.
		assertEquals(SystemClock.elapsedRealtime() + 10000, alarms.peekNextScheduledAlarm().getTriggerAtMs());

		BlePeriodicService.stopResidentIfActive(app);
		assertNull(alarms.peekNextScheduledAlarm());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
