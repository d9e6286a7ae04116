/*
 * Application-wide hub that owns the shared DeviceManager, the analytics tracker, the database
 * helper and some screen state used across the app. onCreate sets these up in order: it stores the
 * static context, hooks the BLE manager callback, registers a receiver for notification
 * forwarding, configures the tracker and then opens the database helper. When a BLE device
 * connects, the manager callback broadcasts its address. Broadcasts on this class's own action
 * carry a package-name list and a device address; the receiver subscribes to that device if needed
 * and writes each name to it as a 256-byte record. The alert helpers keep at most one alert
 * showing at a time.
 */
package com.garrolor.g_ignitionmobile.application;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.garrolor.blemctrl.BLEDevice;
import com.garrolor.blemctrl.BLEDeviceCallback;
import com.garrolor.blemctrl.BLEDeviceManager;
import com.garrolor.blemctrl.BLEDeviceManagerCallback;
import com.garrolor.blemctrl.BLEError;
import com.garrolor.blemctrl.BLEResponse;
import com.garrolor.blemctrl.BLETaskCallback;
import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.common.DeviceManager;
import com.garrolor.g_ignitionmobile.database.helper.SQLiteDbHelper;
import com.garrolor.g_ignitionmobile.database.table.IconTransferInfo;
import com.garrolor.g_ignitionmobile.dialog.CustomProgressDialog;
import com.garrolor.g_ignitionmobile.service.NotificationService;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

public class MobileApplication extends Application {

/**
 * モバイルアプリケーション
 *
 * @class MobileApplication
 */


	public AlertDialog myAlertDialog;

	private String TAG = MobileApplication.class.getSimpleName();

	/**
	 * Overwritten on every getMobileID call, so it holds the last ID that method returned.
	 */
	public static String deviceId;

	/**
	 * Created lazily by getAppDeviceManager and static, so every screen shares one instance for
	 * the life of the process.
	 */
	public static DeviceManager appDeviceManager;
	private NotificationServiceReceiver notificationServiceReceiver = null;
	/**
	 * Set at the end of onCreate; selectMobileID and updateMobileID need it to be non-null.
	 */
	private static SQLiteDbHelper mSQLiteDbHelper;

    /**
     * Does nothing for a null context, or while an alert from this method is still showing, so
     * repeated errors do not stack dialogs. The button has no listener, so tapping it only
     * dismisses the alert.
     */
    public void showAlert(Context context, int resId) {
        if (context != null) {
            if (myAlertDialog != null && myAlertDialog.isShowing()) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("");
            builder.setMessage(resId);
            builder.setPositiveButton(R.string.caption_yes, null);
            myAlertDialog = builder.create();
            myAlertDialog.setCanceledOnTouchOutside(false);
            myAlertDialog.show();
        }
    }

	/**
	 * BLEErrorアラートを表示する.
	 *
	 * @param context
	 * @param error
	 */
	public void showBLEErrorAlert(Context context, BLEError error) {
		// CANCELLED shows nothing, the three codes below share the adjustment message, and every
		// other code, including unlisted ones, falls to the general BLE error message.
		switch (error.getErrorCode()) {
			// 0x81000010 はアラートを表示しない
			case BLEError.CANCELLED:
				break;

			case BLEError.UNSUPPORTED:
			case BLEError.NG:
			case BLEError.INVALID_PARAMETER:
				showAlert(context, R.string.str_message_ble_adjust_error);
				break;

			default:
				showAlert(context, R.string.str_message_ble_error);
				break;
		}
	}

	/**
	 * BLEErrorアラートを表示する(キャンセル操作用).
	 *
	 * @param context
	 * @param error
	 */
	public void showBLEErrorCancelAlert(Context context, BLEError error) {  /* キャンセル時専用 */
		// Unlike showBLEErrorAlert there is no CANCELLED case, so a cancellation lands in default
		// and shows the general BLE error message.
		switch (error.getErrorCode()) {
			case BLEError.UNSUPPORTED:
			case BLEError.NG:
			case BLEError.INVALID_PARAMETER:
				showAlert(context, R.string.str_message_ble_adjust_error);
				break;

			default:
				showAlert(context, R.string.str_message_ble_error);
				break;
		}
	}


	/**
	 * 機器情報管理を取得する.
	 *
	 * @return deviceManager
	 */
	public BLEDeviceManager getDeviceManager() {
		return getAppDeviceManager().getBLEDeviceManager();
	}


	/**
	 * Returns the same instance on each call until dialogDismiss clears it.
	 */
	public CustomProgressDialog getDialog() {
		if (dialog == null) {
			dialog = CustomProgressDialog.newInstance();
		}

		return this.dialog;
	}

	public void dialogDismiss() {
		if (dialog != null) {
			dialog.dismiss();
			// Clearing the reference makes the next getDialog build a fresh dialog instead of
			// returning the dismissed one.
			dialog = null;
		}
	}

	private CustomProgressDialog dialog;

	public DeviceManager getAppDeviceManager() {
		if (appDeviceManager == null) {
			appDeviceManager = new DeviceManager(this);
		}

		return appDeviceManager;
	}

