/*
 * Checks the account web page that CreateAccountActivity hosts, in its add and edit modes, against
 * the WebStandIn server that WebPhone runs. Each test starts MainActivity and opens the page from
 * a drawer row. It then posts the page's form straight to the server and hands the WebView a state
 * URL built from the server's answer, to see how the screen reacts.
 */
package com.garrolor.g_ignitionmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.database.helper.SQLiteDbHelper;
import com.garrolor.g_ignitionmobile.host.WebPhone;

import org.junit.Test;

import java.util.Map;

import standin.web.WebStandIn;

public class CreateAccountActivityTest extends WebPhone {

	@Test
	public void drawerCreatesAnAccountOnTheAddPageAndCloseEndsTheScreen() {
		// A monitor of the model that may have an account was met before: its profile is stored.
		SQLiteDbHelper.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL(
				"INSERT INTO T_MONITOR_PROFILE (monitor, profile_type, profile_value) VALUES (?, ?, ?)",
				new Object[] {"FS2735", 0, new byte[] {0}});
		// start() runs after the insert, so the profile row exists from the app's first screen.
		MainActivity main = start();

		// In add mode, drawer row 0 loads the add URL with a disp_lang query, and a submit stores
		// the nickname on the server.
		drawer(main, 0);
		CreateAccountActivity add = follow(main, CreateAccountActivity.class).get();
		WebView web = add.findViewById(R.id.web_create);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(add.getString(R.string.str_url_Add) + "?disp_lang="));
		assertTrue(page(web).contains("action=\"/page/add\""));
		String created = submit("/page/add", Map.of("e_mail", "new@example.com", "password", "pw1", "nickname", "Newbie"));
		assertEquals("Newbie", WebStandIn.nickname("new@example.com"));

		// navigate must report the close state URL as handled, and that state must finish the
		// screen.
		assertTrue(navigate(web, state(created, "close")));
		assertTrue(add.isFinishing());
	}

	/**
	 * In edit mode, drawer row 1 opens the same screen with the login address and key in its URL
	 * and the current nickname filled into the form.
	 */
	@Test
	public void editModeChangesTheNicknameAndMainActivityShowsItOnItsNextResume() throws Exception {
		MainActivity main = start();
		logIn(main, "edit@example.com", "Before");

		drawer(main, 1);
		CreateAccountActivity edit = follow(main, CreateAccountActivity.class).get();
		WebView web = edit.findViewById(R.id.web_create);
		String form = page(web);
		assertTrue(form.contains("value=\"Before\""));
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("&auth_comp=edit%40example.com&login_key="));
		// The edit form needs the key that logIn stored, so it is read from LoginInfo instead of
		// being made up.
		String key = queryFirst("SELECT auth_key FROM LoginInfo");
		String changed = submit("/page/edit", Map.of("auth_comp", "edit@example.com", "login_key", key, "nickname", "After", "password", ""));
		String loggedInAt = queryFirst("SELECT modify_time FROM LoginInfo");
		Thread.sleep(1100); // the app stamps times from the wall clock, to the second

		// modify_finish keeps the screen open but must write a newer modify_time. The sleep above
		// makes the new second-granular stamp at least one second later, so compareTo sees it as
		// greater.
		assertTrue(navigate(web, state(changed, "modify_finish")));
		assertFalse(edit.isFinishing());
		assertTrue(queryFirst("SELECT modify_time FROM LoginInfo").compareTo(loggedInAt) > 0);
		navigate(web, state(changed, "close"));
		assertTrue(edit.isFinishing());

		// The test name ties the nickname change to MainActivity's next resume, so it is restarted
		// and resumed. waitFor then allows the text to arrive after that returns.
		mainController.restart().resume();
		TextView name = main.findViewById(R.id.login_info_text);
		waitFor(() -> "After".contentEquals(name.getText()));
		assertEquals("After", queryFirst("SELECT nickname FROM LoginInfo"));
	}
}
