package com.garrolor.g_ignitionmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.host.WebPhone;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class UserActivityTest extends WebPhone {

	@Test
	public void logInWithNoMonitorShowsTheAlertAndOpensNoPage() {
		MainActivity main = start();

		drawer(main, 2);

		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(main.getString(R.string.str_message_ble_error),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
