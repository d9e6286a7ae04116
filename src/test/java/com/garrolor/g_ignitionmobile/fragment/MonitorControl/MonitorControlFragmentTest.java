/*
 * Drives the monitor control screen under Robolectric against a monitor that StandInMonitor
 * installs, checking what the screen shows at launch and what each control writes to or reads from
 * that monitor. Each test but one calls start(), which installs the monitor before Phone.startApp
 * launches the app, and keeps both in shared fields. The helpers shown, touch and tapItem read and
 * drive the scroll rows and the slider by screen coordinates, idling the main looper after each
 * gesture. The last two tests rewrite T_MONITOR rows and then launch again, so the screen under
 * test starts after the change.
 */
package com.garrolor.g_ignitionmobile.fragment.MonitorControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.garrolor.g_ignitionmobile.AppTestBase;
import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.activity.MainActivity;
import com.garrolor.g_ignitionmobile.application.MobileApplication;
import com.garrolor.g_ignitionmobile.database.helper.SQLiteDbHelper;
import com.garrolor.g_ignitionmobile.host.Phone;
import com.garrolor.g_ignitionmobile.view.HorizontalScrollSnapView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import standin.monitor.Monitor;
import standin.monitor.StandInMonitor;

public class MonitorControlFragmentTest extends AppTestBase {

	private Monitor monitor;
	private MainActivity main;

	private void start() {
		// The monitor is installed and the looper idled before the launch, so the app starts with
		// it already present.
		monitor = StandInMonitor.install(RuntimeEnvironment.getApplication());
		idle();
		main = Phone.startApp();
	}

	private <T extends android.view.View> T view(int id) {
		return main.findViewById(id);
	}

	/** The item a scroll row shows lit. */
	private static String shown(HorizontalScrollSnapView row) throws Exception {
		// rowItems is private and read by reflection; item k is labelled by child k of
		// lineLayout's first child, and the lit item is the first whose own first child is
		// enabled, or null when none is.
		Field items = HorizontalScrollSnapView.class.getDeclaredField("rowItems");
		items.setAccessible(true);
		ViewGroup views = (ViewGroup) row.lineLayout.getChildAt(0);
		for (int k = 0; k < views.getChildCount(); k++) {
			if (((ViewGroup) views.getChildAt(k)).getChildAt(0).isEnabled()) {
				return ((String[]) items.get(row))[k];
			}
		}
		return null;
	}

