package com.garrolor.g_ignitionmobile.fragment.Import;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.support.v4.app.FragmentTabHost;
import android.webkit.WebView;

import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.host.ColorPhone;
import com.garrolor.g_ignitionmobile.host.Phone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.monitor.StandInMonitor;
import standin.web.WebStandIn;

public class ImportFragmentTest extends ColorPhone {

	/**
	 * Set by tab() in each test before go or transfer use it.
	 */
	private WebView web;

	/** The page goes to a state; returns the javascript: call the app answers with. */
	private String go(String state) {
		navigate(web, APP + state);
		return shadowOf(web).getLastLoadedUrl();
	}

	/** Taps the transfer; returns the app's alert. */
	private String transfer() {
		click(main.findViewById(R.id.button_import_transfer));
		return alert();
	}

	@Test
	public void localImportListsTheSavedDataAndWritesTheChosenOneToTheMonitor() {
		startWithMonitor();
		export(true, "Racer", "night", 0);
		String id = queryFirst("SELECT id FROM ExportInfo");
		// Brightness is lowered to 10, so only the import can bring it back to 49.
		monitor.set(PAGE, BRIGHTNESS, 10, 0);
		web = tab(1, R.id.web_import);
		// The switch moves the tab to local mode, loading a page filtered by the monitor's model.
		click(main.findViewById(R.id.switch_load));
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("/page/import?mode=local&monitor_name=FS2735"));

		assertEquals("javascript:setGameTitleListData([{\"game_title_name\":\"Racer\"}]);", go("import_game_list"));
		assertTrue(go("local_import_game_select?game_title=Racer").contains("\"id\":" + id));
		// The partial text "nig" is enough to find the comment "night".
		assertTrue(go("local_import_search?inputText=nig").contains("\"ul_comment\":\"night\""));
		// Selecting the saved row by its id hands its colour data to the page, which makes the
		// transfer possible.
		assertTrue(go("local_import_data_select?id=" + id).startsWith("javascript:setColorData({\"id\":" + id));

		assertEquals(main.getString(R.string.str_ImportFragment_dialog_import_complete), transfer());
		assertEquals(49, monitor.value(PAGE, BRIGHTNESS));
		// The value is also saved on the monitor, not only set.
		assertEquals(49, monitor.saved(PAGE, BRIGHTNESS)[0]);
	}

	@Test
	public void cloudImportWritesTheDownloadedDataDeletesItAndRefusesItOnceGone() {
		startWithMonitor();
		logIn(main, "im@example.com", "Importer");
		export(false, "Racer", "night", 1);
		int id = lastColorId();
		monitor.set(PAGE, BRIGHTNESS, 10, 0);
		web = tab(1, R.id.web_import);
		navigate(web, state(page(web), "import_game_list"));
		// The title's link: the page of its data, which the user chooses.
		web.loadUrl(shadowOf(web).getLastLoadedUrl() + "&game_title=Racer");
		String titlePage = page(web);
		navigate(web, state(titlePage, "import_game_select"));
		// The chosen-data URL is kept so it can be opened again after the data is deleted.
		String chosen = state(titlePage, "import_data_select?color_id=" + id);
		navigate(web, chosen);

		assertEquals(main.getString(R.string.str_ImportFragment_dialog_import_complete), transfer());
		assertEquals(49, monitor.value(PAGE, BRIGHTNESS));
		// After a cloud import the data can be shared.
		assertTrue(main.findViewById(R.id.button_import_twitter).isEnabled());

		confirm(main.findViewById(R.id.button_import_trash));
		waitFor(() -> !WebStandIn.colorData().containsKey(id));

		// A page still showing the deleted data: its download fails, and nothing is written.
		monitor.set(PAGE, BRIGHTNESS, 10, 0);
		navigate(web, chosen);
		assertEquals(main.getString(R.string.str_ImportFragment_dialog_import_err), transfer());
		// Brightness stays at 10, so the failed download wrote nothing.
		assertEquals(10, monitor.value(PAGE, BRIGHTNESS));
	}

	@Test
	public void importTakesAnExportOfTheSameModeAndRefusesItInAnotherMode() {
		// The monitor is installed and its mode table edited before start, so the app reads the
		// changed profile.
		monitor = StandInMonitor.install(RuntimeEnvironment.getApplication());
		// USER3 (mode 2) allows fewer items than USER2: mode profile entry 2 is tag 13, length 4, flags.
		byte[] modes = monitor.get(0xFF00, 0x00F1);
		modes[14] = 0x3f;
		// monitor.set takes ints, and & 0xff keeps bytes above 0x7f from turning negative.
		int[] bytes = new int[modes.length];
		for (int i = 0; i < modes.length; i++) {
			bytes[i] = modes[i] & 0xff;
		}
		monitor.set(0xFF00, 0x00F1, bytes);
		// Mode 2 is the current mode when the export is taken, so the saved data belongs to that
		// mode.
		monitor.set(0xFF00, 0x00F3, 2);
		idle();
		main = start();
		export(true, "Racer", "night", 0);
		web = tab(1, R.id.web_import);
		click(main.findViewById(R.id.switch_load));
		go("local_import_data_select?id=" + queryFirst("SELECT id FROM ExportInfo"));

		assertEquals(main.getString(R.string.str_ImportFragment_dialog_import_complete), transfer());

		// Only the mode changes, to 1, and the same data is now refused.
		monitor.set(0xFF00, 0x00F3, 1);
		assertEquals(main.getString(R.string.str_ImportFragment_dialog_import_err), transfer());
	}

	@Test
	public void aSharedLinkStartsTheAppOnTheImportTabWithItsDataChosen() {
		startWithMonitor();
		logIn(main, "link@example.com", "Sharer");
		export(false, "Racer", "night", 1);
		int id = lastColorId();
		// The first screen is closed, so the link starts the app afresh.
		main.finish();

		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(WebStandIn.BASE + "/color?color_id=" + id));
		// The activity that handles the link is looked up through the package manager, as the
		// system would do for a tapped link.
		ActivityInfo opens = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo;
		main = Phone.startApp(link.setClassName(opens.packageName, opens.name));

		// The app opens on tab2, the import tab.
		assertEquals("tab2", ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag());
		web = main.findViewById(R.id.web_import);
		// The import page is loaded for the linked data's id.
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("&color_id=" + id));
		navigate(web, state(page(web), "import_data_select"));
		// The transfer is enabled once the linked data is selected.
		assertTrue(main.findViewById(R.id.button_import_transfer).isEnabled());
		assertEquals(main.getString(R.string.str_ImportFragment_dialog_import_complete), transfer());
	}

	@Test
	public void targetPickerChoosesTheMonitorInsteadOfTheModel() {
		startWithMonitor();
		tab(1, R.id.web_import);
		// Before a pick, the label shows only the model.
		assertEquals("FS2735", text(R.id.text_import_target_monitor));
		click(main.findViewById(R.id.button_import_targetMonitor));

		pickMonitor(shown("tab2"));

		assertEquals("FS2735[S/N:12345678]", text(R.id.text_import_target_monitor));
	}

	@Test
	public void withNoMonitorShowsTheNoMonitorPage() {
		main = start();

		web = tab(1, R.id.web_import);

		// With no monitor, the bundled asset page loads and the transfer bar stays hidden.
		assertEquals("file:///android_asset/import_ble_en.html", shadowOf(web).getLastLoadedUrl());
		assertFalse(main.findViewById(R.id.layout_import_button_transfer).isShown());
	}
}
