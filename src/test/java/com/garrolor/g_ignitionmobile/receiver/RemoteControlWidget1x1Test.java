package com.garrolor.g_ignitionmobile.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import com.garrolor.g_ignitionmobile.AppTestBase;
import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.host.Services;
import com.garrolor.g_ignitionmobile.service.RemoteControlWidgetService1x1;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import standin.monitor.Monitor;
import standin.monitor.StandInMonitor;

public class RemoteControlWidget1x1Test extends AppTestBase {

	@Test
	public void powerButtonTogglesTheMonitorWhileTheServiceRunsForThePlacedWidget() {
		Application app = RuntimeEnvironment.getApplication();
		Monitor monitor = StandInMonitor.install(app);
		idle();
		Services services = new Services();

		// Placing the first widget enables the provider, which starts its service, and updates it.
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// getViewFor gives the widget's inflated layout, whose buttons the taps below find by id.
		View widget = widgets.getViewFor(widgets.createWidget(RemoteControlWidget1x1.class, R.layout.remote_control_widget_layout1x1));
		services.run();
		assertTrue(services.isRunning(RemoteControlWidgetService1x1.class));

		services.tap(widget.findViewById(R.id.power));
		// The first press turns the monitor off; the second check proves that a press toggles
		// rather than only switching off.
		assertEquals(0, monitor.value(0xFF00, 0x00B8));
		services.tap(widget.findViewById(R.id.power));
		assertEquals(1, monitor.value(0xFF00, 0x00B8));

		// Removing the last one disables the provider, which stops the service.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(new ComponentName(app, RemoteControlWidget1x1.class)));
		idle();
		services.run();
		assertFalse(services.isRunning(RemoteControlWidgetService1x1.class));
	}
}
