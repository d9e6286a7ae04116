/*
 * Checks that LicenseActivity records agreement in the LicenseInfo table only on OK. The LICENSE
 * query joins the agreement flag and the stored version into one string. Before agreeing it reads
 * "0:" plus the EULA_VERSION text, and after OK it reads "1:" plus the same text, so a single read
 * checks both columns.
 */
package com.garrolor.g_ignitionmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.TextView;

import com.garrolor.g_ignitionmobile.AppTestBase;
import com.garrolor.g_ignitionmobile.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LicenseActivityTest extends AppTestBase {

	private static final String LICENSE = "SELECT license || ':' || license_version FROM LicenseInfo";

	@Test
	public void okStoresTheAgreementAndReturnsOk() {
		LicenseActivity activity = Robolectric.buildActivity(LicenseActivity.class).setup().get();
		String text = ((TextView) activity.findViewById(R.id.mainContents)).getText().toString();
		// Requiring more than 20 characters shows the licence text was put into the view, not left
		// empty.
		assertTrue(text.length() > 20);
		assertEquals("0:" + activity.getString(R.string.EULA_VERSION), queryFirst(LICENSE));

		click(activity.findViewById(R.id.btnOk));

		assertEquals("1:" + activity.getString(R.string.EULA_VERSION), queryFirst(LICENSE));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancelAndBackRecordNothing() {
		LicenseActivity activity = Robolectric.buildActivity(LicenseActivity.class).setup().get();

		click(activity.findViewById(R.id.btnCancel));
		// Back is reported as handled because onKeyDown returns true. Yet, like Cancel, it leaves
		// the screen open and the flag at 0.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

		assertFalse(activity.isFinishing());
		assertEquals("0:" + activity.getString(R.string.EULA_VERSION), queryFirst(LICENSE));
	}
}
