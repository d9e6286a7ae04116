/*
 * Host part of the billing stand-in: makes the app's bind to Google Play's billing service (action
 * com.android.vending.billing.InAppBillingService.BIND, package com.android.vending) reach
 * BillingServiceStandIn, since Robolectric resolves no service by itself.
 */
package standin.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.BillingServiceStandIn;

import org.robolectric.Robolectric;

public final class PlayStore {

	private PlayStore() {
	}

	public static void install(Application app) {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		BillingServiceStandIn service = Robolectric.setupService(BillingServiceStandIn.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()), service.onBind(bind));
	}
}