	/** Touches a view: down at x, moved to toX, up there. */
	private static void touch(View view, float x, float toX) {
		// All three events share the down time t and follow it by 50 and 60 ms at the view's
		// vertical centre; with toX equal to x no move is sent, so the gesture is a plain tap.
		long t = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		if (toX != x) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, y, 0));
		// Idling 100 ms lets work posted by the gesture, such as a snap scroll, run before the
		// caller asserts.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Taps the item n places right (negative: left) of the one a scroll row shows in its centre. */
	private void tapItem(HorizontalScrollSnapView row, int n) throws Exception {
		ViewGroup items = (ViewGroup) ((ViewGroup) row.getChildAt(0)).getChildAt(0);
		// Items are taken as equal in width; for example widthPixels 480, a 600 px layout of 5
		// items and n = -1 give unit 120 and x = 240 - 120 = 120.
		int unit = items.getWidth() / items.getChildCount();
		float x = main.getResources().getDisplayMetrics().widthPixels / 2f + n * unit;
		touch(row, x, x);
	}

	@Test
	public void showsTheMonitorsNameAndStatus() throws Exception {
		start();

		assertEquals("FS2735 S/N:12345678", ((MobileApplication) main.getApplication()).getAppDeviceManager().getMainDevice(99).getMonitorName());
		ToggleButton power = view(R.id.toggle_power);
		assertTrue(power.isEnabled());
		assertTrue(power.isChecked());
		assertEquals(20, ((SeekBar) view(R.id.volumeSeek)).getProgress());
		assertEquals("DISPLAYPORT", shown(view(R.id.horizontal_scroll_snap_port)));
		assertEquals("USER2", shown(view(R.id.horizontal_scroll_snap_color_mode)));
	}

	@Test
	public void powerGoesOffAndOn() {
		start();
		ToggleButton power = view(R.id.toggle_power);

		click(power);
		assertFalse(power.isChecked());
		// After the tap off the monitor holds 0 at this pair; the second tap brings it back to 1.
		assertEquals(0, monitor.value(0xFF00, 0x00B8));

		click(power);
		assertEquals(1, monitor.value(0xFF00, 0x00B8));
		// On again, the app reads volume, port and colour mode back after 5 s.
		monitor.set(0x000C, 0x00E0, 7, 0);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(7, ((SeekBar) view(R.id.volumeSeek)).getProgress());
	}

	@Test
	public void volumeSliderSetsAndSavesTheVolume() {
		start();
		SeekBar volume = view(R.id.volumeSeek);

		// Dragging from the middle to 90% of the width must move the progress off the starting 20;
		// the monitor's current and saved bytes must then match it.
		touch(volume, volume.getWidth() / 2f, volume.getWidth() * 0.9f);

		assertNotEquals(20, volume.getProgress());
		assertEquals(volume.getProgress(), monitor.value(0x000C, 0x00E0));
		assertArrayEquals(monitor.get(0x000C, 0x00E0), monitor.saved(0x000C, 0x00E0));
	}

	@Test
	public void choosesTheInputPort() throws Exception {
		start();
		HorizontalScrollSnapView ports = view(R.id.horizontal_scroll_snap_port);

		// Ports run DisplayPort, DVI, HDMI1, HDMI2, HDMI3 and round again: left of DisplayPort is HDMI3.
		tapItem(ports, -1);

		assertArrayEquals(new byte[]{2, 4}, monitor.get(0xFF01, 0x0048));
		assertEquals("HDMI3", shown(ports));
	}

	@Test
	public void choosesTheColourMode() throws Exception {
		start();
		HorizontalScrollSnapView modes = view(R.id.horizontal_scroll_snap_color_mode);

		tapItem(modes, 1);

		// One place right of USER2 is USER3, which the row must then show lit.
		assertEquals(2, monitor.value(0xFF00, 0x00F3));
		assertEquals("USER3", shown(modes));
	}

	@Test
	public void withNoMonitorShowsTheNoMonitorStateAndOpensNothing() throws Exception {
		// No start() here: without a monitor the rows show HDMI1 and USER1, and the colour button
		// opens no activity but the BLE error alert.
		main = Phone.startApp();

		assertEquals("HDMI1", shown(view(R.id.horizontal_scroll_snap_port)));
		assertEquals("USER1", shown(view(R.id.horizontal_scroll_snap_color_mode)));
		click(view(R.id.colorControlBtn));
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(main.getString(R.string.str_message_ble_error),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** Colour settings aimed at a monitor not here (one bonded before): a port change still goes through. */
	@Test
	public void choosesTheInputPortWhileTheColourTargetIsAway() throws Exception {
		start();
		SQLiteDbHelper.getInstance(main).getWritableDatabase().execSQL("UPDATE T_MONITOR SET control_type = 2, target_setting = ? "
				+ "WHERE control_target = 3", new Object[]{"FS2735 S/N:87654321"});
		main = Phone.startApp();

		tapItem(view(R.id.horizontal_scroll_snap_port), -1);

		assertArrayEquals(new byte[]{2, 4}, monitor.get(0xFF01, 0x0048));
		// Unlike the launch with the monitor targeted, where the row shows USER2, the colour row
		// stays on USER1.
		assertEquals("USER1", shown(view(R.id.horizontal_scroll_snap_color_mode)));
	}

	/** Power aimed at a monitor not here: the round a port change starts still ends and frees the controls. */
	@Test
	public void choosesTheInputPortWhileThePowerTargetIsAway() throws Exception {
		start();
		SQLiteDbHelper.getInstance(main).getWritableDatabase().execSQL("UPDATE T_MONITOR SET control_type = 2, target_setting = ? "
				+ "WHERE control_target = 0", new Object[]{"FS2735 S/N:87654321"});
		main = Phone.startApp();

		tapItem(view(R.id.horizontal_scroll_snap_port), -1);

		assertArrayEquals(new byte[]{2, 4}, monitor.get(0xFF01, 0x0048));
		// The colour button being enabled again shows that the round the port change started has
		// ended.
		assertTrue(view(R.id.colorControlBtn).isEnabled());
	}
}