	public static GoogleAnalytics analytics;
	public static Tracker tracker;
	public String openColorId = null;

	public String backPage = "0";

	/**
	 * トラッカーを取得する.
	 *
	 * @return 取得したトラッカー
	 */
	public Tracker getTracker() {
		return tracker;
	}

	/**
	 * スクリーン名を送信する.
	 *
	 * @param screenName スクリーン名
	 */
	public synchronized void sendScreenName(String screenName) {
		// The tracker is null until onCreate has run. The screen name is set for this one hit and
		// then cleared, so later hits such as sendEvent's do not carry it. Synchronized stops
		// concurrent calls from interleaving the set and the clear on the shared tracker.
		Tracker t = getTracker();
		t.setScreenName(screenName);
		t.send(new HitBuilders.ScreenViewBuilder().build());
		t.setScreenName(null);
	}

	/**
	 * イベントを送信する.
	 *
	 * @param action   アクション
	 * @param label    ラベル
	 */
	public synchronized void sendEvent(String action, String label) {
		Tracker t = getTracker();
		// Every event uses the fixed category "ui_action"; only the action and label change per
		// call.
		t.send(new HitBuilders.EventBuilder()
				.setCategory("ui_action")
				.setAction(action)
				.setLabel(label)
				.build());
	}

	/**
	 * Action that NotificationServiceReceiver listens on; it reads a "notification_list" string
	 * list and a "device" address from the broadcast.
	 */
	public static final String NOTIFICATION_APPLICATION_INTENT_ACTION_NAME = "MobileApplication";

	@Override
	public void onCreate() {
		super.onCreate();

		// Stored before getAppDeviceManager runs, since its DeviceManager is built with this
		// context, and before getContext is passed to the database helper below.
		mContext = this;
		getAppDeviceManager().setBLEDeviceManagerCallback(callback);
		/**
		 * 通知をマルチデバイスに対応
		 */
		notificationServiceReceiver = new NotificationServiceReceiver();
		// Intent-filterの生成
		IntentFilter filter = new IntentFilter();
		// アクションの設定
		filter.addAction(NOTIFICATION_APPLICATION_INTENT_ACTION_NAME);
		// レシーバの登録
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// From API 33 a runtime receiver must declare an export flag; RECEIVER_NOT_EXPORTED
			// limits delivery to broadcasts from this app.
			registerReceiver(notificationServiceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(notificationServiceReceiver, filter);
		}

		analytics = GoogleAnalytics.getInstance(this);

		//  トラッカー取得
		tracker = analytics.newTracker(R.xml.app_tracker);

		//  スクリーンビュータイプ ＆  カスタムディメンションは モデル
		HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
		builder.setCustomDimension(1, Build.MODEL);

		//  パラメータ取得
		Map<String, String> param = builder.build();
		Set<Map.Entry<String, String>> entries = param.entrySet();

		//  パラメータ反映
		for (Map.Entry<String, String> entry : entries) {
			// Copying every entry the builder produced into the tracker, including dimension 1 set
			// to the device model, attaches those values to each later hit, not just one.
			tracker.set(entry.getKey(), entry.getValue());
		}

		mSQLiteDbHelper = SQLiteDbHelper.getInstance(getContext());
	}

	private static final byte NOTIFICATION_PROTOCOL_GENERAL     = 0x00;

	/**
	 * Sends nothing unless dev is already subscribed. The record is always 256 bytes: byte 0 is
	 * the category, and bytes 1 to 255 hold the title's UTF-8 bytes, cut after 255 and
	 * zero-padded. For the title "ab" that gives the category, 0x61, 0x62, then 253 zeros. The
	 * write is only queued, and its completion callback does nothing.
	 */
	public void sendNotificationInfo(BLEDevice dev, byte category, String title) {
		if (dev.isSubscribed()) {
			byte[] data = new byte[256];
			data[0] = category;
			try {
				byte[] raw = title.getBytes("UTF-8");
				for (int i = 0; i < 255; i++) {
					if (i < raw.length) {
						data[i + 1] = raw[i];
					} else {
						data[i + 1] = 0;
					}
				}
				dev.enqueueSetDataTask(
						(short) -234,
						(short) 3,
						data,
						new BLETaskCallback() {
							@Override
							public void onTaskCompleted(BLEResponse bleResponse) {
							}
						});
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, e.getMessage(), e);
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * 通知が送信されてきた時の処理
	 *
	 */
	class NotificationServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			ArrayList<String> notification_list = (ArrayList<String>)intent.getSerializableExtra("notification_list");
			if(notification_list != null) {
				// Each package name goes, as its own record, to every known device whose address
				// equals the "device" extra. If no address matches, nothing is sent.
				for (final String packageName : notification_list) {
					for (final BLEDevice dev:getAppDeviceManager().getBLEDeviceMap().values()) {
						if(dev.getAddress().equals(intent.getStringExtra("device"))){
							if (!dev.isSubscribed()) {

								// An unsubscribed device is subscribed first, and the record is
								// sent from onSubscribe, so the write waits until the library
								// reports the subscription.
								dev.subscribe(new BLEDeviceCallback() {
									@Override
									public void onSubscribe(BLEDevice bleDevice, BLEError bleError) {
										sendNotificationInfo(bleDevice, NOTIFICATION_PROTOCOL_GENERAL, packageName);
									}

									@Override
									public void onUnsubscribe(BLEDevice bleDevice) {
										//Do nothing.
									}
								});
							} else {
								sendNotificationInfo(dev, NOTIFICATION_PROTOCOL_GENERAL, packageName);
							}
						}
					}
				}
			}
		}

	}

