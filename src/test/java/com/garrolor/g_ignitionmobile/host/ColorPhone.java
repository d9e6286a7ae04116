package com.garrolor.g_ignitionmobile.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.activity.MainActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import standin.monitor.Monitor;
import standin.monitor.StandInMonitor;
import standin.web.WebStandIn;

/**
 * A phone for the Import and Export tabs: the app started with the stand-in monitor and the
 * stand-in web service; the tabs' pages are driven through their WebViewClients.
 */
public abstract class ColorPhone extends WebPhone {

	protected static final String APP = "g-ignition-coop://";
	/** Brightness, whose value the monitor holds as 49 (0x31) when shipped. */
	protected static final int PAGE = 0x0082, BRIGHTNESS = 0x0010;

	protected Monitor monitor;
	protected MainActivity main;

	/** The app started from the launcher with the stand-in monitor bonded. */
	protected void startWithMonitor() {
		monitor = StandInMonitor.install(RuntimeEnvironment.getApplication());
		idle();
		main = start();
	}

	/** Taps the tab's indicator; returns the WebView of its page. */
	protected WebView tab(int index, int webId) {
		FragmentTabHost tabs = main.findViewById(android.R.id.tabhost);
		click(tabs.getTabWidget().getChildTabViewAt(index));
		return main.findViewById(webId);
	}

	/** The screen a tab's container shows. */
	protected Fragment shown(String tag) {
		return main.getSupportFragmentManager().findFragmentByTag(tag).getChildFragmentManager()
				.findFragmentById(R.id.container_framelayout);
	}

	/**
	 * Exports from the Export tab: a title typed on the page, the transfer tapped, and the page
	 * answering the app's getExportData() with its fields; waits for the app's alert.
	 */
	protected String export(boolean local, String title, String comment, int publicFlg) {
		WebView web = tab(2, R.id.web_export);
		if (local) {
			click(main.findViewById(R.id.switch_save));
		}
		navigate(web, APP + "export");
		navigate(web, APP + "export_game_title_input?input_exists=true");
		ShadowAlertDialog.reset();
		// The page answers while the app reads the monitor: the tap is not followed by idling.
		Phone.passClickGuard();
		main.findViewById(R.id.button_export_transfer).performClick();
		assertEquals("javascript:getExportData();", shadowOf(web).getLastLoadedUrl());
		navigate(web, APP + "export?game_title_id=&game_title=" + enc(title) + "&comment=" + enc(comment)
				+ "&public_flg=" + publicFlg);
		return alert();
	}

	/** Waits for the next alert of the app and returns its message. */
	protected static String alert() {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		ShadowAlertDialog.reset();
		return message;
	}

	/** Taps a button that asks first, and answers yes. */
	protected static void confirm(View button) {
		ShadowAlertDialog.reset();
		click(button);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowAlertDialog.reset();
		idle();
	}

	/** In the target picker the screen opened, lists the monitors themselves and taps OK; returns what it showed. */
	protected static String pickMonitor(Fragment screen) {
		waitFor(() -> screen.getFragmentManager().findFragmentByTag("dialog") != null);
		View picker = screen.getFragmentManager().findFragmentByTag("dialog").getView();
		CheckBox types = picker.findViewById(R.id.checkbox_all_type_target_setting2);
		if (types.isChecked()) {
			click(types);
		}
		String shown = Phone.describe(picker);
		click(picker.findViewById(R.id.button_ok_target_setting2));
		assertNull(screen.getFragmentManager().findFragmentByTag("dialog"));
		return shown;
	}

	/** The id of the colour data the web service got last. */
	protected static int lastColorId() {
		return Collections.max(WebStandIn.colorData().keySet());
	}

	protected String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	protected static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
