package com.garrolor.g_ignitionmobile.fragment.Import;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import com.garrolor.blemctrl.BLEDevice;
import com.garrolor.blemctrl.BLEError;
import com.garrolor.blemctrl.BLEResponse;
import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.activity.BackKeyListener;
import com.garrolor.g_ignitionmobile.activity.MainActivity;
import com.garrolor.g_ignitionmobile.application.MobileApplication;
import com.garrolor.g_ignitionmobile.base.BaseFragment;
import com.garrolor.g_ignitionmobile.base.DeviceCallbackImpl;
import com.garrolor.g_ignitionmobile.common.AppUtils;
import com.garrolor.g_ignitionmobile.common.DeviceCommandEntity;
import com.garrolor.g_ignitionmobile.common.DeviceCompletedEvent;
import com.garrolor.g_ignitionmobile.common.DeviceEntity;
import com.garrolor.g_ignitionmobile.common.DeviceEvent;
import com.garrolor.g_ignitionmobile.common.DeviceManager;
import com.garrolor.g_ignitionmobile.common.MobileCommon;
import com.garrolor.g_ignitionmobile.database.helper.SQLiteDbHelper;
import com.garrolor.g_ignitionmobile.database.table.ColorMode;
import com.garrolor.g_ignitionmobile.database.table.ControlSetting;
import com.garrolor.g_ignitionmobile.database.table.ExportInfo;
import com.garrolor.g_ignitionmobile.database.table.MonitorProfile;
import com.garrolor.g_ignitionmobile.dialog.CustomProgressDialog;
import com.garrolor.g_ignitionmobile.dialog.DialogCallback;
import com.garrolor.g_ignitionmobile.dialog.TargetSettingPickerDialog2;
import com.garrolor.g_ignitionmobile.util.LogUtil;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Import画面
 */
