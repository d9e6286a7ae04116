/*
 * Wraps the Google Play in-app billing service (API version 3) in a bind-then-call sequence.
 * startSetup binds to the service, and once isBillingSupported answers OK for in-app items it sets
 * mSetupDone, which every later call checks first. queryInventoryAsync pages through getPurchases
 * on a worker thread into an Inventory of Purchase objects and posts the result back through
 * mHandler. launchPurchaseFlow opens the buy screen and stores the request code, listener and item
 * type, which handleActivityResult reads back when the activity forwards its result.
 * mAsyncInProgress allows one query or purchase at a time, and each path clears it before calling
 * its listener.
 */
package com.garrolor.g_ignitionmobile.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/*******************************************************************************
 * <pre>
 * IabHelperクラス
 * 説明 : アプリ内課金(Google Play課金サービス API version 3)のヘルパー
 * 使い方 : startSetup → queryInventoryAsync / launchPurchaseFlow、
 *          ActivityのonActivityResultからhandleActivityResultを呼ぶ
 * </pre>
 * A purchase is reported as bought only when the billing service answers RESPONSE_CODE 0 with
 * its purchase data: from getPurchases for queryInventoryAsync, from the purchase screen's result
 * for launchPurchaseFlow. Signatures are passed on, not verified.
 ******************************************************************************/

public class IabHelper {

	/*
	 ****************************************
	 * 定数
	 ****************************************
	 */
	/** 課金サービスのレスポンスコード */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Also used when the bind fails or gives no service, not only when the service itself reports
	 * this code.
	 */
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	/** 本ヘルパーのエラーコード */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	/**
	 * These codes are made up by the helper itself; since none is zero, IabResult.isFailure is
	 * true for each.
	 */
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	/** アイテム種別 : アプリ内アイテム */
	public static final String ITEM_TYPE_INAPP = "inapp";

	/** 課金サービスのAPIバージョン */
	static final int API_VERSION = 3;

	/** 課金サービスが返すBundle/Intentのキー */
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	/**
	 * Keys of the Bundle from getBuyIntent and of the Intent returned by the purchase screen.
	 */
	static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	/**
	 * Keys of the getPurchases Bundle; the two lists are read side by side by index, and a
	 * non-empty continuation token asks for the next page.
	 */
	static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	/*
	 ****************************************
	 * フィールド
	 ****************************************
	 */
	Context mContext;
	/**
	 * Remote interface of the bound billing service; onServiceDisconnected sets it back to null.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;

	/** セットアップ完了フラグ */
	boolean mSetupDone = false;
	/** 非同期処理中フラグ（購入処理中を含む） */
	boolean mAsyncInProgress = false;
	/**
	 * Name of the running operation, used only in the message that flagStartAsync throws for an
	 * overlapping call.
	 */
	String mAsyncOperation = "";

	/** 購入処理中のリクエストコード。-1は購入処理なし（負のコードは結果が返らない） */
	int mRequestCode = -1;
	/**
	 * Item type given to launchPurchaseFlow and passed to the Purchase built from the screen's
	 * result; null when no purchase is pending.
	 */
	String mPurchasingItemType;
	/**
	 * handleActivityResult copies this listener before clearPurchaseFlow sets it to null.
	 */
	OnIabPurchaseFinishedListener mPurchaseListener;

	/** 結果をメインスレッドで通知する */
	Handler mHandler = new Handler(Looper.getMainLooper());

