package com.garrolor.g_ignitionmobile.fragment.Export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.database.helper.SQLiteDbHelper;
import com.garrolor.g_ignitionmobile.host.ColorPhone;
import com.garrolor.g_ignitionmobile.host.Phone;

import org.junit.Test;

import standin.web.WebStandIn;

public class ExportFragmentTest extends ColorPhone {

	@Test
	public void savesTheMonitorsColourDataLocallyThenDeletesIt() {
		startWithMonitor();

		// The first argument picks a local save (true) or an upload (false), and the returned text
		// is the app's closing message.
		assertEquals(main.getString(R.string.str_ExportFragment_dialog_export_complete), export(true, "Racer", "night", 0));
		// After a save, the transfer, trash and tweet buttons must all be on screen.
		for (int button : new int[]{R.id.button_export_transfer, R.id.button_export_trash, R.id.button_export_twitter}) {
			assertTrue(Phone.onScreen(main.findViewById(button)));
		}

		assertEquals("Racer|night|FS2735", queryFirst("SELECT game_title || '|' || comment || '|' || monitor_name FROM ExportInfo"));
		// adust_data is hex text with two characters per byte, so substring(72, 96) covers bytes
		// 36 to 47.
		String data = queryFirst("SELECT adust_data FROM ExportInfo");
		// Model, colour mode 1 (USER2), then the brightness record: used, 0x0031, maximum 0x00ff.
		assertEquals("46533237333500000000" + "0100", data.substring(72, 96));
		// Characters 120 to 136 are bytes 60 to 67. Two-byte values are stored low byte first, so
		// 0x0031 reads 3100 and 0x00ff reads ff00.
		assertEquals("01000000" + "3100" + "ff00", data.substring(120, 136));

		confirm(main.findViewById(R.id.button_export_trash));
		// Deleting the local save leaves no ExportInfo row.
		assertEquals("0", queryFirst("SELECT COUNT(*) FROM ExportInfo"));
	}

	@Test
	public void savesToTheCloudSharesAndDeletes() {
		startWithMonitor();
		// An upload needs a logged-in account.
		logIn(main, "ex@example.com", "Exporter");

		assertEquals(main.getString(R.string.str_ExportFragment_dialog_export_complete), export(false, "Racer 100%", "night", 1));

		int id = lastColorId();
		String data = WebStandIn.colorData().get(id);
		// The uploaded data carries the same model bytes as a local save.
		assertEquals("46533237333500000000", data.substring(72, 92));
		WebView web = main.findViewById(R.id.web_export);
		// After the upload, the page is told to refresh its title list.
		assertEquals("javascript:refreshGameTitle();", shadowOf(web).getLastLoadedUrl());
		click(main.findViewById(R.id.button_export_twitter));
		Intent tweet = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tweet.getAction());
		assertTrue(tweet.getDataString(), tweet.getDataString().contains(enc(WebStandIn.BASE + "/color?color_id=" + id)));
		// The title, decoded once from the page, is encoded once into the tweet.
		assertTrue(tweet.getDataString(), tweet.getDataString().contains("+" + enc("Racer 100%") + "+"));

		confirm(main.findViewById(R.id.button_export_trash));
		// The web view returns to the web export page once the deletion is done, which happens
		// later, so it is polled.
		waitFor(() -> shadowOf(web).getLastLoadedUrl().contains("/page/export?mode=web"));
		assertFalse(WebStandIn.colorData().containsKey(id));
	}

	/** The service refuses the upload, its log-in having lapsed: the app says so and frees the tab. */
	@Test
	public void aRefusedUploadIsReported() {
		startWithMonitor();
		logIn(main, "ex@example.com", "Exporter");
		SQLiteDbHelper.getInstance(main).getWritableDatabase().execSQL("UPDATE LoginInfo SET auth_key = 'lapsed'");

		assertEquals(main.getString(R.string.str_message_network_error), export(false, "Racer", "night", 1));

		// The transfer button is enabled again, so the user can retry.
		assertTrue(main.findViewById(R.id.button_export_transfer).isEnabled());
	}

	@Test
	public void targetPickerListsTheMonitorsAndKeepsTheOneChosen() {
		startWithMonitor();
		// Tab index 2 is the export tab.
		tab(2, R.id.web_export);
		click(main.findViewById(R.id.button_export_targetMonitor));

		// The export tab picks a monitor itself, not a model: its list shows the serial numbers.
		assertTrue(pickMonitor(shown("tab3")).contains("12345678"));

		// After the pick, the label shows the model followed by the chosen serial number.
		assertEquals("FS2735[S/N:12345678]", text(R.id.text_export_target_monitor));
	}

	@Test
	public void withNoMonitorShowsTheNoMonitorPage() {
		main = start();

		WebView web = tab(2, R.id.web_export);

		// With no monitor, the bundled asset page loads and the transfer bar stays hidden.
		assertEquals("file:///android_asset/export_ble_en.html", shadowOf(web).getLastLoadedUrl());
		assertFalse(main.findViewById(R.id.layout_export_button_transfer).isShown());
	}
}