public class ImportFragment extends BaseFragment implements TargetSettingPickerDialog2.
		OnOkClickListener, BackKeyListener {

	/*
	 URLから取得する文字列
	 */

	private String urlGameTitle;
	/**
	 * Colour ID parsed from the import_data_select link. AsyncHttpRequest and AsyncHttpDelRequest
	 * both send it as color_id, so a detail link must have set it before a server import or
	 * delete.
	 */
	private int urlColorId;
	/**
	 * Parsed from is_my_data in the detail link. A value of 1 enables the trash button; any other
	 * value disables it.
	 */
	private int urlIsMyData;
	/**
	 * Parsed from public_flg in the detail link. After a successful server import, a value of 1
	 * enables the share button.
	 */
	private int urlIsPublicFlg;
	/**
	 * Body of the last server download. AsyncHttpRequest writes it on its worker thread and hands
	 * it to doImport through onPostExecute.
	 */
	public String jsonValue;
	/**
	 * Set to true at the start of each getColorMode call. It turns false as soon as any device
	 * reports a mode whose T_MODE change flag is not 1. It gates the transfer button on detail
	 * pages and is one of the three conditions in checkJSONMonitor.
	 */
	private boolean colorModeFlg;
	/**
	 * Mode values collected from device answers in getColorMode and cleared at the start of each
	 * call. checkSupportedFeature checks the data's support setting against the profile tag of
	 * every entry.
	 */
	private List<Integer> colorModeIndex = new ArrayList<>();


	/**
	 * Log tag for the Log.e and Log.d calls in this class.
	 */
	private static final String TAG = ImportFragment.class.getSimpleName();
	private static final int INDEX_COLOR_TEMPERATURE = 0;
	private static final int INDEX_R = 5;
	private static final int INDEX_G = 6;
	private static final int INDEX_B = 7;
	/**
	 * ID column of the local export row picked through a local_import_data_select link.
	 * deleteExportInfo uses it, and so does selectAdustData when importing in local mode.
	 */
	public int localColorId;
	/**
	 * Set on a transfer tap and in onPause. The next updateView consumes it by skipping the page
	 * reload once, and onPause uses it to cancel tasks on the import target devices.
	 */
	public boolean sendColorDataFlg;
	private MobileApplication mobileApplication;
	private SQLiteDbHelper mSQLiteDbHelper;
	/**
	 * Target setting text, read from T_MONITOR or returned by the picker dialog. With control type
	 * 2 it has the form "model S/N:serial", and readers take the text before the first space as
	 * the model, e.g. "ABC S/N:1234" gives "ABC".
	 */
	private String targetMonitor;
	/**
	 * Control type of the target setting, as written by updateTargetMonitor: 0 stores no setting,
	 * 1 a bare model name, and 2 a model plus serial.
	 */
	private int targetMonitorControl;
	private String bkWebViewState;
	/**
	 * State names the page sends after the scheme; setButtonEnable switches on the same constants.
	 * None is a prefix of another, so the startsWith checks cannot match the wrong state, whatever
	 * their order.
	 */
	private static final String IMPORT_DATA_SELECT = "import_data_select";
	private static final String IMPORT_GAME_LIST = "import_game_list";
	private static final String IMPORT_GAME_SEARCH = "import_game_search";
	private static final String IMPORT_GAME_SELECT = "import_game_select";
	private static final String LOCAL_IMPORT_DATA_SELECT = "local_import_data_select";
	private static final String LOCAL_IMPORT_SEARCH = "local_import_search";
	private static final String LOCAL_IMPORT_GAME_SELECT = "local_import_game_select";

	/**
	 * Hex text of the colour data. In server mode it is the color_data field of the response JSON;
	 * in local mode it is the stored ADUST_DATA column. convertJsonColorData parses it by
	 * character position.
	 */
	public String jsonColorData;
	/**
	 * Header parts that convertJsonColorData cuts from jsonColorData: characters 0 to 71, 92 to 95
	 * and 96 to 103, plus the model name decoded from characters 72 to 91.
	 */
	public String jsonApplicationName;
	public String jsonModelName;
	public String jsonColorMode;
	public String jsonSupportSetting;
	/**
	 * color_id from the server response, used in the share link. Only a server download assigns
	 * it.
	 */
	public int jsonColorId;
	/**
	 * Parallel lists filled once per 16-character record, so index i in each list describes the
	 * same record. The same index also selects the transferFlg, pageID and usageID entries in
	 * setMonitorColorData.
	 */
	public List<Integer> jsonDataUseFlg;
	public List<Integer> jsonColorAdjustmentValue;
	public List<Integer> jsonColorMax;

	// 各調整値の転送バイト数(0:転送しない)
	private final int[] transferFlg = new int[] {
			2,
			1,
			1,
			1,
			2,
			1,
			1,
			1,
			1,
			1,
			1,
			1,
			1,
			0,
			0,
			1,
			0,
			0,
			1,
			1,
	};
	// 各調整値のページID
	private final Short[] pageID = new Short[] {
			(short) 0xff01,
			(short) 0x0082,
			(short) 0x0082,
			(short) 0xff00,
			(short) 0xff01,
			(short) 0x0082,
			(short) 0x0082,
			(short) 0x0082,
			(short) 0xff01,
			(short) 0xff01,
			(short) 0xff00,
			(short) 0xff00,
			(short) 0xff01,
			(short) 0x0000,
			(short) 0x0000,
			(short) 0xff01,
			(short) 0x0000,
			(short) 0x0000,
			(short) 0xff01,
			(short) 0xff01,
	};
	// 各調整値のユーセージID
	private final Short[] usageID = new Short[] {
			(short) 0x00df,
			(short) 0x0010,
			(short) 0x0012,
			(short) 0x0074,
			(short) 0x0046,
			(short) 0x0016,
			(short) 0x0018,
			(short) 0x001a,
			(short) 0x00e0,
			(short) 0x00ed,
			(short) 0x00b3,
			(short) 0x00b4,
			(short) 0x004a,
			(short) 0x0000,
			(short) 0x0000,
			(short) 0x00aa,
			(short) 0x0000,
			(short) 0x0000,
			(short) 0x00ad,
			(short) 0x005c,
	};



	/**
	 * ターゲットモニター用のリスト
	 */
	private List<Integer> targetMonitorIndexList;
	/**
	 * Profile strings keyed by product name, filled in BLE callbacks and read back by
	 * insertProfileDB just after each put. modeProfileList and mobileNotificationProfileList work
	 * the same way for types 1 and 2.
	 */
	private HashMap<String, String> monitorProfileList;
	private HashMap<String, String> modeProfileList;
	private HashMap<String, String> mobileNotificationProfileList;
	/**
	 * Label of the transfer button. Its colour follows the button state: grey rgb(157,157,157)
	 * when disabled, white when enabled.
	 */
	private TextView textImportTransfer;

	/**
	 * 画面生成時刻
	 */
	private long startUpDateTime;

	/**
	 * Rebuilt as a synchronized list on every target-select tap, because BLE answer callbacks add
	 * to it before the UI thread reads it.
	 */
	private List<String[]> deviceList;

	/*
	 画面UIコンポーネント
	 */
	private LinearLayout layoutLoad;
	private FrameLayout layoutButtonTrash;
	private FrameLayout layoutButtonTransfer;
	private FrameLayout layoutButtonTwitter;
	private LinearLayout layoutTarget;
	private ImageView imageBack;
	private ImageView imageTrash;
	private ImageView imageTwitter;
	private ImageButton buttonTrash;
	private ImageButton buttonTransfer;
	private ImageButton buttonTwitter;
	private Button buttonTargetSelect; /** ターゲットモニター選択 */
	private TextView textImportTargetMonitor ; /** ターゲットモニター名表示用 */
	private SwitchCompat switchLoad;
	/**
	 * 0 when the switch is checked (local data), 1 when it is unchecked (server data).
	 * firstGenerateURL, deleteExportData, doDownLoad, doImport and the link handler all read it.
	 */
	private int switchValue;
	/**
	 * Loads either a bundled asset page or the server import page. JavaScript is enabled because
	 * the fragment calls page functions through javascript: URLs.
	 */
	private WebView myWebView;
	/**
	 * Progress dialog taken from the application on a transfer tap. Once set it stays non-null, so
	 * every later onPause dismisses the application dialog and sets sendColorDataFlg.
	 */
	private CustomProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mobileApplication = (MobileApplication) getActivity().getApplication();
		mSQLiteDbHelper = SQLiteDbHelper.getInstance(getActivity());
		sendColorDataFlg = false;
		// Recorded so that updateBLE limits its rescans to the first ten seconds after the screen
		// is created.
		startUpDateTime = System.currentTimeMillis();
		monitorProfileList = new HashMap<>();
		modeProfileList = new HashMap<>();
		mobileNotificationProfileList = new HashMap<>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.fragment_import, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initView(view, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// refresh() only starts device initialisation. The page load and view update follow later
		// from its callback.
		refresh();
        /*
         少し遅らせてから自画面以外のタブを押下可能に戻す
          */
		final View v = getActivity().findViewById(android.R.id.content);
		// post defers the tab lookup to a later pass of the UI loop, and the extra 500 ms keeps
		// the other tabs blocked a little longer. canContinue() is checked inside the delayed
		// runnable, so nothing runs if it reports false by then. Tab index 1 is never touched.
		v.post(new Runnable() {
			@Override
			public void run() {
				FragmentTabHost fragmentTabHost = (FragmentTabHost) getActivity().findViewById(android.R.id.tabhost);
				final TabWidget tab = fragmentTabHost.getTabWidget();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!canContinue()) {
							return;
						}
						for (int i = 0; i < tab.getTabCount(); i++) {
							if (i != 1) {
								tab.getChildTabViewAt(i).setClickable(true);
							}
						}
					}
				}, 500);
			}
		});
		// Pans the window instead of resizing it when the soft keyboard opens, so the WebView
		// keeps its layout size.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Hints the VM to collect garbage after the view, including the WebView, is released. Any
		// exception is ignored.
		try {
			// GC

			System.gc();
		}
		catch (Exception e) {

		}
	}

	/**
	 * Writes the label only when an import target device exists; otherwise the previous text is
	 * left in place. Control type 2 adds the serial, e.g. "ABC[S/N:1234]".
	 */
	private void setTargetMonitorText() {
		if (mobileApplication.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_IMPORT)) {
			if (targetMonitorControl == 2) {
				String modelName = mobileApplication.getAppDeviceManager().getMainDevice(
						DeviceManager.TARGET_IMPORT).getProductName();
				String serialNo = mobileApplication.getAppDeviceManager().getMainDevice(
						DeviceManager.TARGET_IMPORT).getSerialNo();
				textImportTargetMonitor.setText(modelName + "[S/N:" + serialNo + "]");
			}
			else {
				String modelName = mobileApplication.getAppDeviceManager().getMainDevice(
						DeviceManager.TARGET_IMPORT).getProductName();
				textImportTargetMonitor.setText(modelName);
			}
		}
	}

	/**
	 * デバイスを初期化し、画面を更新する。
	 */
	public void refresh() {
		mobileApplication.sendScreenName("インポート画面");
		mobileApplication.backPage = "1";
		MainActivity.setVisibleToolbar(true);
		// Device initialisation is asynchronous. Everything below runs from onAllCompletedImpl on
		// the UI thread.
		mobileApplication.getAppDeviceManager().initDevice(new DeviceCallbackImpl(this) {
			@Override
			public void onAllCompletedImpl(final DeviceCompletedEvent inEvent) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// With no import target, an alert is shown and the page is loaded at once.
						// updateView at the end loads it again unless sendColorDataFlg is set.
						if (!mobileApplication.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_IMPORT)) {
							mobileApplication.showAlert(getActivity(),
									R.string.str_message_ble_error);
							firstGenerateURL(0);
						}
						// For each known device, a missing profile row of type 0, 1 or 2 is read
						// from the device and inserted when the device answers. A model with no
						// T_MODE rows gets the ten default rows. Later visits find these rows and
						// skip the reads.
						for (DeviceEntity device : mobileApplication.getAppDeviceManager()
								.getDeviceMap().values()) {
							String monitorName = device.getProductName();
							// 0:Monitor
							if (getCountProfileDB(0, monitorName)
									== 0) {
								setMonitorProfile(monitorName, device);
							}
							// 1:Mode
							if (getCountProfileDB(1, monitorName) == 0) {
								setModeProfile(monitorName, device);
							}
							// 2:MobileNotification
							if (getCountProfileDB(2,
									monitorName) == 0) {
								setMobileNotificationProfile(monitorName, device);
							}
							if (getModeCountDB(monitorName) == 0) {
								insertModeDB(monitorName);
							}
						}
						// When more than one T_MONITOR row has control type 0, the rows for
						// control targets 0 to 6 are rewritten from the common main device's name
						// and serial, and the target selection is reset.
						if (getTargetMonitorCountDB()) {
							DeviceEntity mainDevice = mobileApplication.getAppDeviceManager()
									.getMainDevice(DeviceManager.TARGET_COMMON);
							if (mainDevice != null) {
								updateTargetMonitor(mainDevice.getProductName(),
										mainDevice.getSerialNo());
							}
							mobileApplication.getAppDeviceManager().resetTargetDevice();
						}
						updateView();
					}
				});
			}
		});
	}

	/**
	 * プロファイル情報の存在を確認
	 *  @param profileType プロファイルタイプ   0:Monitor 1:Mode 2:MobileNotification
	 *
	 */
	private int getCountProfileDB(int profileType, String monitorName) {
		// Counts T_MONITOR_PROFILE rows for one model and profile type, and returns 0 when none
		// match. COUNT(*) yields a single row, so only the first row is read.
		SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();

		MonitorProfile.Column column_monitor = MonitorProfile.Column.MONITOR;
		MonitorProfile.Column column_profileType = MonitorProfile.Column.PROFILE_TYPE;


		StringBuffer query = new StringBuffer();
		query.append(" SELECT ");
		query.append("    COUNT(*) ");
		query.append(" FROM ");
		query.append("T_MONITOR_PROFILE");
		query.append(" WHERE ");
		query.append(column_monitor.getColumnName());
		query.append(" = ? ");
		query.append(" AND ");
		query.append(column_profileType.getColumnName());
		query.append(" = ? ");
		String[] args = new String[] { monitorName, Integer.toString(profileType)};
		Cursor c = db.rawQuery(query.toString(), args);
		int count = 0;
		if (c != null && c.getCount() > 0) {
			for (boolean order = c.moveToFirst(); order; order = c
					.moveToNext()) {
				count = c.getInt(0);
				break;
			}
		}
		if (c != null) {
			c.close();
		}
		db.close();
		return count;
	}

	/**
	 * Reads this device's monitor profile (page 0xff00, usage 0xce) and stores it as type 0. The
	 * bytes become a comma-separated string via AppUtils.byteToStringComma. An unsubscribed device
	 * or an error reply leaves the row missing, so the next refresh asks again.
	 */
	private void setMonitorProfile(final String monitorName, DeviceEntity device) {
		if (!device.getDevice().isSubscribed()) {
			return;
		}
		mobileApplication.getAppDeviceManager().getDeviceData(device,
				(short) 0xff00, (short) 0xce, new DeviceCallbackImpl(this) {
					@Override
					public void onGetCompletedImpl(final DeviceEvent inEvent) {
						final BLEResponse response = inEvent.getResponse();
						final BLEError err = response.getError();
						final byte[] value = response.getData();

						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (err != null) {
									mobileApplication.showAlert(getActivity(),
											R.string.str_message_ble_error);
								}
								else {
									String strValue = AppUtils.byteToStringComma(value);
									monitorProfileList.put(monitorName, strValue);
									insertProfileDB(0, monitorName);
								}
							}
						});
					}
				});
	}

	/**
	 * Same flow as setMonitorProfile, for the mode profile (type 1) read with usage 0xf1.
	 * divideProfile later splits this string into tags when supported features are checked.
	 */
	private void setModeProfile(final String monitorName, DeviceEntity device) {
		if (!device.getDevice().isSubscribed()) {
			return;
		}
		mobileApplication.getAppDeviceManager().getDeviceData(device,
				(short) 0xff00, (short) 0xf1, new DeviceCallbackImpl(this) {
					@Override
					public void onGetCompletedImpl(final DeviceEvent inEvent) {
						final BLEResponse response = inEvent.getResponse();
						final BLEError err = response.getError();
						final byte[] value = response.getData();

						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (err != null) {
									mobileApplication.showAlert(getActivity(),
											R.string.str_message_ble_error);
								}
								else {
									String strValue = AppUtils.byteToStringComma(value);
									modeProfileList.put(monitorName, strValue);
									insertProfileDB(1, monitorName);
								}
							}
						});
					}
				});
	}

	/**
	 * Same flow as setMonitorProfile, for profile type 2, read from page 0xff16, usage 0x01.
	 */
	private void setMobileNotificationProfile(final String monitorName,
			DeviceEntity device) {
		if (!device.getDevice().isSubscribed()) {
			return;
		}
		mobileApplication.getAppDeviceManager().getDeviceData(device,
				(short) 0xff16, (short) 0x01, new DeviceCallbackImpl(this) {
					@Override
					public void onGetCompletedImpl(final DeviceEvent inEvent) {
						final BLEResponse response = inEvent.getResponse();
						final BLEError err = response.getError();
						final byte[] value = response.getData();

						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (err != null) {
									mobileApplication.showAlert(getActivity(),
											R.string.str_message_ble_error);
								}
								else {
									String strValue = AppUtils.byteToStringComma(value);
									mobileNotificationProfileList.put(monitorName,
											strValue);
									insertProfileDB(
											2,
											monitorName);
								}
							}
						});
					}
				});
	}

	/**
	 * Inserts the value cached in the matching map for this model; a type other than 0, 1 or 2
	 * inserts a null value. Like the other helpers here, it opens and closes the database on every
	 * call.
	 */
	private void insertProfileDB(int profileType, final String monitorName) {

		SQLiteDatabase db = mSQLiteDbHelper.getWritableDatabase();

		MonitorProfile.Column column_monitor = MonitorProfile.Column.MONITOR;
		MonitorProfile.Column column_profile_type = MonitorProfile.Column.PROFILE_TYPE;
		MonitorProfile.Column column_profile_value = MonitorProfile.Column.PROFILE_VALUE;

		String profile_value = null;
		switch (profileType) {
			case 0: // Monitor
				profile_value = monitorProfileList.get(monitorName);
				break;
			case 1: // Mode
				profile_value = modeProfileList.get(monitorName);
				break;
			case 2: // MobileNotification
				profile_value = mobileNotificationProfileList.get(monitorName);
				break;
		}

		ContentValues insertValues = new ContentValues();
		insertValues.put(column_monitor.getColumnName(), monitorName);
		insertValues.put(column_profile_type.getColumnName(), profileType);
		insertValues.put(column_profile_value.getColumnName(), profile_value);

		db.insert("T_MONITOR_PROFILE", null, insertValues);

		db.close();
	}

	/**
	 * Mode情報の存在を確認
	 *
	 * @param modelName モニター名
	 */
	private int getModeCountDB(String modelName) {
		// Counts T_MODE rows for a model. A result of 0 means insertModeDB has not yet run for it.
		SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();

		ColorMode.Column column_monitor = ColorMode.Column.MONITOR;


		StringBuffer query = new StringBuffer();
		query.append(" SELECT ");
		query.append("    COUNT(*) ");
		query.append(" FROM ");
		query.append("T_MODE");
		query.append(" WHERE ");
		query.append(column_monitor.getColumnName());
		query.append(" = ? ");
		String[] args = new String[] { modelName };
		Cursor c = db.rawQuery(query.toString(), args);
		int count = 0;
		if (c != null && c.getCount() > 0) {
			for (boolean order = c.moveToFirst(); order; order = c
					.moveToNext()) {
				count = c.getInt(0);
				break;
			}
		}
		if (c != null) {
			c.close();
		}
		db.close();
		return count;
	}

	/**
	 * Inserts ten rows, mode IDs 0 to 9. Each row takes its name, change flag and tag number from
	 * the same index of the ColorMode default arrays. selectColorModeFlg and selectColorModeTagNo
	 * later look these rows up by model and mode ID.
	 */
	private void insertModeDB(String modelName) {

		SQLiteDatabase db = mSQLiteDbHelper.getWritableDatabase();

		ColorMode.Column column_monitor = ColorMode.Column.MONITOR;
		ColorMode.Column column_mode_id = ColorMode.Column.MODE_ID;
		ColorMode.Column column_mode_name = ColorMode.Column.MODE_NAME;
		ColorMode.Column column_change_flg = ColorMode.Column.CHANGE_FLG;
		ColorMode.Column column_tag_no = ColorMode.Column.TAG_NO;
		for (int i = 0; i < 10; i++) {
			ContentValues insertValues = new ContentValues();
			insertValues.put(column_monitor.getColumnName(), modelName);
			insertValues.put(column_mode_id.getColumnName(), i);
			insertValues.put(column_mode_name.getColumnName(), ColorMode.DB_MODE_MODE_NAME[i]);
			insertValues.put(column_change_flg.getColumnName(), ColorMode.DB_MODE_CHANGE_FLG[i]);
			insertValues.put(column_tag_no.getColumnName(), ColorMode.DB_MODE_TAG[i]);

			db.insert("T_MODE", null, insertValues);
		}
		db.close();
	}

	/**
	 * 制御タイプが0のターゲット設定が複数存在するかを確認
	 */
	private boolean getTargetMonitorCountDB() {
		// Returns true only when more than one T_MONITOR row has control type 0: two rows give
		// true, one row gives false.
		SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();

		ControlSetting.Column column_controlType = ControlSetting.Column.CONTROL_TYPE;

		StringBuffer query = new StringBuffer();
		query.append(" SELECT ");
		query.append("    COUNT(*) ");
		query.append(" FROM ");
		query.append("T_MONITOR");
		query.append(" WHERE ");
		query.append(column_controlType.getColumnName());
		query.append(" = 0 ");
		String[] args = new String[0];
		Cursor c = db.rawQuery(query.toString(), args);
		int count = 0;
		for (boolean order = c.moveToFirst(); order; order = c
				.moveToNext()) {
			count = c.getInt(0);
		}
		c.close();
		db.close();
		return count > 1;
	}

	/**
	 * Rewrites the T_MONITOR rows for control targets 0 to 6 with the types in controlTypes. Type
	 * 0 stores null, type 1 the product name, and type 2 "name S/N:serial". Rows are matched by
	 * CONTROL_TARGET, and update never creates a row that is missing.
	 */
	private void updateTargetMonitor(String productName, String serialNo) {
		int n = 7;
		int[] controlTypes = {0, 1,
				1, 1, 1,
				2, 1};
		SQLiteDatabase db = mSQLiteDbHelper.getWritableDatabase();

		for (int i = 0; i < n; i++) {
			ControlSetting.Column column_targetSetting = ControlSetting.Column.TARGET_SETTING;

			String targetSetting;
			if (controlTypes[i] == 0) {
				targetSetting = null;
			}
			else {
				if (controlTypes[i] == 1) {
					targetSetting = productName;
				}
				else { // 型番＋シリアルを登録する。
					// Readers split on the space before "S/N:" to get the model back, e.g. "ABC
					// S/N:1234" becomes "ABC".
					targetSetting = productName + " S/N:" + serialNo;
				}
			}

			ContentValues updateValues = new ContentValues();
			updateValues.put(ControlSetting.Column.CONTROL_TARGET.getColumnName(), i);
			updateValues.put(ControlSetting.Column.CONTROL_TYPE.getColumnName(), controlTypes[i]);
			updateValues.put(column_targetSetting.getColumnName(), targetSetting);

			db.update("T_MONITOR", updateValues,
					ControlSetting.Column.CONTROL_TARGET.getColumnName() + "=?", new String[] { Integer.toString(i) });
		}

		db.close();
	}

	/**
	 * BLEスキャン（10000msec）
	 */
	private void updateBLE() {
		// Starts a ten-second scan and blocks the calling thread for 500 ms. While no BLE device
		// has been found and the screen is less than ten seconds old, it calls itself again.
		long diff = System.currentTimeMillis() - startUpDateTime;
		if (diff < 10000) { // 画面生成から10秒以内の場合

			mobileApplication = (MobileApplication) getActivity().getApplication();
			mobileApplication.getDeviceManager().update(10000);
			try {
				Thread.sleep(500);
			}
			catch (InterruptedException e) {
				throw new RuntimeException(e);
			}

			// BLEを見つけられない場合
			if (mobileApplication.getAppDeviceManager().getBLEDeviceMap().size() == 0) {
				updateBLE();
			}
		}
	}
	//*********************************************************************
	// メソッド名 initView
	// 機能概要   画面初期化処理
	//*********************************************************************
	private void initView(View rootView, Bundle savedInstanceState) {
		layoutLoad = (LinearLayout) rootView.findViewById(R.id.layout_load);
		layoutButtonTrash = (FrameLayout) rootView.findViewById(R.id.layout_import_button_trash);
		layoutButtonTransfer = (FrameLayout) rootView.findViewById(R.id.layout_import_button_transfer);
		layoutButtonTwitter = (FrameLayout) rootView.findViewById(R.id.layout_import_button_twitter);
		layoutTarget = (LinearLayout) rootView.findViewById(R.id.layout_import_target);

		buttonTrash = (ImageButton) rootView.findViewById(R.id.button_import_trash);
		buttonTransfer = (ImageButton) rootView.findViewById(R.id.button_import_transfer);
		buttonTwitter = (ImageButton) rootView.findViewById(R.id.button_import_twitter);
		buttonTargetSelect = (Button) rootView.findViewById(R.id.button_import_targetMonitor);

		switchLoad = (SwitchCompat) rootView.findViewById(R.id.switch_load);
		textImportTargetMonitor = (TextView) rootView.findViewById(R.id.text_import_target_monitor);
		textImportTransfer = (TextView) rootView.findViewById(R.id.text_import_transfer);
		imageBack = (ImageView) rootView.findViewById(R.id.image_import_back);
		imageTrash = (ImageView) rootView.findViewById(R.id.image_import_trash);
		imageTwitter = (ImageView) rootView.findViewById(R.id.image_import_twitter);

		// The bars, target row and back arrow start hidden. setButtonEnable shows them when the
		// page reports a detail state.
		layoutButtonTrash.setVisibility(View.INVISIBLE);
		layoutButtonTransfer.setVisibility(View.INVISIBLE);
		layoutButtonTwitter.setVisibility(View.INVISIBLE);
		layoutTarget.setVisibility(View.INVISIBLE);

		imageBack.setVisibility(View.INVISIBLE);

		//初期状態では各ボタンを押下できない。
		buttonTransfer.setEnabled(false);
		textImportTransfer.setTextColor(Color.rgb(157, 157, 157));
		buttonTrash.setEnabled(false);
		buttonTwitter.setEnabled(false);
		imageTrash.setEnabled(false);
		imageTwitter.setEnabled(false);

		switchLoad.setThumbResource(R.drawable.toggle_switch_nob);
		switchLoad.setTrackResource(R.drawable.toggle_switch_cloud_local_selector);
		// スイッチの位置をクラウドにセット
		switchLoad.setChecked(false);
		// The switch was set unchecked just above, so this yields 1 and the screen starts in
		// server mode.
		if (switchLoad.isChecked()) {
			switchValue = 0;
		}
		else {
			switchValue = 1;
		}

		//myWebViewの初期設定
		myWebView = (WebView) rootView.findViewById(R.id.web_import);

		// MyWebViewClient handles the page's state links and load errors. Background colour 0
		// makes the WebView transparent.
		myWebView.setWebViewClient(new MyWebViewClient());
		myWebView.getSettings().setAppCacheEnabled(false);
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.setBackgroundColor(0);
		// ロングタップ時のポップアップ表示を抑止
		myWebView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				return true;
			}
		});

		// First page load. refresh() loads the page again when device initialisation completes,
		// unless sendColorDataFlg is set.
		firstGenerateURL(0);
		//toggle機能
		switchLoad.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// onOff only labels the analytics event. Both positions reload the page with
				// identify 0, so the model comes from the stored target row.
				String onOff;

				if (switchLoad.isChecked()) {
					onOff = "ローカル";
					switchValue = 0;

					firstGenerateURL(0);
				}

				else {
					onOff = "クラウド";

					switchValue = 1;

					firstGenerateURL(0);
				}

				mobileApplication.sendEvent("switch_click", onOff + ":インポート画面");
			}
		});

		switchLoad.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every branch returns false, so the touch always reaches the switch.
				// oneClickEvent runs on ACTION_UP, but its result does not change the return
				// value.
				if (event.getAction() != MotionEvent.ACTION_UP) {

					return false;
				}

				if (!AppUtils.oneClickEvent()) {
					return false;
				}

				return false;
			}
		});

		//戻るボタン機能
		layoutLoad.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Going back restores full height and hides the bars before calling the page's
				// returnPage() function.
				if (!AppUtils.oneClickEvent()) {
					return;
				}
				mobileApplication.sendEvent("button_click", "戻るボタン:インポート画面");

				layoutButtonTrash.setVisibility(View.INVISIBLE);
				layoutButtonTransfer.setVisibility(View.INVISIBLE);
				layoutButtonTwitter.setVisibility(View.INVISIBLE);
				layoutTarget.setVisibility(View.INVISIBLE);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT
				);
				myWebView.setLayoutParams(params);
				myWebView.loadUrl("javascript:returnPage();");
			}
		});

		//Twitterボタン機能
		buttonTwitter.setOnClickListener(new View.OnClickListener() {

			// The share button is enabled only by a successful server import of public data; see
			// setMonitorColorData.
			@Override
			public void onClick(View v) {
				if (!AppUtils.oneClickEvent()) {
					return;
				}
				mobileApplication.sendEvent("button_click", "Twitterボタン:インポート画面");

				tweeting();

			}
		});

		//ゴミ箱ボタン機能
		buttonTrash.setOnClickListener(new View.OnClickListener() {

			// Delete needs an import target and a network connection. The confirmation and the
			// local or server delete follow in deleteExportData.
			@Override
			public void onClick(View v) {
				if (!AppUtils.oneClickEvent()) {
					return;
				}
				mobileApplication.sendEvent("button_click", "ゴミ箱ボタン:インポート画面");

				if (!mobileApplication.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_IMPORT)) {
					// 対象モニターが存在しない場合のエラーダイアログ
					mobileApplication.showAlert(getActivity(), R.string.str_message_ble_error);
					return;
				}

				//ネットワーク接続確認
				if (isConnected(getActivity().getApplicationContext())) {

					deleteExportData();
				}
				else {
					if (dialog != null) {
						dialog.dismiss();
					}
					//ネットワーク接続できなかったことを通知
					mobileApplication.showAlert(getActivity(), R.string.str_message_network_error);
				}
			}
		});

		//転送ボタン機能
		buttonTransfer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (!AppUtils.oneClickEvent()) {
					return;
				}
				// Set first, so the refresh that follows a transfer skips the page reload. The
				// progress dialog is shown before the device and network checks, and each failure
				// path dismisses it.
				sendColorDataFlg = true;
				dialog = mobileApplication.getDialog();
				dialog.setTextContent(getString(R.string.str_ImportFragment_transferring));
				dialog.setAllVisible(false);
				dialog.show(getFragmentManager(), "tag");

				((MobileApplication) getActivity().getApplication()).sendScreenName(
						"待機ダイアログ");
				mobileApplication.sendEvent("button_click", "インポートボタン:インポート画面");

				if (!mobileApplication.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_IMPORT)) {
					mobileApplication.dialogDismiss();
					mobileApplication.showAlert(getActivity(), R.string.str_message_ble_error);
					return;
				}

				//ネットワーク接続確認
				if (isConnected(getActivity().getApplicationContext())) {

					// On success the chain continues from checkPowerState's callback.
					checkPowerState();
				}
				else {
					if (dialog != null) {
						dialog.dismiss();
					}
					//ネットワーク接続できなかったことを通知
					mobileApplication.showAlert(getActivity(), R.string.str_message_network_error);
				}
			}
		});

		//ターゲットモニター選択ボタン
		buttonTargetSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!AppUtils.oneClickEvent()) {
					return;
				}
				buttonTargetSelect.setClickable(false);
				mobileApplication.sendEvent("button_click", "ターゲットモニターボタン:インポート画面");

				// With no BLE device at all, the button is released at once and no identity
				// requests are sent.
				if (!mobileApplication.getAppDeviceManager().isExistsBLEDevice()) {
					mobileApplication.showAlert(getActivity(), R.string.str_message_ble_error);
					buttonTargetSelect.setClickable(true);
					return;
				}

				int bleDeviceSize = mobileApplication.getAppDeviceManager().getBLEDeviceMap().size();
				getDeviceNameDialog(bleDeviceSize);
			}
		});

	}

	/**
	 * 画面表示の更新
	 */
	private void updateView() {

		// After a transfer (sendColorDataFlg set), the page is left as it is and the flag is
		// cleared.
		if (!sendColorDataFlg) {
			//URL設定
			firstGenerateURL(0);
		}
		else {
			sendColorDataFlg = false;
		}

		// The target is re-read from the database before the label and the mode check, because
		// getColorMode(1) reaches targetMonitor through selectColorModeFlg. identify 1 only
		// refreshes colorModeFlg and colorModeIndex; it does not download.
		selectTargetMonitorNameDB();
		setTargetMonitorText();
		getColorMode(1);

	}

	/**
	 * OKボタン選択時の処理
	 *
	 * @param arguments TargetInfo
	 */
	@Override
	public void onOkClicked(Bundle arguments) {
		// Compares the model part before and after the picker choice, and reloads the page with
		// identify 1 only when it changes. For example, "ABC S/N:1" to "ABC S/N:2" keeps the page,
		// since both give "ABC". Choosing control type 0 reloads nothing.
		String beforeTargetSetting = "";
		String afterTargetSetting = "";

		if (targetMonitorControl == 1) {
			beforeTargetSetting = targetMonitor;
		} else if (targetMonitorControl == 2) {
			beforeTargetSetting = targetMonitor.substring(0, targetMonitor.indexOf(" "));
		}
		this.targetMonitorControl = arguments.getInt("control_type");
		this.targetMonitor = arguments.getString("control_setting");

		// Points the device manager at the chosen target before the label is redrawn, because
		// setTargetMonitorText reads the main import device.
		mobileApplication.getAppDeviceManager().resetTargetDevice(DeviceManager.TARGET_IMPORT,
				targetMonitorControl, targetMonitor);
		setTargetMonitorText();

		if (targetMonitorControl == 1) {
			afterTargetSetting = targetMonitor;
			if (!beforeTargetSetting.equals(afterTargetSetting)) {
				//URL作成
				firstGenerateURL(1);
			}
		} else if (targetMonitorControl == 2) {
			afterTargetSetting = targetMonitor.substring(0, targetMonitor.indexOf(" "));
			if (!beforeTargetSetting.equals(afterTargetSetting)) {
				//URL作成
				firstGenerateURL(1);
			}
		}
	}

	/**
	 * サーバーからデータ削除
	 */
	public class AsyncHttpDelRequest extends AsyncTask<Uri.Builder, Void, String> {
		/**
		 * Set on any exception in doInBackground and read in onPostExecute on the UI thread.
		 */
		private boolean failed;

		@Override
		protected String doInBackground(Uri.Builder... params) {
			HttpsURLConnection conn = null;
			try {
				String urlSt = getResources().getString(R.string.str_url_Delete);
				URL url = new URL(urlSt);
				conn = (HttpsURLConnection) url.openConnection();
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setRequestProperty("X-Requested-With", "xmlHttpRequest");
				conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				conn.connect();

				// Sends {"call_methode":"colorDataDel","color_id":urlColorId} as a UTF-8 JSON
				// POST. Reading the response code completes the exchange; the status itself is not
				// checked.
				JSONObject json = new JSONObject();
				json.put("call_methode", "colorDataDel");
				json.put("color_id", urlColorId);

				DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
				dos.write(json.toString().getBytes("UTF-8"));
				dos.flush();
				dos.close();

				conn.getResponseCode();
			}
			catch (Exception e) {
				Log.e(TAG, "Exception:" + e.getMessage(), e);
				failed = true;
			}
			finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
			return jsonValue;
		}

		@Override
		protected void onPostExecute(String json) {
			if (!canContinue()) {
				return;
			}
			// On success or failure, the page is reloaded afterwards with identify 0.
			if (failed) {
				mobileApplication.showAlert(getActivity(), R.string.str_message_network_error);
			}
			firstGenerateURL(0);
		}

	}

	/**
	 * ゲームカラーデータを削除する. <br>
	 * 削除する前に確認のダイアログを表示すること.
	 */
	private void deleteExportData() {
		// 確認のダイアログを表示
		AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
		// Yes first disables transfer, share and trash. It then either deletes locally and
		// reloads, or starts the server delete, whose onPostExecute does the reload. No does
		// nothing, and a tap outside does not dismiss the dialog.
		ad.setTitle("");
		ad.setMessage(getResources().getString(R.string.str_ImportFragment_dialog_delete));
		ad.setPositiveButton(getString(R.string.caption_yes),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						//初期状態に戻す
						buttonTransfer.setEnabled(false);
						textImportTransfer.setTextColor(Color.rgb(157, 157, 157));
						buttonTwitter.setEnabled(false);
						imageTwitter.setEnabled(false);
						buttonTrash.setEnabled(false);
						imageTrash.setEnabled(false);

						//ローカル
						if (switchValue == 0) {
							// 端末内のデータを削除する
							deleteExportInfo();

							firstGenerateURL(0);

						}
						//クラウド
						else {
							//サーバーから削除
							Uri.Builder builder = new Uri.Builder();
							new AsyncHttpDelRequest().execute(builder);
						}

					}
				});

		ad.setNegativeButton(getString(R.string.caption_no), new DialogInterface.OnClickListener() { // いいえ

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		AlertDialog alert = ad.show();
		alert.setCanceledOnTouchOutside(false);
	}

	/**
	 * ゲームカラーデータをDBより削除
	 */
	private void deleteExportInfo(){

		// Looks up the row whose ID is localColorId. When its first column is non-empty, it
		// deletes the rows with that ID through a separate writable handle. With no match nothing
		// is deleted.
		SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();

		String tableName = ExportInfo.TABLE_NAME;
		String column_id = ExportInfo.Column.ID.getColumnName();
		String[] args = new String[] { Integer.toString(localColorId)};

		StringBuffer query = new StringBuffer();
		query.append(" SELECT ");
		query.append("    *");
		query.append(" FROM ");
		query.append(tableName);
		query.append(" WHERE ");
		query.append(column_id);
		query.append(" = ? ");

		Cursor c = db.rawQuery(query.toString(), args);

		if (c != null && c.getCount() > 0) {
			for (boolean order = c.moveToFirst(); order; order = c.moveToNext()) {

				String exportId = c.getString(0);
				//データがあれば、データ削除
				if (exportId.length() != 0){

					SQLiteDatabase writableDb = mSQLiteDbHelper.getWritableDatabase();
					writableDb.delete(ExportInfo.TABLE_NAME,
							ExportInfo.Column.ID.getColumnName() + " = " + localColorId,
							null);
					writableDb.close();

				}
				break;
			}
		}
		if (c != null) {
			c.close();
		}
		if (db != null) {

			db.close();
		}
	}

	//URLの生成（初回）
	private void firstGenerateURL(int identify) {
		// identify 0 takes the model from the stored target row; identify 1 takes it from the
		// targetMonitor field the picker has just set. Without any BLE device, a bundled asset
		// page is shown instead of the server page.
		String disp_lang = "en";
		StringBuilder url = new StringBuilder();
		if (!mobileApplication.getAppDeviceManager().isExistsBLEDevice()) { // BLEが接続されていない場合。
			// Only the exact ja_JP locale selects the Japanese asset page; every other locale gets
			// English.
			if (Locale.getDefault().equals(Locale.JAPAN)) {
				disp_lang = "jp";
			} else {
				disp_lang = "en";
			}
			myWebView.getSettings().setTextZoom(100);
			myWebView.loadUrl("file:///android_asset/import_ble_" + disp_lang + ".html");
		} else {
			//モード設定
			String mode;
			if (switchValue == 0) { // ローカル
				mode = "local";
			} else { // クラウド
				mode = "web";
			}
			//ターゲットモード
			String monitorName = "";
			if (identify == 0) {
				monitorName = selectTargetModelDB();
			} else if (identify == 1) {
				if (targetMonitorControl == 1) {
					monitorName = targetMonitor;
				} else if (targetMonitorControl == 2) {
					monitorName = targetMonitor.substring(0, targetMonitor.indexOf(" "));
				}
			}
			//ログイン情報を取得
			MobileCommon mobileCommon = new MobileCommon();
			MobileCommon.LoginInfo loginInfo = mobileCommon.selectLoginInfo(mSQLiteDbHelper);
			//言語設定
			if (Locale.getDefault().equals(Locale.JAPAN)) {
				disp_lang = "jp";
			} else if (Locale.getDefault().equals(Locale.ENGLISH)) {
				// Only ja_JP gives "jp". Any other locale, en_US included, keeps the initial "en",
				// because Locale.ENGLISH equals the bare "en" locale only.
				disp_lang = "en";
			}
			try {
				// 基本URL
				url.append(getResources().getString(R.string.str_url_Import));
				// mode
				url.append("?mode=");
				url.append(URLEncoder.encode(mode, "UTF-8"));
				// productName
				url.append("&monitor_name=");
				url.append(URLEncoder.encode(monitorName, "UTF-8"));
				// The login parameters are added only when selectLoginInfo returns a record.
				// Without one the URL reads, for example, base +
				// "?mode=web&monitor_name=ABC&disp_lang=en".
				if (loginInfo != null) {
					// comp
					url.append("&auth_comp=");
					url.append(URLEncoder.encode(loginInfo.mailAddress, "UTF-8"));
					// key
					url.append("&login_key=");
					url.append(URLEncoder.encode(loginInfo.authKey, "UTF-8"));
				}
				// disp_lang
				url.append("&disp_lang=");
				url.append(URLEncoder.encode(disp_lang, "UTF-8"));

				// 指定されたカラーIDを付加する
				if (mobileApplication.openColorId != null && !mobileApplication.openColorId.isEmpty()) {
					// color_id
					url.append("&color_id=");
					url.append(URLEncoder.encode(mobileApplication.openColorId, "UTF-8"));
					// openColorId opens one item directly. It is cleared when that item's detail
					// link arrives, so later loads leave it out.
					imageBack.setVisibility(View.INVISIBLE);
				}

			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "UnsupportedEncodingException:" + e);
				throw new RuntimeException(e);

			}

			// Text zoom is fixed at 100%, so the system font scale does not change the page
			// layout.
			myWebView.getSettings().setTextZoom(100);
			myWebView.loadUrl(url.toString());
		}
	}

	/**
	 * Reads the T_MONITOR row with CONTROL_TARGET 4 and returns its model: column 2 as it is for
	 * control type 1, or the text before the first space for type 2. It also stores column 1 in
	 * targetMonitorControl. No row, or type 0, returns "".
	 */
	private String selectTargetModelDB() {

		String targetSetting = "";

		SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();
		// ターゲット設定

		StringBuffer query = new StringBuffer();
		query.append(" SELECT ");
		query.append("    * ");
		query.append(" FROM ");
		query.append("T_MONITOR");
		query.append(" WHERE ");
		query.append(ControlSetting.Column.CONTROL_TARGET.getColumnName());
		query.append(" = 4 ");

		String[] args = new String[] {};
		Cursor c = db.rawQuery(query.toString(), args);
		if (c != null && c.getCount() > 0) {
			for (boolean order = c.moveToFirst(); order; order = c.moveToNext()) {

				targetMonitorControl = c.getInt(1);
				if (c.getInt(1) == 1) {
					targetSetting = c.getString(2);
				}
				else if (c.getInt(1) == 2) {
					targetSetting = c.getString(2).substring(0, c.getString(2).indexOf(" "));
				}
				break;
			}
			c.close();
		}
		if (c != null) {
			c.close();
		}
		if (db != null) {
			db.close();
		}
		return targetSetting;
	}

	/**
	 * Turns links from the page into screen state, and loads an offline asset after a main-frame
	 * load error. isFailure carries that error from onReceivedError to the next onPageFinished.
	 */
	public class MyWebViewClient extends WebViewClient {
		//リロード用
		private boolean isFailure = false;

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Both overloads lead to one implementation. Each returns false on the API levels
			// where the other one is called, so every link is handled once.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				// Android7.0(API24) 以上は、WebResourceRequest版で判定する
				return false;
			}

			return shouldOverrideUrlLoadingImpl(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				// API24未満は文字列版で判定する
				return false;
			}

			return shouldOverrideUrlLoadingImpl(view, request.getUrl().toString());
		}

		private boolean shouldOverrideUrlLoadingImpl(WebView view, String url) {

			String subPath = "g-ignition-coop://";
			boolean ok = url.startsWith(subPath);
			if (!ok) {
				return false;
			}

			// スキームを除いた画面状態を保持
			bkWebViewState = replaceUrl(url, "g-ignition-coop://", "");

			// On the list state in local mode, the titles from the database are pushed into the
			// page's setGameTitleListData function.
			if (bkWebViewState.startsWith(IMPORT_GAME_LIST)) {
				setButtonEnable(IMPORT_GAME_LIST);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT
				);
				myWebView.setLayoutParams(params);
				if (switchValue == 0) {
					JSONArray ja = setGameTitleJsonArrayData();
					myWebView.loadUrl("javascript:setGameTitleListData(" + ja + ");");
				}
			}

			else if (bkWebViewState.startsWith(IMPORT_GAME_SELECT)) {
				//遷移しない
				setButtonEnable(IMPORT_GAME_SELECT);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT
				);
				myWebView.setLayoutParams(params);
			}

			else if (bkWebViewState.startsWith(IMPORT_GAME_SEARCH)) {
				//遷移しない
				setButtonEnable(IMPORT_GAME_SEARCH);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT
				);
				myWebView.setLayoutParams(params);
			}

			else if (bkWebViewState.startsWith(IMPORT_DATA_SELECT)) {
				// The detail link is expected as
				// "import_data_select?color_id=12&game_title=T&is_my_data=1&public_flg=0". The
				// WebView takes 4/7 of the screen height, with the integer division done first:
				// 1920 / 7 = 274, times 4 = 1096 pixels.
				setButtonEnable(IMPORT_DATA_SELECT);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						getWindowsSizeY() / 7 * 4
				);
				myWebView.setLayoutParams(params);
				//URLからID、タイトル、フラグを取得
				urlColorId = Integer.parseInt(bkWebViewState.substring(
						bkWebViewState.indexOf("?") + 1,
						bkWebViewState.indexOf("&")).replaceAll("color_id=", ""));
				// Each value is cut between fixed markers and its key removed. "color_id=12" gives
				// 12, "game_title=T" gives T (still URL-encoded until tweeting decodes it),
				// "is_my_data=1" gives 1, and the rest after "&public_flg=" gives 0. A missing
				// marker makes substring or parseInt throw.
				urlGameTitle = bkWebViewState.substring(
						bkWebViewState.indexOf("&") + 1,
						bkWebViewState.indexOf("&is_my_data=")).replaceAll("game_title=", "");
				urlIsMyData = Integer.parseInt(bkWebViewState.substring(
						bkWebViewState.indexOf("&is_my_data=") + 1,
						bkWebViewState.indexOf("&public_flg=")).replaceAll("is_my_data=", ""));
				urlIsPublicFlg = Integer.parseInt(bkWebViewState.substring(
						bkWebViewState.indexOf("&public_flg=") + 1).replaceAll("public_flg=", ""));
				//メニュータブ選択機能（転送）
				if (colorModeFlg){
					// Transfer is offered only when the last mode check found every mode
					// changeable.
					buttonTransfer.setEnabled(true);
					textImportTransfer.setTextColor(Color.rgb(255, 255, 255));
				}
				else {
					buttonTransfer.setEnabled(false);
					textImportTransfer.setTextColor(Color.rgb(157, 157, 157));
				}


				// The item was opened directly through openColorId. Back is disabled, and the ID
				// is cleared so later page loads do not reopen it.
				if (mobileApplication.openColorId != null && !mobileApplication.openColorId.isEmpty()) {
					layoutLoad.setEnabled(false);
					imageBack.setVisibility(View.INVISIBLE);
					mobileApplication.openColorId = null;
				}

				//メニュータブ選択機能（ゴミ箱）
				if (urlIsMyData == 1) {
					buttonTrash.setEnabled(true);
					imageTrash.setEnabled(true);
				}
				else {
					buttonTrash.setEnabled(false);
					imageTrash.setEnabled(false);
				}

			}

			else if (bkWebViewState.startsWith(LOCAL_IMPORT_SEARCH)) {
				setButtonEnable(LOCAL_IMPORT_SEARCH);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT
				);
				myWebView.setLayoutParams(params);
				boolean search = false;

				// Without a "?" the link only changes the buttons. With one, "inputText=" is
				// removed from the query and the rest is URL-decoded, e.g. "?inputText=foo%20bar"
				// gives "foo bar". Both the title search and the comment search use it.
				if (bkWebViewState.indexOf("?") >= 0) {
					search = true;
				}
				if (search) {
					String searchId = bkWebViewState.substring(bkWebViewState
							.indexOf("?") + 1, bkWebViewState
												  .length()).replaceAll(
							"inputText=", "");
					try {
						searchId = URLDecoder.decode(searchId, "UTF-8");
					}
					catch (UnsupportedEncodingException e) {
						Log.e(TAG, "UnsupportedEncodingException:", e);
						throw new RuntimeException(e);
					}


					// Both result lists go to the page together as
					// {"game_title_list":[...],"data_list":[...]}.
					JSONArray ja_1 = setSearchDownloadData(searchId);
					JSONArray ja_2 = setSearchCommentData(searchId);
					JSONObject json = new JSONObject();
					try {
						json.put("game_title_list", ja_1);
						json.put("data_list", ja_2);
					}
					catch (JSONException e) {
						Log.e(TAG, "JSONException:" + e);
						throw new RuntimeException(e);
					}
					myWebView.loadUrl("javascript:setDataListData(" + json+ ");");
				}
			}

			else if (bkWebViewState.startsWith(LOCAL_IMPORT_GAME_SELECT)) {

				setButtonEnable(LOCAL_IMPORT_GAME_SELECT);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT
				);
				myWebView.setLayoutParams(params);
				boolean search = false;

				if (bkWebViewState.indexOf("?") >= 0) {
					search = true;
				}
				if (search) {
					// The query after "?", with "game_title=" removed, names the title whose
					// stored items are sent to setDownloadListData.
					String searchId = bkWebViewState.substring(bkWebViewState
																	   .indexOf("?") + 1,
							bkWebViewState.length()).replaceAll(
							"game_title=", "");
					try {
						searchId = URLDecoder.decode(searchId, "UTF-8");
					}
					catch (UnsupportedEncodingException e) {
						Log.e(TAG, "UnsupportedEncodingException:" + e);
						throw new RuntimeException(e);
					}


					JSONArray ja_2 = setDownloadJsonArrayData(searchId);
					myWebView.loadUrl("javascript:setDownloadListData(" + ja_2 + ");");
				}
			}


			else if (bkWebViewState.startsWith(LOCAL_IMPORT_DATA_SELECT)) {
				setButtonEnable(LOCAL_IMPORT_DATA_SELECT);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						getWindowsSizeY() / 7 * 4
				);
				myWebView.setLayoutParams(params);
				//メニュータブ選択機能（転送）
				if (colorModeFlg){
					buttonTransfer.setEnabled(true);
					textImportTransfer.setTextColor(Color.rgb(255, 255, 255));
				}
				else {
					buttonTransfer.setEnabled(false);
					textImportTransfer.setTextColor(Color.rgb(157, 157, 157));
				}

				// Trash is enabled unconditionally here, matching is_my_data 1 in the data sent to
				// the page.
				buttonTrash.setEnabled(true);
				imageTrash.setEnabled(true);

				JSONObject json;

				// The link is "local_import_data_select?id=5". Removing "id=" leaves 5, which
				// becomes localColorId for delete and import.
				localColorId = Integer.parseInt(bkWebViewState.substring(
						bkWebViewState.indexOf("?") + 1,
						bkWebViewState.length()).replaceAll("id=",
						""));
				json = setColorJsonArrayData(localColorId);

				myWebView.loadUrl("javascript:setColorData(" + json + ");");

			}

			// Every scheme link is consumed. An unknown state name changes nothing.
			return true;
		}

		/**
		 * スクリーンサイズ（縦幅取得）
		 */
		private int getWindowsSizeY() {
			// Display height in pixels from getSize, used for the 4/7 detail layout.
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			Point size_tmp = new Point();
			display.getSize(size_tmp);
			return size_tmp.y;
		}

		/**
		 * ボタン押下の可否を設定
		 */
		private void setButtonEnable(String viewStatus) {
			// Detail states show the action bars, and show the target row only when more than one
			// device is known. Share starts disabled there. Intermediate states hide the bars but
			// keep back usable; the list state disables back.
			switch (viewStatus) {
				case IMPORT_GAME_LIST:
					layoutButtonTrash.setVisibility(View.INVISIBLE);
					layoutButtonTransfer.setVisibility(View.INVISIBLE);
					layoutButtonTwitter.setVisibility(View.INVISIBLE);
					layoutTarget.setVisibility(View.INVISIBLE);
					//初期画面では戻るボタンを押下できなくする
					layoutLoad.setEnabled(false);
					imageBack.setVisibility(View.INVISIBLE);
					break;

				case IMPORT_DATA_SELECT:
					layoutButtonTrash.setVisibility(View.VISIBLE);
					layoutButtonTransfer.setVisibility(View.VISIBLE);
					layoutButtonTwitter.setVisibility(View.VISIBLE);
					if (mobileApplication.getAppDeviceManager().getDeviceMap().size() > 1){
						layoutTarget.setVisibility(View.VISIBLE);
					}
					else {
						layoutTarget.setVisibility(View.INVISIBLE);
					}
					layoutLoad.setEnabled(true);
					imageBack.setVisibility(View.VISIBLE);
					buttonTwitter.setEnabled(false);
					imageTwitter.setEnabled(false);

					break;

				case LOCAL_IMPORT_DATA_SELECT:
					layoutButtonTrash.setVisibility(View.VISIBLE);
					layoutButtonTransfer.setVisibility(View.VISIBLE);
					layoutButtonTwitter.setVisibility(View.VISIBLE);
					if (mobileApplication.getAppDeviceManager().getDeviceMap().size() > 1){
						layoutTarget.setVisibility(View.VISIBLE);
					}
					else {
						layoutTarget.setVisibility(View.INVISIBLE);
					}
					layoutLoad.setEnabled(true);
					imageBack.setVisibility(View.VISIBLE);
					buttonTwitter.setEnabled(false);
					imageTwitter.setEnabled(false);
					break;

				case IMPORT_GAME_SELECT:
				case IMPORT_GAME_SEARCH:
				case LOCAL_IMPORT_SEARCH:
				case LOCAL_IMPORT_GAME_SELECT:
					layoutButtonTrash.setVisibility(View.INVISIBLE);
					layoutButtonTransfer.setVisibility(View.INVISIBLE);
					layoutButtonTwitter.setVisibility(View.INVISIBLE);
					layoutTarget.setVisibility(View.INVISIBLE);
					layoutLoad.setEnabled(true);
					imageBack.setVisibility(View.VISIBLE);
					break;

				default:
					break;
			}
		}

		//文字列置換
		private String replaceUrl(String url, String before, String after) {

			// before is compiled as a regular expression, and replaceAll removes every match, not
			// just a leading one. The scheme text contains no regex metacharacters, so it matches
			// literally.
			Pattern p = Pattern.compile(before);
			Matcher m = p.matcher(url);

			url = m.replaceAll(after);

			return url;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The view is hidden while loading. onPageFinished shows it again, or swaps in the
			// offline page.
			super.onPageStarted(view, url, favicon);
			// 読込中は一時的に非表示状態にする
			view.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// After an error, the offline asset is loaded in place of the failed page. isFailure
			// is cleared before that asset finishes loading, so its own onPageFinished takes the
			// else branch and shows the view.
			if (isFailure) {
				// 読込失敗時はオフライン用の画面を表示する
				view.setVisibility(View.INVISIBLE);
				String disp_lang = "en";

				if (Locale.getDefault().equals(Locale.JAPAN)) {
					disp_lang = "jp";
				}
				else {
					disp_lang = "en";
				}
				view.getSettings().setTextZoom(100);
				view.loadUrl("file:///android_asset/import_" + disp_lang + ".html");

				//失敗フラグを戻す
				isFailure = false;

				//各ボタンを非表示にする
				layoutButtonTrash.setVisibility(View.INVISIBLE);
				layoutButtonTransfer.setVisibility(View.INVISIBLE);
				layoutButtonTwitter.setVisibility(View.INVISIBLE);
				layoutTarget.setVisibility(View.INVISIBLE);

				//初期画面では戻るボタンを押下できなくする
				layoutLoad.setEnabled(false);
				imageBack.setVisibility(View.INVISIBLE);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT
				);
				myWebView.setLayoutParams(params);

			}
			else {
				view.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// The old overload is handled only below API 23, where the new overload is not called.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				return;
			}

			onReceivedErrorImpl(view);
		}

		@TargetApi(Build.VERSION_CODES.M)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				// API23未満は旧版で処理する
				return;
			}

			LogUtil.d("request=" + request.getUrl().toString());

			// Only main-frame failures switch to the offline page. A failing image or script
			// inside the page is ignored.
			if (request.isForMainFrame()) {
				LogUtil.d("request.isForMainFrame()");
				onReceivedErrorImpl(view);
			}
		}


		/**
		 * stopLoading cuts the failed load short. The flag is acted on in onPageFinished.
		 */
		private void onReceivedErrorImpl(WebView view) {
			view.stopLoading();
			view.setVisibility(View.INVISIBLE);

			isFailure = true;
		}
	}

	/**
	 * サーバーからゲームカラーデータを取得
	 */
	public class AsyncHttpRequest extends AsyncTask<Uri.Builder, Void, String> {
		private boolean failed;

		@Override
		protected String doInBackground(Uri.Builder... params) {
			HttpsURLConnection conn = null;

			try {
				// Posts {"color_id":urlColorId} as UTF-8 JSON to the download URL.
				String urlSt = getResources().getString(R.string.str_url_Download);
				URL url = new URL(urlSt);
				conn = (HttpsURLConnection) url.openConnection();
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setRequestProperty("X-Requested-With", "xmlHttpRequest");
				conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				conn.connect();

				JSONObject json = new JSONObject();
				json.put("color_id", urlColorId);

				DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
				dos.write(json.toString().getBytes("UTF-8"));
				dos.flush();
				dos.close();

				// Only a 200 response gives colour data; any other status leaves none, so an
				// earlier download is never written again.
				jsonValue = "";
				if (conn.getResponseCode() == 200) {

					StringBuffer sb = new StringBuffer();
					BufferedReader br = new BufferedReader(new InputStreamReader(
							conn.getInputStream()));

					//URLからデータを取得
					String str;
					// Lines are joined without separators. JSON does not depend on line breaks
					// between tokens, so the body still parses.
					while ((str = br.readLine()) != null) {
						sb.append(str);
					}
					jsonValue = sb.toString();
				}
			}
			catch (Exception e) {
				Log.e(TAG, "Exception:" + e.getMessage(), e);
				failed = true;
			}
			finally {
				if (conn != null) {
					conn.disconnect();
				}
			}

			return jsonValue;
		}

		@Override
		protected void onPostExecute(String json) {
			if (!canContinue()) {
				return;
			}
			// Any exception, a failed connection included, ends in a network alert. Otherwise
			// doImport receives the body, which is "" after a non-200 reply and then fails
			// doImport's length check.
			if (failed) {
				mobileApplication.dialogDismiss();
				mobileApplication.showAlert(getActivity(), R.string.str_message_network_error);
				return;
			}
			doImport(json);
		}

	}

	private void convertJsonData(String json) {
		// Gson fills ColorData by field name, so the response must use the keys color_id and
		// color_data.
		ColorData fromJson = new Gson().fromJson(json, ColorData.class);
		jsonColorId = fromJson.getColorId();
		jsonColorData = fromJson.getColorData();
	}

	/**
	 * The field names match the server JSON keys, because Gson maps JSON keys to fields by name.
	 */
	public class ColorData {
		private int color_id;
		private String color_data;

		public int getColorId() {
			return color_id;
		}

		public void setColorId(int colorId) {
			color_id = colorId;
		}

		public String getColorData() {
			return color_data;
		}

		public void setColorData(String colorData) {
			color_data = colorData;
		}
	}

	// タイトルデータ(Array)取得
	private JSONArray setGameTitleJsonArrayData() {
		// Builds [{"game_title_name": ...}] from the distinct stored titles. SQLite's default
		// ORDER BY compares bytes, putting "Beta" before "alpha", so the list is sorted again
		// case-insensitively to give "alpha", "Beta".
		int i;
		JSONArray ja = new JSONArray();
		JSONObject json;
		List<String> gameTitleName = new ArrayList<>();

		SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();

		StringBuffer query = new StringBuffer();
		query.append("SELECT DISTINCT ");
		query.append(ExportInfo.Column.GAME_TITLE.getColumnName());
		query.append(" FROM ");
		query.append(ExportInfo.TABLE_NAME);
		query.append(" ORDER BY ");
		query.append(ExportInfo.Column.GAME_TITLE.getColumnName());


		Cursor c = db.rawQuery(query.toString(), null);

		for (boolean order = c.moveToFirst(); order; order = c
				.moveToNext()) {

			gameTitleName.add(c.getString(0));

		}

		c.close();
		db.close();

		//アルファベット順に並び替え
		Collections.sort(gameTitleName, String.CASE_INSENSITIVE_ORDER);

		for (i = 0; i < gameTitleName.size(); i++) {
			try {
				json = new JSONObject();
				json.put("game_title_name", gameTitleName.get(i));
				ja.put(json);
			}
			catch (JSONException e) {
				Log.e(TAG, "JSONException:" + e);
				throw new RuntimeException(e);
			}
		}
		return ja;
	}

	//データ詳細取得(Array)取得
	private JSONArray setDownloadJsonArrayData(String gameTitle) {
		// Lists the stored items for one exact title, in the same shape the server uses. Columns
		// are read by position: 0 ID, 2 comment, 3 creation time, 5 title. Fields the local table
		// lacks get fixed values: empty names, dl_count 0 and public_flg 1.
		JSONArray ja = new JSONArray();
		JSONObject json;
		List<Integer> colorId = new ArrayList<>();
		List<String> userComment = new ArrayList<>();
		List<String> createDate = new ArrayList<>();
		List<String> gameTitleName = new ArrayList<>();

		SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();

		StringBuilder query = new StringBuilder();
		query.append(" SELECT ");
		query.append("   * ");
		query.append(" FROM ");
		query.append(ExportInfo.TABLE_NAME);
		query.append(" WHERE ");
		query.append(ExportInfo.Column.GAME_TITLE.getColumnName());
		query.append(" = ? ");
		query.append(" ORDER BY ");
		query.append(ExportInfo.Column.GAME_TITLE.getColumnName());

		Log.d(TAG, query.toString());
		Log.d(TAG, gameTitle);

		String[] args = null;
		args = new String[] { gameTitle };

		Cursor c = db.rawQuery(query.toString(), args);

		for (boolean order = c.moveToFirst(); order; order = c
				.moveToNext()) {
			colorId.add(c.getInt(0));

			userComment.add(c.getString(2));

			createDate.add(c.getString(3));

			gameTitleName.add(c.getString(5));

		}

		c.close();
		db.close();

		// create_date goes through convertDate, so an unparseable stored time throws.
		for (int i = 0; i < gameTitleName.size(); i++) {
			try {
				json = new JSONObject();
				// id
				json.put("id", colorId.get(i));
				// nick_name
				json.put("nick_name", "");
				// file_name
				json.put("file_name", "");
				// team_name
				json.put("team_name", "");
				// create_date
				json.put("create_date", convertDate(createDate.get(i)));
				// dl_count
				json.put("dl_count", 0);
				// ul_comment
				json.put("ul_comment", userComment.get(i));
				// public_flg
				json.put("public_flg", 1);
				// chart_data
				json.put("chart_data", "");
				// game_title_name
				json.put("game_title_name", gameTitleName.get(i));

				ja.put(json);
			}
			catch (JSONException e) {
				Log.e(TAG, "JSONException:" + e);
				throw new RuntimeException(e);

			}
		}
		return ja;
	}

	// 検索（ローカル、ゲームタイトル）
	private JSONArray setSearchDownloadData(String gameTitleNameStr) {

		JSONArray ja = new JSONArray();

		// Trims the input and splits it on half-width or full-width spaces via
		// AppUtils.divideSpace. Each word adds a LIKE term joined with AND, e.g. "foo bar" gives
		// title LIKE '%foo%' AND title LIKE '%bar%'. A single empty word becomes '%%', which
		// matches every non-null title.
		gameTitleNameStr = AppUtils.trimSpace(gameTitleNameStr);
		List<String> gameTitleName = new ArrayList<>();

		if (gameTitleNameStr.indexOf(" ") == -1 && gameTitleNameStr.indexOf("　") == -1) {
			gameTitleName.add(gameTitleNameStr);
		}
		else {
			gameTitleName = AppUtils.divideSpace(gameTitleNameStr);
		}
		List<String> gameTitle = new ArrayList<>();

		SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();

		StringBuilder query = new StringBuilder();
		query.append(" SELECT ");
		query.append("   DISTINCT ");
		query.append(ExportInfo.Column.GAME_TITLE.getColumnName());
		query.append(" FROM ");
		query.append(ExportInfo.TABLE_NAME);
		query.append(" WHERE ");
		query.append(ExportInfo.Column.GAME_TITLE.getColumnName());
		query.append(" LIKE ? ");
		//スペース区切りが複数ある場合は、AND検索する。
		if (gameTitleName.size() != 1) {
			// The first LIKE term is already in the query, so the loop adds one term for each
			// further word. This keeps the placeholders and args at the same count.
			for (int i = 1; i < gameTitleName.size(); i++) {
				query.append(" AND ");
				query.append(ExportInfo.Column.GAME_TITLE.getColumnName());
				query.append(" LIKE ? ");
			}
		}
		query.append(" ORDER BY ");
		query.append(ExportInfo.Column.GAME_TITLE.getColumnName());

		String[] args;
		args = new String[gameTitleName.size()];
		//値の"%"を加える
		args[0] = "%" + gameTitleName.get(0) + "%";
		//スペース区切りが複数ある場合は、AND検索する。
		if (gameTitleName.size() != 1) {
			for (int i = 1; i < gameTitleName.size(); i++) {
				args[i] = "%" + gameTitleName.get(i) + "%";
			}
		}

		Cursor c = db.rawQuery(query.toString(), args);

		for (boolean order = c.moveToFirst(); order; order = c
				.moveToNext()) {
			gameTitle.add(c.getString(0));
		}

		c.close();
		db.close();

		JSONObject json;
		for (int i = 0; i < gameTitle.size(); i++) {
			try {
				json = new JSONObject();
				json.put("game_title_name", gameTitle.get(i));
				ja.put(json);
			}
			catch (JSONException e) {
				Log.e(TAG, "JSONException:" + e);
				throw new RuntimeException(e);
			}
		}
		return ja;
	}

	// 検索（ローカル、コメント）
	private JSONArray setSearchCommentData(String commentStr) {
		JSONArray ja = new JSONArray();
		JSONObject json;
		List<Integer> colorId = new ArrayList<>();
		List<String> userComment = new ArrayList<>();
		List<String> createDate = new ArrayList<>();
		List<String> gameTitleName = new ArrayList<>();
		// Same word split and AND search as setSearchDownloadData, but on the comment column. It
		// returns full item objects sorted by title.
		commentStr = AppUtils.trimSpace(commentStr);
		List<String> comment = new ArrayList<>();

		if (commentStr.indexOf(" ") == -1 && commentStr.indexOf("　") == -1) {

			comment.add(commentStr);
		}
		else {
			comment = AppUtils.divideSpace(commentStr);
		}

		SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();

		StringBuilder query = new StringBuilder();
		query.append(" SELECT ");
		query.append("   * ");
		query.append(" FROM ");
		query.append(ExportInfo.TABLE_NAME);
		query.append(" WHERE ");
		query.append(ExportInfo.Column.COMMENT.getColumnName());
		query.append(" LIKE ? ");
		//スペース区切りが複数ある場合は、AND検索する。
		if (comment.size() != 1) {
			for (int i = 1; i < comment.size(); i++) {
				query.append(" AND ");
				query.append(ExportInfo.Column.COMMENT.getColumnName());
				query.append(" LIKE ? ");
			}
		}
		query.append(" ORDER BY ");
		query.append(ExportInfo.Column.GAME_TITLE.getColumnName());

		String[] args;
		args = new String[comment.size()];
		//値の"%"を加える
		args[0] = "%" + comment.get(0) + "%";
		//スペース区切りが複数ある場合は、AND検索する。
		if (comment.size() != 1) {
			for (int i = 1; i < comment.size(); i++) {
				args[i] = "%" + comment.get(i) + "%";
			}
		}
		Cursor c = db.rawQuery(query.toString(), args);

		for (boolean order = c.moveToFirst(); order; order = c
				.moveToNext()) {
			colorId.add(c.getInt(0));
			userComment.add(c.getString(2));
			createDate.add(c.getString(3));
			gameTitleName.add(c.getString(5));
		}

		c.close();
		db.close();

		for (int i = 0; i < gameTitleName.size(); i++) {
			try {
				json = new JSONObject();
				// id
				json.put("id", colorId.get(i));
				// nick_name
				json.put("nick_name", "");
				// file_name
				json.put("file_name", "");
				// team_name
				json.put("team_name", "");
				// create_date
				json.put("create_date", convertDate(createDate.get(i)));
				// dl_count
				json.put("dl_count", 0);
				// ul_comment
				json.put("ul_comment", userComment.get(i));
				// public_flg
				json.put("public_flg", 1);
				// chart_data
				json.put("chart_data", "");
				// game_title_name
				json.put("game_title_name", gameTitleName.get(i));

				ja.put(json);
			}
			catch (JSONException e) {
				Log.e(TAG, "JSONException:" + e);
				throw new RuntimeException(e);
			}
		}
		return ja;
	}


	// インポートデータ詳細（ローカル）
	private JSONObject setColorJsonArrayData(int localColorId) {
		// Builds one object for the local item whose ID is localColorId, with is_my_data always 1.
		// Every row writes into the same object, so with several matches the last one wins; with
		// none the object stays empty.
		List<Integer> colorId = new ArrayList<>();
		List<String> userComment = new ArrayList<>();
		List<String> createDate = new ArrayList<>();
		List<String> gameTitleName = new ArrayList<>();
		JSONObject json;

		SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();


		String tableName = ExportInfo.TABLE_NAME;
		String column_id = ExportInfo.Column.ID.getColumnName();
		String column_game_title = ExportInfo.Column.GAME_TITLE.getColumnName();
		String[] args = new String[] { Integer.toString(localColorId)};

		StringBuffer query = new StringBuffer();
		query.append(" SELECT ");
		query.append("    * ");
		query.append(" FROM ");
		query.append(tableName);
		query.append(" WHERE ");
		query.append(column_id);
		query.append(" = ? ");
		query.append(" ORDER BY ");
		query.append(column_game_title);


		Cursor c = db.rawQuery(query.toString(), args);

		for (boolean order = c.moveToFirst(); order; order = c
				.moveToNext()) {
			colorId.add(c.getInt(0));
			userComment.add(c.getString(2));
			createDate.add(c.getString(3));
			gameTitleName.add(c.getString(5));
		}

		c.close();
		db.close();

		json = new JSONObject();
		for (int i = 0; i < gameTitleName.size(); i++) {
			try {
				// id
				json.put("id", colorId.get(i));
				// nick_name
				json.put("nick_name", "");
				// file_name
				json.put("file_name", "");
				// team_name
				json.put("team_name", "");
				// create_date
				json.put("create_date", convertDate(createDate.get(i)));
				// dl_count
				json.put("dl_count", 0);
				// ul_comment
				json.put("ul_comment", userComment.get(i));
				// public_flg
				json.put("public_flg", 1);
				// chart_data
				json.put("chart_data", "");
				// game_title_name
				json.put("game_title_name", gameTitleName.get(i));
				// is_my_data
				json.put("is_my_data", 1);
			}
			catch (JSONException e) {
				Log.e(TAG, "JSONException:" + e);
				throw new RuntimeException(e);
			}
		}
		return json;
	}

	/**
	 * 日付をyyyy-MM-dd HH:mm:ss ⇒ yyyy/MM/ddに変換.
	 *
	 */
	private String convertDate(String createDate) {
		// Parses "yyyy-MM-dd HH:mm:ss" and keeps only the date part, as "yyyy/MM/dd"; the time is
		// dropped. Input in any other form throws a RuntimeException.
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = sdf.parse(createDate);
			sdf = new SimpleDateFormat("yyyy/MM/dd");
			String dateStr = sdf.format(date);
			return dateStr;
		} catch (ParseException e) {
			Log.e(TAG,"ParseException:"+e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * 1次元Stringデータをタグ別に分割
	 *
	 * @param checkTag 確認したいタグ
	 * @param value　　分割を行う値
	 */
	private String divideProfile(String checkTag, String value) {
		// Splits a comma-separated profile into records: a tag token, a count token, then that
		// many value tokens. Records repeat until a tag token "ff" or the end. Returns the joined
		// value tokens of the last record with checkTag, or "" when none. For example,
		// "01,2,0a,0b,02,1,05,ff" gives "05" for "02" and "0a0b" for "01".
		List<String> tagList = new ArrayList<>();
		List<String> valueList = new ArrayList<>();
		String value_temp = "";
		String tag_temp = "";
		int byteNum = 0;

		String profileDataArray[] = value.split(",");
		for (int i = 0; i < profileDataArray.length; ) {
			if (profileDataArray[i].equals("ff")) {
				break;
			}
			String tag = profileDataArray[i];
			tagList.add(tag);
			i++;
			// The count token is parsed as a decimal number. It says how many of the following
			// tokens belong to this tag.
			byteNum = Integer.parseInt(profileDataArray[i]);
			i++;
			//文字列まとめてjavaListに加える
			for (int j = 0; j < byteNum; j++) {
				if (j >= 1) {
					value_temp = value_temp + profileDataArray[i + j];
				}
				else {
					value_temp = profileDataArray[i + j];
				}
			}
			valueList.add(value_temp);

			// Jumps past this tag's value tokens to the next tag token.
			i = i + byteNum;
			if (tag.equals(checkTag)) {
				tag_temp = value_temp;
			}
		}
		return tag_temp;
	}

	/**
	 * Returns the change flag of the T_MODE row for the target model and the given mode ID, read
	 * by column position 3. Returns 0 when no row exists.
	 */
	private int selectColorModeFlg(int colorModeId) {
		String monitorName;
		int changeFlg = 0;

		if (targetMonitorControl == 2) {
			// スペースより前の型番のみで判定
			monitorName = targetMonitor.substring(0, targetMonitor.indexOf(" "));
		}
		else {
			monitorName = targetMonitor;
		}

		SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();


		ColorMode.Column column_monitor = ColorMode.Column.MONITOR;
		ColorMode.Column column_modeId = ColorMode.Column.MODE_ID;


		StringBuffer query = new StringBuffer();
		query.append(" SELECT ");
		query.append("    * ");
		query.append(" FROM ");
		query.append("T_MODE");
		query.append(" WHERE ");
		query.append(column_monitor.getColumnName());
		query.append(" = ? ");
		query.append(" AND ");
		query.append(column_modeId.getColumnName());
		query.append(" = ? ");
		String[] args = new String[] { monitorName, Integer.toString(colorModeId)};
		Cursor c = db.rawQuery(query.toString(), args);
		if (c != null && c.getCount() > 0) {
			for (boolean order = c.moveToFirst(); order; order = c
					.moveToNext()) {

				changeFlg = c.getInt(3);
				break;
			}
		}
		if (c != null) {
			c.close();
		}
		db.close();
		return changeFlg;
	}

	/**
	 * Builds a share link with the text "model+title+colour link |" and the configured hashtag,
	 * then opens it with ACTION_VIEW. The literal "+" between parts reads as a space in a query
	 * string, so model "ABC" and title "My Game" start the text as "ABC+My+Game+".
	 */
	private void tweeting() {
		String targetSetting = "";
		String gameTitle;
		String tweetsUrl = "";
		String tweetsHashTag = "";

		// ターゲットセット
		if (targetMonitorControl == 1) {
			// Control type 0 leaves the model part empty.
			targetSetting = targetMonitor;
		}
		else if (targetMonitorControl == 2) {
			targetSetting = targetMonitor.substring(0, targetMonitor.indexOf(" "));
		}

		//ゲームタイトルデコード
		try {
			// The title arrives URL-encoded from the detail link. It is decoded here so it is not
			// encoded twice below.
			gameTitle = URLDecoder.decode(urlGameTitle, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			Log.e(TAG, "UnsupportedEncodingException:" + e);
			throw new RuntimeException(e);
		}

		//カラーURL生成
		String colorUrl = getResources().getString(R.string.str_url_tweet) +
				"?color_id=" + jsonColorId;
		//ハッシュタグ取得
		tweetsHashTag = getResources().getString(R.string.str_ImportFragment_tweets_hash_tag);

		//シェアするURL生成
		try {
			// jsonColorId comes from the last server download.
			tweetsUrl = getResources().getString(R.string.str_tweets_url) +
					"?text=" + URLEncoder.encode(targetSetting, "UTF-8") + "+" +
					URLEncoder.encode(gameTitle, "UTF-8") + "+" +
					URLEncoder.encode(colorUrl, "UTF-8") + URLEncoder.encode(" |", "UTF-8") +
					"&hashtags=" + URLEncoder.encode(tweetsHashTag, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			Log.e(TAG, "UnsupportedEncodingException:" + e);
			throw new RuntimeException(e);
		}

		// ツイート用URLを開く
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tweetsUrl)));
	}

	/**
	 * Asks every BLE device for its identity block (page 0xff00, usage 0x35) and opens the picker
	 * once all of them have answered. Failed answers count toward the total but add no entry, so
	 * two devices with one error give a one-row picker.
	 */
	private void getDeviceNameDialog(int bleDeviceSize) {
		deviceList = Collections.synchronizedList(new ArrayList<String[]>());
		final List<String> deviceId = new ArrayList<>();
		final List<DeviceEvent> tmpEventList = Collections.synchronizedList(new ArrayList<DeviceEvent>());

		// 接続されているBLEがある場合はリスト作成
		for (BLEDevice bleDevice : mobileApplication.getAppDeviceManager().getBLEDeviceMap().values()) {
			// 製品名とシリアル番号を取得する
			mobileApplication.getAppDeviceManager().getDeviceData(bleDevice,
					(short) 0xff00, (short) 0x35, new DeviceCallbackImpl(this) {
						@Override
						public void onGetCompletedImpl(DeviceEvent inEvent) {
							final BLEError error = inEvent.getResponse().getError();
							final byte[] value = inEvent.getResponse().getData();
							if (error == null) {
								// 先頭8バイトがシリアル番号、続く16バイトが製品名
								String productName = new String(value).substring(8, 24).trim();
								String serialNo = new String(value).substring(0, 8);
								deviceList.add(
										new String[] { productName, serialNo });
							}
							tmpEventList.add(inEvent);
							// The answer count is compared with the current map size. Clearing the
							// list keeps the same group of answers from opening the dialog twice.
							if (tmpEventList.size() == mobileApplication.getAppDeviceManager().getBLEDeviceMap().size()) {
								// 全デバイスの応答が揃った時点でリストをダイアログへ受け渡す
								tmpEventList.clear();
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										FragmentManager fm = getFragmentManager();

										DialogCallback callback = new DialogCallback() {
											@Override
											public void onDismiss() {
												buttonTargetSelect.setClickable(true);
											}
										};
										// The picker receives a copy of deviceList, so later
										// additions do not change the dialog's rows.
										TargetSettingPickerDialog2 mDialog = TargetSettingPickerDialog2.newInstance(new ArrayList<String[]>(deviceList), true, targetMonitorControl, targetMonitor, "IMPORT", callback);

										// buttonTargetSelect was made unclickable on tap. It
										// becomes clickable again through the dialog's
										// onDismiss, or here when no device answered.
										if (deviceList.size() != 0){
											mDialog.setTargetFragment(ImportFragment.this, 0);
											mDialog.show(fm, "dialog");
										}
										else {
											buttonTargetSelect.setClickable(true);
										}
									}
								});
							}
						}
					});
		}


	}

	/**
	 * Reads the same CONTROL_TARGET 4 row as selectTargetModelDB, but keeps the full setting text,
	 * serial included, together with its control type. With no row, both fields keep their
	 * previous values.
	 */
	private void selectTargetMonitorNameDB() {
		SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();

		StringBuffer query = new StringBuffer();
		query.append(" SELECT ");
		query.append("    * ");
		query.append(" FROM ");
		query.append("T_MONITOR");
		query.append(" WHERE ");
		query.append(ControlSetting.Column.CONTROL_TARGET.getColumnName());
		query.append(" = 4 ");
		String[] args = new String[] {};
		Cursor c = db.rawQuery(query.toString(), args);
		if (c != null && c.getCount() > 0) {
			for (boolean order = c.moveToFirst(); order; order = c.moveToNext()) {

				targetMonitorControl = c.getInt(1);
				targetMonitor = c.getString(2);

				break;
			}
		}
		if (c != null) {
			c.close();
		}
		db.close();
	}

	/**
	 * Checks the import target's power state. ERROR_BLE_ADJUST and every other non-OK result each
	 * dismiss the progress dialog and show their own alert.
	 */
	private void checkPowerState() {
		DeviceEntity targetDevice = mobileApplication.getAppDeviceManager()
				.getMainDevice(DeviceManager.TARGET_IMPORT);
		mobileApplication.getAppDeviceManager().checkPower(targetDevice, new DeviceCallbackImpl(this) {
			@Override
			public void onCheckCompletedImpl(DeviceEvent inEvent) {
				DeviceManager.PowerCheckResult powerCheckResult = inEvent.getPowerCheckResult();
				if (powerCheckResult == DeviceManager.PowerCheckResult.ERROR_BLE_ADJUST) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mobileApplication.dialogDismiss();
							mobileApplication.showAlert(getActivity(),
									R.string.str_message_ble_adjust_error);
						}
					});
					return;
				}
				else if (powerCheckResult != DeviceManager.PowerCheckResult.OK) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mobileApplication.dialogDismiss();
							mobileApplication.showAlert(getActivity(),
									R.string.str_message_ble_error);
						}
					});
					return;
				}
				// Cleared so no data from an earlier import survives into this one.
				// getColorMode(0) then continues toward the download.
				jsonColorData = "";
				getColorMode(0);
			}
		});
	}

	/**
	 * カラーモードを取得
	 */
	private void getColorMode(final int identify) {
		colorModeFlg = true;
		colorModeIndex.clear();
		// Reads the colour mode (page 0xff00, usage 0xf3) from the devices selected by the
		// argument 4. Each answer arrives through onGetAllCompletedImpl, and onAllCompletedImpl
		// follows once all requests have ended.
		mobileApplication.getAppDeviceManager().getDeviceDataAll(4, (short) 0xff00,
				(short) 0xf3, new DeviceCallbackImpl(this) {
					@Override
					public void onGetAllCompletedImpl(DeviceEvent inEvent) {
						final BLEResponse response = inEvent.getResponse();
						final BLEError err = response.getError();
						final int value = response.getValue();
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// An error dismisses the dialog, if one was ever created, and
								// re-enables transfer. The alert appears only during a transfer
								// (identify 0).
								if (err != null) {
									if (dialog != null) {
										dialog.dismiss();
										buttonTransfer.setEnabled(true);
									}
									if (identify == 0) {
										mobileApplication.showAlert(getActivity(),
												R.string.str_message_ble_adjust_error);
									}
								}
								else {
									colorModeIndex.add(value);
									// Every mode must have change flag 1 in T_MODE for the target
									// model; otherwise the whole check fails.
									int flg = selectColorModeFlg(value);
									if (flg != 1) {
										colorModeFlg = false;
									}
								}
							}
						});
					}

					@Override
					public void onAllCompletedImpl(final DeviceCompletedEvent inEvent) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The download starts only when no device reported an error and
								// the call came from a transfer.
								if (inEvent.getErrorList().size() == 0) {
									if (identify == 0) {
										doDownLoad();
									}
								}
							}
						});
					}
				});
	}

	private void doDownLoad() {
		// ローカル
		if (switchValue == 0) {
			// Local mode reads the stored hex data and imports it at once. Server mode fetches it
			// first, and AsyncHttpRequest calls doImport when the fetch ends.
			String adustData = selectAdustData(localColorId);
			doImport(adustData);
		}
		// クラウド
		else {
			Uri.Builder builder = new Uri.Builder();
			new AsyncHttpRequest().execute(builder);
		}

	}

	/**
	 * Returns the ADUST_DATA text for the local ID, or "" when no row exists, which doImport then
	 * rejects.
	 */
	private String selectAdustData(int localColorId) {
		String returnData = "";
		SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();
		String column_adustData = ExportInfo.Column.ADUST_DATA.getColumnName();
		String table_name = ExportInfo.TABLE_NAME;
		String column_colorId = ExportInfo.Column.ID.getColumnName();

		String[] args = new String[] { Integer.toString(localColorId) };
		StringBuffer query = new StringBuffer();
		query.append(" SELECT ");
		query.append(column_adustData);
		query.append(" FROM ");
		query.append(table_name);
		query.append(" WHERE ");
		query.append(column_colorId);
		query.append(" = ? ");

		Cursor c = db.rawQuery(query.toString(), args);
		if (c != null && c.getCount() > 0) {
			for (boolean order = c.moveToFirst(); order; order = c.moveToNext()) {

				returnData = c.getString(0);
				break;
			}
		}
		if (c != null) {
			c.close();
		}
		db.close();
		return returnData;
	}

	/**
	 * データ反映処理
	 */
	public void doImport(String json) {
		// Rejects input of two characters or fewer: "" gives -2 and "{}" gives 0, and both show
		// the import error. Server mode unwraps the JSON first; local mode uses the text directly
		// as hex data.
		int jsonDataLength = json.length() - 2;
		if (jsonDataLength > 0) { // 配列データが存在する場合。
			if (switchValue == 1) {
				convertJsonData(json);
			}
			else {
				jsonColorData = json;
			}
			convertJsonColorData(jsonColorData);
			// Nothing is written unless the data's model, the mode check and the supported
			// features all match the target.
			boolean checkJSONMonitor = checkJSONMonitor();
			if (checkJSONMonitor) {
				setMonitorColorData();
			}
			else {
				mobileApplication.dialogDismiss();
				new AlertDialog.Builder(getActivity()).setTitle("")
						.setMessage(getResources().getString(
								R.string.str_ImportFragment_dialog_import_err))
						.setPositiveButton(getString(R.string.caption_close), null).show()
						.setCanceledOnTouchOutside(false);
			}
		}
		else {
			mobileApplication.dialogDismiss();
			new AlertDialog.Builder(getActivity()).setTitle("")
					.setMessage(getResources().getString(
							R.string.str_ImportFragment_dialog_import_err))
					.setPositiveButton(getString(R.string.caption_close), null).show()
					.setCanceledOnTouchOutside(false);
		}

	}

	/**
	 * Parses a hex string by character position: 0-71 application name, 72-91 model name, 92-95
	 * colour mode, 96-103 supported features. After that come 16-character records: use flag (8),
	 * adjustment (4) and maximum (4), each little-endian. The text must hold at least 104
	 * characters plus whole records, or substring throws.
	 */
	private void convertJsonColorData(String jsonData) {
		jsonDataUseFlg 			= new ArrayList<>();
		jsonColorAdjustmentValue = new ArrayList<>();
		jsonColorMax 			= new ArrayList<>();
		jsonModelName 			= "";

		String modelName_h;
		int startIndex;
		int endIndex;

		//アプリケーション名、モデル名
		startIndex = 0 + 72;
		endIndex = 20 + 72;
		jsonApplicationName = jsonData.substring(0, startIndex);
		modelName_h = jsonData.substring(startIndex, endIndex);

		try {
			String modelName_h_cmp = "";

			// Every "00" pair in the model field is dropped, wherever it sits, before hex
			// decoding. For example, "41424300000000000000" becomes "414243", which decodes as
			// UTF-8 to "ABC".
			for (int i = 0; i < modelName_h.length(); i = i + 2) {
				if (!modelName_h.substring(i, i + 2).equals("00")) {
					if (modelName_h_cmp.equals("")) {
						modelName_h_cmp = modelName_h.substring(i, i + 2);
					}
					else {
						modelName_h_cmp = modelName_h_cmp + modelName_h.substring(i, i + 2);
					}
				}
			}
			byte[] decodeHex = Hex.decodeHex(modelName_h_cmp.toCharArray());
			jsonModelName = new String(decodeHex, "UTF-8");
		}
		catch (DecoderException e) {
			Log.e(TAG, "DecoderException：" + e);
			throw new RuntimeException(e);
		}
		catch (UnsupportedEncodingException e) {
			Log.e(TAG, "UnsupportedEncodingException：" + e);
			throw new RuntimeException(e);
		}

		//カラーモード、サポート機能
		jsonColorMode = jsonData.substring(92, 96);
		startIndex = 104;
		jsonSupportSetting = jsonData.substring(96, 104);

		// 使用フラグ(8桁)、調整値(4桁)、最大値(4桁)の繰り返し
		while (startIndex < jsonData.length()) {
			// Example record "01000000" "3412" "ff00": use flag 0x00000001 = 1, adjustment 0x1234
			// = 4660, maximum 0x00ff = 255.
			endIndex = startIndex + 8;
			jsonDataUseFlg.add(Integer.parseInt(convertColorDataValue(jsonData.substring(startIndex, endIndex)), 16));

			startIndex = endIndex;
			endIndex = startIndex + 4;
			jsonColorAdjustmentValue.add(Integer.parseInt(convertColorDataValue(jsonData.substring(startIndex, endIndex)), 16));

			startIndex = endIndex;
			endIndex = startIndex + 4;
			jsonColorMax.add(Integer.parseInt(convertColorDataValue(jsonData.substring(startIndex, endIndex)), 16));

			startIndex = endIndex;
		}

	}

	/**
	 * Builds one command per record whose use flag is 1. Each command uses the page and usage at
	 * the same index and the byte count from transferFlg; a count of 0 skips the record. These
	 * three tables hold twenty entries, so the data may hold at most twenty records.
	 * setDeviceDataSerial sends the commands in order.
	 */
	private void setMonitorColorData() {
		List<DeviceCommandEntity> commands = new ArrayList<>();

		// 調整値をセット
		boolean setEis_Flg = false;
		for (int i = 0; i < jsonDataUseFlg.size(); ++i) {
			if (jsonDataUseFlg.get(i) == 1) {
				int adustValue = jsonColorAdjustmentValue.get(i);
				byte[] val = null;
				// A one-byte value keeps only the low 8 bits. A two-byte value is written low byte
				// first, so 4660 (0x1234) becomes {0x34, 0x12}.
				switch (transferFlg[i]) {
					case 1: // 1Byte
						val = new byte[] { (byte) adustValue };
						break;
					case 2: // 2Byte
						val = new byte[2];
						short value = ((short) adustValue);
						val[0] = (byte) (value & 0xff);
						val[1] = (byte) (value >> 8 & 0xff);
						break;
					default:
						break;
				}
				if (val != null) {
					// 送信対象とするかのフラグ
					boolean setComplete = true;
					// 先頭項目の値が65533の場合は送信せずフラグを立てる
					if (pageID[i] == pageID[0] && usageID[0] == usageID[i]) {
						// At index 0, the value 65533 is not sent. It sets setEis_Flg instead, and
						// only then are the records at indexes 5, 6 and 7 sent. Any other value at
						// index 0 is sent, and those three records are left out. Index 0 is
						// handled first, so the flag is settled before they are reached.
						if (adustValue == 65533) {
							setEis_Flg = true;
							setComplete = false;
						}
					}
					// 6～8番目の項目はフラグが立っている場合のみ送信する
					if (pageID[i] == pageID[5] && usageID[i] == usageID[5]
							|| pageID[i] == pageID[6] && usageID[i] == usageID[6]
							|| pageID[i] == pageID[7] && usageID[i] == usageID[7]) {
						if (!setEis_Flg) {
							setComplete = false;
						}
					}

					if (setComplete) {
						commands.add(new DeviceCommandEntity(pageID[i], usageID[i], val));
					}
				}
			}
		}


		// This closing command is appended after the adjustments in every case, so it is sent even
		// when no record qualifies.
		commands.add(new DeviceCommandEntity((short) 0xFF01, (short) 0xA0, new byte[] { 0x00 }));
		mobileApplication.getAppDeviceManager().setDeviceDataSerial(DeviceManager.TARGET_IMPORT,
				commands.toArray(new DeviceCommandEntity[commands.size()]),
				new DeviceCallbackImpl(this) {

					@Override
					public boolean onSetSerialCompletedImpl(final DeviceEvent inEvent) {
						// A null error returns true. Otherwise the error is shown and false is
						// returned to setDeviceDataSerial.
						BLEError error = inEvent.getResponse().getError();
						if (error == null) {
							return true;
						}

						mobileApplication.showBLEErrorAlert(getActivity(), error);
						return false;
					}

					@Override
					public void onAllCompletedImpl(final DeviceCompletedEvent inEvent) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The dialog is dismissed in every case; after an error, the alert
								// shown earlier is the only message. Share is enabled only for a
								// server import of public data.
								mobileApplication.dialogDismiss();
								if (inEvent.isError()) return;
								if (switchValue == 1){
									if (urlIsPublicFlg == 1) {
										buttonTwitter.setEnabled(true);
										imageTwitter.setEnabled(true);
									}
								}
								new AlertDialog.Builder(getActivity())
										.setTitle("")
										.setMessage(getResources()
												.getString(R.string.str_ImportFragment_dialog_import_complete))
										.setPositiveButton(getString(R.string.caption_close), null)
										.show();
							}
						});
					}
				});
	}

	@Override
	public void onPause() {
		super.onPause();
		// If a progress dialog was ever created, leaving the screen dismisses it and sets
		// sendColorDataFlg. That flag cancels all tasks on the import target devices and makes the
		// next updateView skip its page reload.
		if (dialog != null) {

			mobileApplication.dialogDismiss();
			sendColorDataFlg = true;
		}
		if (sendColorDataFlg) {
			for (DeviceEntity device : mobileApplication.getAppDeviceManager().getDeviceMap(DeviceManager.TARGET_IMPORT).values()){
				device.getDevice().cancelAllTasks();
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private boolean checkJSONMonitor() {
		String targetSetting = "";
		boolean equalFlg = true;
		// ターゲットセット
		if (targetMonitorControl == 1) {
			targetSetting = targetMonitor;
		}
		else if (targetMonitorControl == 2) {
			targetSetting = targetMonitor.substring(0, targetMonitor.indexOf(" "));
		}
		// For control type 0 the target model is "", which equals only an empty decoded model.
		if (!targetSetting.equals(jsonModelName)
				|| !colorModeFlg
				|| !checkSupportedFeature(jsonSupportSetting)) {
			equalFlg = false;
		}
		return equalFlg;
	}

	/**
	 * ソフトサポート機能チェック
	 *
	 * @param supportSetting 取得したモニターのソフトサポート機能
	 * @return 取得したモードデータと接続したモニタのソフトサポート機能が等しい場合はTrue、等しくない場合はFalse
	 */
	private boolean checkSupportedFeature(String supportSetting) {
		// For each collected mode, takes the tag number T_MODE gives that mode and reads that
		// tag's value from the stored mode profile. Each value must equal supportSetting; any
		// mismatch, or no collected modes at all, returns false.
		boolean checkValue = true;
		if(colorModeIndex!=null&&colorModeIndex.size()>0) {

		for (int i = 0; i < colorModeIndex.size(); i++) {
				String selectDB = selectModeProfileDB();
				String tagValue = divideProfile(selectColorModeTagNo(colorModeIndex.get(i)),
						selectDB);
				if (!supportSetting.equals(tagValue)) {
					checkValue = false;
					break;
				}
		}
		}
		else{
			checkValue=false;
		}
		return checkValue;
	}

	/**
	 * Returns the mode profile (type 1) stored for the target model, or "" when none exists.
	 */
	private String selectModeProfileDB() {
		String targetSetting;
		String tagNoValue = "";

		if (targetMonitorControl == 2) {
			targetSetting = targetMonitor.substring(0, targetMonitor.indexOf(" "));
		}
		else {
			targetSetting = targetMonitor;
		}

		SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();
		MonitorProfile.Column column_profileValue = MonitorProfile.Column.PROFILE_VALUE;
		MonitorProfile.Column column_monitor = MonitorProfile.Column.MONITOR;
		MonitorProfile.Column column_profileType = MonitorProfile.Column.PROFILE_TYPE;

		StringBuffer query = new StringBuffer();
		query.append(" SELECT ");
		query.append(column_profileValue.getColumnName());
		query.append(" FROM T_MONITOR_PROFILE ");
		query.append(" WHERE ");
		query.append(column_monitor.getColumnName());
		query.append(" = ? ");
		query.append(" AND ");
		query.append(column_profileType.getColumnName());
		query.append(" = 1 ");
		String[] args = new String[] { targetSetting };
		Cursor c = db.rawQuery(query.toString(), args);
		if (c != null && c.getCount() > 0) {
			for (boolean order = c.moveToFirst(); order; order = c
					.moveToNext()) {

				tagNoValue = c.getString(0);
				break;
			}
		}
		if (c != null) {
			c.close();
		}
		db.close();
		return tagNoValue;
	}

	/**
	 * Returns the tag number of the T_MODE row for the target model and mode ID. It reads the
	 * first row directly, so that row must exist; refresh() inserts ten default rows per model for
	 * this.
	 */
	private String selectColorModeTagNo(int colorModeId) {
		String targetSetting;
		String tagNoValue = "";

		if (targetMonitorControl == 2) {
			targetSetting = targetMonitor.substring(0, targetMonitor.indexOf(" "));
		}
		else {
			targetSetting = targetMonitor;
		}

		SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();
		ColorMode.Column column_tagNo = ColorMode.Column.TAG_NO;
		ColorMode.Column column_monitor = ColorMode.Column.MONITOR;
		ColorMode.Column column_modeId = ColorMode.Column.MODE_ID;

		StringBuffer query = new StringBuffer();
		query.append(" SELECT ");
		query.append(column_tagNo.getColumnName());
		query.append(" FROM T_MODE ");
		query.append(" WHERE ");
		query.append(column_monitor.getColumnName());
		query.append(" = ? ");
		query.append(" AND ");
		query.append(column_modeId.getColumnName());
		query.append(" = ? ");
		String[] args = new String[] { targetSetting, Integer.toString(colorModeId)};
		Cursor c = db.rawQuery(query.toString(), args);
		c.moveToFirst();
		tagNoValue = c.getString(0);
		c.close();
		db.close();
		return tagNoValue;
	}

	/**
	 * Reverses the byte order of an 8- or 4-character hex string: "78563412" becomes "12345678"
	 * and "3412" becomes "1234". Any other length gives "", which Integer.parseInt rejects.
	 */
	private String convertColorDataValue(String index) {
		String adjustmentValue = "";
		// バイト順を反転する
		if (index.length() == 8) {
			// 4バイト
			adjustmentValue = index.substring(6, 8) + index.substring(4, 6)
					+ index.substring(2, 4) + index.substring(0, 2);
		}
		else if (index.length() == 4) {
			// 2バイト
			adjustmentValue = index.substring(2, 4) + index.substring(0, 2);
		}

		return adjustmentValue;
	}

	@Override
	public boolean onBackKeyPressed() {
		// Returns false while back is disabled (the list state) or before the view exists, leaving
		// the key to the activity. Otherwise it runs the back button's own handler, including its
		// oneClickEvent check.
		LinearLayout load = layoutLoad;
		if(load==null||!load.isEnabled()){
			return false;
		}

		load.callOnClick();
		return true;
	}


	/**
	 * Returns true only when an active network exists and reports itself connected. No active
	 * network gives false.
	 */
	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm.getActiveNetworkInfo() != null) {
			return cm.getActiveNetworkInfo().isConnected();
		}

		return false;
	}
}
