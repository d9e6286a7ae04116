package com.garrolor.g_ignitionmobile.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garrolor.g_ignitionmobile.AppTestBase;
import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.dialog.TargetSettingPickerDialog1;
import com.garrolor.g_ignitionmobile.host.Phone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import standin.monitor.Monitor;
import standin.monitor.StandInMonitor;

public class TargetMonitorActivityTest extends AppTestBase {

	/** The target a row of the screen's list shows. */
	private static String target(ListView targets, int n) {
		ViewGroup row = (ViewGroup) ((ViewGroup) ((ViewGroup) targets.getChildAt(n)).getChildAt(0)).getChildAt(1);
		return ((TextView) row.getChildAt(1)).getText().toString();
	}

	/** Taps a row of a list as a user does. */
	private static void tapRow(ListView list, int row) {
		Phone.passClickGuard();
		list.performItemClick(list.getChildAt(row), row, row);
		idle();
	}

	@Test
	public void drawerPicksAColourTargetAndCompleteStoresIt() {
		StandInMonitor.install(RuntimeEnvironment.getApplication());
		idle();
		MainActivity main = Phone.startApp();
		tapRow(main.findViewById(R.id.navisListView), 3);
		TargetMonitorActivity screen = (TargetMonitorActivity) Phone.start(shadowOf(main).getNextStartedActivity()).get();

		// Colour settings go to the model at first; unticked, the picker lists the monitors.
		ListView targets = screen.findViewById(R.id.targetListView);
		assertEquals("FS2735", target(targets, 3));
		tapRow(targets, 3);
		TargetSettingPickerDialog1 picker = (TargetSettingPickerDialog1) screen.getSupportFragmentManager().findFragmentByTag("tag");
		click(picker.getView().findViewById(R.id.checkbox_all_type_target_setting1));
		click(picker.getView().findViewById(R.id.button_ok_target_setting1));
		assertEquals("FS2735[S/N:12345678]", target(targets, 3));

		click(screen.findViewById(R.id.button_complete_target_monitor));

		assertEquals("2", queryFirst("SELECT control_type FROM T_MONITOR WHERE control_target = 3"));
		assertEquals("FS2735 S/N:12345678", queryFirst("SELECT target_setting FROM T_MONITOR WHERE control_target = 3"));
		assertTrue(screen.isFinishing());
	}

	/** Taps the row of the picker's list that shows the given text. */
	private static void tapPickerRow(TargetSettingPickerDialog1 picker, String shown) {
		ViewGroup rows = picker.getView().findViewById(R.id.layout_picker_item_target_setting1);
		View list = picker.getView().findViewById(R.id.custom_view_picker_item_target_setting1);
		int unit = rows.getChildAt(0).getHeight();
		for (int k = 0; k < rows.getChildCount(); k++) {
			if (Phone.describe(rows.getChildAt(k)).contains(shown)) {
				float y = unit * (k + 0.5f) - list.getScrollY();
				long t = SystemClock.uptimeMillis();
				list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
				list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, y, 0));
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
				return;
			}
		}
		throw new AssertionError(shown + " not in the picker");
	}

	/**
	 * Notifications moved from the model (both monitors) to one monitor: Complete turns them off on
	 * the other, which was taking an icon set, then the screen finishes. On a phone of today's
	 * height, where the list shows all seven rows.
	 */
	@Test
	@Config(qualifiers = "w411dp-h891dp")
	public void completeTurnsNotificationsOffOnAMonitorNoLongerTargeted() {
		Application app = RuntimeEnvironment.getApplication();
		StandInMonitor.install(app);
		Monitor other = StandInMonitor.installAnother(app, "87654321", "00:80:92:27:35:02");
		other.set(0xFF16, 0x0008, 1);   // image write mode on
		idle();
		MainActivity main = Phone.startApp();
		tapRow(main.findViewById(R.id.navisListView), 3);
		ActivityController<? extends Activity> controller = Phone.start(shadowOf(main).getNextStartedActivity());
		TargetMonitorActivity screen = (TargetMonitorActivity) controller.get();
		ListView targets = screen.findViewById(R.id.targetListView);
		tapRow(targets, 6);
		TargetSettingPickerDialog1 picker = (TargetSettingPickerDialog1) screen.getSupportFragmentManager().findFragmentByTag("tag");
		click(picker.getView().findViewById(R.id.checkbox_all_type_target_setting1));
		tapPickerRow(picker, "12345678");
		click(picker.getView().findViewById(R.id.button_ok_target_setting1));

		Phone.passClickGuard();
		screen.findViewById(R.id.button_complete_target_monitor).performClick();
		// A monitor answers in tens of milliseconds, by which time Android has taken a finished
		// screen down.
		if (screen.isFinishing()) {
			controller.pause().stop().destroy();
		}
		idle();

		assertArrayEquals(new byte[]{0}, other.get(0xFF16, 0x0008));
		assertArrayEquals(new byte[]{0}, other.get(0xFF16, 0x0002));
		assertTrue(screen.isFinishing());
	}
}
