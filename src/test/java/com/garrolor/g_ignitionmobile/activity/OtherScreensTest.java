/*
 * Opens HelpActivity, LogoutActivity and BillingActivity in turn through Phone.start. Each must
 * put at least one view into its content and must stay open. PlayStore is installed on the
 * application before any of them starts.
 */
package com.garrolor.g_ignitionmobile.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.garrolor.g_ignitionmobile.AppTestBase;
import com.garrolor.g_ignitionmobile.host.Phone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.billing.PlayStore;

public class OtherScreensTest extends AppTestBase {

	@Test
	public void helpLogoutAndBillingScreensOpen() {
		PlayStore.install(RuntimeEnvironment.getApplication());
		// The raw Class array is converted without a check. Each type's simple name is the
		// assertion message, so a failure says which screen failed.
		for (Class<? extends Activity> type : new Class[] {HelpActivity.class, LogoutActivity.class, BillingActivity.class}) {
			Activity activity = Phone.start(new Intent(RuntimeEnvironment.getApplication(), type)).get();
			ViewGroup content = activity.findViewById(android.R.id.content);
			assertTrue(type.getSimpleName(), content.getChildCount() > 0);
			assertFalse(type.getSimpleName(), activity.isFinishing());
		}
	}
}