	/*
	 ****************************************
	 * リスナー
	 ****************************************
	 */
	/** セットアップ完了リスナー */
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	/** 購入済みアイテム取得完了リスナー（失敗時のinvはnull） */
	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	/** 購入完了リスナー（失敗時のinfoはnull） */
	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/*
	 ****************************************
	 * メソッド
	 ****************************************
	 */
	/**
	 * @param ctx コンテキスト
	 * @param base64PublicKey アプリの公開鍵（署名検証を行わないため保持しない）
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		// The application context, so the binding does not hold the activity.
		mContext = ctx.getApplicationContext();
	}

	/**
	 * 課金サービスに接続し、アプリ内アイテムの課金に対応しているかを確認する
	 * The listener is called on the main thread, once.
	 *
	 * @param listener セットアップ完了リスナー
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// Only a successful earlier setup blocks this call; after a failed one, startSetup may be
		// called again.
		if (mSetupDone) {
			throw new IllegalStateException("IAB helper is already set up.");
		}

		// The outcome is known only when the system connects, so the listener is called from these
		// callbacks, except when bindService fails at once.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// mSetupDone is left as it is.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				if (mService == null) {
					// Bound, but no billing service behind the binding.
					result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable.");
				} else {
					try {
						// Asks whether API version 3 supports in-app items for this package. Only
						// response 0 marks the helper ready; any other code reaches the listener
						// unchanged, as a result whose isFailure is true.
						int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
						if (response == BILLING_RESPONSE_RESULT_OK) {
							mSetupDone = true;
							result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
						} else {
							result = new IabResult(response, "In-app billing v3 not supported.");
						}
					} catch (RemoteException e) {
						// The connection stays bound but mSetupDone stays false, so every other
						// call throws until a setup succeeds.
						result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
					}
				}
				if (listener != null) {
					listener.onIabSetupFinished(result);
				}
			}
		};

		// The explicit package makes the bind intent reach only the billing service in
		// com.android.vending; Android 5.0 and later refuse implicit service intents.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// bindService returns false when nothing matches the intent, and the listener is then told
		// on the caller's thread.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			// No billing service on this device.
			if (listener != null) {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable."));
			}
		}
	}

	/**
	 * 購入済みアイテムを非同期で問い合わせる
	 * The service is asked on a background thread; the listener is called on the main thread.
	 *
	 * @param listener 取得完了リスナー
	 * @throws IllegalStateException セットアップ前、または他の非同期処理中
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// Both checks throw on the calling thread before any thread starts, so a refused call
		// changes no state.
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");

		// A plain thread keeps the remote getPurchases calls off the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Starts as success and is replaced only by the exception's result, so a delivered
				// null inventory always comes with a failure result.
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				Inventory inv = null;
				try {
					inv = queryInventory();
				} catch (IabException e) {
					result = e.getResult();
				}

				final IabResult resultFinal = result;
				final Inventory invFinal = inv;
				// The busy flag is cleared on the main thread just before the listener runs, so
				// the listener may start the next operation.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						flagEndAsync();
						if (listener != null) {
							listener.onQueryInventoryFinished(resultFinal, invFinal);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * 課金サービスから購入済みアイテムを取得する（続きがあれば続きも取得する）
	 *
	 * @return 購入済みアイテム
	 * @throws IabException 課金サービスがエラーを返した、または応答が不正
	 */
	Inventory queryInventory() throws IabException {
		// One Inventory collects every page; a later purchase of the same product replaces the
		// earlier one in its map.
		Inventory inv = new Inventory();
		String continueToken = null;
		try {
			do {
				// continueToken is null on the first call and afterwards holds the token from the
				// previous page.
				Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
				int response = ownedItems.getInt(RESPONSE_CODE);
				if (response != BILLING_RESPONSE_RESULT_OK) {
					throw new IabException(response, "Error refreshing inventory (querying owned items).");
				}

				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
				ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
				if (purchaseDataList == null || signatureList == null) {
					throw new IabException(IABHELPER_BAD_RESPONSE, "getPurchases() answered without the purchase lists.");
				}

				for (int i = 0; i < purchaseDataList.size(); i++) {
					// Purchase parses the JSON here, so one malformed entry ends the whole query
					// as IABHELPER_BAD_RESPONSE and drops the pages read so far.
					inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseDataList.get(i), signatureList.get(i)));
				}

				// The loop ends when the token is missing or empty; with two pages, the first
				// carries a token and the second none.
				continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
			} while (!TextUtils.isEmpty(continueToken));
		} catch (RemoteException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
		} catch (JSONException e) {
			throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
		}
		return inv;
	}

	/**
	 * 購入処理を開始する（Google Playの購入画面を表示する）
	 * The result comes back to the activity's onActivityResult with requestCode, which must pass
	 * it to handleActivityResult. A failure before the screen opens goes to the listener at once.
	 *
	 * @param act 購入画面の結果を受け取るActivity
	 * @param sku 商品ID
	 * @param itemType アイテム種別 (ITEM_TYPE_INAPP)
	 * @param requestCode リクエストコード
	 * @param listener 購入完了リスナー
	 * @param extraData developer payload
	 * @throws IllegalStateException セットアップ前、または他の非同期処理（購入処理）中
	 */
	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		// The busy flag set here stays set while the buy screen is open, so a query is refused
		// until handleActivityResult or a failure clears it.
		checkSetupDone("launchPurchaseFlow");
		flagStartAsync("launchPurchaseFlow");

		IabResult result;
		try {
			// extraData goes to the service as the developer payload; this remote call runs on the
			// caller's thread.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				// No purchase state has been stored yet, so only the busy flag needs clearing.
				flagEndAsync();
				result = new IabResult(response, "Unable to buy item");
				if (listener != null) {
					listener.onIabPurchaseFinished(result, null);
				}
				return;
			}

			// The pending state is stored before the screen starts, so the returning result is
			// matched to this call's listener and item type.
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			mPurchasingItemType = itemType;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			// clearPurchaseFlow resets the stored request state as well as the busy flag, because
			// that state is already set when the send fails.
			clearPurchaseFlow();
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
			if (listener != null) {
				listener.onIabPurchaseFinished(result, null);
			}
		} catch (RemoteException e) {
			clearPurchaseFlow();
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
			if (listener != null) {
				listener.onIabPurchaseFinished(result, null);
			}
		}
	}

	/**
	 * 購入画面の結果を処理する
	 *
	 * @param requestCode リクエストコード
	 * @param resultCode 結果コード
	 * @param data 結果データ
	 * @return 購入処理の結果であり、本クラスが処理した場合はtrue
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A result for another request code, or any result when no purchase is pending, is left to
		// the caller, and the pending state stays untouched.
		if (mRequestCode == -1 || requestCode != mRequestCode) {
			return false;
		}

		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		String itemType = mPurchasingItemType;
		// Cleared before the listener runs, so the listener can start another purchase or query.
		clearPurchaseFlow();

		IabResult result;
		Purchase purchase = null;
		if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
		} else {
			// As elsewhere in the app, a missing RESPONSE_CODE counts as OK; the purchase data is
			// still required.
			int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
			// Success needs both RESULT_OK from the screen and response 0; RESULT_OK with any
			// non-zero response passes that response on below.
			if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
				String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
				String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
				if (purchaseData == null || dataSignature == null) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature");
				} else {
					try {
						// Throws when the JSON lacks productId; that counts as a bad response and
						// leaves purchase null.
						purchase = new Purchase(itemType, purchaseData, dataSignature);
						result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
					} catch (JSONException e) {
						result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
					}
				}
			} else if (resultCode == Activity.RESULT_OK) {
				result = new IabResult(response, "Problem purchasing item.");
			} else if (resultCode == Activity.RESULT_CANCELED) {
				result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
			} else {
				result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
			}
		}

		if (listener != null) {
			listener.onIabPurchaseFinished(result, purchase);
		}
		// True for any matching request code, even a failed purchase, which tells the caller the
		// result was consumed here.
		return true;
	}

	/** セットアップ済みチェック */
	void checkSetupDone(String operation) {
		// Thrown rather than reported through a listener, so callers must wait for a successful
		// startSetup first.
		if (!mSetupDone) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	/** 非同期処理の開始（同時に一つだけ） */
	void flagStartAsync(String operation) {
		// A second call while a query runs or a buy screen is open throws instead of queuing.
		if (mAsyncInProgress) {
			throw new IllegalStateException("Can't start async operation (" + operation
					+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
		mAsyncInProgress = true;
	}

	/** 非同期処理の終了 */
	void flagEndAsync() {
		mAsyncOperation = "";
		mAsyncInProgress = false;
	}

	/** 購入処理の終了 */
	void clearPurchaseFlow() {
		// -1 marks that no purchase is pending, which handleActivityResult checks first.
		mRequestCode = -1;
		mPurchaseListener = null;
		mPurchasingItemType = null;
		flagEndAsync();
	}
}
