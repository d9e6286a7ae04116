package com.garrolor.g_ignitionmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.garrolor.g_ignitionmobile.AppTestBase;
import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.host.Phone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.monitor.Monitor;
import standin.monitor.StandInMonitor;

public class MonitorAdjustmentActivityTest extends AppTestBase {

	private Monitor monitor;
	private MainActivity main;
	private MonitorAdjustmentActivity screen;

	/** From the app's start, the colour control button opens the colour adjustment screen. */
	private void open() {
		monitor = StandInMonitor.install(RuntimeEnvironment.getApplication());
		idle();
		main = Phone.startApp();
		click(main.findViewById(R.id.colorControlBtn));
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(MonitorAdjustmentActivity.class.getName(), next.getComponent().getClassName());
		screen = Robolectric.buildActivity(MonitorAdjustmentActivity.class, next).setup().get();
		idle();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void colourControlOpensTheScreenWithTheMonitorsValues() {
		open();

		assertEquals("50", text(R.id.text_bright_val));
		assertEquals("50", text(R.id.text_contrast_val));
		assertEquals("6500", text(R.id.text_temperature_val));
		assertEquals("2.2", text(R.id.text_gamma_val));
		assertEquals("0", text(R.id.text_hue_val));
		assertEquals("100", text(R.id.text_rgb_gain_r));
		assertEquals("Standard", text(R.id.text_contrast_enhancer_val));
		assertTrue(screen.findViewById(R.id.button_brightness).isEnabled());
		assertTrue(screen.findViewById(R.id.button_overdrive).isEnabled());
	}
}
