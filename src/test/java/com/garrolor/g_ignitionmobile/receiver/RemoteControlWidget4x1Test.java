package com.garrolor.g_ignitionmobile.receiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.view.View;

import com.garrolor.g_ignitionmobile.AppTestBase;
import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.activity.SplashActivity;
import com.garrolor.g_ignitionmobile.host.Services;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import standin.monitor.Monitor;
import standin.monitor.StandInMonitor;

public class RemoteControlWidget4x1Test extends AppTestBase {

	@Test
	public void buttonsSwitchPowerAndInputAndTheLogoOpensTheApp() {
		Application app = RuntimeEnvironment.getApplication();
		Monitor monitor = StandInMonitor.install(app);
		idle();
		Services services = new Services();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		View widget = widgets.getViewFor(widgets.createWidget(RemoteControlWidget4x1.class, R.layout.remote_control_widget_layout4x1));
		services.run();

		services.tap(widget.findViewById(R.id.power));
		assertEquals(0, monitor.value(0xFF00, 0x00B8));

		// Input port indexes as the monitor control screen sends them.
		int[] buttons = {R.id.dvi, R.id.hdmi1, R.id.hdmi2, R.id.displayport};
		byte[][] ports = {{0, 2}, {0, 4}, {1, 4}, {0, 3}};
		for (int i = 0; i < buttons.length; i++) {
			services.tap(widget.findViewById(buttons[i]));
			// Monitor.get returns a copy of all the bytes stored, so a value of another length
			// also fails.
			assertArrayEquals(ports[i], monitor.get(0xFF01, 0x0048));
		}

		services.tap(widget.findViewById(R.id.logo));
		// getNextStartedActivity gives the oldest activity start that the shadow application
		// recorded and has not yet handed out.
		assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
