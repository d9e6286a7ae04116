/*
 * Stand-in for Google Play's in-app billing service (bound with action
 * com.android.vending.billing.InAppBillingService.BIND, package com.android.vending), which can't
 * be had here. Nothing is paid: no sku is owned unless a test puts it in OWNED_SKUS, and the
 * purchase screen behind BUY_INTENT always ends as cancelled by the user.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BillingServiceStandIn extends Service
{
	private static final int RESPONSE_OK = 0;
	private static final int RESPONSE_USER_CANCELED = 1;
	private static final int RESPONSE_BILLING_UNAVAILABLE = 3;
	private static final int RESPONSE_ITEM_ALREADY_OWNED = 7;

	/** Skus the user owns. Empty: only tests may fill it. */
	public static final Set<String> OWNED_SKUS = Collections.synchronizedSet(new HashSet<String>());

	/** Price shown for a sku; a sku not listed costs DEFAULT_PRICE. */
	public static final Map<String, String> PRICES = new ConcurrentHashMap<>();
	public static final String DEFAULT_PRICE = "\u00a5120";

	private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub()
	{
		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type)
		{
			return apiVersion >= 3 && "inapp".equals(type) ? RESPONSE_OK : RESPONSE_BILLING_UNAVAILABLE;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
		{
			ArrayList<String> details = new ArrayList<>();
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
			{
				String price = PRICES.containsKey(sku) ? PRICES.get(sku) : DEFAULT_PRICE;
				details.add(json("productId", sku, "type", type, "price", price, "title", sku, "description", sku));
			}
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", RESPONSE_OK);
			result.putStringArrayList("DETAILS_LIST", details);
			return result;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
		{
			Bundle result = new Bundle();
			if (OWNED_SKUS.contains(sku))
			{
				result.putInt("RESPONSE_CODE", RESPONSE_ITEM_ALREADY_OWNED);
				return result;
			}
			Intent purchase = new Intent(BillingServiceStandIn.this, PurchaseActivity.class);
			result.putInt("RESPONSE_CODE", RESPONSE_OK);
			result.putParcelable("BUY_INTENT",
					PendingIntent.getActivity(BillingServiceStandIn.this, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
			return result;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
		{
			ArrayList<String> items = new ArrayList<>();
			ArrayList<String> data = new ArrayList<>();
			ArrayList<String> signatures = new ArrayList<>();
			synchronized (OWNED_SKUS)
			{
				for (String sku : OWNED_SKUS)
				{
					items.add(sku);
					data.add(json("orderId", "standin." + sku, "packageName", packageName, "productId", sku,
							"purchaseState", 0, "purchaseToken", "standin." + sku));
					// The stand-in holds no Play signing key, so the data goes unsigned.
					signatures.add("");
				}
			}
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", RESPONSE_OK);
			result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
			result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return result;
		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	private static String json(Object... keysAndValues)
	{
		JSONObject object = new JSONObject();
		try
		{
			for (int i = 0; i < keysAndValues.length; i += 2)
			{
				object.put((String) keysAndValues[i], keysAndValues[i + 1]);
			}
		}
		catch (JSONException e)
		{
			throw new IllegalArgumentException(e);
		}
		return object.toString();
	}

	/** Play's purchase screen, left at once by the user: no purchase is made. */
	public static class PurchaseActivity extends Activity
	{
		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", RESPONSE_USER_CANCELED));
			finish();
		}
	}
}
