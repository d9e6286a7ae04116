package com.garrolor.g_ignitionmobile.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

/**
 * The system's part for the app's services. Robolectric records each start and stop the app asks
 * for and runs none: here each is run as Android runs it, the service found through the manifest,
 * created on its first start and destroyed when stopped.
 */
public final class Services {

	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	private int startId;

	/** Runs the starts, then the stops, that the app asked for since the last run. */
	public void run() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		for (Intent intent = app.getNextStartedService(); intent != null; intent = app.getNextStartedService()) {
			start(intent);
		}
		for (Intent intent = app.getNextStoppedService(); intent != null; intent = app.getNextStoppedService()) {
			ServiceController<? extends Service> service = running.remove(resolve(intent));
			if (service != null) {
				service.destroy();
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/** Delivers a start command to the service the intent resolves to, creating it first if need be. */
	@SuppressWarnings("unchecked")
	public <T extends Service> T start(Intent intent) {
		String name = resolve(intent);
		ServiceController<? extends Service> service = running.get(name);
		if (service == null) {
			try {
				service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			running.put(name, service);
		}
		service.withIntent(intent).startCommand(0, ++startId);
		ShadowLooper.idleMainLooper();
		return (T) service.get();
	}

	/**
	 * A tap on a button of a home-screen widget: the system sends the button's PendingIntent as the
	 * app that made it, resolving an implicit service intent against that app's manifest (Robolectric
	 * would start it through the app's own context, which takes explicit service intents only).
	 */
	public void tap(View button) {
		PendingIntent pending = (PendingIntent) button.getTag(Resources.getSystem().getIdentifier("pending_intent_tag", "id", "android"));
		if (!shadowOf(pending).isService()) {
			throw new AssertionError("not a service PendingIntent: " + pending);
		}
		start(new Intent(shadowOf(pending).getSavedIntent()).setPackage(pending.getCreatorPackage()));
	}

	/** Whether the service of that class is running. */
	public boolean isRunning(Class<? extends Service> type) {
		return running.containsKey(type.getName());
	}

	private static String resolve(Intent intent) {
		ComponentName component = intent.getComponent();
		if (component != null) {
			return component.getClassName();
		}
		ServiceInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0).serviceInfo;
		return info.name;
	}
}
