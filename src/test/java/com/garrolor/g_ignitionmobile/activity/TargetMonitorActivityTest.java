package com.garrolor.g_ignitionmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garrolor.g_ignitionmobile.AppTestBase;
import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.dialog.TargetSettingPickerDialog1;
import com.garrolor.g_ignitionmobile.host.Phone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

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
}
