package com.garrolor.g_ignitionmobile.fragment.Export;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import android.webkit.CookieManager;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;

/**
 * Fragment for the export screen; it receives the target-monitor picker's OK result through
 * onOkClicked and the activity's back key through onBackKeyPressed.
 */
public class ExportFragment extends BaseFragment implements TargetSettingPickerDialog2.OnOkClickListener,
        BackKeyListener {

    private static final String TAG = "ExportFragment";
    /**
     * Its enabled state decides whether onBackKeyPressed consumes the back key; setButtonEnable
     * and the no-device branch of firstGenerateURL both disable it.
     */
    private LinearLayout layoutSave;
    private FrameLayout layoutButtonTrash;
    private FrameLayout layoutButtonTransfer;
    private FrameLayout layoutButtonTwitter;
    private LinearLayout layoutTarget;
    private SwitchCompat switchLoad;
    private ImageButton buttonTransfer;
    private ImageButton buttonTrash;
    private ImageButton buttonTwitter;
    private Button buttonTargetSelect;
    private ImageView imageBack;
    private ImageView imageTrash;
    private ImageView imageTwitter;
    /**
     * Stored control setting of the target monitor. When targetMonitorControl is 2, only the text
     * before the first space is used as the monitor name, so "AB12 xyz" yields "AB12"; a type-2
     * value without a space makes those substring calls throw.
     */
    private String targetMonitor;
    /**
     * Read from column 1 of the T_MONITOR row or from the picker. 1 means targetMonitor is used
     * whole, 2 means its first token is used; any other value leaves the derived names empty in
     * most callers.
     */
    private int targetMonitorControl;
    private TextView textTargetMonitor;
    private TextView textExportTransfer;
    private WebView myWebView;
    /**
     * Set by a transfer press and cleared when the export ends or fails. While it is set,
     * updateView skips one page reload so a running export is not reset, and onPause cancels the
     * export devices' tasks.
     */
    public boolean getColorDataFlg;
    /**
     * Set when the storage switch is flipped and cleared when the page reports the plain export
     * state. While it is set, a game-title-input report disables every action button instead of
     * enabling transfer.
     */
    private boolean isSwitch;
    /**
     * 0 means local save and 1 means cloud save. It picks the page mode in firstGenerateURL, the
     * save path in doExport and the delete path in deleteExportData.
     */
    private int switchValue;
    private MobileApplication mobileApplication;
    private SQLiteDbHelper mSQLiteDbHelper;
    /**
     * Last custom-scheme URL with the scheme prefix removed, for example
     * "export?game_title_id=...".
     */
    private String bkWebViewState;
    /**
     * The url* values come from the page's export? report and hold the decoded query values;
     * doExport copies them into the json* fields.
     */
    private String urlGameTitleId;
    private String urlGameTitleName;
    private String urlComment;
    private String urlPublicFlg;
    /**
     * Values of the export in progress, shared by doExport, insertLocalExport, tweeting and both
     * HTTP tasks. jsonColorId comes from the upload reply and names the cloud entry to delete or
     * share.
     */
    public String jsonGameTitleId;
    public String jsonGameTitleName;
    public String jsonComment;
    public String jsonPublicFlg;
    public String jsonLoginKey;
    public String jsonAuthComp;
    /**
     * Set to 1 when the upload reply reported success, and forced to 0 when no reply body was
     * read.
     */
    public int jsonStatus;
    public String jsonMonitorName;
    public String jsonColorData;
    public String jsonColorId;
    public String jsonReturnValue;
    /**
     * Progress dialog shown on a transfer press. onPause treats a non-null value as meaning an
     * export may still be waiting.
     */
    private CustomProgressDialog dialog;
    /**
     * Row ID returned by the last local insert. It is the only row deleteExportInfo removes, and
     * it is 0 until insertLocalExport runs.
     */
    private long lastExportRowId;
    /**
     * Device replies for the flagged entries, in request order; getColorAdjustmentData reads them
     * by a running index.
     */
    private List<String> colorDataValueList;
    private boolean colorModeFlg;
    /**
     * Raw colour-mode value read from the device; it is written into the export data and used as
     * the T_MODE key.
     */
    private int colorModeIndex;
    /**
     * Pairs of model name and serial number, one for each BLE device that answered, passed to the
     * target picker.
     */
    private ArrayList<String[]> deviceList;
    /**
     * Set by the page's export_error report and cleared by its export? report; while it is set,
     * doExport shows errorMessage instead of saving.
     */
    private boolean hasError = false;
    private String errorMessage;
    private int pageCount;

    private static final String EXPORT = "export";
    private static final String EXPORT_GAME_TITLE_INPUT = "export_game_title_input";
    private static final String EXPORT_DATA = "export?";
    private static final String EXPORT_ERROR_DATA = "export_error?";
    /**
     * Parallel to pageID, usageID and colorDataMax: all four arrays have 20 entries and share an
     * index. A nonzero flag means that entry is read from the device and marked in the export
     * block; 16 of the 20 flags are nonzero.
     */
    private int[] transferFlg = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 0, 0, 1, 1};
    /**
     * Each index pairs a pageID with the usageID at the same index to form one device read command
     * in getMonitorColorData.
     */
    private Short[] pageID = {(short) 0xFF01, (short) 0x0082, (short) 0x0082, (short) 0xFF00,
            (short) 0xFF01, (short) 0x0082, (short) 0x0082, (short) 0x0082, (short) 0xFF01,
            (short) 0xFF01, (short) 0xFF00, (short) 0xFF00, (short) 0xFF01, (short) 0xFF01,
            (short) 0xFF01, (short) 0xFF01, (short) 0xFF01, (short) 0xFF01, (short) 0xFF01,
            (short) 0xFF01};
    private Short[] usageID = {(short) 0x00DF, (short) 0x0010, (short) 0x0012, (short) 0x0074,
            (short) 0x0046, (short) 0x0016, (short) 0x0018, (short) 0x001A, (short) 0x00E0,
            (short) 0x00ED, (short) 0x00B3, (short) 0x00B4, (short) 0x004A, (short) 0x00AF,
            (short) 0x00A9, (short) 0x00AA, (short) 0x00AB, (short) 0x00AC, (short) 0x00AD,
            (short) 0x005C};
    /**
     * Four hex characters for each index, copied unchanged as the last field of that entry's
     * 16-character block in the export data.
     */
    private String[] colorDataMax = {"ffff", "ff00", "6400", "6400", "ffff", "ff00", "ff00",
            "ff00", "0200", "0100", "c800", "c800", "0200", "0000", "0100", "0500", "0100",
            "0100", "0500", "0A00"};

    @Override
    public void onResume() {
        super.onResume();
        // refresh runs on every resume, so the page, the buttons and the device list are rebuilt
        // each time the screen returns.
        refresh();

        // 少し待ってからタブ（自画面以外）をクリック可能に戻す。
        View container = getActivity().findViewById(android.R.id.content);
        // Posting to the content view defers the tab lookup until the current layout pass has been
        // handled.
        container.post(new Runnable() {
            @Override
            public void run() {
                //ここにUI操作
                FragmentTabHost tabHost = (FragmentTabHost) getActivity().findViewById(android.R.id.tabhost);
                final TabWidget tab = tabHost.getTabWidget();

                // Waits a further 500 ms before re-enabling the tabs, so a tap made during the
                // transition does not switch tabs.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // *****************************************************************************
                        //	アクティビティの生存チェック
                        // *****************************************************************************
                        if (!canContinue()) {
                            return;
                        }
                        for (int index = 0; index < tab.getTabCount(); index++) {
                            // Every tab except index 2 is made clickable; index 2 is left as it
                            // is.
                            switch (index) {
                                case 2: //クリックしない
                                    break;
                                default:
                                    tab.getChildTabViewAt(index).setClickable(true);
                            }
                        }
                    }
                }, 500L);
            }
        });

        // ADJUST_RESIZE shrinks the window when the keyboard opens, so page input fields stay
        // visible.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Records the screen view and shows the toolbar. With no network it loads the bundled offline
     * page and disables the action buttons. It then re-initialises the devices and, once every
     * device has reported, runs updateView on the UI thread.
     */
    public void refresh() {
        mobileApplication.sendScreenName("エクスポート画面");
        mobileApplication.backPage = "2";

        MainActivity.setVisibleToolbar(true);

        // The WebView is hidden here; onPageFinished makes it visible once a page has loaded.
        if (!isConnected(getActivity().getApplicationContext())) {
            myWebView.setVisibility(View.INVISIBLE);
            // The WebView takes 4/7 of the screen height in integer steps: a 1920-pixel height
            // gives 1920/7 = 274, then 274*4 = 1096.
            myWebView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT
                    , getWindowsSizeY() / 7 * 4));

            // オフライン用表示
            String htmlFileName = "export_";
            Locale locale = Locale.getDefault();
            // Only the exact ja_JP default locale selects the Japanese page; every other locale
            // gets the English one.
            if (locale.equals(Locale.JAPAN)) {
                htmlFileName = htmlFileName + "jp";
            } else {
                htmlFileName = htmlFileName + "en";
            }
            myWebView.getSettings().setTextZoom(100);
            myWebView.loadUrl("file:///android_asset/" + htmlFileName + ".html");

            imageTrash.setEnabled(false);
            imageTwitter.setEnabled(false);
            buttonTrash.setEnabled(false);
            buttonTwitter.setEnabled(false);
            textExportTransfer.setTextColor(Color.rgb(157, 157, 157));
            buttonTransfer.setEnabled(false);
        }

        // The completion may arrive off the UI thread, which is why the view work below is wrapped
        // in runOnUiThread.
        mobileApplication.getAppDeviceManager().initDevice(new DeviceCallbackImpl(ExportFragment.this) {
            @Override
            public void onAllCompletedImpl(DeviceCompletedEvent event) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // デバイス存在しない場合
                        if (!mobileApplication.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_EXPORT)) {
                            mobileApplication.showAlert(getActivity(), R.string.str_message_ble_error);
                            // Loads the bundled no-device page and hides the buttons; updateView
                            // right after calls firstGenerateURL again, which takes the same
                            // no-device branch.
                            firstGenerateURL(0);
                        }

                        updateView();
                    }
                });
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // モバイルアプリケーション＆DB のインスタンス化
        mobileApplication = ((MobileApplication) getActivity().getApplication());
        // The application object and the database helper are fetched here, before onViewCreated,
        // because initView already uses both.
        mSQLiteDbHelper = SQLiteDbHelper.getInstance(getActivity());
        // Starts each fragment instance with no export in progress, so the first updateView
        // reloads the page.
        getColorDataFlg = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_export, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initView(view, savedInstanceState);

    }

    /**
     * Binds the views, sets the starting button states, configures the WebView, loads the first
     * page and attaches every listener. The storage switch, trash, transfer and target buttons
     * each start a different flow described on their listeners.
     */
    private void initView(View view, Bundle savedInstanceState) {
        layoutSave = (LinearLayout) view.findViewById(R.id.layout_save);
        layoutButtonTrash = (FrameLayout) view.findViewById(R.id.layout_export_button_trash);
        layoutButtonTransfer = (FrameLayout) view.findViewById(R.id.layout_export_button_transfer);
        layoutButtonTwitter = (FrameLayout) view.findViewById(R.id.layout_export_button_twitter);
        layoutTarget = (LinearLayout) view.findViewById(R.id.layout_export_target);
        buttonTransfer = (ImageButton) view.findViewById(R.id.button_export_transfer);
        buttonTrash = (ImageButton) view.findViewById(R.id.button_export_trash);
        buttonTwitter = (ImageButton) view.findViewById(R.id.button_export_twitter);
        buttonTargetSelect = (Button) view.findViewById(R.id.button_export_targetMonitor);
        textTargetMonitor = (TextView) view.findViewById(R.id.text_export_target_monitor);
        textExportTransfer = (TextView) view.findViewById(R.id.text_export_transfer);
        imageBack = (ImageView) view.findViewById(R.id.image_export_back);
        imageTrash = (ImageView) view.findViewById(R.id.image_export_trash);
        imageTwitter = (ImageView) view.findViewById(R.id.image_export_twitter);

        layoutButtonTrash.setVisibility(View.VISIBLE);
        layoutButtonTransfer.setVisibility(View.VISIBLE);
        layoutButtonTwitter.setVisibility(View.VISIBLE);
        // The target-monitor row is shown only when the device manager knows at least two devices;
        // with one or none there is nothing to choose.
        if (mobileApplication.getAppDeviceManager().getDeviceMap().size() <= 1) {
            layoutTarget.setVisibility(View.INVISIBLE);
        } else {
            layoutTarget.setVisibility(View.VISIBLE);
        }
        imageBack.setVisibility(View.INVISIBLE);
        // The action buttons start disabled; the page's state reports and a successful save are
        // what enable them.
        imageTrash.setEnabled(false);
        imageTwitter.setEnabled(false);
        buttonTrash.setEnabled(false);
        buttonTwitter.setEnabled(false);
        textExportTransfer.setTextColor(Color.rgb(157, 157, 157));
        buttonTransfer.setEnabled(false);

        // スイッチのポジション(false：クラウド、true：ローカル)
        switchLoad = (SwitchCompat) view.findViewById(R.id.switch_save);

        switchLoad.setThumbResource(R.drawable.toggle_switch_nob);
        switchLoad.setTrackResource(R.drawable.toggle_switch_cloud_local_selector);

        // The switch starts unchecked, which means cloud, so switchValue starts at 1.
        switchLoad.setChecked(false);
        if (switchLoad.isChecked() == true) {
            switchValue = 0;
        } else {
            switchValue = 1;
        }
        isSwitch = false;

        myWebView = (WebView) view.findViewById(R.id.web_export);
        // Cache is cleared and app cache turned off so each load fetches the current export page;
        // JavaScript is needed for the getExportData and refreshGameTitle calls made later.
        myWebView.clearCache(true);
        // MyWebViewClient intercepts the page's custom-scheme reports and swaps in the offline
        // page when a load fails.
        myWebView.setWebViewClient(new MyWebViewClient());
        myWebView.getSettings().setAppCacheEnabled(false);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.setBackgroundColor(Color.TRANSPARENT);

        // URL生成
        firstGenerateURL(0);

        // スイッチを切り替えて、URL生成
        switchLoad.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean b) {
                // Marks that the switch was flipped, so game-title reports keep the buttons
                // disabled until the page sends its plain export state.
                isSwitch = true;
                String switchLabel = "";
                // Checked means local (switchValue 0) and unchecked means cloud (switchValue 1);
                // either way the page is rebuilt with the matching mode parameter.
                if (switchLoad.isChecked()) {
                    switchLabel = "ローカル";
                    switchValue = 0;
                    firstGenerateURL(0);
                } else {
                    switchLabel = "クラウド";
                    switchValue = 1;
                    firstGenerateURL(0);
                }
                // Clears the export-in-progress flag, so the next updateView reloads the page
                // normally.
                getColorDataFlg = false;

                mobileApplication.sendEvent("switch_click", switchLabel + ":エクスポート画面");
            }
        });

        // Returning false leaves the touch to the switch itself, so it still toggles; ACTION_UP
        // only calls AppUtils.oneClickEvent.
        switchLoad.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP:
                        AppUtils.oneClickEvent();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });


        buttonTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click handler returns early when AppUtils.oneClickEvent returns false.
                if(!AppUtils.oneClickEvent()) {
                    return;
                }

                mobileApplication.sendEvent("button_click", "Twitterボタン:エクスポート画面");
                tweeting();
            }
        });

        // Checks that an export device exists, then network state; only with both present does the
        // delete confirmation open.
        buttonTrash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!AppUtils.oneClickEvent()) {
                    return;
                }

                mobileApplication.sendEvent("button_click", "ゴミ箱ボタン:エクスポート画面");
                // デバイス存在チェック
                if (!mobileApplication.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_EXPORT)) {
                    mobileApplication.showAlert(getActivity(), R.string.str_message_ble_error);
                    return;
                }

                // *****************************************************************************
                //	ステータスチェック [網羅的]
                // *****************************************************************************
                if (isConnected(getActivity().getApplicationContext())) {
                    // *****************************************************************************
                    //	削除確認
                    // *****************************************************************************
                    deleteExportData();
                } else {
                    // *****************************************************************************
                    //	ダイアログクローズ
                    // *****************************************************************************
                    if (dialog != null) {
                        // Closes a progress dialog left from an earlier transfer before the
                        // network alert is shown.
                        dialog.dismiss();
                    }
                    // *****************************************************************************
                    //	エラーダイアログ表示
                    // *****************************************************************************
                    mobileApplication.showAlert(getActivity(), R.string.str_message_network_error);

                }
            }
        });

        // Starts the export: shows the progress dialog, checks for a device and a network,
        // disables the button, asks the page for its data and starts the device chain through
        // checkPowerState.
        buttonTransfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!AppUtils.oneClickEvent()) {
                    return;
                }
                //ボタンを押したときにスピンを出す。
                getColorDataFlg = true;
                dialog = mobileApplication.getDialog();
                dialog.setTextContent(getString(R.string.str_ExportFragment_getting_data));
                dialog.setAllVisible(false);
                dialog.show(getFragmentManager(), "tag");
                mobileApplication.sendScreenName("待機ダイアログ");
                ((MobileApplication) getActivity().getApplication()).sendEvent("button_click", "エクスポートボタン:エクスポート画面");
                // デバイス存在しない場合
                if (!mobileApplication.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_EXPORT)) {
                    mobileApplication.dialogDismiss();
                    mobileApplication.showAlert(getActivity(), R.string.str_message_ble_error);
                    return;
                }

                // *****************************************************************************
                //	ステータスチェック [網羅的]
                // *****************************************************************************
                if (isConnected(getActivity().getApplicationContext())) {

                    // Transfer stays disabled until a result handler re-enables it, which keeps a
                    // second press from starting a parallel chain.
                    buttonTransfer.setEnabled(false);
                    textExportTransfer.setTextColor(Color.rgb(157, 157, 157));
                    // *****************************************************************************
                    //	エクスポートデータ生成要求
                    // *****************************************************************************
                    myWebView.loadUrl("javascript:getExportData();");
                    checkPowerState();
                } else {
                    // *****************************************************************************
                    //	ダイアログクローズ
                    // *****************************************************************************
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    // *****************************************************************************
                    //	エラーダイアログ表示
                    // *****************************************************************************
                    mobileApplication.showAlert(getActivity(), R.string.str_message_network_error);

                }
            }
        });

        // Target-monitor button: disables itself, checks that a BLE device exists, then opens the
        // picker fed by getDeviceNameDialog.
        final Button button_layout = (Button) view.findViewById(R.id.button_export_targetMonitor);
        button_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!AppUtils.oneClickEvent()) {
                    return;
                }

                // The clicked view is this button, so the lookup returns the view itself.
                final Button button = (Button) view.findViewById(R.id.button_export_targetMonitor);
                button.setClickable(false);
                mobileApplication.sendEvent("button_click", "ターゲットモニターボタン:エクスポート画面");

                if(!mobileApplication.getAppDeviceManager().isExistsBLEDevice()) {
                    // デバイス存在しない場合
                    mobileApplication.showAlert(getActivity(), R.string.str_message_ble_error);
                    // Clickability is restored here on the no-device path; otherwise the picker's
                    // dismiss callback or the empty-list branch restores it.
                    button.setClickable(true);
                    return;
                }

                // ダイアログ表示
                getDeviceNameDialog();
            }
        });

    }

    /**
     * Runs after device initialisation. It reloads the page unless a transfer press set
     * getColorDataFlg, in which case it clears the flag so the next refresh reloads normally. It
     * then rereads the target row from the database and its label, and shows the target row, when
     * more than one device is known, with the same visibility as the transfer button.
     */
    private void updateView() {

        if (!getColorDataFlg) {
            firstGenerateURL(0);
        } else {
            getColorDataFlg = false;
        }
        // ターゲットモニタ取得
        selectTargetMonitorNameDB();
        setTargetMonitorText();
        if (mobileApplication.getAppDeviceManager().getDeviceMap().size() <= 1) {
            layoutTarget.setVisibility(View.INVISIBLE);
        } else {
            layoutTarget.setVisibility(buttonTransfer.getVisibility());
        }
    }

    /**
     * Applies the picker's choice and reloads the page only when the monitor name used for the
     * page changes. Example: old type 2 "AB12 x", new type 2 "CD34 y" gives AB12 versus CD34, so
     * firstGenerateURL(1) runs; a new type-1 choice does not reload here.
     */
    @Override
    public void onOkClicked(Bundle exinfo) {
        String serial = "";
        // serial stays empty unless the old control type was 2, so moving from type 1 to type 2
        // always counts as a change.
        if (targetMonitorControl == 2) {
            serial = targetMonitor.substring(0, targetMonitor.indexOf(" "));
        }
        targetMonitorControl = exinfo.getInt("control_type");

        targetMonitor = exinfo.getString("control_setting");

        // Points the device manager's export target at the chosen device, so later getMainDevice
        // and getDeviceData calls for TARGET_EXPORT use it.
        mobileApplication.getAppDeviceManager().resetTargetDevice(
                DeviceManager.TARGET_EXPORT,
                targetMonitorControl,
                targetMonitor
        );

        setTargetMonitorText();
        if (targetMonitorControl == 2) {
            String new_serial = targetMonitor.substring(0, targetMonitor.indexOf(" "));
            if (!serial.equals(new_serial)) {
                firstGenerateURL(1);
            }
        }
    }

    /**
     * Builds the label from the main export device rather than from targetMonitor: the product
     * name alone, or name plus serial for type 2, so name X with serial 123 shows "X[S/N:123]".
     * The text is left unchanged when no export device exists.
     */
    private void setTargetMonitorText() {
        if (mobileApplication.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_EXPORT)) {
            if (targetMonitorControl == 2) {
                String monitor_name = mobileApplication.getAppDeviceManager()
                        .getMainDevice(DeviceManager.TARGET_EXPORT).getProductName();
                String serial = mobileApplication.getAppDeviceManager()
                        .getMainDevice(DeviceManager.TARGET_EXPORT).getSerialNo();
                textTargetMonitor.setText(monitor_name + "[S/N:" + serial + "]");
            } else {
                String monitor_name = mobileApplication.getAppDeviceManager()
                        .getMainDevice(DeviceManager.TARGET_EXPORT).getProductName();
                textTargetMonitor.setText(monitor_name);
            }
        }
    }

    /**
     * Loads the page for the current state. With no export device it loads a bundled page and
     * hides the buttons. Otherwise it builds the export URL: type 0 takes the monitor name from
     * the database, which also sets targetMonitorControl, and type 1 takes it from targetMonitor
     * as set by onOkClicked; any other type sends an empty name.
     */
    private void firstGenerateURL(int type) {
        if (!mobileApplication.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_EXPORT)) {
            String htmlFileName = "export_ble" + "_";
            Locale locale = Locale.getDefault();
            if (locale.equals(Locale.JAPAN)) {
                htmlFileName = htmlFileName + "jp";
            } else {
                htmlFileName = htmlFileName + "en";
            }

            myWebView.getSettings().setTextZoom(100);
            myWebView.loadUrl("file:///android_asset/" + htmlFileName + ".html");

            // ボタンの制御
            layoutButtonTrash.setVisibility(View.INVISIBLE);
            layoutButtonTransfer.setVisibility(View.INVISIBLE);
            layoutButtonTwitter.setVisibility(View.INVISIBLE);
            layoutTarget.setVisibility(View.INVISIBLE);
            imageBack.setVisibility(View.INVISIBLE);
            layoutSave.setEnabled(false);
            buttonTwitter.setEnabled(false);
            buttonTrash.setEnabled(false);
            imageTwitter.setEnabled(false);
            imageTrash.setEnabled(false);
            myWebView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT
                    , getWindowsSizeY() / 7 * 4));
            return;
        }

        // The page gets mode=local for switchValue 0 and mode=web otherwise.
        String mode = "";
        if (switchValue == 0) {
            mode = "local";
        } else {
            mode = "web";
        }

        String monitor_name = "";
        if (type == 0) {
            // ターゲットモニタ取得
            monitor_name = selectTargetModelDB();
        } else if (type == 1) {
            if (targetMonitorControl == 1) {
                monitor_name = targetMonitor;
            } else if (targetMonitorControl == 2) {
                monitor_name = targetMonitor.substring(0, targetMonitor.indexOf(" "));
            }
        }

        // URL生成
        StringBuilder paramsbuilder = new StringBuilder();
        try {
            MobileCommon mobileCommon = new MobileCommon();
            MobileCommon.LoginInfo loginInfo = mobileCommon.selectLoginInfo(mSQLiteDbHelper);

            // Only a default locale exactly equal to ja_JP or to bare en sets disp_lang; en_US and
            // every other locale send an empty value.
            String disp_lang = "";
            if (Locale.getDefault().equals(Locale.JAPAN)) {
                disp_lang = "jp";
            } else if (Locale.getDefault().equals(Locale.ENGLISH)) {
                disp_lang = "en";
            }
            // Example result: the export URL resource, then ?mode=web&monitor_name=AB12, then
            // auth_comp and login_key when a login row exists, then &disp_lang=jp, each value
            // URL-encoded.
            paramsbuilder.append(getResources().getString(R.string.str_url_Export))
                    .append("?mode=").append(URLEncoder.encode(mode, "UTF-8"))
                    .append("&monitor_name=").append(URLEncoder.encode(monitor_name, "UTF-8"));
            if (loginInfo != null) {
                paramsbuilder.append("&auth_comp=").append(URLEncoder.encode(loginInfo.mailAddress, "UTF-8"))
                        .append("&login_key=").append(URLEncoder.encode(loginInfo.authKey, "UTF-8"));
            }
            paramsbuilder.append("&disp_lang=").append(URLEncoder.encode(disp_lang, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "UnsupportedEncodingException:" + e);
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            throw new RuntimeException(e);
        }

        myWebView.getSettings().setTextZoom(100);
        myWebView.loadUrl(paramsbuilder.toString());
        // Transfer is disabled on every reload; it comes back only when the page reports that a
        // game title has been entered.
        textExportTransfer.setTextColor(Color.rgb(157, 157, 157));
        buttonTransfer.setEnabled(false);
        myWebView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT
                , getWindowsSizeY() / 7 * 4));
    }

    /**
     * Asks for confirmation before deleting. Yes removes the local row and reloads the page for
     * local mode, or starts AsyncHttpDelRequest for cloud mode, which reloads the page when it
     * finishes. No does nothing.
     */
    private void deleteExportData() {
        AlertDialog.Builder alert_dialog = new AlertDialog.Builder(getActivity());
        alert_dialog.setTitle("");
        alert_dialog.setMessage(getResources().getString(R.string.str_ExportFragment_dialog_delete));
        alert_dialog.setPositiveButton(getString(R.string.caption_yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (switchValue == 0) {
                            // ローカル保存データ削除
                            deleteExportInfo();
                            firstGenerateURL(0);
                        } else {
                            // クラウド保存データ削除
                            AsyncHttpDelRequest asyncHttpDelRequest = new AsyncHttpDelRequest();
                            Uri.Builder builder = new Uri.Builder();
                            asyncHttpDelRequest.execute(builder);
                        }
                    }
                });
        alert_dialog.setNegativeButton(getString(R.string.caption_no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        // Tapping outside does not close the dialog, so it ends only through Yes or No.
        Dialog dialog = alert_dialog.show();
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Deletes the local row whose ID is lastExportRowId, after a parameterised select confirms the
     * row exists and its first column is not empty. Before any local save in this fragment the ID
     * is 0, so only a row with ID 0 could match. Both database handles are closed before
     * returning.
     */
    private void deleteExportInfo() {
        SQLiteDatabase rdb = mSQLiteDbHelper.getReadableDatabase();
        final String sql = " SELECT    *  FROM " + ExportInfo.TABLE_NAME
                + " WHERE " + ExportInfo.Column.ID.getColumnName() + " = ? ";
        String[] params = new String[]{Long.toString(lastExportRowId)};
        Cursor cursor = rdb.rawQuery(sql, params);
        if (cursor != null && cursor.getCount() > 0) {
            // カーソルへのアクセス（※カーソルは先頭にあるため、頭出しだけする）
            cursor.moveToFirst();

            // Column 0 of the SELECT * row is checked for non-empty text before the delete is
            // issued.
            if (cursor.getString(0).length() != 0) {

                SQLiteDatabase wdb = mSQLiteDbHelper.getWritableDatabase();

                // The ID is concatenated into the WHERE clause; it is a long set by this class,
                // not text from the page.
                wdb.delete(ExportInfo.TABLE_NAME,
                        ExportInfo.Column.ID.getColumnName() + " = " + lastExportRowId, null);

                wdb.close();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        rdb.close();
    }

    /**
     * Returns the ID of the row matching SQLite's LAST_INSERT_ROWID(), which reflects the last
     * insert on the connection that runs this query; returns 0 when no row matches.
     */
    private int selectLastInsertRowId() {
        SQLiteDatabase rdb = mSQLiteDbHelper.getReadableDatabase();
        final String sql = " SELECT " + ExportInfo.Column.ID.getColumnName()
                + " FROM " + ExportInfo.TABLE_NAME
                + " WHERE " + ExportInfo.Column.ID.getColumnName() + " = LAST_INSERT_ROWID() ";
        String[] params = null;
        int ret = 0;
        Cursor cursor = rdb.rawQuery(sql, params);
        if (cursor != null && cursor.getCount() > 0) {
            // カーソルへのアクセス（※カーソルは先頭にあるため、頭出しだけする）
            cursor.moveToFirst();

            ret = cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        rdb.close();
        return ret;
    }


    /**
     * Opens a share page in an outside activity. The text joins the monitor name, the game title
     * and a link carrying jsonColorId with "+", which reads as a space in a query string. The
     * share button is enabled only after a successful public cloud upload, which is what sets
     * jsonColorId.
     */
    private void tweeting() {
        String target_monitor = "";
        if (targetMonitorControl == 1) {
            target_monitor = targetMonitor;
        } else if (targetMonitorControl == 2) {
            // The same first-token rule as elsewhere: type 2 uses the text before the first space
            // of targetMonitor.
            target_monitor = targetMonitor.substring(0, targetMonitor.indexOf(" "));
        }

        String targetUrl = getResources().getString(R.string.str_url_tweet)
                + "?" + "color_id" + "=" + jsonColorId;
        String tweetUrl = getResources().getString(R.string.str_ImportFragment_tweets_hash_tag);
        String params = "";
        try {
            // URLEncoder turns " |" into "+%7C", so the text ends with a space and a bar after the
            // encoded link, before the hashtags parameter.
            params = getResources().getString(R.string.str_tweets_url)
                    + "?text=" + URLEncoder.encode(target_monitor, "UTF-8")
                    + "+" + URLEncoder.encode(jsonGameTitleName, "UTF-8")
                    + "+" + URLEncoder.encode(targetUrl, "UTF-8")
                    + URLEncoder.encode(" |", "UTF-8") + "&hashtags=" + URLEncoder.encode(tweetUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "UnsupportedEncodingException:" + e);
            throw new RuntimeException(e);
        }

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(params));
        startActivity(i);
    }

    /**
     * Reads the first T_MONITOR row whose control-target column is 5, taking column 1 as the
     * control type and column 2 as the setting. It sets targetMonitorControl but not
     * targetMonitor, and returns "" when no row matches or the type is neither 1 nor 2.
     */
    private String selectTargetModelDB() {
        SQLiteDatabase rdb = mSQLiteDbHelper.getReadableDatabase();
        final String sql = " SELECT    *  FROM T_MONITOR"
                + " WHERE "
                + ControlSetting.Column.CONTROL_TARGET.getColumnName() + " = 5 ";
        Cursor cursor = rdb.rawQuery(sql, null);

        String name = "";
        if (cursor != null && cursor.getCount() > 0) {
            // カーソルへのアクセス（※カーソルは先頭にあるため、頭出しだけする）
            cursor.moveToFirst();
            // Side effect relied on by firstGenerateURL(0): the control type is refreshed even
            // though only the name is returned.
            targetMonitorControl = cursor.getInt(1);

            // モニター名取得
            if (cursor.getInt(1) == 1) {
                name = cursor.getString(2);
            } else if (cursor.getInt(1) == 2) {
                name = cursor.getString(2).substring(0, cursor.getString(2).indexOf(" "));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        rdb.close();

        return name;
    }

    /**
     * Loads the same T_MONITOR row as selectTargetModelDB but keeps both the control type and the
     * full setting text. The export chain, tweeting and the type-2 substring calls all read
     * targetMonitor from here. With no matching row both fields keep their earlier values.
     */
    private void selectTargetMonitorNameDB() {
        SQLiteDatabase rdb = mSQLiteDbHelper.getReadableDatabase();
        final String sql = " SELECT    *  FROM T_MONITOR"
                + " WHERE "
                + ControlSetting.Column.CONTROL_TARGET.getColumnName() + " = 5 ";
        Cursor cursor = rdb.rawQuery(sql, null);

        if (cursor != null && cursor.getCount() > 0) {
            // カーソルへのアクセス（※カーソルは先頭にあるため、頭出しだけする）
            cursor.moveToFirst();
            // チェックされているモニタータイプ
            targetMonitorControl = cursor.getInt(1);
            targetMonitor = cursor.getString(2);
        }
        if (cursor != null) {
            cursor.close();
        }
        rdb.close();
    }

    /**
     * Sends one identity read to every BLE device and collects model and serial pairs. When the
     * number of replies equals the number of BLE devices, it builds the picker on the UI thread.
     * The picker is shown only when at least one device answered without error.
     */
    private void getDeviceNameDialog() {
        deviceList = new ArrayList();
        List<String> serialNoList = new ArrayList<String>();
        // Replies can arrive on other threads, so the reply counter is a synchronized list.
        final List<DeviceEvent> tmpEventList = Collections.synchronizedList(new ArrayList<DeviceEvent>());  //Listのデバイス数

        for (final BLEDevice bleDevice : mobileApplication.getAppDeviceManager().getBLEDeviceMap().values()) {

            // Issues one read per BLE device with the same page and usage pair; replies come back
            // asynchronously in any order.
            mobileApplication.getAppDeviceManager().getDeviceData(bleDevice, (short) -256, (short) 53, new DeviceCallbackImpl(ExportFragment.this) {
                @Override
                public void onGetCompletedImpl(DeviceEvent event) {
                    BLEError error = event.getResponse().getError();
                    byte[] msg = event.getResponse().getData();

                    if (error == null) {
                        // The reply bytes are decoded with the platform charset and must hold at
                        // least 24 characters: characters 0–7 are the serial and 8–23, trimmed,
                        // the model name.
                        String modelName = new String(msg).substring(8, 24).trim();
                        String serialNo = new String(msg).substring(0, 8);

                        deviceList.add(new String[]{modelName, serialNo});
                    }
                    // Failed replies are counted too, so the dialog still opens once every device
                    // has answered.
                    tmpEventList.add(event);

                    // Compared with the BLE map size at the time of each reply; clearing the list
                    // keeps a later reply from opening the dialog twice.
                    if (tmpEventList.size() == mobileApplication.getAppDeviceManager().getBLEDeviceMap().size()) {
                        tmpEventList.clear();


                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FragmentManager fragmentManager = getFragmentManager();

                                DialogCallback dialogCallback = new DialogCallback() {
                                    @Override
                                    public void onDismiss() {
                                        //ターゲットモニタボタン
                                        buttonTargetSelect.setClickable(true);
                                    }
                                };
                                TargetSettingPickerDialog2 dialog = TargetSettingPickerDialog2.newInstance(
                                        deviceList,
                                        false,
                                        targetMonitorControl,
                                        targetMonitor,
                                        "EXPORT",
                                        dialogCallback
                                );
                                // With no successful reply the picker is created but not shown, so
                                // the button is re-enabled here because onDismiss will not fire.
                                if (deviceList.size() != 0) {
                                    dialog.setTargetFragment(ExportFragment.this, 0);
                                    dialog.show(fragmentManager, "dialog");
                                } else {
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
     * Cleans up an interrupted export when the screen leaves: dismisses the progress dialog,
     * re-enables transfer and, if the device chain was running, cancels every task on the export
     * devices.
     */
    @Override
    public void onPause() {
        super.onPause();

        // ダイアログが表示された状態でバックキーを押されたとき用
        if (dialog != null) {
            mobileApplication.dialogDismiss();
            textExportTransfer.setTextColor(Color.rgb(255, 255, 255));
            buttonTransfer.setEnabled(true);
        }
        // その他のタスクをキャンセル
        if (getColorDataFlg) {
            for (DeviceEntity entity : mobileApplication.getAppDeviceManager().getDeviceMap(DeviceManager.TARGET_EXPORT).values()) {
                entity.getDevice().cancelAllTasks();
            }
        }
    }

    /**
     * First device step of an export. A BLE-adjust failure and any other non-OK result each
     * restore the transfer button, dismiss the progress dialog and show their own alert; OK moves
     * on to getColorMode.
     */
    private void checkPowerState() {
        final DeviceEntity mainDevice = mobileApplication.getAppDeviceManager().getMainDevice(DeviceManager.TARGET_EXPORT);

        mobileApplication.getAppDeviceManager().checkPower(mainDevice, new DeviceCallbackImpl(ExportFragment.this) {
            @Override
            public void onCheckCompletedImpl(DeviceEvent event) {

                if (event.getPowerCheckResult() == DeviceManager.PowerCheckResult.ERROR_BLE_ADJUST) {
                    // 電源確認NG [BLE 調整]
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            textExportTransfer.setTextColor(Color.rgb(255, 255, 255));
                            buttonTransfer.setEnabled(true);
                            mobileApplication.dialogDismiss();
                            mobileApplication.showAlert(getActivity(), R.string.str_message_ble_adjust_error);
                        }
                    });
                } else if (event.getPowerCheckResult() != DeviceManager.PowerCheckResult.OK) {
                    // 電源確認NG
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            textExportTransfer.setTextColor(Color.rgb(255, 255, 255));
                            buttonTransfer.setEnabled(true);
                            mobileApplication.dialogDismiss();
                            mobileApplication.showAlert(getActivity(), R.string.str_message_ble_error);
                        }
                    });
                } else {
                    // 電源確認OK
                    getColorMode();
                }
            }
        });
    }

    /**
     * Reads the device's colour mode and checks it against T_MODE. On success it stores the mode
     * and starts getMonitorColorData; otherwise it ends the export with a colour error dialog.
     * Both flags are reset first so a previous export's mode is never reused.
     */
    private void getColorMode() {
        colorModeFlg = false;
        colorModeIndex = 0;

        mobileApplication.getAppDeviceManager().getDeviceData(DeviceManager.TARGET_EXPORT, (short) -256, (short) 243, new DeviceCallbackImpl(ExportFragment.this) {
            @Override
            public void onGetCompletedImpl(DeviceEvent event) {
                final int value = event.getResponse().getValue();


                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // selectColorMode must return exactly 1; no T_MODE row, or any other value
                        // in its column, stops the export here.
                        if (selectColorMode(value) == 1) {
                            colorModeFlg = true;
                            colorModeIndex = value;
                        } else {
                            colorModeFlg = false;
                            mobileApplication.dialogDismiss();
                            textExportTransfer.setTextColor(Color.rgb(255, 255, 255));
                            buttonTransfer.setEnabled(true);
                            AlertDialog.Builder alert_dialog = new AlertDialog.Builder(getActivity());
                            alert_dialog.setTitle("");
                            alert_dialog.setMessage(getResources().getString(R.string.str_ExportFragment_dialog_color_err));
                            alert_dialog.setPositiveButton(getString(R.string.caption_close),
                                    null);
                            Dialog dialog = alert_dialog.show();
                            dialog.setCanceledOnTouchOutside(false);
                        }
                        if (colorModeFlg) {
                            getMonitorColorData();
                        }
                    }
                });
            }
        });
    }

    /**
     * Builds one read command per nonzero transferFlg entry, in index order, and reads them
     * through the device manager. Each reply's data is appended to colorDataValueList; any error
     * sends the process to the error dialog, and a clean finish calls doExport.
     */
    private void getMonitorColorData() {
        colorDataValueList = new ArrayList<String>();

        List<DeviceCommandEntity> commandList = new ArrayList<>();
        // With the current flags, indices 13, 14, 16 and 17 are skipped, so 16 commands are
        // queued.
        for (int i = 0; i < transferFlg.length; i++) {
            if (transferFlg[i] != 0) {
                commandList.add(new DeviceCommandEntity(pageID[i].shortValue(), usageID[i].shortValue(), null));
            }
        }

        mobileApplication.getAppDeviceManager().getDeviceDataSerial(DeviceManager.TARGET_EXPORT, commandList.toArray(new DeviceCommandEntity[commandList.size()]), new DeviceCallbackImpl(ExportFragment.this) {
            @Override
            public boolean onGetSerialCompletedImpl(DeviceEvent event) {
                BLEResponse response = event.getResponse();
                BLEError error = event.getResponse().getError();

                // *****************************************************************************
                // エラーが発生していないか確認
                // *****************************************************************************
                if (error != null) {
                    // *****************************************************************************
                    // エラーが発生
                    // *****************************************************************************
                    textExportTransfer.setTextColor(Color.rgb(255, 255, 255));
                    buttonTransfer.setEnabled(true);
                    mobileApplication.showBLEErrorAlert(getActivity(), error);
                    return false;
                }

                // Replies are appended in arrival order, which getColorAdjustmentData assumes
                // matches the order of the nonzero flags.
                colorDataValueList.add(AppUtils.byteToStringZero(response.getData()));
                return true;
            }

            @Override
            public void onAllCompletedImpl(final DeviceCompletedEvent event) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The completed event's error flag decides between saving and the generic
                        // BLE error dialog, and the dialog needs the UI thread.
                        if (!event.isError()) {
                            // エクスポートの実行
                            doExport();
                        } else {
                            textExportTransfer.setTextColor(Color.rgb(255, 255, 255));
                            buttonTransfer.setEnabled(true);
                            mobileApplication.dialogDismiss();
                            AlertDialog.Builder alert_dialog = new AlertDialog.Builder(getActivity());
                            alert_dialog.setTitle("");
                            alert_dialog.setMessage(getResources().getString(R.string.str_message_ble_error));
                            alert_dialog.setPositiveButton(getString(R.string.caption_close),
                                    null);
                            Dialog dialog = alert_dialog.show();
                            dialog.setCanceledOnTouchOutside(false);
                        }
                    }
                });
            }
        });
    }

    /**
     * Final export step. It resolves the monitor name, stops with the page's error message if one
     * was reported, and otherwise copies the page values and packs the device values with
     * getColorAdjustmentData. It then saves locally or uploads, depending on switchValue.
     */
    private void doExport() {
        if (targetMonitorControl == 1) {
            jsonMonitorName = targetMonitor;
        } else if (targetMonitorControl == 2) {
            jsonMonitorName = targetMonitor.substring(0, targetMonitor.indexOf(" "));
        }

        // hasError comes from the page's export_error report, so a page-side validation failure
        // blocks the save even after the device reads succeeded.
        if (hasError) {
            mobileApplication.dialogDismiss();
            textExportTransfer.setTextColor(Color.rgb(255, 255, 255));
            getColorDataFlg = false;
            buttonTransfer.setEnabled(true);
            AlertDialog.Builder alert_dialog = new AlertDialog.Builder(getActivity());
            alert_dialog.setTitle("");
            alert_dialog.setMessage(errorMessage);
            alert_dialog.setPositiveButton(getString(R.string.caption_close),
                    null);
            Dialog dialog = alert_dialog.show();
            dialog.setCanceledOnTouchOutside(false);
        } else {
            // Spaces are trimmed from the title ID and name through AppUtils.trimSpace; the
            // comment and public flag are passed unchanged.
            jsonGameTitleId = AppUtils.trimSpace(urlGameTitleId);
            jsonGameTitleName = AppUtils.trimSpace(urlGameTitleName);
            jsonComment = urlComment;
            // Uses colorModeIndex and colorDataValueList from the device chain, and targetMonitor
            // from the last database read.
            jsonColorData = getColorAdjustmentData();
            jsonPublicFlg = urlPublicFlg;

            if (switchValue == 0) {
                // ローカル保存
                if (insertLocalExport()) {
                    mobileApplication.dialogDismiss();
                    AlertDialog.Builder alert_dialog = new AlertDialog.Builder(getActivity());
                    alert_dialog.setTitle("");
                    alert_dialog.setMessage(getString(R.string.str_ExportFragment_dialog_export_complete));
                    alert_dialog.setPositiveButton(getString(R.string.caption_close),
                            null);
                    Dialog dialog = alert_dialog.show();
                    dialog.setCanceledOnTouchOutside(false);
                    buttonTransfer.setEnabled(true);
                    buttonTrash.setEnabled(true);
                    // Clearing the field keeps onPause from treating this finished export as still
                    // running.
                    if (this.dialog != null) {
                        this.dialog = null;
                    }
                    getColorDataFlg = false;
                    textExportTransfer.setTextColor(Color.rgb(255, 255, 255));
                    imageTrash.setEnabled(true);
                } else {
                    mobileApplication.dialogDismiss();
                    getColorDataFlg = false;
                    textExportTransfer.setTextColor(Color.rgb(255, 255, 255));
                    buttonTransfer.setEnabled(true);
                }
            } else {
                // クラウド保存
                MobileCommon.LoginInfo mobileCommon = new MobileCommon().selectLoginInfo(mSQLiteDbHelper);
                jsonAuthComp = mobileCommon.mailAddress;
                jsonLoginKey = mobileCommon.authKey;

                AsyncHttpRequest asyncHttpRequest = new AsyncHttpRequest();
                Uri.Builder builder = new Uri.Builder();
                asyncHttpRequest.execute(builder);
            }

        }
    }

    /**
     * Inserts one export_info row when the game title is not empty and returns true in that case,
     * whatever the insert returns. The monitor name fills both the NAME and MONITOR_NAME columns,
     * and the date comes from getDateTime.
     */
    private boolean insertLocalExport() {
        boolean isResult = false;

        if(!jsonGameTitleName.equals("")) {
            SQLiteDatabase wdb = mSQLiteDbHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(ExportInfo.Column.NAME.getColumnName(), jsonMonitorName);
            values.put(ExportInfo.Column.COMMENT.getColumnName(), jsonComment);
            values.put(ExportInfo.Column.REGIST_DATE.getColumnName(), getDateTime());
            values.put(ExportInfo.Column.ADUST_DATA.getColumnName(), jsonColorData);
            values.put(ExportInfo.Column.GAME_TITLE.getColumnName(), jsonGameTitleName);
            values.put(ExportInfo.Column.MONITOR_NAME.getColumnName(), jsonMonitorName);

            // SQLiteDatabase.insert returns the new row ID, or -1 on failure; either value becomes
            // the only row deleteExportInfo will target.
            lastExportRowId = wdb.insert(ExportInfo.TABLE_NAME, null, values);

            wdb.close();

            isResult = true;
        }
        return isResult;
    }

    /**
     * Formats the current time as "yyyy-MM-dd HH:mm:ss" in the default locale for the REGIST_DATE
     * column.
     */
    private String getDateTime() {
        SimpleDateFormat sdf
                = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"
                , Locale.getDefault()
        );
        return sdf.format(new Date());
    }

    /**
     * Builds the hex text stored as adjustment data, in this order: the header (72 hex characters
     * when short enough), the monitor model (20), the colour mode (4), the supported-feature value
     * of that mode, then one 16-character block per transferFlg entry.
     */
    private String getColorAdjustmentData() {
        // ヘッダー
        String deviceName = "GIgnition Mobile";
        // The header text is the fixed device label, " V" plus the app's versionName, and a
        // trailing "x"; each character then becomes hex.
        String version = " V" + getVersionName();
        String padding = "x";
        String ret = deviceName + version + padding;
        // A one-character header "A" would give "41" followed by 70 zeros; text longer than 36
        // ASCII characters produces more than 72 hex characters, since nothing is cut.
        String header = paddingStringLength(hexStringValue(ret, ret.length()), 72);
        String monitor = "";

        if (targetMonitorControl == 1) {
            monitor = targetMonitor;
        } else if (targetMonitorControl == 2) {
            monitor = targetMonitor.substring(0, targetMonitor.indexOf(" "));
        }
        // A six-character ASCII model name gives 12 hex characters plus 8 zeros; names longer than
        // 10 ASCII characters exceed 20 and are not cut.
        String monitorModel = paddingStringLength(hexStringValue(monitor, monitor.length()), 20);

        // The mode is written as the values are, low byte first: mode 1 gives 0100.
        String colorModeData = paddingStringLength(String.format("%02x", colorModeIndex), 4);
        // Comes from the monitor's T_MONITOR_PROFILE data through the mode's tag number; it is ""
        // when either lookup finds nothing.
        String supportedFeature = getSupportedFeature(colorModeIndex);

        // 各調整値：対象フラグ + 値 + 最大値
        String body = "";
        int valueCount = 0;
        String targetFlg = "";
        String valueData = "";
        // Each of the 20 indices adds a 16-character block: eight flag characters, four of value
        // and four of maximum, so the body is always 320 characters. For example, value "12" at
        // index 0 gives 01000000 + 1200 + ffff, and skipped index 13 gives 00000000 + 0000 + 0000.
        for (int i = 0; i < transferFlg.length; i++) {
            if (transferFlg[i] == 0) {
                targetFlg = "00000000";
                valueData = "0000";
            } else {
                targetFlg = "01000000";
                // valueCount advances only on nonzero flags, so the list must hold one value per
                // nonzero flag, 16 here, or get throws.
                valueData = paddingStringLength(colorDataValueList.get(valueCount), 4);
                valueCount++;
            }

            body = body + targetFlg + valueData + colorDataMax[i];
        }

        return header + monitorModel + colorModeData + supportedFeature + body;
    }

    /**
     * Converts each of the first length characters to its code in lowercase hex with no separator,
     * so "AB" gives "4142". Only characters 0x10–0xFF give exactly two digits; lower codes give
     * one and higher codes three or four.
     */
    private String hexStringValue(String targerStr, int length) {
        String hexStr = "";

        for (int i = 0; i < length; i++) {
            hexStr = hexStr + Integer.toHexString(targerStr.charAt(i));
        }

        return hexStr;
    }

    /**
     * Right-pads with "0" up to length characters and never cuts. Tracing "1" to 4: the loop runs
     * i = 0..4 and adds a zero for i = 2, 3 and 4, giving "1000". A string already at or over the
     * length comes back unchanged.
     */
    private String paddingStringLength(String targetStr, int length) {
        String result = targetStr;
        for (int i = 0; i <= length; i++) {
            if (i > targetStr.length()) {
                result = result + "0";
            }
        }
        return result;
    }

    /**
     * versionName of this app's own package; the package always exists for the running app, so the
     * exception path is not expected.
     */
    private String getVersionName() {
        PackageManager manager = getActivity().getPackageManager();
        PackageInfo info = null;
        String version = "";
        try {
            info = manager.getPackageInfo(
                    getActivity().getPackageName(), PackageManager.GET_ACTIVITIES);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "NameNotFoundException:" + e);
            throw new RuntimeException(e);
        }

        return version;
    }

    /**
     * Returns the profile value stored under the tag number of color mode ret_mode.
     */
    private String getSupportedFeature(int ret_mode) {
        // Two lookups feed divideProfile: the tag number for this monitor and mode from T_MODE,
        // and the comma-separated profile of type 1 for this monitor.
        String tag_no = selectColorModeTagNo(ret_mode);
        String supported_feature = selectModeProfileDB();
        return divideProfile(tag_no, supported_feature);
    }

    /**
     * Returns the TAG_NO column of the T_MODE row matching this monitor name and mode value,
     * compared as text, or "" when none matches.
     */
    private String selectColorModeTagNo(int ret_mode) {
        String name = "";
        if (targetMonitorControl == 2) {
            name = targetMonitor.substring(0, targetMonitor.indexOf(" "));
        } else {
            name = targetMonitor;
        }

        SQLiteDatabase rdb = mSQLiteDbHelper.getReadableDatabase();
        final String sql = " SELECT " + ColorMode.Column.TAG_NO.getColumnName()
                + " FROM T_MODE"
                + " WHERE " + ColorMode.Column.MONITOR.getColumnName()
                + " = ? "
                + " AND " + ColorMode.Column.MODE_ID.getColumnName()
                + " = ? ";
        String[] params = new String[]{name, Integer.toString(ret_mode)};

        String ret = "";
        Cursor cursor = rdb.rawQuery(sql, params);
        if (cursor != null && cursor.getCount() > 0) {
            // カーソルへのアクセス（※カーソルは先頭にあるため、頭出しだけする）
            cursor.moveToFirst();

            // tag No
            ret = cursor.getString(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        rdb.close();

        return ret;
    }

    /**
     * Returns the PROFILE_VALUE of the monitor's profile row with PROFILE_TYPE 1, or "" when there
     * is none. The monitor name is derived from targetMonitor by the same type rule as elsewhere.
     */
    private String selectModeProfileDB() {
        String name = "";
        if (targetMonitorControl == 2) {
            name = targetMonitor.substring(0, targetMonitor.indexOf(" "));
        } else {
            name = targetMonitor;
        }
        SQLiteDatabase rdb = mSQLiteDbHelper.getReadableDatabase();
        // 種類取得
        final String sql = " SELECT " + MonitorProfile.Column.PROFILE_VALUE.getColumnName()
                + " FROM T_MONITOR_PROFILE"
                + " WHERE " + MonitorProfile.Column.MONITOR.getColumnName()
                + " = ? "
                + " AND " + MonitorProfile.Column.PROFILE_TYPE.getColumnName()
                + " = 1 ";
        String[] params = new String[]{name};
        Cursor cursor = rdb.rawQuery(sql, params);

        String ret = "";
        if (cursor != null && cursor.getCount() > 0) {
            // カーソルへのアクセス（※カーソルは先頭にあるため、頭出しだけする）
            cursor.moveToFirst();

            // プロファイル値
            ret = cursor.getString(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        rdb.close();
        return ret;

    }

    /**
     * Parses a comma-separated list of records, each a tag, a count and that many values, and
     * returns the joined values of the record whose tag equals tagNo, or "" if none does. Example:
     * "01,2,aa,bb,03,1,cc" with tagNo "03" gives the record 01 with value aabb, then 03 with value
     * cc, and returns "cc".
     */
    private String divideProfile(String tagNo, String supportedFeature) {
        List<String> tag = new ArrayList<>();
        List<String> unit = new ArrayList<>();

        String[] supportedFeatures = supportedFeature.split(",");
        String value = "";

        int length = 0;
        int featureCount = 0;
        String ret = "";

        // Both i and featureCount advance by the record size, count plus 2, so each pass starts at
        // the next record's tag.
        for (int i = 0; i < supportedFeatures.length; i += length + 2) {
            if (!supportedFeatures[featureCount].equals("ff")) {
                // Tag No.
                tag.add(supportedFeatures[featureCount]);
                String currentTag = supportedFeatures[featureCount];
                // 取得データ数
                length = Integer.parseInt(supportedFeatures[featureCount + 1]);
                for (int x = 0; x < length; x++) {
                    //タグNo.を取得して、コンマを除き設定データを作成
                    if (x < 1) {
                        // The first value starts the string and later ones are appended with no
                        // separator, so values "aa" and "bb" become "aabb".
                        value = supportedFeatures[featureCount + x + 2];
                    } else {
                        value = value + supportedFeatures[featureCount + x + 2];
                    }
                }

                // 設定データ
                unit.add(value);

                featureCount = featureCount + 2 + length;

                // A later record with the same tag overwrites an earlier match, so the last
                // matching record wins.
                if (currentTag.equals(tagNo)) {
                    ret = value;
                }
            }
        }

        return ret;
    }

    /**
     * Looks up the T_MODE row for this monitor and mode value and returns its column 3, or 0 when
     * no row matches. getColorMode continues the export only when the result is 1.
     */
    private int selectColorMode(int modeNumber) {
        // デバイス名を抽出
        String name = "";
        if (targetMonitorControl == 2) {
            name = targetMonitor.substring(0, targetMonitor.indexOf(" "));
        } else {
            name = targetMonitor;
        }

        SQLiteDatabase rdb = mSQLiteDbHelper.getReadableDatabase();
        final String sql = " SELECT    *  FROM T_MODE"
                + " WHERE " + ColorMode.Column.MONITOR.getColumnName() + " = ? "
                + " AND " + ColorMode.Column.MODE_ID.getColumnName() + " = ? ";
        String[] params = new String[]{name, Integer.toString(modeNumber)};
        Cursor cursor = rdb.rawQuery(sql, params);

        // Stays 0 when there is no row, which getColorMode treats as a mode that cannot be
        // exported.
        int controllable = 0;
        if (cursor != null && cursor.getCount() > 0) {
            // カーソルへのアクセス（※カーソルは先頭にあるため、頭出しだけする）
            cursor.moveToFirst();

            // 調整可否
            controllable = cursor.getInt(3);
        }
        if (cursor != null) {
            cursor.close();
        }

        rdb.close();

        return controllable;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Consumes the back key only while layoutSave is enabled, passing it on as a click on that
     * layout; otherwise returns false so the activity handles it.
     */
    @Override
    public boolean onBackKeyPressed() {
        if (layoutSave != null && layoutSave.isEnabled()) {
            layoutSave.callOnClick();
            return true;
        }
        return false;
    }

    /**
     * JSON値を対応する型の値に変換する。
     * @param result JSON文字列
     */
    private void convertJsonData(String result) {
        // Gson fills ExportReturnData by field name, so the reply's status and color_id keys land
        // in those fields; a missing key leaves 0 or null.
        Gson gson = new Gson();
        ExportReturnData data = gson.fromJson(result, ExportReturnData.class);
        jsonStatus = data.getStatus();
        jsonColorId = data.getColorId();
    }

    /**
     * Connects the page to the fragment. Custom-scheme navigations are taken as state reports
     * instead of being loaded, the WebView stays hidden while a page loads, and a failed
     * main-frame load is replaced by the bundled offline page.
     */
    public class MyWebViewClient extends WebViewClient {
        /**
         * Set by a main-frame load error and read by onPageFinished for that failed load, which
         * then loads the offline page and clears the flag.
         */
        private boolean isFailure = false;

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Before N only this overload is called; on N and later it returns false and the
            // request overload does the work, so each URL is handled once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return false;
            }
            return shouldOverrideUrlLoadingImpl(view, url);
        }

        /**
         * Counterpart for N and later, where the platform passes a WebResourceRequest.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return false;
            }
            return shouldOverrideUrlLoadingImpl(view, request.getUrl().toString());
        }

        /**
         * Returns true for the custom scheme so the WebView does not try to load it, and false for
         * every other URL so it loads in place. The remaining text selects one of four reports:
         * the plain export state, export? with the entered values, the game-title-input state, or
         * export_error? with a message.
         */
        private boolean shouldOverrideUrlLoadingImpl(WebView view, String url) {
            // カスタムURLスキーマが適用されているか確認
            if (url.startsWith("g-ignition-coop://")) {
                // カスタムURLスキーマを除いた内容を取得
                bkWebViewState = replaceUrl(url, "g-ignition-coop://", "");
                // Only an exact match counts as the plain export state; it ends the switch-flip
                // mode and resets the buttons.
                if (bkWebViewState.equals(EXPORT)) {
                    isSwitch = false;

                    // ボタンの制御
                    setButtonEnable(EXPORT);
                    myWebView.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT
                            , getWindowsSizeY() / 7 * 4));

                } else if (bkWebViewState.startsWith(EXPORT_DATA)) {
                    // ボタンの制御
                    setButtonEnable(EXPORT_DATA);

                    // URL解析
                    try {
                        // Each value is cut between fixed markers, so the page must send the
                        // parameters in this order. Example:
                        // "export?game_title_id=12&game_title=Foo&comment=hi&public_flg=1" gives
                        // "12", "Foo", "hi" and "1".
                        urlGameTitleId = URLDecoder.decode(
                                bkWebViewState.substring(
                                        bkWebViewState.indexOf("?") + 1
                                        , bkWebViewState.indexOf("&game_title=")
                                ).replaceAll("game_title_id=", "")
                                , "UTF-8"
                        );
                        // Starts after the first "&", so game_title has to be the second
                        // parameter.
                        urlGameTitleName = URLDecoder.decode(
                                bkWebViewState.substring(
                                        bkWebViewState.indexOf("&") + 1
                                        , bkWebViewState.indexOf("&comment=")
                                ).replaceAll("game_title=", "")
                                , "UTF-8"
                        );
                        urlComment = URLDecoder.decode(
                                bkWebViewState.substring(
                                        bkWebViewState.indexOf("&comment=") + 1
                                        , bkWebViewState.indexOf("&public_flg=")
                                ).replaceAll("comment=", "")
                                , "UTF-8"
                        );
                        // Everything after the public_flg marker is taken, so it has to be the
                        // last parameter.
                        urlPublicFlg = URLDecoder.decode(
                                bkWebViewState.substring(
                                        bkWebViewState.indexOf("&public_flg=") + 1
                                ).replaceAll("public_flg=", "")
                                , "UTF-8"
                        );

                        // A successful data report clears any earlier error, so doExport will
                        // save.
                        errorMessage = "";
                        hasError = false;


                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "UnsupportedEncodingException:" + e);
                        throw new RuntimeException(e);
                    }
                    myWebView.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT
                            , getWindowsSizeY() / 7 * 4));
                } else if (bkWebViewState.startsWith(EXPORT_GAME_TITLE_INPUT)) {
                    // A switch flip may trigger reports from the page while it reloads; while
                    // isSwitch is set those keep every action button disabled.
                    if (!isSwitch) {
                        setButtonEnable(EXPORT_GAME_TITLE_INPUT);
                        String inputFlg = bkWebViewState.substring(
                                bkWebViewState.indexOf("?") + 1
                                , bkWebViewState.length()
                        ).replaceAll("input_exists=", "");
                        // input_exists=true enables transfer only when a network is available; any
                        // other value disables it.
                        if (inputFlg.equals("true")) {
                            if (!isConnected(getActivity().getApplicationContext())) {
                                textExportTransfer.setTextColor(Color.rgb(157, 157, 157));
                                buttonTransfer.setEnabled(false);
                            } else {
                                textExportTransfer.setTextColor(Color.rgb(255, 255, 255));
                                buttonTransfer.setEnabled(true);
                            }
                        } else {
                            textExportTransfer.setTextColor(Color.rgb(157, 157, 157));
                            buttonTransfer.setEnabled(false);
                        }
                    } else {
                        // ボタンの制御
                        imageTrash.setEnabled(false);
                        imageTwitter.setEnabled(false);
                        buttonTrash.setEnabled(false);
                        buttonTwitter.setEnabled(false);
                        textExportTransfer.setTextColor(Color.rgb(157, 157, 157));
                        buttonTransfer.setEnabled(false);
                    }
                } else if (bkWebViewState.startsWith(EXPORT_ERROR_DATA)) {
                    // URL解析
                    try {
                        // The decoded message is what doExport shows; hasError stays set until the
                        // next export? report.
                        errorMessage = URLDecoder.decode(
                                bkWebViewState.substring(
                                        bkWebViewState.indexOf("?") + 1
                                        , bkWebViewState.length()
                                ).replaceAll("message=", "")
                                , "UTF-8"
                        );
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "UnsupportedEncodingException:" + e);
                        throw new RuntimeException(e);
                    }
                    hasError = true;
                }
                // Every custom-scheme URL is consumed, including unrecognised ones, so the WebView
                // never navigates to the scheme.
                return true;
            }
            return false;
        }

        /**
         * The three recognised states share one reset. The action buttons are shown, the target
         * row appears only with two or more devices, and trash and share are disabled. Trash and
         * share become usable only after a successful save in this screen.
         */
        private void setButtonEnable(String status) {
            // ボタンの制御
            switch (status) {
                case EXPORT:
                case EXPORT_DATA:
                case EXPORT_GAME_TITLE_INPUT:
                    layoutButtonTrash.setVisibility(View.VISIBLE);
                    layoutButtonTransfer.setVisibility(View.VISIBLE);
                    layoutButtonTwitter.setVisibility(View.VISIBLE);
                    if (mobileApplication.getAppDeviceManager().getDeviceMap().size() <= 1) {
                        layoutTarget.setVisibility(View.INVISIBLE);
                    } else {
                        layoutTarget.setVisibility(View.VISIBLE);
                    }
                    imageBack.setVisibility(View.INVISIBLE);
                    layoutSave.setEnabled(false);
                    buttonTwitter.setEnabled(false);
                    buttonTrash.setEnabled(false);
                    imageTwitter.setEnabled(false);
                    imageTrash.setEnabled(false);
                    break;


                default:
                    break;
            }
        }

        /**
         * The search text is compiled as a regular expression and every match is replaced; the
         * scheme prefix passed in has no characters with special meaning there.
         */
        private String replaceUrl(String url, String beforeReplaceString, String afterReplaceString) {
            return Pattern.compile(beforeReplaceString)
                    .matcher(url).replaceAll(afterReplaceString);
        }

        /**
         * Hides the WebView for every load, so a half-drawn page or an error page is not shown.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            view.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // After a failed load the bundled offline page replaces it; that page's own finish
            // then makes the view visible.
            if (isFailure) {
                // 失敗状態からの復帰
                view.setVisibility(View.INVISIBLE);

                // オフライン用表示
                myWebView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT
                        , getWindowsSizeY() / 7 * 4));

                String htmlFileName = "export_";
                Locale locale = Locale.getDefault();
                if (locale.equals(Locale.JAPAN)) {
                    htmlFileName = htmlFileName + "jp";
                } else {
                    htmlFileName = htmlFileName + "en";
                }
                view.getSettings().setTextZoom(100);
                view.loadUrl("file:///android_asset/" + htmlFileName + ".html");

                // 失敗フラグを元に戻す
                isFailure = false;
            } else {
                // 読み込み完了後に表示
                view.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Before M only this overload is called, and every error it reports counts as a main-frame
         * failure.
         */
        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return;
            }
            onReceivedErrorImpl(webView);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return;
            }
            LogUtil.d("request=" + request.getUrl().toString());

            // Only main-frame failures trigger the offline page; failing sub-resources such as
            // images are ignored.
            if (request.isForMainFrame()) {
                LogUtil.d("request.isForMainFrame()");
                onReceivedErrorImpl(webView);
            }
        }

        /**
         * Stops the load and hides the view; the onPageFinished that follows sees isFailure and
         * loads the offline page.
         */
        private void onReceivedErrorImpl(WebView webView) {
            // 失敗フラグをオン
            webView.stopLoading();
            webView.setVisibility(View.INVISIBLE);
            isFailure = true;

        }

    }

    /**
     * Posts a JSON body with call_methode colorDataDel and the current jsonColorId to the delete
     * URL resource. The response code is read but does not change the result, and exceptions are
     * only logged, so onPostExecute reloads the page after every attempt.
     */
    public class AsyncHttpDelRequest extends AsyncTask<Uri.Builder, Void, String> {

        @Override
        protected String doInBackground(Uri.Builder... params) {
            HttpsURLConnection conn = null;
            try {
                // 接続先URL
                URL url = new URL(getResources().getString(R.string.str_url_Delete));
                // HttpURLConnection
                conn = (HttpsURLConnection) url.openConnection();
                // リクエストメソッド
                conn.setRequestMethod("POST");
                // 可入力の設定
                conn.setDoInput(true);
                // 可出力の設定
                conn.setDoOutput(true);
                // リクエストヘッダを設定
                conn.setRequestProperty("X-Requested-With", "xmlHttpRequest");
                conn.setRequestProperty("Content-Type",
                        "application/json; charset=UTF-8");
                // 接続
                conn.connect();

                // JSONデータの準備
                JSONObject json = new JSONObject();
                // The key is spelled "call_methode" as the service receives it.
                json.put("call_methode", "colorDataDel");

                // 送信データを指定
                json.put("color_id", jsonColorId);
                // 送信
                DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
                outStream.write(json.toString().getBytes("UTF-8"));
                outStream.flush();
                outStream.close();

                // 戻り値を受け取る
                int response = conn.getResponseCode();

            } catch (Exception e) {
                Log.e(TAG, "Exception:" + e.getMessage(), e);

            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // The value returned is not used by onPostExecute.
            return jsonColorId;
        }

        @Override
        protected void onPostExecute(String strResult) {
            // *****************************************************************************
            //	アクティビティの生存チェック
            // *****************************************************************************
            if (!canContinue()) {
                return;
            }

            // canContinue is checked first because the task can finish after the fragment has
            // gone.
            firstGenerateURL(0);
        }
    }

    /**
     * Uploads the export as JSON to the upload URL resource, sending the WebView's cookie for that
     * URL with the request. The body is read only on HTTP 200. onPostExecute turns the reply into
     * jsonStatus and jsonColorId and either completes the export or shows the network error.
     */
    public class AsyncHttpRequest extends AsyncTask<Uri.Builder, Void, String> {

        @Override
        protected String doInBackground(Uri.Builder... params) {
            // 準備
            HttpsURLConnection conn = null;
            // Cleared first so a failed attempt returns null instead of an earlier reply.
            jsonReturnValue = null;
            try {
                // 接続先URL
                URL url = new URL(getResources().getString(R.string.str_url_Upload));
                // HttpURLConnection
                conn = (HttpsURLConnection) url.openConnection();

                // セッションIDを付加
                conn.addRequestProperty(
                        "Cookie"
                        , CookieManager.getInstance().getCookie(getResources().getString(R.string.str_url_Upload))
                );
                // リクエストメソッド
                conn.setRequestMethod("POST");
                // 可入力の設定
                conn.setDoInput(true);
                // 可出力の設定
                conn.setDoOutput(true);
                // リクエストヘッダを設定
                conn.setRequestProperty("X-Requested-With", "xmlHttpRequest");
                conn.setRequestProperty("Content-Type",
                        "application/json; charset=UTF-8");
                // 接続
                conn.connect();

                // JSONデータの準備
                JSONObject json = new JSONObject();
                // 送信データを指定
                json.put("monitor_name", jsonMonitorName);
                json.put("game_title_id", jsonGameTitleId);
                json.put("game_title", jsonGameTitleName);
                json.put("comment", jsonComment);
                json.put("color_data", jsonColorData);
                json.put("public_flg", jsonPublicFlg);
                json.put("auth_comp", jsonAuthComp);
                json.put("login_key", jsonLoginKey);
                // 送信
                DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
                outStream.write(json.toString().getBytes("UTF-8"));
                outStream.flush();
                outStream.close();

                // 戻り値を受け取る
                int response = conn.getResponseCode();
                // Any other code, like any exception, leaves the result null, which onPostExecute
                // maps to status 0 and a network error alert.
                if (response == 200) {

                    StringBuffer result = new StringBuffer();
                    String inputLine = "";
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    while ((inputLine = in.readLine()) != null) {
                        result.append(inputLine);
                    }

                    // レスポンスを保持
                    jsonReturnValue = result.toString();
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception:" + e.getMessage(), e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return jsonReturnValue;
        }

        @Override
        protected void onPostExecute(String strResult) {
            // *****************************************************************************
            //	アクティビティの生存チェック
            // *****************************************************************************
            if (!canContinue()) {
                return;
            }
            // JSON字列から値を取得
            if (strResult != null) {
                // A reply that parses supplies both the status and the colour ID used by later
                // delete and share actions.
                convertJsonData(strResult);
            } else {
                jsonStatus = 0;
            }

            // JSONレスポンスから変換されたstatusを確認
            if (jsonStatus == 1) {
                // エクスポート保存成功

                imageTrash.setEnabled(true);
                buttonTrash.setEnabled(true);
                buttonTransfer.setEnabled(true);

                textExportTransfer.setTextColor(Color.rgb(255, 255, 255));

                // jsonPublicFlg must hold an integer string; only 1 enables sharing.
                if (Integer.parseInt(jsonPublicFlg) == 1) {
                    imageTwitter.setEnabled(true);
                    buttonTwitter.setEnabled(true);
                }

                // Tells the page script to refresh its game-title data now that a new entry
                // exists.
                myWebView.loadUrl("javascript:refreshGameTitle();");

                mobileApplication.dialogDismiss();
                getColorDataFlg = false;
                AlertDialog.Builder alert_dialog = new AlertDialog.Builder(getActivity());
                alert_dialog.setTitle("");
                alert_dialog.setMessage(getResources().getString(
                        R.string.str_ExportFragment_dialog_export_complete));
                alert_dialog.setPositiveButton(getString(R.string.caption_close),
                        null);
                Dialog dialog = alert_dialog.show();
                dialog.setCanceledOnTouchOutside(false);

            } else {
                mobileApplication.dialogDismiss();
                getColorDataFlg = false;
                textExportTransfer.setTextColor(Color.rgb(255, 255, 255));
                buttonTransfer.setEnabled(true);
                mobileApplication.showAlert(getActivity(), R.string.str_message_network_error);
            }
        }
    }

    /**
     * Target type for the upload reply; the field names match the JSON keys status and color_id,
     * which Gson maps by name.
     */
    public class ExportReturnData {
        private int status;

        private String color_id;

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public String getColorId() {
            return color_id;
        }

        public void setColorId(String color_id) {
            this.color_id = color_id;
        }

    }

    /**
     * Display.getSize gives the usable display size in pixels; callers size the WebView to 4/7 of
     * its height.
     */
    private int getWindowsSizeY() {
        Display d = getActivity().getWindowManager().getDefaultDisplay();
        Point p = new Point();
        d.getSize(p);
        return p.y;
    }

    /**
     * 接続チェック
     */
    public static boolean isConnected(Context context) {
        // Reports a network only when an active network exists and says it is connected; no active
        // network gives false.
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            return cm.getActiveNetworkInfo().isConnected();
        }
        return false;
    }
}