	private BLEDeviceManagerCallback callback = new BLEDeviceManagerCallback() {
		@Override
		public void onConnectDevice(BLEDeviceManager bleDeviceManager, BLEDevice bleDevice) {
			// Broadcasts the connected device's address under the "device" key, the key
			// NotificationServiceReceiver matches on. Disconnects and state updates are ignored.
			Intent intent = new Intent(NotificationService.NOTIFICATION_SERVICE_INTENT_ACTION_NAME);
			intent.putExtra("device",bleDevice.getAddress());
			sendBroadcast(intent);
		}

		@Override
		public void onDisconnectDevice(BLEDeviceManager bleDeviceManager, BLEDevice bleDevice) {
			//Do nothing.
		}

		@Override
		public void onUpdateState(BLEDeviceManager bleDeviceManager) {
			//Do nothing.
		}

		@Override
		public void onTimeoutDeviceUpdate(BLEDeviceManager bleDeviceManager) {
			//Do nothing.
		}
	};

	/**
	 * Set in onCreate; getContext returns null if it is called before then.
	 */
	private static Context mContext;
    public static Context getContext(){
        return mContext;
    }

	public boolean isBack;

	/**
	 * 画面戻りフラグを設定する.
	 *
	 * @param isBackFlg
	 */
	public void monitorAdjustmentBackFlg(boolean isBackFlg) {
		isBack = isBackFlg;
	}

	/**
	 * GMTの現在の日時を文字列で取得する.
	 *
	 * @return 現在の日時(GMT)
	 */
	public String getTimeZoneGMT() {
		Date dt = new Date();
		TimeZone tz;
		String strFmt = "yyyy-MM-dd HH:mm:ss";
		// A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe. The
		// result is GMT in the pattern above, whatever the device's time zone.
		SimpleDateFormat sdf = new SimpleDateFormat(strFmt);
		tz = TimeZone.getTimeZone("GMT");
		sdf.setTimeZone(tz);

		return sdf.format(dt);
	}

	/**
	 * MobileIDを取得する。
	 *
	 * @return MobileID
	 */
	public String getMobileID() {
		// Sources are tried in order: the stored ID, then ANDROID_ID, then the Wi-Fi MAC address.
		// A non-empty stored ID is returned without writing anything. Otherwise the chosen value
		// is written back, even when it is still empty.
		deviceId = "";
		deviceId = selectMobileID();

		if (deviceId.isEmpty() == true) {
			String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			deviceId = android_id;

			if (deviceId.isEmpty() == true) {
				String mac_address = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
				if (!mac_address.isEmpty()) {
					deviceId = mac_address;
				}
			}
			updateMobileID(deviceId);
		}

		return deviceId;
	}

	/**
	 * MobileIDを取得する。
	 *
	 * @return MobileID
	 */
	private String selectMobileID() {

		String sql;
		String mobileID = "";
		// Returns the value from the last row read, or "" when the table has no rows. The cursor
		// and the database are both closed before returning.
		SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();

		sql = "SELECT "
				+ IconTransferInfo.Column.MOBILE_ID.getColumnName()
				+ " FROM "
				+ IconTransferInfo.TABLE_NAME;
		Cursor c = db.rawQuery(sql, null);
		boolean next = c.moveToFirst();
		while (next) {

			mobileID = c.getString(0);
			next = c.moveToNext();
		}
		c.close();
		db.close();

		return mobileID;
	}

	/**
	 * MobileIDを更新する。
	 *
	 */
	private void updateMobileID(String MobileID) {

		String sql;
		SQLiteDatabase db = mSQLiteDbHelper.getWritableDatabase();

		// With no WHERE clause this sets the ID in every row. If the table has no rows nothing is
		// stored, and getMobileID repeats its lookup on the next call.
		sql = " UPDATE "
				+ IconTransferInfo.TABLE_NAME
				+ " SET "
				+ IconTransferInfo.Column.MOBILE_ID.getColumnName()
				+ " = ? ";
		SQLiteStatement statement = db.compileStatement(sql);
		statement.bindString(1, MobileID);
		statement.execute();
		db.close();

	}

	/**
	 * Kept on the Application so screens can share it. It is null until setThumbnailMap is called,
	 * and its keys stay sorted.
	 */
	private TreeMap<String, List<Bitmap>> thumbnailMap = null;

	public  TreeMap<String, List<Bitmap>> getThumbnailMap(){
		return thumbnailMap;
	}
	public void setThumbnailMap(TreeMap<String, List<Bitmap>> thumbnail){
		this.thumbnailMap = thumbnail;
	}

}
