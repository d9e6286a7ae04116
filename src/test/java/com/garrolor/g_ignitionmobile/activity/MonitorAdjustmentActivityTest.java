/*
 * Checks MonitorAdjustmentActivity against a Monitor installed on the application by
 * StandInMonitor. open() launches the app, taps the colour control button, and builds the screen
 * from the Intent that MainActivity started. It keeps monitor, main and screen in fields, so every
 * test calls it first. Dialogs are found by the fragment tag "tag". monitor.value and
 * monitor.saved read back what the app wrote, so each test checks both the screen's text and the
 * monitor's state.
 */
package com.garrolor.g_ignitionmobile.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.garrolor.g_ignitionmobile.AppTestBase;
import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.application.MobileApplication;
import com.garrolor.g_ignitionmobile.dialog.ColorAdjustmentDialog;
import com.garrolor.g_ignitionmobile.dialog.VerticalSeekBarDialog;
import com.garrolor.g_ignitionmobile.host.Phone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.monitor.Monitor;
import standin.monitor.StandInMonitor;

public class MonitorAdjustmentActivityTest extends AppTestBase {

	/**
	 * Set by open() and null until open() runs.
	 */
	private Monitor monitor;
	private MainActivity main;
	private MonitorAdjustmentActivity screen;

	/** From the app's start, the colour control button opens the colour adjustment screen. */
	private void open() {
		// The monitor is installed and the looper idled before launch, so it is already there when
		// the app starts.
		monitor = StandInMonitor.install(RuntimeEnvironment.getApplication());
		idle();
		main = Phone.startApp();
		// The button must be on screen, not just in the layout, before it is clicked.
		assertTrue(Phone.onScreen(main.findViewById(R.id.colorControlBtn)));
		click(main.findViewById(R.id.colorControlBtn));
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(MonitorAdjustmentActivity.class.getName(), next.getComponent().getClassName());
		// getNextStartedActivity only returns the recorded Intent, so the screen is built from it
		// by hand.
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

	/** The dialog the screen shows, of the given type. */
	private <T extends DialogFragment> T shown(Class<T> type) {
		return type.cast(screen.getSupportFragmentManager().findFragmentByTag("tag"));
	}

	@Test
	public void sliderItemSetsTheMonitorAndCancelPutsItBack() {
		open();

		click(screen.findViewById(R.id.button_brightness));
		VerticalSeekBarDialog slider = shown(VerticalSeekBarDialog.class);
		assertTrue(Phone.onScreen(slider.getView().findViewById(R.id.button_dialog_ok_seek)));
		assertTrue(Phone.onScreen(slider.getView().findViewById(R.id.button_dialog_cancel_seek)));
		// One increment already reaches the monitor before OK. The monitor reads 50 here, while
		// the screen shows 51 once OK is pressed, and the test keeps this one-step gap throughout.
		click(slider.getView().findViewById(R.id.button_increment));
		assertEquals(50, monitor.value(0x0082, 0x0010));
		click(slider.getView().findViewById(R.id.button_dialog_ok_seek));
		assertEquals("51", text(R.id.text_bright_val));

		click(screen.findViewById(R.id.button_brightness));
		slider = shown(VerticalSeekBarDialog.class);
		click(slider.getView().findViewById(R.id.button_increment));
		assertEquals(51, monitor.value(0x0082, 0x0010));
		// Cancel writes back the value from before the dialog opened (50). The text keeps the 51
		// from the last OK.
		click(slider.getView().findViewById(R.id.button_dialog_cancel_seek));
		assertEquals(50, monitor.value(0x0082, 0x0010));
		assertEquals("51", text(R.id.text_bright_val));
	}

	/** Taps a picker's list on the row below its centre row. */
	private static void tapNextRow(ColorAdjustmentDialog picker) {
		View list = picker.getView().findViewById(R.id.custom_view_picker_item_color_adjustment);
		// A y at 70% of the list's height lands below the centre row. A down and an up at x=10, 50
		// ms apart, make one tap.
		float y = list.getHeight() * 0.7f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, y, 0));
		// Idling the main looper for a second runs any delayed work the tap queued before the test
		// reads the monitor.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
	}

	@Test
	public void listItemSetsTheMonitorAndCancelPutsItBack() {
		open();

		click(screen.findViewById(R.id.button_smart_resorution));
		ColorAdjustmentDialog picker = shown(ColorAdjustmentDialog.class);
		tapNextRow(picker);
		// Each tap moves the value by one row: 3 after the first picker and 4 after the second,
		// and Cancel puts 3 back.
		assertEquals(3, monitor.value(0xFF01, 0x00AA));
		click(picker.getView().findViewById(R.id.button_ok_color_adjustment));
		assertEquals("3", text(R.id.text_smart_resolution_val));

		click(screen.findViewById(R.id.button_smart_resorution));
		picker = shown(ColorAdjustmentDialog.class);
		tapNextRow(picker);
		assertEquals(4, monitor.value(0xFF01, 0x00AA));
		click(picker.getView().findViewById(R.id.button_cancel_color_adjustment));
		assertEquals(3, monitor.value(0xFF01, 0x00AA));
		assertEquals("3", text(R.id.text_smart_resolution_val));
	}

	@Test
	public void resetBringsBackTheMonitorsValuesAndDoneSavesAndReturns() {
		open();
		// The monitor is changed directly here to 79 and 5. Reset must override these, after which
		// the monitor reads 49 and the screen shows 50 and 2.
		monitor.set(0x0082, 0x0010, 79, 0);
		monitor.set(0xFF01, 0x00AA, 5);

		click(screen.findViewById(R.id.button_reset));
		assertEquals(49, monitor.value(0x0082, 0x0010));
		assertEquals("50", text(R.id.text_bright_val));
		assertEquals("2", text(R.id.text_smart_resolution_val));

		// Done saves what the monitor holds at that moment. The 59 set here comes back from
		// monitor.saved as the bytes {59, 0}, and the app's isBack flag must be set as the screen
		// finishes.
		monitor.set(0x0082, 0x0010, 59, 0);
		click(screen.findViewById(R.id.button_done));
		assertArrayEquals(new byte[]{59, 0}, monitor.saved(0x0082, 0x0010));
		assertTrue(screen.isFinishing());
		assertTrue(((MobileApplication) screen.getApplication()).isBack);
	}
}
