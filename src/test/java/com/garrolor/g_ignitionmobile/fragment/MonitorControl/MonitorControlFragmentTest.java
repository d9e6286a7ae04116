package com.garrolor.g_ignitionmobile.fragment.MonitorControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.garrolor.g_ignitionmobile.AppTestBase;
import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.activity.MainActivity;
import com.garrolor.g_ignitionmobile.application.MobileApplication;
import com.garrolor.g_ignitionmobile.host.Phone;
import com.garrolor.g_ignitionmobile.view.HorizontalScrollSnapView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import standin.monitor.Monitor;
import standin.monitor.StandInMonitor;

public class MonitorControlFragmentTest extends AppTestBase {

	private Monitor monitor;
	private MainActivity main;

	private void start() {
		monitor = StandInMonitor.install(RuntimeEnvironment.getApplication());
		idle();
		main = Phone.startApp();
	}

	private <T extends android.view.View> T view(int id) {
		return main.findViewById(id);
	}

	/** The item a scroll row shows in its centre. */
	private static String shown(HorizontalScrollSnapView row) throws Exception {
		Field items = HorizontalScrollSnapView.class.getDeclaredField("rowItems");
		items.setAccessible(true);
		return ((String[]) items.get(row))[row.firstSelectItem + 3];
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
}
