package com.garrolor.g_ignitionmobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.service.notification.StatusBarNotification;

import com.garrolor.g_ignitionmobile.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import standin.monitor.Monitor;
import standin.monitor.StandInMonitor;

public class NotificationServiceTest extends AppTestBase {

	private final Application app = RuntimeEnvironment.getApplication();
	/** The notification listener as Android binds it once the user has allowed notification access. */
	private final NotificationService service = Robolectric.buildService(NotificationService.class).create().bind().get();

	/** A notification the phone shows from the given app. */
	private StatusBarNotification show(String packageName) {
		shadowOf(service).addActiveNotification(packageName, 1, new Notification());
		return service.getActiveNotifications()[0];
	}

	/** The package name the monitor was last sent, checking it was sent as added (0) or removed (2). */
	private static String sent(Monitor monitor, int type) {
		byte[] info = monitor.get(0xFF16, 0x0003);
		assertEquals(type, info[0]);
		return new String(info, 1, info.length - 1, StandardCharsets.UTF_8).replace("\0", "");
	}

	@Test
	public void postedNotificationGoesToTheMonitorAfterItsDelayARemovedOneAtOnce() throws Exception {
		Monitor monitor = StandInMonitor.install(app);
		idle();
		StatusBarNotification mail = show("com.example.mail");

		service.onNotificationPosted(mail);
		idle();
		assertNull(monitor.get(0xFF16, 0x0003));
		// The service measures the delay on the wall clock, its run on the main looper's.
		Thread.sleep(3000);
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals("com.example.mail", sent(monitor, 0));

		service.onNotificationRemoved(mail);
		idle();
		assertEquals("com.example.mail", sent(monitor, 2));
	}

	@Test
	public void notificationsShownAreSentToAMonitorWhenItConnects() {
		show("com.example.chat");

		Monitor monitor = StandInMonitor.install(app);
		idle();

		assertEquals("com.example.chat", sent(monitor, 0));
	}
}
