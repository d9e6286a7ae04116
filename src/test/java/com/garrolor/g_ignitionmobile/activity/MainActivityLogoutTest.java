/*
 * Checks logging out from drawer row 2 after logIn. The LoginInfo row must be gone, and the drawer
 * row and header must return to their logged-out texts. The server session named by the SID cookie
 * must also end.
 */
package com.garrolor.g_ignitionmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;
import android.widget.TextView;

import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.host.WebPhone;

import org.junit.Test;

import standin.web.WebStandIn;

public class MainActivityLogoutTest extends WebPhone {

	@Test
	public void logOutDeletesTheLoginEndsTheSessionAndShowsTheLoggedOutRows() {
		MainActivity main = start();
		logIn(main, "out@example.com", "Leaver");
		TextView name = main.findViewById(R.id.login_info_text);
		waitFor(() -> "Leaver".contentEquals(name.getText()));
		assertEquals(main.getString(R.string.str_MainActivity_sideMenu_logout), drawerRow(main, 2));
		// The session id is taken from the cookie set for the logout URL, with its SID= prefix
		// removed, so the server can be asked about that session.
		String sid = CookieManager.getInstance().getCookie(main.getString(R.string.str_url_Logout)).replace("SID=", "");
		assertTrue(WebStandIn.hasSession(sid));

		drawer(main, 2);

		assertEquals("0", queryFirst("SELECT COUNT(*) FROM LoginInfo"));
		assertEquals(main.getString(R.string.str_MainActivity_sideMenu_login), drawerRow(main, 2));
		assertEquals(main.getString(R.string.str_MainActivity_logout), name.getText().toString());
		// The end of the session is waited for rather than asserted at once, since it may be
		// reached after the drawer click returns.
		waitFor(() -> !WebStandIn.hasSession(sid));
	}
}
