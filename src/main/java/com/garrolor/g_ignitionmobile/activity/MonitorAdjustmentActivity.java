/*
 * Shows a monitor's colour adjustment values and lets the user open an adjustment dialog per item,
 * reading each value from the colour-mode devices through the application's device manager.
 * onCreate loads the value, maximum and button-flag maps from the intent. initButton then enables
 * each row from btnFlg, decodes the colour temperature and gamma option lists from the stored
 * monitor profile, and has setMonitorValue fill the labels. A button press locks all buttons,
 * reads one item and opens its dialog, whose dismissal unlocks them; Reset instead rereads every
 * item in a fixed chain from brightness to overdrive, each reply starting the next read. Reads
 * share the progress dialog, the handlerThread timeout and the isTimerCheck and isPushCheck flags,
 * while Done saves and finishes the screen.
 */
package com.garrolor.g_ignitionmobile.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.garrolor.blemctrl.BLEError;
import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.application.MobileApplication;
import com.garrolor.g_ignitionmobile.base.BaseAppCompatActivity;
import com.garrolor.g_ignitionmobile.base.DeviceCallbackImpl;
import com.garrolor.g_ignitionmobile.common.AppUtils;
import com.garrolor.g_ignitionmobile.common.DeviceCompletedEvent;
import com.garrolor.g_ignitionmobile.common.DeviceEntity;
import com.garrolor.g_ignitionmobile.common.DeviceEvent;
import com.garrolor.g_ignitionmobile.common.DeviceManager;
import com.garrolor.g_ignitionmobile.database.helper.SQLiteDbHelper;
import com.garrolor.g_ignitionmobile.database.table.ControlSetting;
import com.garrolor.g_ignitionmobile.database.table.MonitorProfile;
import com.garrolor.g_ignitionmobile.dialog.ColorAdjustmentDialog;
import com.garrolor.g_ignitionmobile.dialog.CustomProgressDialog;
import com.garrolor.g_ignitionmobile.dialog.DialogCallback;
import com.garrolor.g_ignitionmobile.dialog.VerticalSeekBarDialog;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Colour adjustment screen. It starts from monitor values, bounds, use flags and button flags
 * passed in by the previous screen, and keeps every view and button as a field so onDestroy can
 * release them.
 *
 * Colour adjustment screen. Sets each adjustment button's enabled state and progress,
 * attaches click handlers that read the current value from the monitor, and defines
 * the reset and done actions.
 *
 * Activity for the monitor adjustment screen. It reads the stored monitor profile from the
 * database, decodes the colour temperature and gamma option lists, and fills the adjustment
 * value labels and their colours.
 *
 * Screen that reads monitor settings from device 3 and opens a dialog per control; reads are
 * guarded by a 15 s timeout.
 *
 * Reads monitor settings over BLE one at a time and fills the adjustment screen. A refresh runs as
 * a chain: smart resolution, then smart insight, then saturation enhancer, then gamma. A button
 * press reads one value and opens its adjustment dialog instead of moving on.
 *
 * Reads colour adjustment values from the monitor over BLE, one item per request. When no button
 * was pushed, each getter starts the next one on success, in the order Gamma, Hue, Saturation, RGB
 * gain R, RGB gain G. A pushed button instead opens an adjustment dialog for that single item.
 *
 * Screen that reads monitor settings over BLE one at a time. Each getRe method either opens an
 * adjustment dialog for one setting or reads it and then calls the next, in the order RGB_GAIN_G,
 * RGB_GAIN_B, BLACK_LEVEL, BLUR_REDUCTION, CONTRAST ENHANCER.
 *
 * このクラスはColor Adjustment モード画面クラス
 */
public class MonitorAdjustmentActivity extends BaseAppCompatActivity {

    private static final String TAG = MonitorAdjustmentActivity.class.getSimpleName();

    /** アプリケーション */
    private MobileApplication mobileApplication;
    /**
     * Shared helper from SQLiteDbHelper.getInstance, set in onCreate. getMonitorProfileDB and
     * getTargetMonitorNameDB each call getReadableDatabase through it and close the database
     * before returning, so one profile lookup opens and closes it twice, once inside
     * getTargetMonitorNameDB.
     */
    private SQLiteDbHelper mSQLiteDbHelper;

    // 各値のTextView保持
    private TextView textBrightness;
    /**
     * The label fields are assigned by setMonitorValue and again by setDialogValue. The read
     * callbacks do not use them and look their TextViews up by id each time, so all three must
     * agree on the layout ids.
     */
    private TextView textContrast;
    private TextView textColorTemperature;
    private TextView textBlackLevel;

    private TextView textSmartResolution;
    private TextView textSmartInsight;
    /** Saturation Enhancerの値表示用TextView */
    private TextView textSaturationEnhancer;
    private TextView textGamma;

    private TextView textHue;
    private TextView textSaturation;
    private TextView textRgbGainR;
    private TextView textRgbGainG;
    private TextView textRgbGainB;

    private TextView textBlurReduction;
    private TextView textContrastEnhancer;
    private TextView textOverdrive;

    /**
     *  ImageButton btnBrightness  Brightness
     *  ImageButton btnContrast  Contrast
     *  ImageButton btnColorTemperature  Color Temperature
     *  Button btnSmartInsight  Smart Insight
     *  Button btnSaturationEnhancer  Saturation Enhancer
     *  ImageButton btnGamma  Gamma
     *  ImageButton btnHue  Hue
     *  ImageButton btnSaturation  Saturation
     *  Button btnGainR  RGB Gain R
     *  Button btnGainG  RGB Gain G
     *  Button btnGainB  RGB Gain B
     *  ImageButton btnBlackLevel  Black Level
     *  ImageButton btnBlurReduction  Blur Reduction
     *  ImageButton btnContrastEnhancer  Contrast Enhancer
     *  ImageButton btnOverdrive  Overdrive
     *  ImageButton btnSmartResolution  Smart Resolution
     *
     * btnBrightness　Brightness
     */
    private ImageButton btnBrightness;
    /**
     * Button fields are assigned in initButton, toggled together by setClickable and detached in
     * onDestroy. setClickable and onDestroy dereference each one, so initButton must have found
     * every button before either runs.
     */
    private ImageButton btnContrast;
    private ImageButton btnColorTemperature;
    private ImageButton btnSmartResolution;
    private Button btnSmartInsight;
    private Button btnSaturationEnhancer;
    private ImageButton btnGamma;
    private ImageButton btnHue;
    private ImageButton btnSaturation;
    private Button btnGainR;
    private Button btnGainG;
    private Button btnGainB;
    private ImageButton btnBlackLevel;
    private ImageButton btnBlurReduction;
    private ImageButton btnContrastEnhancer;
    private ImageButton btnOverdrive;

    /**
     * Progress dialog closed on errors and on timeout; may be null in the error paths.
     *
     * Progress dialog closed on any error in the chain.
     *
     * プログレスダイアログ
     *
     * Progress dialog for chained reads. It may be null, so every dismissal checks it first, and
     * callbacks close it on any failure.
     *
     * This progress dialog is shared by every device read in this screen and is closed on
     * completion of a chain or on any error.
     */
    private CustomProgressDialog dialog;
    /**
     * スレッド（タイムアウト管理用）
     *
     * Timer thread from doTimer. Every callback interrupts it and sets it to null once its read
     * has ended.
     *
     * タイマー用スレッド
     *
     * Timer thread for the read in progress. Whichever callback finishes or fails the read first
     * interrupts it and sets it to null, so later callbacks skip the stop.
     *
     * 共有されるHandlerThreadを格納する変数
     */
    private HandlerThread handlerThread;

    /**
     * Current adjustment values keyed by item name. This map and monitorMaxFixMap must hold every
     * key read in setMonitorValue, since a missing key makes intValue() throw
     * NullPointerException.
     */
    // 前画面から引き継ぐ値
    private HashMap<String, Integer> monitorValueMap;
    private HashMap<String, Integer> monitorMinFixMap;
    /**
     * 機種最大値変換に対応した調整値情報Mapクラス
     *
     * 全コントロールの最大調整値
     *
     * 最大値固定の値を保管する
     *
     * モニタ調整上限値
     */
    private HashMap<String, Integer> monitorMaxFixMap;
    private HashMap<String, Integer> monitorUseFlgMap;
    /**
     * Per-item enable flags, indexed through MonitorAdjustmentBean.getColorModeButtonItem. 0
     * disables an item, anything else enables it.
     *
     * Per-item flag indexed by MonitorAdjustmentBean.getColorModeButtonItem; 1 shows the value in
     * white.
     *
     * Indexed by MonitorAdjustmentBean.getColorModeButtonItem; a value of 1 lets a read update
     * that control's label.
     *
     * Per-row display flags, indexed through getColorModeButtonItem. A row is redrawn from a read
     * only when its entry is 1.
     *
     * ボタン制御を行う配列
     *
     * ボタンごとの表示フラグ（1:取得値を表示）
     *
     * 各ボタンの有効/無効チェックを行うリスト
     */
    private int[] btnFlg;

    /**
     * Colour temperature items: the flag-driven items first, then the numeric range.
     *
     * 色温度一覧
     */
    // カラー温度リスト
    private String[] colorTemperatureItem;

    /**
     * Start, end and step of the colour temperature range decoded from item "3b", in that order;
     * set by getColorTemperatureList.
     *
     * 色温度設定値の範囲（[0]:最小、[1]:最大、[2]:刻み）
     *
     * カラー温度の設定値を数値で扱う
     */
    // カラー温度設定値
    private int[] temperatureSettingValue;

    /**
     * Combined gamma list, step items then extension items. setMonitorValue uses the stored GAMMA
     * value as an index into it.
     *
     * ガンマ値一覧
     *
     * Gammaの選択値
     */
    // ガンマリスト
    private String[] gammaItem;

    /**
     * Cleared whenever a reset or save ends, including the reset's missing-device exit and the
     * successful reset completion.
     *
     * True while a reply is awaited; response and error callbacks clear it to cancel both
     * timeouts.
     *
     * 接続タイマースレッドの制御フラグ
     *
     * タイマーの動作状態を判定
     *
     * Cleared together with handlerThread whenever a read finishes or fails. A new timer is
     * started only while this is false.
     *
     * タイマーの処理がまだ動いているかどうかのチェック用のフラグ
     */
    private boolean isTimerCheck;
    /**
     * 1 when the colour temperature list carries the user row; set from
     * setColorTemperatureUserFlg.
     *
     * Passed with the dialog index and temperatureSettingValue when the color temperature label is
     * built.
     */
    private int userFlg;
    /**
     * Raised with isTimerCheck but cleared only when the doTimer timeout fires, so it blocks new
     * timers meanwhile.
     *
     * メソッド途中で、他のボタン押下制御をできないようにするためのフラグ
     *
     * While this is true, none of the getters start the timer, whatever isTimerCheck says.
     *
     * リアルタイム制御ボタンの連続押下状態かのフラグ
     *
     * 押下の有効チェックを行う変数
     */
    private boolean isPushCheck;

    /**
     * Public flag. onCreate starts the colour-mode sync only while it is false, and onPause clears
     * device task queues only while it is true.
     *
     * Set to true by the item click handlers, even when the device check that follows fails.
     */
    public boolean getColorDataFlg = false;

    @Override
    protected void onResume() {
        super.onResume();
        mobileApplication.sendScreenName("\u30ab\u30e9\u30fc\u8abf\u6574\u753b\u9762");
        // Clearing isPushCheck here lets the getters start a read timeout again. doTimer raises
        // it, and apart from this line only the timeout runnable lowers it, so without this reset
        // the getters would start no new timer after the first read until a timeout fired.
        isPushCheck = false;
        // ADJUST_PAN makes the window pan, not resize, when a soft keyboard opens over this
        // screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initButton runs, because every findViewById there and in
        // setMonitorValue reads from it.
        setContentView(R.layout.activity_monitoradjustment);
        // The application object is cast once here; the click handlers and callbacks reach the
        // device manager, dialogs and alerts through it.
        mobileApplication = (MobileApplication) getApplication();
        mSQLiteDbHelper = SQLiteDbHelper.getInstance(this);

        // 前画面からデータをもらう
        monitorValueMap = (HashMap<String, Integer>) this.getIntent().getSerializableExtra("valueMap");
        // The maps are unchecked casts of Serializable extras. A missing 'valueMap' or 'maxMap'
        // extra leaves its field null, and the first get in setMonitorValue or a getter then
        // throws NullPointerException.
        monitorMinFixMap = (HashMap<String, Integer>) this.getIntent().getSerializableExtra("minMap");
        monitorMaxFixMap = (HashMap<String, Integer>) this.getIntent().getSerializableExtra("maxMap");
        monitorUseFlgMap = (HashMap<String, Integer>) this.getIntent().getSerializableExtra("useFlgMap");
        // btnFlg is indexed right away by initButton, so the 'flg' extra must be an int array
        // covering every position getColorModeButtonItem can return.
        btnFlg = (int[]) this.getIntent().getSerializableExtra("flg");

        //円環Indicatorがぐるぐるを終わらせる
        mobileApplication.dialogDismiss();

        // ボタン初期化
        initButton();
        // On a new instance getColorDataFlg is still false here, because it starts false and
        // nothing before this line changes it, so the colour mode sync is requested on each
        // creation.
        if (!getColorDataFlg) {
            // 現在のカラーモードをモニターと同期する
            mobileApplication.getAppDeviceManager().syncColorMode(monitorValueMap.get("CURRENT_COLOR_MODE"), new DeviceCallbackImpl(MonitorAdjustmentActivity.this) {
                @Override
                public void onSetCompletedImpl(DeviceEvent event) {
                    // An alert is raised only when the response carries an error and the event
                    // came from the main monitor; errors from other monitors and successful sets
                    // are ignored.
                    if (event.getResponse().getError() != null && event.isMainMonitor()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The alert is posted with runOnUiThread because Android allows
                                // view work only on the main thread, and this callback may arrive
                                // on another one.
                                mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_adjust_error);
                            }
                        });
                    }
                }

                @Override
                public void onAllCompletedImpl(DeviceCompletedEvent event) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            });
        } else {
            getColorDataFlg = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Queued tasks are cancelled on pause only after an item click has set getColorDataFlg.
        // After such a click, leaving the screen drops device requests that are still waiting.
        if (getColorDataFlg) {
            // 取得したDeviceを一通りDeviceのタスクキューをクリアする
            for (DeviceEntity deviceEntity : mobileApplication.getAppDeviceManager().getDeviceMap(DeviceManager.TARGET_COLOR_MODE).values()) {
                // cancelAllTasks is called once per device in the colour-mode map, so every device
                // loses its queue, not only the main monitor.
                deviceEntity.getDevice().cancelAllTasks();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // super.onDestroy runs first. The release below only drops references and never calls into
        // the device manager, so requests still in flight are not cancelled here.
        super.onDestroy();
        try {
            //ボタン解放
            monitorValueMap = null;
            monitorMinFixMap = null;
            monitorMaxFixMap = null;
            monitorUseFlgMap = null;
            textBrightness = null;
            textContrast = null;
            textColorTemperature = null;
            textBlackLevel = null;

            textSmartResolution = null;
            textSmartInsight = null;
            textSaturationEnhancer = null;
            textGamma = null;
            textHue = null;
            textSaturation = null;
            textRgbGainR = null;
            textRgbGainG = null;
            textRgbGainB = null;
            textBlurReduction = null;
            textContrastEnhancer = null;
            textOverdrive = null;

            // The listener is cleared before the field is dropped, because the view holds the
            // anonymous listener and the listener holds this activity.
            btnBrightness.setOnClickListener(null);
            btnBrightness = null;

            btnContrast.setOnClickListener(null);
            btnContrast = null;

            btnColorTemperature.setOnClickListener(null);
            btnColorTemperature = null;

            btnSmartResolution.setOnClickListener(null);
            btnSmartResolution = null;

            btnSmartInsight.setOnClickListener(null);
            btnSmartInsight = null;

            btnSaturationEnhancer.setOnClickListener(null);
            btnSaturationEnhancer = null;

            btnGamma.setOnClickListener(null);
            btnGamma = null;

            btnHue.setOnClickListener(null);
            btnHue = null;

            btnSaturation.setOnClickListener(null);
            btnSaturation = null;

            btnGainR.setOnClickListener(null);
            btnGainR = null;

            btnGainG.setOnClickListener(null);
            btnGainG = null;

            btnGainB.setOnClickListener(null);
            btnGainB = null;

            btnBlackLevel.setOnClickListener(null);
            btnBlackLevel = null;

            btnBlurReduction.setOnClickListener(null);
            btnBlurReduction = null;

            btnContrastEnhancer.setOnClickListener(null);
            btnContrastEnhancer = null;

            btnOverdrive.setOnClickListener(null);
            btnOverdrive = null;
            // The progress dialog came from mobileApplication.getDialog(). This line only drops
            // this screen's reference to it; it does not dismiss it.
            dialog = null;

            colorTemperatureItem = null;
            temperatureSettingValue = null;
            gammaItem = null;
            // System.gc only asks the runtime to collect. Any exception thrown by the steps above
            // is caught and ignored, and the steps after the failing one are skipped.
            System.gc();
        } catch (Exception ex) {
        }
    }

    /**
     * Finds each adjustment row, enables or disables it from btnFlg and attaches its click
     * handler. It also builds the colour temperature and gamma lists, fills the labels through
     * setMonitorValue and wires Reset and Done. onCreate calls it once, before it requests the
     * colour mode sync.
     */
    private void initButton() {
        // Each button, its icon and its progress bar are found together. A disabled row's bar
        // shows 0 and an enabled row's bar shows 100, so the bar marks availability, not the
        // stored value.
        btnBrightness = findViewById(R.id.button_brightness);
        ImageView imageIconBrightness = findViewById(R.id.image_icon_brightness);
        ProgressBar progressBright = findViewById(R.id.progress_bright);

        // A btnFlg entry of 0 disables the button and its icon, empties its bar and attaches no
        // listener. Any other value enables it with a full bar. The index comes from
        // MonitorAdjustmentBean.getColorModeButtonItem, so btnFlg must be filled and long enough
        // for every item before initButton runs.
        if (btnFlg[MonitorAdjustmentBean.getColorModeButtonItem("BRIGHTNESS")] == 0) {
            btnBrightness.setEnabled(false);
            imageIconBrightness.setEnabled(false);
            progressBright.setProgress(0);
        } else {
            btnBrightness.setEnabled(true);
            imageIconBrightness.setEnabled(true);
            progressBright.setProgress(100);

            // Brightness handler: after the double-press and device checks it locks every button
            // and reads brightness with the push flag set. That opens the slider dialog, whose
            // dismissal unlocks the buttons.
            btnBrightness.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 2度押し防止
                    if (!AppUtils.oneClickEvent()) {
                        return;
                    }
                    mobileApplication.sendEvent("button_click", "Brightnessボタン:カラ―調整画面");
                    // The flag is raised before the device check, so even a press that fails the
                    // check makes onPause cancel device tasks later.
                    getColorDataFlg = true;

                    // Without a colour-mode device no read is sent and the buttons are never
                    // locked, so the screen stays usable after the alert.
                    if (!mobileApplication.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_COLOR_MODE)) {
                        mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_error);
                        return;
                    }
                    // All buttons become unclickable until the dialog closes, the completion
                    // callback reports an error or the timeout fires, so a second item cannot
                    // start a read while this one is pending.
                    setClickable(false);

                    // true selects the dialog path in getReBrightnessSettingValue instead of
                    // continuing the refresh chain to contrast.
                    getReBrightnessSettingValue(true);
                }
            });
        }


        btnContrast = findViewById(R.id.button_contrast);
        ImageView imageIconContrast = findViewById(R.id.image_icon_contrast);
        ProgressBar progressContrast = findViewById(R.id.progress_contrast);

        // Contrast row: same enable rule and same handler steps as brightness, reading with the
        // push flag so the slider dialog opens.
        if (btnFlg[MonitorAdjustmentBean.getColorModeButtonItem("CONTRAST")] == 0) {
            btnContrast.setEnabled(false);
            imageIconContrast.setEnabled(false);
            progressContrast.setProgress(0);
        } else {
            btnContrast.setEnabled(true);
            imageIconContrast.setEnabled(true);
            progressContrast.setProgress(100);

            btnContrast.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 2度押し防止
                    if (!AppUtils.oneClickEvent()) {
                        return;
                    }
                    mobileApplication.sendEvent("button_click", "Contrastボタン:カラ―調整画面");
                    getColorDataFlg = true;

                    if (!mobileApplication.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_COLOR_MODE)) {
                        mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_error);
                        return;
                    }
                    setClickable(false);
                    // Passing true stops after this item; the reset chain calls the same getter
                    // with false to continue to colour temperature.
                    getReContrastSettingValue(true);
                }
            });
        }


        btnColorTemperature = findViewById(R.id.button_color_temperature);
        ImageView imageIconColorTemperature = findViewById(R.id.image_icon_color_temperature);
        ProgressBar progressTemperature = findViewById(R.id.progress_temperature);

        // setColorTemperatureUserFlg only sends an asynchronous read. userFlg keeps its previous
        // value, 0 at first, until the reply arrives, while getColorTemperatureList below runs at
        // once.
        setColorTemperatureUserFlg();
        // Builds colorTemperatureItem and temperatureSettingValue from the stored profile; both
        // must exist before colorTemperatureIndex or the colour temperature dialog uses them.
        getColorTemperatureList();

        // The colour temperature row follows the same btnFlg rule; its handler reads with mode 0,
        // which opens a list dialog instead of a slider.
        if (btnFlg[MonitorAdjustmentBean.getColorModeButtonItem("COLOR_TEMPERATURE")] == 0) {
            btnColorTemperature.setEnabled(false);
            imageIconColorTemperature.setEnabled(false);
            progressTemperature.setProgress(0);
        } else {
            btnColorTemperature.setEnabled(true);
            imageIconColorTemperature.setEnabled(true);
            progressTemperature.setProgress(100);
            btnColorTemperature.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 2度押し防止
                    if (!AppUtils.oneClickEvent()) {
                        return;
                    }
                    mobileApplication.sendEvent("button_click", "Temperatureボタン:カラ―調整画面");
                    getColorDataFlg = true;

                    if (!mobileApplication.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_COLOR_MODE)) {
                        mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_error);
                        return;
                    }
                    setClickable(false);
                    // The user flag is requested again just before the temperature read. If the
                    // device manager answers in request order, userFlg is current when the dialog
                    // decides whether the user row is shown.
                    setColorTemperatureUserFlg();

                    // Mode 0 opens the selection dialog. Mode 1 continues the refresh chain, and
                    // mode 3, from getDialogCancel, only refreshes the label.
                    getReColorTemperatureSettingValue(0);
                }
            });
        }


        btnSmartResolution = findViewById(R.id.button_smart_resorution);
        ImageView imageIconSmartResolution = findViewById(R.id.image_icon_smart_resolution);
        ProgressBar progressSmartResolution = findViewById(R.id.progress_smart_resolution);

        // Smart Resolution row: same rule; its handler opens a list dialog built from
        // SMART_RESOLUTION_ITEM_ARRAY.
        if (btnFlg[MonitorAdjustmentBean.getColorModeButtonItem("SMART_RESOLUTION")] == 0) {
            btnSmartResolution.setEnabled(false);
            imageIconSmartResolution.setEnabled(false);
            progressSmartResolution.setProgress(0);
        } else {
            btnSmartResolution.setEnabled(true);
            imageIconSmartResolution.setEnabled(true);
            progressSmartResolution.setProgress(100);

            btnSmartResolution.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 2度押し防止
                    if (!AppUtils.oneClickEvent()) {
                        return;
                    }
                    mobileApplication.sendEvent("button_click", "Smart Resolutionボタン:カラ―調整画面");
                    getColorDataFlg = true;

                    if (!mobileApplication.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_COLOR_MODE)) {
                        mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_error);
                        return;
                    }
                    setClickable(false);

                    // true stops after showing the list dialog; false is the reset chain's path on
                    // to Smart Insight.
                    getReSmartResolutionSettingValue(true);
                }
            });
        }

        btnSmartInsight = findViewById(R.id.button_smart_insight);

        ImageView imageInsightSaturationButton = findViewById(R.id.image_insight_saturation_button);
        ImageView imageIconSmartInsight = findViewById(R.id.image_icon_smart_insight);
        ProgressBar progressSmartInsight = findViewById(R.id.progress_smart_insight);


        // Smart Insight also owns a second image, imageInsightSaturationButton, which is enabled
        // and disabled together with the button.
        if (btnFlg[MonitorAdjustmentBean.getColorModeButtonItem("SMART_INSIGHT")] == 0) {
            btnSmartInsight.setEnabled(false);
            imageInsightSaturationButton.setEnabled(false);
            imageIconSmartInsight.setEnabled(false);
            progressSmartInsight.setProgress(0);
        } else {
            btnSmartInsight.setEnabled(true);
            imageInsightSaturationButton.setEnabled(true);
            imageIconSmartInsight.setEnabled(true);
            progressSmartInsight.setProgress(100);

            btnSmartInsight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 2度押し防止
                    if (!AppUtils.oneClickEvent()) {
                        return;
                    }
                    mobileApplication.sendEvent("button_click", "Smart Insight" + "" + "ボタン:カラ―調整画面");
                    getColorDataFlg = true;

                    if (!mobileApplication.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_COLOR_MODE)) {
                        mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_error);
                        return;
                    }
                    setClickable(false);
                    // When the Smart Insight flag is 1, this read's callback also enables or
                    // disables the saturation enhancer row from the value it receives.
                    getReSmartInsightSettingValue(true);
                }
            });
        }


        btnSaturationEnhancer = findViewById(R.id.button_saturation_enhancer);
        ImageView imageIconSaturationEnhancer = findViewById(R.id.image_icon_saturation_enhancer);
        ProgressBar progressSaturationEnhancer = findViewById(R.id.progress_saturation_enhancer);


        // Only this btnFlg test decides whether the button gets a listener. setMonitorValue,
        // setDialogValue and the Smart Insight read later enable or disable the button, but none
        // of them attaches a listener.
        if (btnFlg[MonitorAdjustmentBean.getColorModeButtonItem("SATURATION_ENHANCER")] == 0) {
            btnSaturationEnhancer.setEnabled(false);
            imageIconSaturationEnhancer.setEnabled(false);
            progressSaturationEnhancer.setProgress(0);
        } else {
            btnSaturationEnhancer.setEnabled(true);
            imageIconSaturationEnhancer.setEnabled(true);
            progressSaturationEnhancer.setProgress(100);

            btnSaturationEnhancer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 2度押し防止
                    if (!AppUtils.oneClickEvent()) {
                        return;
                    }
                    mobileApplication.sendEvent("button_click", "Saturation Enhancer" + "" + "ボタン:カラ―調整画面");
                    getColorDataFlg = true;

                    if (!mobileApplication.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_COLOR_MODE)) {
                        mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_error);
                        return;
                    }
                    setClickable(false);
                    // Mode 0 opens the dialog. The reset chain uses 1 to continue to gamma, and
                    // the Smart Insight paths use 2, which only refreshes the label and starts no
                    // timer.
                    getReSaturationEnhancerSettingValue(0);
                }
            });
        }


        btnGamma = findViewById(R.id.button_gamma);
        ImageView imageIconGamma = findViewById(R.id.image_icon_gamma);
        ProgressBar progressGamma = findViewById(R.id.progress_gamma);

        // gammaItem must be built before setMonitorValue runs at the end of this method, because
        // it indexes the list with the stored GAMMA value.
        getGammaList();

        // Gamma row: same rule; its dialog lists gammaItem with the entry matching the monitor's
        // reply selected.
        if (btnFlg[MonitorAdjustmentBean.getColorModeButtonItem("GAMMA")] == 0) {
            btnGamma.setEnabled(false);
            imageIconGamma.setEnabled(false);
            progressGamma.setProgress(0);
        } else {

            btnGamma.setEnabled(true);
            imageIconGamma.setEnabled(true);
            progressGamma.setProgress(100);

            btnGamma.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 2度押し防止
                    if (!AppUtils.oneClickEvent()) {
                        return;
                    }
                    mobileApplication.sendEvent("button_click", "Gammaボタン:カラ―調整画面");
                    getColorDataFlg = true;

                    if (!mobileApplication.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_COLOR_MODE)) {
                        mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_error);
                        return;
                    }
                    setClickable(false);
                    // true shows the gamma dialog; false continues the chain to hue.
                    getReGammaSettingValue(true);
                }
            });
        }



        btnHue = findViewById(R.id.hue);
        ImageView imageIconHue = findViewById(R.id.image_icon_hue);
        ProgressBar progressHue = findViewById(R.id.progress_hue);


        // Hue row: same rule, opening a slider whose maximum comes from monitorMaxFixMap.
        if (btnFlg[MonitorAdjustmentBean.getColorModeButtonItem("HUE")] == 0) {
            btnHue.setEnabled(false);
            imageIconHue.setEnabled(false);
            progressHue.setProgress(0);
        } else {
            btnHue.setEnabled(true);
            imageIconHue.setEnabled(true);
            progressHue.setProgress(100);

            btnHue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 2度押し防止
                    if (!AppUtils.oneClickEvent()) {
                        return;
                    }
                    mobileApplication.sendEvent("button_click", "Hueボタン:カラ―調整画面");
                    getColorDataFlg = true;

                    if (!mobileApplication.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_COLOR_MODE)) {
                        mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_error);
                        return;
                    }
                    setClickable(false);

                    // true opens the hue slider; false continues to saturation.
                    getReHueSettingValue(true);
                }
            });
        }


        btnSaturation = findViewById(R.id.button_saturation);
        ImageView imageIconSaturation = findViewById(R.id.image_icon_saturation);
        ProgressBar progressSaturation = findViewById(R.id.progress_saturation);

        // Saturation row: same rule and the same kind of slider dialog as hue.
        if (btnFlg[MonitorAdjustmentBean.getColorModeButtonItem("SATURATION")] == 0) {
            btnSaturation.setEnabled(false);
            imageIconSaturation.setEnabled(false);
            progressSaturation.setProgress(0);
        } else {
            btnSaturation.setEnabled(true);
            imageIconSaturation.setEnabled(true);
            progressSaturation.setProgress(100);

            btnSaturation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 2度押し防止
                    if (!AppUtils.oneClickEvent()) {
                        return;
                    }
                    mobileApplication.sendEvent("button_click", "Saturationボタン:カラ―調整画面");
                    getColorDataFlg = true;

                    if (!mobileApplication.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_COLOR_MODE)) {
                        mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_error);
                        return;

                    }
                    setClickable(false);
                    // true opens the slider; the chain uses false to continue to RGB gain R.
                    getReSaturationSettingValue(true);
                }
            });
        }


        btnGainR = findViewById(R.id.button_gain_r);
        btnGainG = findViewById(R.id.button_gain_g);
        btnGainB = findViewById(R.id.button_gain_b);
        ImageView imageGainButton = findViewById(R.id.image_gain_button);
        ImageView imageIconGain = findViewById(R.id.image_icon_gain);
        ProgressBar progressRgbGainR = findViewById(R.id.progress_rgb_gain_r);
        ProgressBar progressRgbGainG = findViewById(R.id.progress_rgb_gain_g);
        ProgressBar progressRgbGainB = findViewById(R.id.progress_rgb_gain_b);

        // The RGB_GAIN_R flag alone governs all three gain buttons, the shared images and the
        // three bars; the G and B flags are not consulted here.
        if (btnFlg[MonitorAdjustmentBean.getColorModeButtonItem("RGB_GAIN_R")] == 0) {
            btnGainR.setEnabled(false);
            btnGainG.setEnabled(false);
            btnGainB.setEnabled(false);
            imageGainButton.setEnabled(false);
            imageIconGain.setEnabled(false);
            progressRgbGainR.setProgress(0);
            progressRgbGainG.setProgress(0);
            progressRgbGainB.setProgress(0);
        } else {
            btnGainR.setEnabled(true);
            btnGainG.setEnabled(true);
            btnGainB.setEnabled(true);
            imageGainButton.setEnabled(true);
            imageIconGain.setEnabled(true);
            progressRgbGainR.setProgress(100);
            progressRgbGainG.setProgress(100);
            progressRgbGainB.setProgress(100);

            // Each gain button reads only its own channel with mode 0, which opens the slider for
            // that channel.
            btnGainR.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 2度押し防止
                    if (!AppUtils.oneClickEvent()) {
                        return;
                    }
                    mobileApplication.sendEvent("button_click", "GainRボタン:カラ―調整画面");
                    getColorDataFlg = true;

                    if (!mobileApplication.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_COLOR_MODE)) {
                        mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_error);
                        return;
                    }
                    setClickable(false);
                    // Mode 0 opens the R slider. Mode 1 chains on to G, and mode 2, used after a
                    // colour temperature choice, only refreshes the label.
                    getReGainRSettingValue(0);
                }
            });

            btnGainG.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 2度押し防止
                    if (!AppUtils.oneClickEvent()) {
                        return;
                    }
                    mobileApplication.sendEvent("button_click", "GainGボタン:カラ―調整画面");
                    getColorDataFlg = true;

                    if (!mobileApplication.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_COLOR_MODE)) {
                        mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_error);
                        return;
                    }
                    setClickable(false);
                    // Same modes for G: 0 opens its slider, 1 continues to B, and 2 refreshes the
                    // label only.
                    getReGainGSettingValue(0);
                }
            });

            btnGainB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 2度押し防止
                    if (!AppUtils.oneClickEvent()) {
                        return;
                    }
                    mobileApplication.sendEvent("button_click", "GainBボタン:カラ―調整画面");
                    getColorDataFlg = true;

                    if (!mobileApplication.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_COLOR_MODE)) {
                        mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_error);
                        return;
                    }
                    setClickable(false);
                    // Same modes for B: 0 opens its slider, 1 continues to black level, and 2
                    // refreshes the label only.
                    getReGainBSettingValue(0);
                }
            });
        }


        btnBlackLevel = findViewById(R.id.button_black_level);
        ImageView imageIconBlackLevel = findViewById(R.id.image_icon_black_level);
        ProgressBar progressBlackLevel = findViewById(R.id.progress_black_level);

        // Black level row: same rule, opening a slider.
        if (btnFlg[MonitorAdjustmentBean.getColorModeButtonItem("BLACK_LEVEL")] == 0) {
            btnBlackLevel.setEnabled(false);
            imageIconBlackLevel.setEnabled(false);
            progressBlackLevel.setProgress(0);
        } else {
            btnBlackLevel.setEnabled(true);
            imageIconBlackLevel.setEnabled(true);
            progressBlackLevel.setProgress(100);

            btnBlackLevel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 2度押し防止
                    if (!AppUtils.oneClickEvent()) {
                        return;
                    }
                    mobileApplication.sendEvent("button_click", "Black Levelボタン:カラ―調整画面");
                    getColorDataFlg = true;

                    if (!mobileApplication.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_COLOR_MODE)) {
                        mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_error);
                        return;
                    }
                    setClickable(false);
                    // true opens the slider; false continues to blur reduction.
                    getReBlackLevelSettingValue(true);
                }
            });
        }


        btnBlurReduction = findViewById(R.id.button_blur_reduction);
        ImageView imageIconBlurReduction = findViewById(R.id.image_icon_blur_reduction);
        ProgressBar progressBlurReduction = findViewById(R.id.progress_blur_reduction);

        // Blur reduction row: same rule; its read shows an alert instead of the dialog when the
        // second reply byte is 1.
        if (btnFlg[MonitorAdjustmentBean.getColorModeButtonItem("BLUR_REDUCTION")] == 0) {
            btnBlurReduction.setEnabled(false);
            imageIconBlurReduction.setEnabled(false);
            progressBlurReduction.setProgress(0);
        } else {
            btnBlurReduction.setEnabled(true);
            imageIconBlurReduction.setEnabled(true);
            progressBlurReduction.setProgress(100);

            btnBlurReduction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 2度押し防止
                    if (!AppUtils.oneClickEvent()) {
                        return;
                    }
                    mobileApplication.sendEvent("button_click", "Blur Reductionボタン:カラ―調整画面");
                    getColorDataFlg = true;

                    if (!mobileApplication.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_COLOR_MODE)) {
                        mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_error);
                        return;
                    }
                    setClickable(false);
                    // true may open the list dialog; false continues to contrast enhancer.
                    getReBlurReductionSettingValue(true);
                }
            });
        }


        btnContrastEnhancer = findViewById(R.id.button_contrast_enhancer);
        ImageView imageIconContrastEnhancer = findViewById(R.id.image_icon_contrast_enhancer);
        ProgressBar progressContrastEnhancer = findViewById(R.id.progress_contrast_enhancer);

        // Contrast enhancer row: same rule, opening a list dialog from
        // CONTRAST_ENHANCER_ITEM_ARRAY.
        if (btnFlg[MonitorAdjustmentBean.getColorModeButtonItem("CONTRAST_ENHANCER")] == 0) {
            btnContrastEnhancer.setEnabled(false);
            imageIconContrastEnhancer.setEnabled(false);
            progressContrastEnhancer.setProgress(0);
        } else {

            btnContrastEnhancer.setEnabled(true);
            imageIconContrastEnhancer.setEnabled(true);
            progressContrastEnhancer.setProgress(100);

            btnContrastEnhancer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 2度押し防止
                    if (!AppUtils.oneClickEvent()) {
                        return;
                    }
                    mobileApplication.sendEvent("button_click", "Contrast Enhancerボタン:カラ―調整画面");
                    getColorDataFlg = true;

                    if (!mobileApplication.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_COLOR_MODE)) {
                        mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_error);
                        return;
                    }
                    setClickable(false);
                    // true opens the list; false continues to overdrive, the last read of the
                    // chain.
                    getReContrastEnhancerSettingValue(true);
                }
            });

        }


        btnOverdrive = findViewById(R.id.button_overdrive);

        ImageView imageIconOverdrive = findViewById(R.id.image_icon_overdrive);
        ProgressBar progressOverdrive = findViewById(R.id.progress_overdrive);

        // Overdrive row: same rule; like blur reduction, its read shows an alert instead of the
        // dialog when the second reply byte is 1.
        if (btnFlg[MonitorAdjustmentBean.getColorModeButtonItem("OVERDRIVE")] == 0) {
            btnOverdrive.setEnabled(false);
            imageIconOverdrive.setEnabled(false);
            progressOverdrive.setProgress(0);
        } else {
            btnOverdrive.setEnabled(true);
            imageIconOverdrive.setEnabled(true);
            progressOverdrive.setProgress(100);

            btnOverdrive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 2度押し防止
                    if (!AppUtils.oneClickEvent()) {
                        return;
                    }
                    mobileApplication.sendEvent("button_click", "Overdriveボタン:カラ―調整画面");
                    getColorDataFlg = true;

                    if (!mobileApplication.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_COLOR_MODE)) {
                        mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_error);
                        return;
                    }
                    setClickable(false);
                    // true may open the list dialog; false ends the refresh chain and closes the
                    // progress dialog.
                    getReOverDriveSettingValue(true);

                }
            });

        }


        // Runs after both lists are built and all rows are set, because it indexes gammaItem and
        // may change the saturation enhancer row's enabled state set above.
        setMonitorValue();

        // Reset writes a reset command to the colour-mode devices and, when the main monitor
        // reports no failure, rereads every item through the chain that starts at brightness.
        Button btnReset = findViewById(R.id.button_reset);

        btnReset.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 2度押し防止
                if (!AppUtils.oneClickEvent()) {
                    return;
                }
                mobileApplication.sendEvent("button_click", "リセットボタン:カラ―調整画面");
                // The application is fetched again here; it is the same object cast in onCreate.
                mobileApplication = (MobileApplication) getApplication();

                // The progress dialog is stored in the dialog field so the chain's callbacks can
                // close it when the chain ends or fails.
                dialog = mobileApplication.getDialog();
                dialog.setTextContent(getString(R.string.str_dialog_processing));
                dialog.setAllVisible(false);
                dialog.setCancelVisible(false);
                // The dialog is shown before the device check, so the missing-device path below
                // has to dismiss it again.
                dialog.show(getSupportFragmentManager(), "tag");
                mobileApplication.sendScreenName("待機ダイアログ");


                if (!mobileApplication.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_COLOR_MODE)) {
                    dialog.dismiss();
                    mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_error);
                    // Leaves isTimerCheck false, so a later read may start its own timeout.
                    isTimerCheck = false;
                    return;
                }

                // Queued tasks are cancelled first, so reads left over from earlier presses do not
                // run between the reset and the reread chain.
                for (DeviceEntity de : mobileApplication.getAppDeviceManager().getDeviceMap(DeviceManager.TARGET_COLOR_MODE).values()) {
                    de.getDevice().cancelAllTasks();
                }

                short pageID = MonitorAdjustmentBean.getPageID("RESET");
                short usageID = MonitorAdjustmentBean.getUsageID("RESET");
                // Page and usage ids come from MonitorAdjustmentBean for the RESET key; the single
                // byte 0x01 is the value written.
                byte[] value = new byte[]{0x01};

                // The reset write goes through setDeviceDataModeSync. Its callbacks below either
                // report an error and close the progress dialog, or start the reread chain.
                mobileApplication.getAppDeviceManager().setDeviceDataModeSync(true, DeviceManager.TARGET_COLOR_MODE, pageID, usageID, value,
                        new DeviceCallbackImpl(MonitorAdjustmentActivity.this) {
                            @Override
                            public void onBLEErrorImpl(DeviceEvent event) {
                                // メインモニターからエラーが返ってきた場合処理する
                                if (event.isMainMonitor()) {
                                    // Only main-monitor errors are shown. The error is read before
                                    // posting so the Runnable shows this event's error.
                                    BLEError err = event.getResponse().getError();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Closing the progress dialog ends the reset here; the
                                            // chain starts only from onAllCompletedImpl, which
                                            // skips it when the main monitor failed.
                                            dialog.dismiss();
                                            mobileApplication.showBLEErrorCancelAlert(MonitorAdjustmentActivity.this, err);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onModeSyncErrorImpl(DeviceEvent event) {
                                // A mode sync failure closes the dialog and shows the adjust error
                                // unconditionally, without checking which monitor failed.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                        mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_adjust_error);
                                    }
                                });
                            }

                            @Override
                            public void onAllCompletedImpl(DeviceCompletedEvent event) {
                                // メインモニターで処理が失敗していない場合
                                if (!event.isErrorMainMonitor()) {
                                    // Clearing isTimerCheck lets getReBrightnessSettingValue start
                                    // a fresh timeout, unless isPushCheck is still raised from an
                                    // earlier read.
                                    isTimerCheck = false;
                                    // false runs the full chain: brightness, contrast, colour
                                    // temperature, Smart Resolution, Smart Insight, saturation
                                    // enhancer, gamma, hue, saturation, gains R, G and B, black
                                    // level, blur reduction, contrast enhancer and overdrive. A
                                    // successful overdrive reply closes the progress dialog.
                                    getReBrightnessSettingValue(false);
                                }
                            }
                        });
            }

        });

        // Done writes the save command and leaves the screen. Each of the three save callbacks and
        // the 15 s timer dismisses the dialog, sets the back flag and finishes.
        Button btnDone = findViewById(R.id.button_done);

        btnDone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 2度押し防止
                if (!AppUtils.oneClickEvent()) {
                    return;
                }
                mobileApplication.sendEvent("button_click", "完了ボタン:カラ―調整画面");
                mobileApplication = (MobileApplication) getApplication();

                // The progress dialog stays up until a save callback or doCompleateTimer closes
                // it.
                dialog = mobileApplication.getDialog();
                dialog.setTextContent(getString(R.string.str_dialog_processing));
                dialog.setAllVisible(false);
                dialog.setCancelVisible(false);
                dialog.show(getSupportFragmentManager(), "tag");
                mobileApplication.sendScreenName("待機ダイアログ");

                // The timer starts before the write, so a save that never answers still finishes
                // the screen after 15 s.
                doCompleateTimer();

                // 設定値保存
                short pageID = MonitorAdjustmentBean.getPageID("SAVE");
                short usageID = MonitorAdjustmentBean.getUsageID("SAVE");
                // The save command writes the single byte 0x00 to the SAVE page and usage.
                byte[] value = new byte[]{0x00};

                mobileApplication.getAppDeviceManager().setDeviceDataModeSync(true, DeviceManager.TARGET_COLOR_MODE, pageID, usageID, value,
                        new DeviceCallbackImpl(MonitorAdjustmentActivity.this) {
                            @Override
                            public void onBLEErrorImpl(DeviceEvent event) {
                                // Clearing isTimerCheck makes the pending doCompleateTimer
                                // runnable do nothing when it fires.
                                dialog.dismiss();
                                isTimerCheck = false;
                                // monitorAdjustmentBackFlg(true) is set on the application before
                                // finish on each exit from Done.
                                mobileApplication.monitorAdjustmentBackFlg(true);
                                finish();
                            }

                            @Override
                            public void onModeSyncErrorImpl(DeviceEvent event) {
                                // This path waits 10 ms on the main looper and then checks
                                // canContinue. When canContinue returns false, nothing is
                                // dismissed or finished from here.
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!canContinue()) {
                                            return;
                                        }
                                        dialog.dismiss();
                                        isTimerCheck = false;
                                        mobileApplication.monitorAdjustmentBackFlg(true);
                                        finish();
                                    }
                                }, 10L);
                            }

                            @Override
                            public void onAllCompletedImpl(DeviceCompletedEvent event) {
                                // Successful completion ends the same way as the error paths; the
                                // event's result is not inspected.
                                dialog.dismiss();
                                isTimerCheck = false;
                                mobileApplication.monitorAdjustmentBackFlg(true);
                                finish();

                            }
                        });


            }

        });
    }

    /**
     * Saturation Enhancerの対応可否判断を行う.
     * モニタープロファイルより対応可否情報を取得する.
     * @return String 「5d」の値
     */
    private String getSaturationEnhancerUseFlg() {
        // Returns the hex data of profile item '5d'. Callers decode it with Integer.decode('0x' +
        // value), so the profile must carry that item.
        String hexProfile = getMonitorProfileDB();
        return splitProfile(hexProfile, "5d");
    }

    /**
     * 色温度のリストを取得する.
     * モニタープロファイルより各項目の値を取得する.
     * @return String[] 色温度リスト
     */
    private String[] getColorTemperatureList() {
        // Decodes profile item '3b' into three 16-bit little-endian numbers (the start, end and
        // step of the numeric temperatures) plus a 16-bit flag word that selects extra items. The
        // flag items come first in the resulting list. The item needs at least 16 hex characters
        // or the substring calls throw.
        String tmpValue = "";

        String hexProfile = getMonitorProfileDB();
        String hexValue = splitProfile(hexProfile, "3b");

        //ステップ値1
        tmpValue = hexValue.substring(2, 4) + hexValue.substring(0, 2);
        // Swapping the two byte pairs reads the value little-endian: 'b80b' becomes '0bb8', which
        // Long.decode turns into 3000.
        int tmpStepValue1 = (int) (long) Long.decode("0x" + tmpValue);

        //ステップ値2
        tmpValue = hexValue.substring(6, 8) + hexValue.substring(4, 6);
        // The end value is decoded the same way from the second pair of bytes.
        int tmpStepValue2 = (int) (long) Long.decode("0x" + tmpValue);

        //ステップ値3
        tmpValue = hexValue.substring(10, 12) + hexValue.substring(8, 10);
        // The step value is decoded from the third pair of bytes.
        int tmpStepValue3 = (int) (long) Long.decode("0x" + tmpValue);

        //その他の設定＆上下限設定フラグ
        tmpValue = hexValue.substring(14, 16) + hexValue.substring(12, 14);
        // The fourth word is a bit set, not a number; convertTemperatureOtherValue turns it into
        // item names in display order.
        List<String> colorTemperatureItemArrayOtherTmp = convertTemperatureOtherValue("0x" + tmpValue);

        // Saved so colorTemperatureIndex and setDialogValue can map between temperatures and list
        // positions without decoding the profile again.
        temperatureSettingValue = new int[]{tmpStepValue1, tmpStepValue2, tmpStepValue3};

        //取得したステップ値を元に温度リストを作成
        List<String> tmpTemperatureList = new ArrayList<>();
        // With start 3000, end 3200 and step 100 the loop adds '3000', '3100' and '3200'; the end
        // is included whenever the step lands on it.
        for (int i = tmpStepValue1; i <= tmpStepValue2; i += tmpStepValue3) {
            tmpTemperatureList.add(Integer.toString(i));
        }

        //その他の項目と結合
        List<String> listArray = new ArrayList<>();
        listArray.addAll(colorTemperatureItemArrayOtherTmp);
        // The flag items precede the numbers; colorTemperatureIndex's fixed offsets assume this
        // order.
        listArray.addAll(tmpTemperatureList);

        // Stored in the field as well as returned, so later callers reuse the cached list while
        // its length is non-zero.
        this.colorTemperatureItem = listArray.toArray(new String[0]);
        return this.colorTemperatureItem;
    }

    /**
     * 色温度のリストからリストのUser項目を削除する.
     * @return String[] 色温度リスト
     */
    private String[] temperatureListremoveUser(String[] strTemperatureItem) {

        // Arrays.asList gives a fixed-size view, so the array is copied into an ArrayList before
        // anything is removed.
        List<String> list = new ArrayList<String>(Arrays.asList(strTemperatureItem));
        // Drops whatever item comes first, which the callers treat as the user row; an empty input
        // throws IndexOutOfBoundsException.
        list.remove(0);
        String[] array = list.toArray(new String[0]);
        return array;
    }

    /**
     * 色温度のリストに表示させるその他の項目リストを表示順にソートする.
     * @return List<String> その他の設定＆上下限設定フラグの表示順ソート後の項目リスト
     * @param otherValueFlg 色温度のその他の設定＆上下限設定フラグ
     */
    private List<String> convertTemperatureOtherValue(String otherValueFlg) {
        // Long.decode accepts the '0x' prefix built by the caller; the value fits 16 bits because
        // the caller passes four hex digits.
        int decodeValue = (int) (long) Long.decode(otherValueFlg);
        String binaryValue = Integer.toBinaryString(decodeValue);
        StringBuffer sb = new StringBuffer(binaryValue);
        // Reversing the binary string puts bit 0 first: 0x0006 gives '110', reversed '011', so
        // flags 1 and 2 are set.
        sb = sb.reverse();
        String reversedValue = sb.toString();
        int[] flg = new int[16];
        // Only 16 positions are filled; positions beyond the binary string's length are 0.
        for (int i = 0; i < flg.length; i++) {
            if (i < reversedValue.length() ) {
                flg[i] = Integer.parseInt(reversedValue.substring(i, i + 1));
            } else {
                flg[i] = 0;
            }
        }

        //ビット位置によって色温度リストに表示が必要な項目を抽出する.
        List<String> list = new ArrayList<>();
        List<String> listSort = new ArrayList<>();
        ArrayList tmpList = new ArrayList();

        for (int i = 0; i < flg.length; i++) {
            if (flg[i] == 1) {
                // Each set bit i picks COLOR_TEMPERATURE_OTHER_ITEM_ARRAY[i], so that array needs
                // an entry for every bit the profile may set.
                list.add(MonitorAdjustmentBean.COLOR_TEMPERATURE_OTHER_ITEM_ARRAY[i]);
            }
        }

        //抽出した項目を規定順序に並び替える.
        for (int i = 0; i < MonitorAdjustmentBean.COLOR_TEMPERATURE_OTHER_ITEM_SORT.length; i++) {
            // Items are emitted again in the order of COLOR_TEMPERATURE_OTHER_ITEM_SORT; a
            // selected item missing from that array is dropped.
            if (list.indexOf(MonitorAdjustmentBean.COLOR_TEMPERATURE_OTHER_ITEM_SORT[i]) >= 0) {
                listSort.add(MonitorAdjustmentBean.COLOR_TEMPERATURE_OTHER_ITEM_SORT[i]);
            }
        }
        listSort.addAll(tmpList);

        return listSort;
    }

    /**
     * ガンマリストを取得する.
     * モニタープロファイルより各項目の値を取得する.
     * @return String[] ガンマリスト
     */
    private String[] getGammaList() {
        // Builds gammaItem from profile items '2a' (step bits) and '3f' (extension bits). Step
        // items come first, in bit order, and extension items follow in their sort order.
        String hexProfile = getMonitorProfileDB();

        // プロファイルからガンマステップデータ「2a」と拡張データ「3f」の値を取得し
        // ステップデータ+拡張データで１つのガンマデータ表を作る.
        List<String> stepValue = convertGammaStepFlg(splitProfile(hexProfile, "2a"));
        // The extension list is appended after the step list, so extension positions start where
        // the step items end.
        List<String> exValue = convertGammaExtensionFlg(splitProfile(hexProfile, "3f"));
        List<String> listArray = new ArrayList<>();
        listArray.addAll(stepValue);
        listArray.addAll(exValue);

        // Cached in gammaItem; setMonitorValue, getReGammaSettingValue and setDialogValue rebuild
        // the list only when it is empty.
        this.gammaItem = listArray.toArray(new String[0]);
        return this.gammaItem;
    }

    /**
     * モニタープロファイルを取得する.
     * 接続しているモニタープロファイルの取得.
     * @return String モニタープロファイル
     */
    private String getMonitorProfileDB() {
        // Loads column 2 of the T_MONITOR_PROFILE row whose MONITOR column matches the target
        // monitor name and whose PROFILE_TYPE is 0; returns an empty string when no row matches.
        String strTargetMonitorName = getTargetMonitorNameDB();
        String strProfile = "";
        SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();
        String table = " SELECT    * ";
        table += " FROM " + "T_MONITOR_PROFILE" + " ";
        String where = MonitorProfile.Column.MONITOR.getColumnName();
        where += " = ? ";
        String and = " AND ";
        String andWhere = MonitorProfile.Column.PROFILE_TYPE.getColumnName();
        andWhere += " = 0 ";

        // The monitor name is bound through the '?' parameter; only the PROFILE_TYPE constant is
        // written into the SQL text.
        String sql = table + "WHERE " + where + and + andWhere;
        String[] params = { strTargetMonitorName };
        Cursor c = db.rawQuery(sql, params);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            // Only the first matching row is read; any further rows with the same name and type
            // are ignored.
            strProfile = c.getString(2);
        }
        if (c != null) {
            c.close();
        }
        // The cursor is closed before the database is closed, and both are closed before the
        // method returns.
        db.close();
        return strProfile;
    }

    /**
     * 制御対象モニタ名を取得する.
     * @return String モニタ名
     */
    private String getTargetMonitorNameDB() {
        // Reads the first T_MONITOR row whose CONTROL_TARGET column equals 3 and returns its
        // column 2, either whole or cut at the first space; returns an empty string when no row
        // matches.
        String strProfile = "";
        SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();
        String table = " SELECT    * ";
        table += " FROM " + "T_MONITOR" + " ";
        String where = ControlSetting.Column.CONTROL_TARGET.getColumnName();
        where += " = 3 ";
        String sql = table + "WHERE " + where;
        Cursor c = db.rawQuery(sql, null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            // When column 1 is 1, all of column 2 is used; otherwise only the text before the
            // first space is kept, so 'ABC 12' gives 'ABC'. In that branch the text must contain a
            // space, since indexOf returns -1 otherwise and substring throws.
            if (c.getInt(1) == 1) {
                strProfile = c.getString(2);
            } else {
                strProfile = c.getString(2);
                strProfile = strProfile.substring(0, strProfile.indexOf(" "));
            }
        }
        if (c != null) {
            c.close();
        }
        db.close();
        return strProfile;
    }

    /**
     * モニタープロファイルから指定された項目の値を取得する.
     * モニタープロファイルより各項目の値を取得する。
     * @return String 指定項目の値（HEX値）
     * @param targetFlg モニタープロファイルの取得したい項目Flg値
     * @param hexProfile モニタープロファイル
     */
    private String splitProfile(String hexProfile, String targetFlg) {

        // Walks a comma-separated list of hex tokens laid out as a flag, a length, then that many
        // data tokens. Returns the joined data of the last entry whose flag equals targetFlg, or
        // an empty string when no entry matches.
        String getValue = "";
        int i = 0;
        int j = 0;
        int dataLength = 0;
        //プロファイルから項目のFlgを取得
        List<String> listFlg = new ArrayList<>();
        //プロファイルから項目の値を取得
        List<String> listHexValue = new ArrayList<>();
        // プロファイルをカンマ毎に分割して
        String[] hexValue = hexProfile.split(",");
        String tmpHexValue = "";

        //分割された項目からFlgと値を判断（「ff」の項目では読み取り位置を進めない）
        for (int count = 0; count < hexValue.length; count += dataLength + 2) {
            // When token i is 'ff' the body is skipped and i does not move, so later iterations
            // see the same token and nothing after it is read. count still grows by the previous
            // dataLength + 2 until the loop ends.
            if (!hexValue[i].equals("ff")) {
                listFlg.add(hexValue[i]);
                // The flag token is kept, and i moves on to the length token.
                String strFlg = hexValue[i++];
                // The length token is hex. For "3b,03,a0,0f,01" the flag is "3b", the length is 3
                // and the value is "a00f01": the data tokens are joined with no separator.
                dataLength = Integer.parseInt(hexValue[i], 16);
                // The length token is a hex count of data tokens: '0a' means ten tokens follow.
                int startIndex = i + 1;

                // Data tokens are joined without commas, so '11,22' becomes '1122'; the first
                // token replaces the text left from the previous entry.
                for (j = 0; j < dataLength; j++) {
                    if (j >= 1) {
                        tmpHexValue += hexValue[startIndex + j];
                    } else {
                        tmpHexValue = hexValue[startIndex + j];
                    }
                }
                listHexValue.add(tmpHexValue);

                // i = startIndex + dataLength is the old i plus dataLength + 2, the same step
                // count takes, so the two stay equal while no 'ff' token is met. For
                // '2a,02,11,22,3b,01,05' and target '3b', i moves 0, 4, 7 and the result is '05'.
                i = startIndex + dataLength;
                // 指定のFlgと一致したら値を保持
                if (strFlg.equals(targetFlg)) {
                    getValue = tmpHexValue;
                    tmpHexValue = getValue;
                }
            }
        }
        // A later entry with the same flag overwrites an earlier match, so the last match wins.
        return getValue;
    }

    /**
     * ガンマのステップデータの値を変換する.
     * HEX値を2進数に変換し、立っているビットに対応する項目を抽出する.
     * @return List<String> 表示項目リスト
     * @param strStepValue ガンマステップデータのHEX値
     */
    private List<String> convertGammaStepFlg(String strStepValue) {
        //16進数→2進数に変換
        String tmpHexValue = strStepValue.substring(6, 8) + strStepValue.substring(4, 6) +
              strStepValue.substring(2, 4) + strStepValue.substring(0, 2);
        // The eight hex characters are reordered as four little-endian bytes, so '05000000'
        // becomes '00000005', which decodes to 5. Fewer than eight characters make substring
        // throw.
        int decodeValue = (int) (long) Long.decode("0x" + tmpHexValue);
        // The long is cast to int first, so a value with bit 31 set becomes a negative int whose
        // binary string is 32 characters long.
        String binaryValue = Integer.toBinaryString(decodeValue);
        StringBuffer sb = new StringBuffer(binaryValue);
        sb = sb.reverse();
        String reversedValue = sb.toString();

        //ビット位置によって表示が必要な項目を抽出
        int[] flg = new int[32];

        for (int i = 0; i < 32; i++) {
            // Bit 31 is forced to 0, so the top bit never selects a step item, even when the
            // binary string has 32 characters.
            if (i == 31) {
                flg[i] = 0;
            } else if (i < reversedValue.length() ) {
                flg[i] = Integer.parseInt(reversedValue.substring(i, i + 1));
            } else {
                flg[i] = 0;
            }
        }

        List<String> list = new ArrayList<>();
        for (int i = 0; i < flg.length; i++) {
            if (flg[i] == 1) {
                // With a decoded value of 5, bits 0 and 2 are set and the list holds
                // GAMMA_STEP_ITEM_ARRAY[0] then [2]; step items stay in bit order and are not
                // sorted.
                list.add(MonitorAdjustmentBean.GAMMA_STEP_ITEM_ARRAY[i]);
            }
        }

        return list;
    }

    /**
     * ガンマの拡張データの値を変換する.
     * HEX値を2進数に変換し、立っているビットに対応する項目を抽出して規定順序に並び替える.
     * @return List<String> 表示項目リスト
     * @param strExValue ガンマ拡張データのHEX値
     */
    private List<String> convertGammaExtensionFlg(String strExValue) {
        //16進数→2進数に変換
        String tmpHexValue = strExValue.substring(6, 8) + strExValue.substring(4, 6) +
                strExValue.substring(2, 4) + strExValue.substring(0, 2);
        // Same little-endian decoding as the step data, but bit 31 is not cleared here, so all 32
        // bits can select an extension item.
        int decodeValue = (int) (long) Long.decode("0x" + tmpHexValue);
        String binaryValue = Integer.toBinaryString(decodeValue);
        StringBuffer sb = new StringBuffer(binaryValue);
        sb = sb.reverse();
        String reversedValue = sb.toString();

        //ビット位置によって表示が必要な項目を抽出
        int[] flg = new int[32];

        for (int i = 0; i < 32; i++) {
            if (i < reversedValue.length() ) {
                flg[i] = Integer.parseInt(reversedValue.substring(i, i + 1));
            } else {
                flg[i] = 0;
            }
        }

        List<String> list = new ArrayList<>();
        List<String> listSort = new ArrayList<>();

        ArrayList tmpList = new ArrayList();
        for (int i = 0; i < flg.length; i++) {
            if (flg[i] == 1) {
                // Each set bit i picks GAMMA_EXTENSION_ITEM_ARRAY[i], so that array needs an entry
                // for every bit the profile may set.
                list.add(MonitorAdjustmentBean.GAMMA_EXTENSION_ITEM_ARRAY[i]);
            }
        }

        // The picked items are emitted again in GAMMA_EXTENSION_ITEM_SORT order; picked items
        // missing from that array are dropped.
        for (int i = 0; i < MonitorAdjustmentBean.GAMMA_EXTENSION_ITEM_SORT.length; i++) {
            if (list.indexOf(MonitorAdjustmentBean.GAMMA_EXTENSION_ITEM_SORT[i]) >= 0) {
                listSort.add(MonitorAdjustmentBean.GAMMA_EXTENSION_ITEM_SORT[i]);
            }
        }
        listSort.addAll(tmpList);

        return listSort;
    }

    /**
     * モニタの現在値の表示.
     */
    private void setMonitorValue() {

        // Fills each value label from monitorValueMap and colours it from btnFlg. Numeric items
        // are converted with monitorMaxFixMap, list items go through MonitorAdjustmentBean, and
        // gamma goes through gammaItem. Each key read here must exist in every map it is read
        // from.
        textBrightness =(TextView)findViewById(R.id.text_bright_val);
        // 明るさ
        // FS2735では明るさ専用の変換を行う
        if("FS2735".equals(mobileApplication.getAppDeviceManager().
                                 getMainDevice(DeviceManager.TARGET_COLOR_MODE).getProductName())) {
            // One model name selects a brightness-specific conversion. getMainDevice must return a
            // device here, because its product name is read without a null check.
            textBrightness.setText
                    (
                            Integer.toString(AppUtils.convertMonitorValueVH399Brightness
                                    (
                                            monitorValueMap.get("BRIGHTNESS").intValue(),
                                            100,
                                            monitorMaxFixMap.get("BRIGHTNESS").intValue()
                                    )
                            )
                    );
        }
        else
        {
            // Other models use the generic conversion with the raw value, 100 and the item's
            // maximum.
            textBrightness.setText
                    (
                            Integer.toString(AppUtils.convertMonitorValue
                                    (
                                         monitorValueMap.get("BRIGHTNESS").intValue(),
                                         100,
                                         monitorMaxFixMap.get("BRIGHTNESS").intValue()
                                    )
                            )
                    );
        }


        // btnFlg is indexed by the position getColorModeButtonItem returns for each key. A value
        // of 1 shows the item in white and anything else in grey; the same rule applies to every
        // item below.
        if (btnFlg[MonitorAdjustmentBean.getColorModeButtonItem("BRIGHTNESS")] == 1) {
            textBrightness.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_FFFFFF_100));
        } else {
            textBrightness.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_808080_100));
        }

        // コントラスト
        textContrast = (TextView)findViewById(R.id.text_contrast_val);
        // Contrast uses the same generic conversion with 100 and its own maximum.
        textContrast.setText(
                Integer.toString(AppUtils.convertMonitorValue(
                                     monitorValueMap.get("CONTRAST").intValue(),
                                     100,
                                     monitorMaxFixMap.get("CONTRAST").intValue()
                                )
                ));
        if (btnFlg[MonitorAdjustmentBean.getColorModeButtonItem("CONTRAST")] == 1) {
            textContrast.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_FFFFFF_100));
        } else {
            textContrast.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_808080_100));
        }

        // 色温度
        textColorTemperature = (TextView)findViewById(R.id.text_temperature_val);
        //データをテキスト項目にセットを求む
        textColorTemperature.setText(MonitorAdjustmentBean.getColorTemperatureValue(
                                monitorValueMap.get("COLOR_TEMPERATURE").intValue()));
        // The colour temperature text comes from MonitorAdjustmentBean.getColorTemperatureValue
        // applied to the raw stored value, not from colorTemperatureItem.
        if (btnFlg[MonitorAdjustmentBean.getColorModeButtonItem("COLOR_TEMPERATURE")] == 1) {
            textColorTemperature.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_FFFFFF_100));
        } else {
            textColorTemperature.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_808080_100));
        }

        // Smart Resolution
        textSmartResolution = (TextView)findViewById(R.id.text_smart_resolution_val);
        // データをテキスト項目にセットを求む
        textSmartResolution.setText(
                MonitorAdjustmentBean.getSmartResolutionValue(
                                       (monitorValueMap.get("SMART_RESOLUTION").intValue())));
        // Smart Resolution shows the bean's text for the stored value, coloured by its own flag.
        if (btnFlg[MonitorAdjustmentBean.getColorModeButtonItem("SMART_RESOLUTION")] == 1) {
            textSmartResolution.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_FFFFFF_100));
        } else {
            textSmartResolution.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_808080_100));
        }

        //Smart Insight
        textSmartInsight = (TextView)findViewById(R.id.text_smart_insight_val);
        // データをテキスト項目にセットを求む
        textSmartInsight.setText(MonitorAdjustmentBean.getSmartInsightValue(
                                         monitorValueMap.get("SMART_INSIGHT").intValue()));
        if (btnFlg[MonitorAdjustmentBean.getColorModeButtonItem("SMART_INSIGHT")] == 1) {
            textSmartInsight.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_FFFFFF_100));
        } else {
            textSmartInsight.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_808080_100));
        }

        // Saturation Enhancer
        Button saturationEnhancerButton = (Button)findViewById(R.id.button_saturation_enhancer);
        ProgressBar saturationEnhancerProgress = (ProgressBar)findViewById(R.id.progress_saturation_enhancer);
        ImageView saturationEnhancerImage = (ImageView)findViewById(R.id.image_icon_saturation_enhancer);
        // The profile flag '5d' is decoded and rendered in binary so the check below can compare
        // it with '1': '01' decodes to 1 and gives '1', while '03' gives '11' and does not match.
        String saturationEnhancerFlg = Integer.toBinaryString
                                (
                                        Integer.decode("0x" + getSaturationEnhancerUseFlg())
                                );
        textSaturationEnhancer = (TextView)findViewById(R.id.text_saturation_enhancer_val);
        // The stored value is shown first and replaced below when the row is disabled.
        textSaturationEnhancer.setText
        (
                MonitorAdjustmentBean.getSaturationEnhancerValue
                (
                        (monitorValueMap.get
                                (

                                        "SATURATION_ENHANCER").intValue()
                        )
                )
        );
        // The row is greyed, reset to the text for 0 and disabled only when Smart Insight is 0 and
        // the profile flag is exactly 1; in every other case btnFlg decides.
        if(monitorValueMap.get("SMART_INSIGHT").intValue() == 0
           && saturationEnhancerFlg.equals("1"))
        {
            textSaturationEnhancer.setTextColor
            (
                    ContextCompat.getColor
                    (
                            this,
                            R.color.clr_MonitorAdjustmentActivity_808080_100
                    )
            );
            textSaturationEnhancer.setText(MonitorAdjustmentBean.getSaturationEnhancerValue(0));
            saturationEnhancerButton.setEnabled(false);
            saturationEnhancerProgress.setProgress(0);
            saturationEnhancerImage.setEnabled(false);
        }
        else
        {
            // In that case a flag of exactly 1 enables the row in white, and any other value greys
            // and disables it.
            if(btnFlg[MonitorAdjustmentBean.getColorModeButtonItem
                      (

                              "SATURATION_ENHANCER")] == 1)
            {
                textSaturationEnhancer.setTextColor
                (
                        ContextCompat.getColor
                        (
                                this,
                                R.color.clr_MonitorAdjustmentActivity_FFFFFF_100
                        )
                );
                saturationEnhancerButton.setEnabled(true);
                saturationEnhancerProgress.setProgress(100);
                saturationEnhancerImage.setEnabled(true);
            }
            else
            {
                textSaturationEnhancer.setTextColor
                (
                        ContextCompat.getColor
                        (
                                this,
                                R.color.clr_MonitorAdjustmentActivity_808080_100
                        )
                );
                // This branch disables the button and the bar but leaves the icon's enabled state
                // as initButton set it.
                saturationEnhancerButton.setEnabled(false);
                saturationEnhancerProgress.setProgress(0);
            }
        }

        // Gamma
        textGamma = (TextView)findViewById(R.id.text_gamma_val);
        //データをテキスト項目にセットを求む
        String strGammaValue = "";

        //要素数が０でないなら、ガンマリストから再取得せず
        String[] gammaValueArray = this.gammaItem;
        // The stored GAMMA value is used directly as the list position, unlike the read in
        // getReGammaSettingValue, which maps the raw reply first. The value must be smaller than
        // the list length.
        if(gammaValueArray.length != 0){
            strGammaValue  = gammaValueArray[monitorValueMap.get("GAMMA").intValue()];
        }else{
            // An empty cache is rebuilt from the profile before indexing.
            gammaValueArray = getGammaList();
            strGammaValue = gammaValueArray[monitorValueMap.get("GAMMA").intValue()];
        }
        textGamma.setText(strGammaValue);

        if (btnFlg[MonitorAdjustmentBean.getColorModeButtonItem("GAMMA")] == 1) {
            textGamma.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_FFFFFF_100));
        } else {
            textGamma.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_808080_100));
        }

        // 色相
        textHue = (TextView)findViewById(R.id.text_hue_val);
        // データをテキスト項目にセットを求む
        textHue.setText
        (
                Integer.toString
                (
                        AppUtils.convertDisplayValueForHueOrSaturation
                        (
                                AppUtils.convertMonitorValue
                                (
                                        monitorValueMap.get("HUE").intValue(),
                                        200,
                                        monitorMaxFixMap.get("HUE").intValue()

                                )
                        )
                )
        );
        // Hue is converted with 200 and its maximum, then passed through
        // convertDisplayValueForHueOrSaturation; saturation below uses the same two steps.
        if (btnFlg[MonitorAdjustmentBean.getColorModeButtonItem("HUE")] == 1) {
            textHue.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_FFFFFF_100));
        } else {
            textHue.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_808080_100));
        }

        // Saturation
        textSaturation = (TextView)findViewById(R.id.text_saturation_val);
        //データをテキスト項目にセットを求む
        textSaturation.setText
        (
                Integer.toString
                (
                        AppUtils.convertDisplayValueForHueOrSaturation
                        (
                                AppUtils.convertMonitorValue
                                (
                                       monitorValueMap.get("SATURATION").intValue(),
                                       200,
                                       monitorMaxFixMap.get("SATURATION").intValue()
                                  )
                        )
                )
        );

        if (btnFlg[MonitorAdjustmentBean.getColorModeButtonItem("SATURATION")] == 1) {
            textSaturation.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_FFFFFF_100));
        } else {
            textSaturation.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_808080_100));
        }

        // RGB Gain R/G/B
        textRgbGainR = (TextView)findViewById(R.id.text_rgb_gain_r);
        textRgbGainG = (TextView)findViewById(R.id.text_rgb_gain_g);
        textRgbGainB = (TextView)findViewById(R.id.text_rgb_gain_b);
        // データをテキスト項目にセットを求む
        textRgbGainR.setText(
                Integer.toString(AppUtils.convertMonitorValue(
                                        monitorValueMap.get("RGB_GAIN_R").intValue(),
                                        100,
                                        monitorMaxFixMap.get("RGB_GAIN_R").intValue()
                                 )
                ));

        textRgbGainG.setText(
                Integer.toString(AppUtils.convertMonitorValue(
                                       monitorValueMap.get("RGB_GAIN_G").intValue(),
                                       100,
                                       monitorMaxFixMap.get("RGB_GAIN_G").intValue()
                                 )
                ));

        textRgbGainB.setText(
                Integer.toString(AppUtils.convertMonitorValue(
                                       monitorValueMap.get("RGB_GAIN_B").intValue(),
                                       100,
                                       monitorMaxFixMap.get("RGB_GAIN_B").intValue()
                                 )
                ));

        // One flag, RGB_GAIN_R, colours all three gain labels, in line with how initButton enables
        // the three buttons together.
        if (btnFlg[MonitorAdjustmentBean.getColorModeButtonItem("RGB_GAIN_R")] == 1) {
            textRgbGainR.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_FFFFFF_100));
            textRgbGainG.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_FFFFFF_100));
            textRgbGainB.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_FFFFFF_100));
        } else {
            textRgbGainR.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_808080_100));
            textRgbGainG.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_808080_100));
            textRgbGainB.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_808080_100));
        }

        // Black Level
        textBlackLevel = (TextView)findViewById(R.id.text_black_level_val);
        // データをテキスト項目にセットを求む
        textBlackLevel.setText
        (
                Integer.toString
                (
                        AppUtils.convertMonitorValue
                        (
                                monitorValueMap.get("BLACK_LEVEL").intValue(),
                                100,
                                monitorMaxFixMap.get("BLACK_LEVEL").intValue()

                        )
                )
        );
        // Black level uses the generic conversion with 100 and its own maximum.
        if (btnFlg[MonitorAdjustmentBean.getColorModeButtonItem("BLACK_LEVEL")] == 1) {
            textBlackLevel.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_FFFFFF_100));
        } else {
            textBlackLevel.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_808080_100));
        }

        // Blur Reduction
        textBlurReduction = (TextView)findViewById(R.id.text_blur_reduction_val);
        // データをテキスト項目にセットを求む
        textBlurReduction.setText(MonitorAdjustmentBean.getBlurReductionValue(
                                          monitorValueMap.get("BLUR_REDUCTION").intValue()));
        // The blur reduction, contrast enhancer and overdrive labels take the bean's text for each
        // stored value.
        if (btnFlg[MonitorAdjustmentBean.getColorModeButtonItem("BLUR_REDUCTION")] == 1) {
            textBlurReduction.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_FFFFFF_100));
        } else {
            textBlurReduction.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_808080_100));
        }

        //Contrast Enhancer
        textContrastEnhancer = (TextView)findViewById(R.id.text_contrast_enhancer_val);
        // データをテキスト項目にセットを求む
        textContrastEnhancer.setText(MonitorAdjustmentBean.getContrastEnhancerValue(
                monitorValueMap.get("CONTRAST_ENHANCER").intValue()));
        if (btnFlg[MonitorAdjustmentBean.getColorModeButtonItem("CONTRAST_ENHANCER")] == 1) {
            textContrastEnhancer.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_FFFFFF_100));
        } else {
            textContrastEnhancer.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_808080_100));
        }

        //Overdrive
        textOverdrive = (TextView)findViewById(R.id.text_overdrive_val);
        // データをテキスト項目にセットを求む
        textOverdrive.setText(MonitorAdjustmentBean.getOverdriveValue(
                                      monitorValueMap.get("OVERDRIVE").intValue()));
        if (btnFlg[MonitorAdjustmentBean.getColorModeButtonItem("OVERDRIVE")] == 1) {
            textOverdrive.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_FFFFFF_100));
        } else {
            textOverdrive.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_808080_100));
        }
    }

    /**
     * タイムアウトタイマーセット
     **/
    private synchronized void doTimer() {
        // Starts the 15 s read timeout unless one is already running. Both flags are raised even
        // when an existing thread is kept, and the getters call this only while both flags are
        // false.
        this.isPushCheck = this.isTimerCheck = true;
        if (handlerThread == null) {
            handlerThread = new HandlerThread("timeout");
            handlerThread.start();
            // The thread is captured in a final local, so the runnable quits the thread it was
            // posted on even after callbacks have set the field to null.
            final HandlerThread timerThread = handlerThread;
            Handler h = new Handler(handlerThread.getLooper());
            // If this runnable runs after a callback has cleared isTimerCheck, it only quits its
            // thread and resets the field.
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    timerThread.quit();

                    // 継続不可の場合は Runnable を動作させない
                    if(!canContinue()) {
                        return;
                    }

                    // If the flag is still set after 15 s, no reply has arrived: the buttons are
                    // unlocked, both flags cleared and the BLE error alert shown. The progress
                    // dialog is not dismissed here.
                    if (isTimerCheck) {
                        setClickable(true);
                        isPushCheck = isTimerCheck = false;
                        mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_error);
                    }
                    // The field is reset after the check, so the next read can create a new timer
                    // thread.
                    handlerThread = null;
                }
            }, 15000);
        }
    }

    /**
     * プログレスダイアログ表示タイムアウトタイマーセット
     **/
    private void doCompleateTimer() {
        // Timeout for Done. It raises isTimerCheck and, if no save callback clears it within 15 s,
        // dismisses the progress dialog and finishes the screen. Each call starts its own thread
        // and does not touch handlerThread.
        this.isTimerCheck = true;
        final HandlerThread thread = new HandlerThread("timeout");
        thread.start();
        Handler h = new Handler(thread.getLooper());
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                thread.quit();

                // 継続不可の場合は Runnable を動作させない
                if(!canContinue()) {
                    return;
                }

                // The save callbacks clear isTimerCheck, so this branch runs only when none of
                // them answered in time.
                if (isTimerCheck) {
                    dialog.dismiss();
                    mobileApplication.monitorAdjustmentBackFlg(true);
                    // The back flag is set on the application before finishing, in the same way as
                    // the callback exits.
                    finish();
                }
            }
        }, 15000);
    }

    /**
     * 輝度値を取得して表示する
     *
     * @param pushControlButtonFlg true:スライドバーを表示、false:続けてコントラスト値を取得
     **/
    @SuppressWarnings("Convert2Lambda")
    private void getReBrightnessSettingValue(final boolean pushControlButtonFlg) {
        // Reads brightness from the colour-mode devices. With the push flag the reply opens a
        // slider dialog; without it the reply continues the chain to contrast. The maximum is read
        // before the request and captured by the callbacks.
        int monitor_max = MonitorAdjustmentActivity.this.monitorMaxFixMap.get("BRIGHTNESS");
        final short page = MonitorAdjustmentBean.getPageID("BRIGHTNESS");
        final short usage = MonitorAdjustmentBean.getUsageID("BRIGHTNESS");

        // The timeout starts only when neither flag is raised, so in a chain the later reads start
        // no timer while isPushCheck stays raised from the first.
        if (!isTimerCheck && !isPushCheck) {
            doTimer();
        }
        // The request is asynchronous, and its callbacks may run off the main thread, which is why
        // all UI work below is posted with runOnUiThread.
        mobileApplication.getAppDeviceManager().getDeviceDataModeSync(DeviceManager.TARGET_COLOR_MODE, page, usage, new DeviceCallbackImpl(this) {
            @Override
            public void onGetCompletedImpl(DeviceEvent e) {
                // The error and the value are copied before posting, so the Runnable uses this
                // reply's data.
                final BLEError error = e.getResponse().getError();
                final int modeValue = e.getResponse().getValue();
                // The field is copied to a local before the null test, so the interrupt cannot hit
                // a null set by another callback in between. Clearing isTimerCheck keeps the
                // timeout runnable from alerting.
                HandlerThread timerThread = handlerThread;
                if (timerThread != null) {
                    isTimerCheck = false;
                    timerThread.interrupt();
                    handlerThread = null;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (error == null) {
                            // The label is rewritten only when the brightness flag is exactly 1.
                            if (btnFlg[MonitorAdjustmentBean.getColorModeButtonItem("BRIGHTNESS")] == 1) {
                                TextView brightMonitor = (TextView) findViewById(R.id.text_bright_val);
                                // The same model check as in setMonitorValue picks the brightness
                                // conversion, so both paths show the same number for the same raw
                                // value.
                                if ("FS2735".equals(mobileApplication.getAppDeviceManager().getMainDevice(DeviceManager.TARGET_COLOR_MODE).getProductName())) {
                                    brightMonitor.setText(String.valueOf(AppUtils.convertMonitorValueVH399Brightness(modeValue, 100, monitor_max)));
                                } else {
                                    brightMonitor.setText(String.valueOf(AppUtils.convertMonitorValue(modeValue, 100, monitor_max)));
                                }
                                brightMonitor.setTextColor(ContextCompat.getColor(MonitorAdjustmentActivity.this, R.color.clr_TargetMonitorActivity_FFFFFF_100));
                            }
                            /** 輝度値スライドバー表示*/
                            if (pushControlButtonFlg) {
                                // The slider's onDismiss callback unlocks the buttons that the
                                // click handler locked.
                                VerticalSeekBarDialog seekBarDialog = VerticalSeekBarDialog.newInstance(new DialogCallback() {
                                    @Override
                                    public void onDismiss() {
                                        setClickable(true);
                                    }
                                });
                                // The slider receives the raw reply value and the maximum, not the
                                // converted label number, together with the BRIGHTNESS key.
                                seekBarDialog.setMonitorValue(modeValue);
                                seekBarDialog.setPressButton("BRIGHTNESS");
                                seekBarDialog.setMonitorMax(monitor_max);
                                seekBarDialog.show(getSupportFragmentManager(), "tag");
                            }
                            else{
                                // The next read is requested from inside the UI Runnable, so each
                                // chained request starts only after the previous reply has updated
                                // its label.
                                getReContrastSettingValue(false);
                            }

                        } else {
                            // An error in the reply stops the chain: the progress dialog, if any,
                            // is closed and the error shown. After a button press, unlocking is
                            // left to onAllCompletedImpl.
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            mobileApplication.showBLEErrorAlert(MonitorAdjustmentActivity.this, error);
                        }

                    }
                });
            }

            @Override
            public void onBLEErrorImpl(DeviceEvent e) {
                // A BLE error closes the progress dialog, stops the timeout and shows the error;
                // the chain does not continue.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        // Same stop sequence as on success: clear isTimerCheck, interrupt the
                        // thread, drop the field.
                        HandlerThread timerThread = handlerThread;
                        if (timerThread != null) {
                            isTimerCheck = false;
                            timerThread.interrupt();
                            handlerThread = null;
                        }
                        mobileApplication.showBLEErrorAlert(MonitorAdjustmentActivity.this, e.getResponse().getError());
                    }
                });
            }

            @Override
            public void onModeSyncErrorImpl(DeviceEvent e) {
                // A mode sync error gets the same cleanup but shows the generic adjust error
                // message.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        HandlerThread timerThread = handlerThread;
                        if (timerThread != null) {
                            isTimerCheck = false;
                            timerThread.interrupt();
                            handlerThread = null;
                        }
                        mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_adjust_error);

                    }
                });
            }

            @Override
            public void onAllCompletedImpl(DeviceCompletedEvent e) {
                // The completion callback acts only on errors. After a button press it unlocks the
                // buttons, since no dialog will open to do it; in a chain it closes the progress
                // dialog.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(pushControlButtonFlg) {
                            if (e.isError()) {
                                setClickable(true);
                            }
                        }
                        else {
                            if(e.isError()) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * コントラスト値を取得して表示する
     *
     * @param pushControlButtonFlg true:スライドバーを表示、false:続けて色温度を取得
     **/
    private void getReContrastSettingValue(final boolean pushControlButtonFlg) {
        // Reads contrast like brightness, without the model-specific conversion; without the push
        // flag the reply continues to colour temperature with mode 1.
        int monitor_max = MonitorAdjustmentActivity.this.monitorMaxFixMap.get("CONTRAST");
        final short page = MonitorAdjustmentBean.getPageID("CONTRAST");
        final short usage = MonitorAdjustmentBean.getUsageID("CONTRAST");

        // Inside a chain isPushCheck is normally still raised by the first read, so no new timer
        // starts here.
        if (!isTimerCheck && !isPushCheck) {
            doTimer();
        }
        mobileApplication.getAppDeviceManager().getDeviceDataModeSync(DeviceManager.TARGET_COLOR_MODE, page, usage, new DeviceCallbackImpl(this) {
            @Override
            public void onGetCompletedImpl(DeviceEvent e) {
                final BLEError error = e.getResponse().getError();
                final int modeValue = e.getResponse().getValue();
                // The timeout is stopped before the UI post, so the 15 s runnable sees
                // isTimerCheck false as early as possible.
                HandlerThread timerThread = handlerThread;
                if (timerThread != null) {
                    isTimerCheck = false;
                    timerThread.interrupt();
                    handlerThread = null;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (error == null) {
                            // Only a contrast flag of exactly 1 rewrites the label.
                            if (btnFlg[MonitorAdjustmentBean.getColorModeButtonItem("CONTRAST")] == 1) {
                                TextView contrastMonitor = (TextView) findViewById(R.id.text_contrast_val);
                                contrastMonitor.setText(String.valueOf(AppUtils.convertMonitorValue(modeValue, 100, monitor_max)));
                                contrastMonitor.setTextColor(ContextCompat.getColor(MonitorAdjustmentActivity.this, R.color.clr_TargetMonitorActivity_FFFFFF_100));
                            }
                            // The slider gets the raw value and the contrast maximum; its
                            // onDismiss unlocks the buttons.
                            if (pushControlButtonFlg) {
                                VerticalSeekBarDialog seekBarDialog = VerticalSeekBarDialog.newInstance(new DialogCallback() {
                                    @Override
                                    public void onDismiss() {
                                        setClickable(true);
                                    }
                                });
                                seekBarDialog.setMonitorValue(modeValue);
                                seekBarDialog.setPressButton("CONTRAST");
                                seekBarDialog.setMonitorMax(monitor_max);
                                seekBarDialog.show(getSupportFragmentManager(), "tag");
                            }
                            else {
                                // Mode 1 tells the colour temperature getter to continue to Smart
                                // Resolution instead of opening its dialog.
                                getReColorTemperatureSettingValue(1);
                            }

                        } else {
                            // A reply error ends the chain here and closes the progress dialog.
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            mobileApplication.showBLEErrorAlert(MonitorAdjustmentActivity.this, error);
                        }

                    }
                });
            }

            @Override
            public void onBLEErrorImpl(DeviceEvent e) {
                // BLE and mode sync errors end the read the same way as in the brightness getter.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        HandlerThread timerThread = handlerThread;
                        if (timerThread != null) {
                            isTimerCheck = false;
                            timerThread.interrupt();
                            handlerThread = null;
                        }
                        mobileApplication.showBLEErrorAlert(MonitorAdjustmentActivity.this, e.getResponse().getError());
                    }
                });
            }

            @Override
            public void onModeSyncErrorImpl(DeviceEvent e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        HandlerThread timerThread = handlerThread;
                        if (timerThread != null) {
                            isTimerCheck = false;
                            timerThread.interrupt();
                            handlerThread = null;
                        }
                        mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_adjust_error);
                    }
                });
            }

            @Override
            public void onAllCompletedImpl(DeviceCompletedEvent e) {
                // Only errors are acted on: the buttons are unlocked after a press, and the
                // progress dialog is closed in a chain.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(pushControlButtonFlg) {
                            if (e.isError()) {
                                setClickable(true);
                            }
                        }
                        else {
                            if (e.isError()) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * 色温度を取得して表示する
     *
     * @param temperatureflg 0:色温度選択ダイアログを表示、1:続けて SmartResolution 値を取得
     **/
    private void getReColorTemperatureSettingValue(final int temperatureflg) {
        // Reads the colour temperature. Mode 0 opens a list dialog built from
        // colorTemperatureItem, and mode 1 continues the chain to Smart Resolution. Any other
        // mode, such as 3 from getDialogCancel, only refreshes the label.
        final short page = MonitorAdjustmentBean.getPageID("COLOR_TEMPERATURE");
        final short usage = MonitorAdjustmentBean.getUsageID("COLOR_TEMPERATURE");

        // This getter has no mode that skips the timer, so a mode 3 read after a cancel may also
        // start one.
        if (!isTimerCheck && !isPushCheck) {
            doTimer();
        }
        // The parameter is copied to a final local so the anonymous callbacks can capture it.
        final int pushControlButtonFlg = temperatureflg;
        mobileApplication.getAppDeviceManager().getDeviceDataModeSync(DeviceManager.TARGET_COLOR_MODE, page, usage, new DeviceCallbackImpl(this) {
            @Override
            public void onGetCompletedImpl(DeviceEvent e) {
                final BLEError error = e.getResponse().getError();
                final int modeValue = e.getResponse().getValue();
                e.getResponse().getData();

                // The timeout is stopped before the UI work, as in the other getters.
                HandlerThread timerThread = handlerThread;
                if (timerThread != null) {
                    isTimerCheck = false;
                    timerThread.interrupt();
                    handlerThread = null;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (error == null) {
                            // The label uses the bean's text for the raw reply. Unlike the other
                            // getters, this one leaves the label's colour unchanged.
                            if (btnFlg[MonitorAdjustmentBean.getColorModeButtonItem("COLOR_TEMPERATURE")] == 1) {
                                TextView colorTemperature = (TextView) findViewById(R.id.text_temperature_val);
                                colorTemperature.setText(MonitorAdjustmentBean.getColorTemperatureValue(modeValue));
                            }

                            // Mode 0 is the button path; which list is shown depends on userFlg,
                            // which setColorTemperatureUserFlg reads asynchronously.
                            if (pushControlButtonFlg == 0) {

                                // The list dialog's onDismiss unlocks the buttons.
                                ColorAdjustmentDialog temperatureList = ColorAdjustmentDialog.newInstance(new DialogCallback() {
                                    @Override
                                    public void onDismiss() {
                                        setClickable(true);
                                    }
                                });

                                temperatureList.setPressButton("COLOR_TEMPERATURE");

                                // With userFlg 1 the full list is shown; otherwise
                                // temperatureListremoveUser drops its first entry. Either way the
                                // cached list is used while it is non-empty and rebuilt from the
                                // profile otherwise.
                                if (userFlg == 1) {
                                    //ユーザー登録あり
                                    if (MonitorAdjustmentActivity.this.colorTemperatureItem.length != 0) {
                                        temperatureList.setRowItem(colorTemperatureItem);
                                    }
                                    else {
                                        temperatureList.setRowItem(getColorTemperatureList());
                                    }
                                    // The initial row comes from colorTemperatureIndex, whose
                                    // offsets depend on the same userFlg that chose the list here.
                                    temperatureList.setFirstIndex(colorTemperatureIndex(modeValue));
                                }
                                else {
                                    //ユーザー登録無し
                                    if (colorTemperatureItem.length != 0) {
                                        // Without the user row, the same cached-or-rebuilt list is
                                        // used with its first entry removed.
                                        temperatureList.setRowItem(temperatureListremoveUser(colorTemperatureItem));
                                    }
                                    else {
                                        temperatureList.setRowItem(temperatureListremoveUser(getColorTemperatureList()));
                                    }
                                    temperatureList.setFirstIndex(colorTemperatureIndex(modeValue));
                                }

                                // userFlg is handed to the dialog together with the list it
                                // matches.
                                temperatureList.setColorTemperatureUserFlg(userFlg);
                                temperatureList.show(getSupportFragmentManager(), "tag");
                            }
                            else if (pushControlButtonFlg == 1) {
                                // Mode 1 continues the chain with the Smart Resolution read.
                                getReSmartResolutionSettingValue(false);
                            }

                        } else {
                            // A reply error closes the progress dialog and shows the error; no
                            // further read starts.
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            mobileApplication.showBLEErrorAlert(MonitorAdjustmentActivity.this, error);
                        }

                    }
                });
            }

            @Override
            public void onBLEErrorImpl(DeviceEvent e) {
                // A BLE error stops the timer and closes the progress dialog whatever the mode.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        HandlerThread timerThread = handlerThread;
                        if (timerThread != null) {
                            isTimerCheck = false;
                            timerThread.interrupt();
                            handlerThread = null;
                        }
                        mobileApplication.showBLEErrorAlert(MonitorAdjustmentActivity.this, e.getResponse().getError());
                    }
                });
            }

            @Override
            public void onModeSyncErrorImpl(DeviceEvent e) {
                // A mode sync error does the same but shows the adjust error message.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        HandlerThread timerThread = handlerThread;
                        if (timerThread != null) {
                            isTimerCheck = false;
                            timerThread.interrupt();
                            handlerThread = null;
                        }
                        mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_adjust_error);
                    }
                });
            }

            @Override
            public void onAllCompletedImpl(DeviceCompletedEvent e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Errors in mode 0 unlock the buttons and errors in mode 1 close the
                        // progress dialog; other modes do nothing on completion.
                        if (pushControlButtonFlg == 0) {
                            if (e.isError()) {
                                setClickable(true);
                            }
                        }
                        else if (pushControlButtonFlg == 1) {
                            if (e.isError()) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * 色温度のユーザーモードセット
     **/
    private void setColorTemperatureUserFlg() {
        // Requests the value at a fixed page and usage, and stores it in userFlg on the UI thread
        // when the reply has no error. No timeout is started, and failures are handled by the base
        // class callbacks.
        final short page = -255;
        final short usage = 62;
        mobileApplication.getAppDeviceManager().getDeviceDataModeSync(DeviceManager.TARGET_COLOR_MODE, page, usage, new DeviceCallbackImpl(this) {
            @Override
            public void onGetCompletedImpl(DeviceEvent e) {
                final BLEError error = e.getResponse().getError();
                final int modeValue = e.getResponse().getValue();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // On an error userFlg keeps its previous value, 0 at first, so the list
                        // without the user row is used.
                        if (error == null) {
                            userFlg = modeValue;
                        }
                    }
                });
            }

            @Override
            public void onBLEErrorImpl(DeviceEvent e) {
                super.onBLEErrorImpl(e);
            }

            @Override
            public void onModeSyncErrorImpl(DeviceEvent e) {
                super.onModeSyncErrorImpl(e);
            }
        });
    }

    /** 色温度indexを返す */
    private int colorTemperatureIndex(int tm) {
        // Maps a colour temperature reading to its row in the list built by
        // getColorTemperatureList. -3 maps to row 0, 0 maps to row 1 with the user row or row 0
        // without it, and a numeric temperature maps to its position after the leading rows. A
        // value not on the step grid maps to 0.
        int index = 0;
        int p = 0;

        switch (tm) {
            // The two special values are handled first, so -3 and 0 never reach the range walk.
            case -3:
                index = 0;
                break;
            case 0:
                index = userFlg == 1 ? 1 : 0;
                break;
            default:
            {
                // Numbers are counted from row 2 when the user row is present and from row 1
                // otherwise. With range 3000 to 3200 and step 100, 3100 maps to row 3 with the
                // user row and to row 2 without it. temperatureSettingValue must already be set.
                if (userFlg == 1)
                    p = 2;                            //ユーザー登録の項目付加
                else
                    p = 1;

                // 範囲内の設定値を刻みごとに走査し、一致した位置を index とする
                for (int number = temperatureSettingValue[0]; number <= temperatureSettingValue[1]; number += temperatureSettingValue[2], p++) {
                    // p advances together with number, so the first matching step gives the row
                    // and the loop stops.
                    if (number == tm) {
                        index = p;
                        break;
                    }
                }
            }
            break;
        }

        return index;
    }

    /**
     * スマートレゾリューション設定値取得
     */
    private void getReSmartResolutionSettingValue(boolean pushControlButtonFlg) {

        // Reads Smart Resolution; with the push flag the reply opens a list dialog, otherwise the
        // chain continues to Smart Insight.
        final short pageId = MonitorAdjustmentBean.getPageID("SMART_RESOLUTION");
        final short usageId = MonitorAdjustmentBean.getUsageID("SMART_RESOLUTION");

        if (!isTimerCheck && !isPushCheck) {
            doTimer();
        }

        // The request uses the same colour-mode target and callback structure as every other
        // getter here.
        mobileApplication.getAppDeviceManager().getDeviceDataModeSync(DeviceManager.TARGET_COLOR_MODE, pageId, usageId,
                new DeviceCallbackImpl(this) {

                    @Override
                    public void onGetCompletedImpl(DeviceEvent event) {
                        final BLEError err = event.getResponse().getError();
                        final int smartResolutionOnOff = event.getResponse().getValue();
                        HandlerThread timerThread = handlerThread;
                        if (timerThread != null) {
                            isTimerCheck = false;
                            timerThread.interrupt();
                            handlerThread = null;
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (err == null) {
                                    // The label and its white colour are updated only for a flag
                                    // of exactly 1.
                                    if (btnFlg[MonitorAdjustmentBean.getColorModeButtonItem("SMART_RESOLUTION")] == 1) {
                                        TextView smartResolutionValText = (TextView) findViewById(R.id.text_smart_resolution_val);
                                        smartResolutionValText.setText(MonitorAdjustmentBean.getSmartResolutionValue(smartResolutionOnOff));
                                        smartResolutionValText.setTextColor(ContextCompat.getColor(MonitorAdjustmentActivity.this, R.color.clr_TargetMonitorActivity_FFFFFF_100));
                                    }

                                    // The parameter is not declared final but is never reassigned,
                                    // so the anonymous classes can still capture it.
                                    if (pushControlButtonFlg) {
                                        ColorAdjustmentDialog colorAdjustmentDialog = ColorAdjustmentDialog.newInstance(new DialogCallback() {
                                            @Override
                                            public void onDismiss() {
                                                setClickable(true);
                                            }
                                        });
                                        colorAdjustmentDialog.setPressButton("SMART_RESOLUTION");
                                        // Rows come from the fixed SMART_RESOLUTION_ITEM_ARRAY,
                                        // and the reply value is used directly as the selected
                                        // row.
                                        colorAdjustmentDialog.setRowItem(MonitorAdjustmentBean.SMART_RESOLUTION_ITEM_ARRAY);
                                        colorAdjustmentDialog.setFirstIndex(smartResolutionOnOff);
                                        colorAdjustmentDialog.show(getSupportFragmentManager(), "tag");
                                    } else {
                                        // false continues the chain with Smart Insight.
                                        getReSmartInsightSettingValue(false);
                                    }
                                } else {
                                    // A reply error ends the chain and closes the progress dialog.
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    mobileApplication.showBLEErrorAlert(MonitorAdjustmentActivity.this, err);
                                }
                            }
                        });
                    }

                    @Override
                    public void onBLEErrorImpl(DeviceEvent event) {
                        // A BLE error closes the dialog, stops the timer and shows the error.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }

                                HandlerThread timerThread = handlerThread;
                                if (timerThread != null) {
                                    isTimerCheck = false;
                                    timerThread.interrupt();
                                    handlerThread = null;
                                }

                                mobileApplication.showBLEErrorAlert(MonitorAdjustmentActivity.this, event.getResponse().getError());
                            }
                        });
                    }

                    @Override
                    public void onModeSyncErrorImpl(DeviceEvent event) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }

                                HandlerThread timerThread = handlerThread;
                                if (timerThread != null) {
                                    isTimerCheck = false;
                                    timerThread.interrupt();
                                    handlerThread = null;
                                }

                                mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_adjust_error);
                            }
                        });
                    }

                    @Override
                    public void onAllCompletedImpl(DeviceCompletedEvent event) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // On completion only errors matter: the buttons are unlocked after
                                // a press, and the dialog is closed in a chain.
                                if (pushControlButtonFlg) {
                                    if (event.isError() == true) {
                                        setClickable(true);
                                    }
                                } else {
                                    if (event.isError() == true) {
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                    }
                                }
                            }
                        });
                    }
                });
    }

    /**
     * スマートインサイト設定値取得
     *
     * @param pushControlButtonFlg ボタンを押したことによる処理の場合はtrue、そうでない場合はfalse
     */
    private void getReSmartInsightSettingValue(boolean pushControlButtonFlg) {

        // Reads Smart Insight and, when its flag is 1, also enables or disables the saturation
        // enhancer row from the value. A press opens the list dialog; otherwise the chain
        // continues with the saturation enhancer in mode 1.
        final short pageId = MonitorAdjustmentBean.getPageID("SMART_INSIGHT");
        final short usageId = MonitorAdjustmentBean.getUsageID("SMART_INSIGHT");

        if (!isTimerCheck && !isPushCheck) {
            doTimer();
        }

        mobileApplication.getAppDeviceManager().getDeviceDataModeSync(DeviceManager.TARGET_COLOR_MODE, pageId, usageId,
                new DeviceCallbackImpl(this) {

                    @Override
                    public void onGetCompletedImpl(DeviceEvent event) {
                        final BLEError err = event.getResponse().getError();
                        final int smartInsightOnOff = event.getResponse().getValue();
                        HandlerThread timerThread = handlerThread;
                        if (timerThread != null) {
                            isTimerCheck = false;
                            timerThread.interrupt();
                            handlerThread = null;
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (err == null) {
                                    // The enhancer row is updated only inside this flag check, so
                                    // with a Smart Insight flag other than 1 the row keeps its
                                    // previous state.
                                    if (btnFlg[MonitorAdjustmentBean.getColorModeButtonItem("SMART_INSIGHT")] == 1) {
                                        TextView smartInsightValText = (TextView) findViewById(R.id.text_smart_insight_val);
                                        smartInsightValText.setText(MonitorAdjustmentBean.getSmartInsightValue(smartInsightOnOff));
                                        smartInsightValText.setTextColor(ContextCompat.getColor(MonitorAdjustmentActivity.this, R.color.clr_TargetMonitorActivity_FFFFFF_100));

                                        TextView saturationEnhancerValText = (TextView) findViewById(R.id.text_saturation_enhancer_val);
                                        Button saturationEnhancerBtn = (Button) findViewById(R.id.button_saturation_enhancer);
                                        final ProgressBar saturationEnhancerProgress = (ProgressBar) findViewById(R.id.progress_saturation_enhancer);
                                        ImageView saturationEnhancerIcon = (ImageView) findViewById(R.id.image_icon_saturation_enhancer);

                                        // A value of 0 greys the enhancer, shows the text for
                                        // value 0 and disables its button, bar and icon.
                                        if (smartInsightOnOff == 0) {
                                            saturationEnhancerValText.setTextColor(ContextCompat.getColor(MonitorAdjustmentActivity.this, R.color.clr_MonitorAdjustmentActivity_808080_100));
                                            saturationEnhancerValText.setText(MonitorAdjustmentBean.getSaturationEnhancerValue(0));
                                            saturationEnhancerBtn.setEnabled(false);
                                            saturationEnhancerProgress.setProgress(0);
                                            saturationEnhancerIcon.setEnabled(false);
                                        } else {
                                            // Any other value enables the enhancer row again and
                                            // reads its value in mode 2, which only updates the
                                            // label and starts no timer.
                                            saturationEnhancerValText.setTextColor(ContextCompat.getColor(MonitorAdjustmentActivity.this, R.color.clr_MonitorAdjustmentActivity_FFFFFF_100));
                                            saturationEnhancerBtn.setEnabled(true);
                                            saturationEnhancerProgress.setProgress(100);
                                            saturationEnhancerIcon.setEnabled(true);

                                            //ボタン無効の場合は取得しない
                                            getReSaturationEnhancerSettingValue(2);
                                        }
                                    }

                                    // The dialog opens after the enhancer row's enabled state has
                                    // been set from this reply.
                                    if (pushControlButtonFlg) {
                                        ColorAdjustmentDialog colorAdjustmentDialog = ColorAdjustmentDialog.newInstance(new DialogCallback() {
                                            @Override
                                            public void onDismiss() {
                                                setClickable(true);
                                            }
                                        });
                                        colorAdjustmentDialog.setPressButton("SMART_INSIGHT");
                                        colorAdjustmentDialog.setRowItem(MonitorAdjustmentBean.SMART_INSIGHT_ITEM_ARRAY);
                                        colorAdjustmentDialog.setFirstIndex(smartInsightOnOff);
                                        colorAdjustmentDialog.show(getSupportFragmentManager(), "tag");
                                    } else {
                                        // In the chain the enhancer is read in mode 1, after any
                                        // mode 2 read requested above.
                                        getReSaturationEnhancerSettingValue(1);
                                    }
                                } else {
                                    // A reply error closes the progress dialog and shows the
                                    // error.
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    mobileApplication.showBLEErrorAlert(MonitorAdjustmentActivity.this, err);
                                }
                            }
                        });

                    }

                    @Override
                    public void onBLEErrorImpl(DeviceEvent event) {
                        // A BLE error ends the read as in the other getters.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (dialog != null) {
                                    dialog.dismiss();
                                }

                                HandlerThread timerThread = handlerThread;
                                if (timerThread != null) {
                                    isTimerCheck = false;
                                    timerThread.interrupt();
                                    handlerThread = null;
                                }

                                mobileApplication.showBLEErrorAlert(MonitorAdjustmentActivity.this, event.getResponse().getError());
                            }
                        });
                    }

                    @Override
                    public void onModeSyncErrorImpl(DeviceEvent event) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (dialog != null) {
                                    dialog.dismiss();
                                }

                                HandlerThread timerThread = handlerThread;
                                if (timerThread != null) {
                                    isTimerCheck = false;
                                    timerThread.interrupt();
                                    handlerThread = null;
                                }

                                mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_adjust_error);
                            }
                        });
                    }

                    @Override
                    public void onAllCompletedImpl(DeviceCompletedEvent event) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (pushControlButtonFlg) {
                                    if (event.isError() == true) {
                                        setClickable(true);
                                    }
                                } else {
                                    if (event.isError() == true) {
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                    }
                                }
                            }
                        });
                    }
                });
    }

    /**
     * 彩度改善設定値取得
     *
     * @param pushColorButtonFlg 0の場合は調整ダイアログを表示、1の場合は続けてガンマ設定値を取得、2の場合は表示の更新のみ
     */
    private void getReSaturationEnhancerSettingValue(int pushColorButtonFlg) {

        // Reads the saturation enhancer. Mode 0 opens the list dialog, mode 1 continues the chain
        // to gamma, and mode 2 only refreshes the label.
        final short pageId = MonitorAdjustmentBean.getPageID("SATURATION_ENHANCER");
        final short usageId = MonitorAdjustmentBean.getUsageID("SATURATION_ENHANCER");

        // Mode 2 reads, issued from the Smart Insight callback and from setDialogValue, never
        // start a timeout.
        if (!isTimerCheck && !isPushCheck && pushColorButtonFlg != 2) {
            doTimer();
        }

        mobileApplication.getAppDeviceManager().getDeviceDataModeSync(DeviceManager.TARGET_COLOR_MODE, pageId, usageId,
                new DeviceCallbackImpl(this) {

                    @Override
                    public void onGetCompletedImpl(DeviceEvent event) {
                        final BLEError err = event.getResponse().getError();
                        final int value = event.getResponse().getValue();
                        // The timeout stop runs in every mode, including mode 2 reads that did not
                        // start a timer.
                        HandlerThread timerThread = handlerThread;
                        if (timerThread != null) {
                            isTimerCheck = false;
                            timerThread.interrupt();
                            handlerThread = null;
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (err == null) {
                                    // The label changes only when the enhancer flag is 1 and the
                                    // Smart Insight label does not show the bean's text for 0. The
                                    // test reads that label, so Smart Insight's label must be
                                    // updated before this reply is handled.
                                    if (btnFlg[MonitorAdjustmentBean.getColorModeButtonItem("SATURATION_ENHANCER")] == 1) {

                                        TextView smartInsightValText = (TextView) findViewById(R.id.text_smart_insight_val);
                                        if (!MonitorAdjustmentBean.getSmartInsightValue(0).equals(smartInsightValText.getText())) {
                                            TextView saturationEnhancerValText = (TextView) findViewById(R.id.text_saturation_enhancer_val);
                                            saturationEnhancerValText.setText(MonitorAdjustmentBean.getSaturationEnhancerValue(value));
                                            saturationEnhancerValText.setTextColor(ContextCompat.getColor(MonitorAdjustmentActivity.this, R.color.clr_TargetMonitorActivity_FFFFFF_100));
                                        }
                                    }
                                    // Rows come from SATURATION_ENHANCER_ITEM_ARRAY, with the
                                    // reply value as the selected row.
                                    if (pushColorButtonFlg == 0) {
                                        ColorAdjustmentDialog colorAdjustmentDialog = ColorAdjustmentDialog.newInstance(new DialogCallback() {
                                            @Override
                                            public void onDismiss() {
                                                setClickable(true);
                                            }
                                        });
                                        colorAdjustmentDialog.setPressButton("SATURATION_ENHANCER");
                                        colorAdjustmentDialog.setRowItem(MonitorAdjustmentBean.SATURATION_ENHANCER_ITEM_ARRAY);
                                        colorAdjustmentDialog.setFirstIndex(value);
                                        colorAdjustmentDialog.show(getSupportFragmentManager(), "tag");
                                    } else if (pushColorButtonFlg == 1) {
                                        // Mode 1 continues to gamma; mode 2 ends here.
                                        getReGammaSettingValue(false);
                                    }
                                } else {
                                    // A reply error closes the progress dialog in every mode.
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    mobileApplication.showBLEErrorAlert(MonitorAdjustmentActivity.this, err);
                                }
                            }
                        });

                    }

                    @Override
                    public void onBLEErrorImpl(DeviceEvent event) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (dialog != null) {
                                    dialog.dismiss();
                                }

                                HandlerThread timerThread = handlerThread;
                                if (timerThread != null) {
                                    isTimerCheck = false;
                                    timerThread.interrupt();
                                    handlerThread = null;
                                }

                                mobileApplication.showBLEErrorAlert(MonitorAdjustmentActivity.this, event.getResponse().getError());
                            }
                        });
                    }

                    @Override
                    public void onModeSyncErrorImpl(DeviceEvent event) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (dialog != null) {
                                    dialog.dismiss();
                                }

                                HandlerThread timerThread = handlerThread;
                                if (timerThread != null) {
                                    isTimerCheck = false;
                                    timerThread.interrupt();
                                    handlerThread = null;
                                }

                                mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_adjust_error);
                            }
                        });
                    }

                    @Override
                    public void onAllCompletedImpl(DeviceCompletedEvent event) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Errors unlock the buttons in mode 0 and close the progress
                                // dialog in modes 1 and 2.
                                if (pushColorButtonFlg == 0) {
                                    if (event.isError() == true) {
                                        setClickable(true);
                                    }
                                } else {
                                    if (event.isError() == true) {
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                    }
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Gammaの設定値取得処理
     *
     * @param pushControlButtonFlg trueはダイアログを表示、falseは次の項目(Hue)の取得へ進む
     */
    private void getReGammaSettingValue(final boolean pushControlButtonFlg) {

        // Reads gamma, maps the raw reply to a position in gammaItem and shows that entry. A press
        // opens the list dialog at that position; otherwise the chain continues to hue.
        short pageID = MonitorAdjustmentBean.getPageID("GAMMA");
        short usageID = MonitorAdjustmentBean.getUsageID("GAMMA");

        if (!isTimerCheck && !isPushCheck) {
            doTimer();
        }

        mobileApplication.getAppDeviceManager().getDeviceDataModeSync(
                DeviceManager.TARGET_COLOR_MODE, pageID, usageID, new DeviceCallbackImpl(this) {

                    @Override
                    public void onGetCompletedImpl(DeviceEvent event) {
                        final BLEError err = event.getResponse().getError();
                        final int value = event.getResponse().getValue();

                        // 取得完了したらタイマーを止める
                        HandlerThread timerThread = handlerThread;
                        // The timeout stop runs before the reply is mapped, as in the other
                        // getters.
                        if (timerThread != null) {
                            isTimerCheck = false;
                            timerThread.interrupt();
                            handlerThread = null;
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (err == null) {
                                    // index stays 0 unless the gamma flag is 1, and the dialog
                                    // opens at the same index.
                                    int index = 0;
                                    if (btnFlg[MonitorAdjustmentBean.getColorModeButtonItem("GAMMA")] == 1) {

                                        TextView textGammaVal = (TextView) findViewById(R.id.text_gamma_val);

                                        // モニター値を一覧の位置に変換する
                                        if (value <= 16) {
                                            // Replies up to 16 map to value - 2, so a reply of 4
                                            // selects position 2.
                                            index = value - 2;
                                        } else {
                                            // Larger replies map through this fixed table, for
                                            // example 265 to 13 and 263 to 17; these positions
                                            // must match the order getGammaList produces.
                                            switch (value) {
                                                case 265:
                                                    index = 13;
                                                    break;
                                                case 266:
                                                    index = 14;
                                                    break;
                                                case 267:
                                                    index = 15;
                                                    break;
                                                case 257:
                                                    index = 16;
                                                    break;
                                                case 263:
                                                    index = 17;
                                                    break;
                                                // Any other reply above 16 selects position 0.
                                                default:
                                                    index = 0;
                                                    break;
                                            }
                                        }

                                        // The cached list is used while non-empty and rebuilt
                                        // otherwise; the index must lie within the list.
                                        if (gammaItem.length != 0) {
                                            textGammaVal.setText(gammaItem[index]);
                                        } else {
                                            textGammaVal.setText(getGammaList()[index]);
                                        }
                                        textGammaVal.setTextColor(ContextCompat.getColor(MonitorAdjustmentActivity.this, R.color.clr_TargetMonitorActivity_FFFFFF_100));
                                    }

                                    if (pushControlButtonFlg) {
                                        // This local named dialog hides the progress-dialog field
                                        // only inside this branch; the error branch below still
                                        // refers to the field.
                                        ColorAdjustmentDialog dialog = ColorAdjustmentDialog.newInstance(new DialogCallback() {
                                            @Override
                                            public void onDismiss() {
                                                setClickable(true);
                                            }
                                        });
                                        dialog.setPressButton("GAMMA");
                                        // The cached list is used whenever the field is non-null,
                                        // even when it is empty.
                                        if (gammaItem != null) {
                                            dialog.setRowItem(gammaItem);
                                        } else {
                                            dialog.setRowItem(getGammaList());
                                        }
                                        // The dialog opens at the same position the label was set
                                        // from.
                                        dialog.setFirstIndex(index);
                                        dialog.show(getSupportFragmentManager(), "tag");

                                    } else {
                                        // false continues the chain with hue.
                                        getReHueSettingValue(false);
                                    }
                                } else {
                                    // Here dialog is the progress-dialog field again; a reply
                                    // error ends the chain.
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    mobileApplication.showBLEErrorAlert(MonitorAdjustmentActivity.this, err);
                                }
                            }
                        });
                    }

                    @Override
                    public void onBLEErrorImpl(final DeviceEvent event) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (dialog != null) {
                                    dialog.dismiss();
                                }

                                HandlerThread timerThread = handlerThread;
                                if (timerThread != null) {
                                    isTimerCheck = false;
                                    timerThread.interrupt();
                                    handlerThread = null;
                                }

                                mobileApplication.showBLEErrorAlert(MonitorAdjustmentActivity.this, event.getResponse().getError());
                            }
                        });
                    }

                    @Override
                    public void onModeSyncErrorImpl(DeviceEvent event) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }

                                HandlerThread timerThread = handlerThread;
                                if (timerThread != null) {
                                    isTimerCheck = false;
                                    timerThread.interrupt();
                                    handlerThread = null;
                                }

                                mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_adjust_error);
                            }
                        });
                    }

                    @Override
                    public void onAllCompletedImpl(DeviceCompletedEvent event) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (pushControlButtonFlg) {
                                    if (event.isError()) {
                                        setClickable(true);
                                    }
                                } else {
                                    if (event.isError()) {
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                    }
                                }
                            }
                        });

                    }

                });
    }

    /**
     * Hueの設定値取得処理
     *
     * @param pushControlButtonFlg trueはダイアログを表示、falseは次の項目(Saturation)の取得へ進む
     */
    private void getReHueSettingValue(final boolean pushControlButtonFlg) {

        // Reads hue. The label is converted with 200 and the hue maximum and then by
        // convertDisplayValueForHueOrSaturation, while a press opens the slider with the raw
        // value.
        final int MAX = monitorMaxFixMap.get("HUE");
        short pageID = MonitorAdjustmentBean.getPageID("HUE");
        short usageID = MonitorAdjustmentBean.getUsageID("HUE");

        if (!isTimerCheck && !isPushCheck) {
            doTimer();
        }

        mobileApplication.getAppDeviceManager().getDeviceDataModeSync(
                DeviceManager.TARGET_COLOR_MODE, pageID, usageID, new DeviceCallbackImpl(this) {

                    @Override
                    public void onGetCompletedImpl(DeviceEvent event) {
                        final BLEError err = event.getResponse().getError();
                        final int value = event.getResponse().getValue();

                        // 取得完了したらタイマーを止める
                        HandlerThread timerThread = handlerThread;
                        // The timeout stop runs first, as in the other getters.
                        if (timerThread != null) {
                            isTimerCheck = false;
                            timerThread.interrupt();
                            handlerThread = null;
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (err == null) {
                                    if (btnFlg[MonitorAdjustmentBean.getColorModeButtonItem("HUE")] == 1) {
                                        TextView textHueVal = (TextView) findViewById(R.id.text_hue_val);

                                        // Same two-step conversion as the hue label in
                                        // setMonitorValue, so both show the same number.
                                        textHueVal.setText(String.valueOf(AppUtils.convertDisplayValueForHueOrSaturation(AppUtils.convertMonitorValue(value, 200, MAX))));
                                        textHueVal.setTextColor(ContextCompat.getColor(MonitorAdjustmentActivity.this, R.color.clr_TargetMonitorActivity_FFFFFF_100));
                                    }

                                    if (pushControlButtonFlg) {
                                        // This local dialog hides the progress-dialog field inside
                                        // this branch only.
                                        VerticalSeekBarDialog dialog = VerticalSeekBarDialog.newInstance(new DialogCallback() {
                                            @Override
                                            public void onDismiss() {
                                                setClickable(true);
                                            }
                                        });
                                        // The slider receives the raw reply and the maximum; the
                                        // display conversion applies to the label only.
                                        dialog.setMonitorValue(value);
                                        dialog.setPressButton("HUE");
                                        dialog.setMonitorMax(MAX);
                                        dialog.show(getSupportFragmentManager(), "tag");
                                    } else {
                                        getReSaturationSettingValue(false);
                                    }
                                } else {
                                    // The progress-dialog field is closed on a reply error, ending
                                    // the chain.
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    mobileApplication.showBLEErrorAlert(MonitorAdjustmentActivity.this, err);
                                }
                            }
                        });
                    }

                    @Override
                    public void onBLEErrorImpl(final DeviceEvent event) {
                        // A BLE error gets the same cleanup as in the other getters.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (dialog != null) {
                                    dialog.dismiss();
                                }

                                HandlerThread timerThread = handlerThread;
                                if (timerThread != null) {
                                    isTimerCheck = false;
                                    timerThread.interrupt();
                                    handlerThread = null;
                                }
                                mobileApplication.showBLEErrorAlert(MonitorAdjustmentActivity.this, event.getResponse().getError());
                            }
                        });
                    }

                    @Override
                    public void onModeSyncErrorImpl(DeviceEvent event) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }

                                HandlerThread timerThread = handlerThread;
                                if (timerThread != null) {
                                    isTimerCheck = false;
                                    timerThread.interrupt();
                                    handlerThread = null;
                                }

                                mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_adjust_error);
                            }
                        });
                    }

                    @Override
                    public void onAllCompletedImpl(DeviceCompletedEvent event) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (pushControlButtonFlg) {
                                    if (event.isError()) {
                                        setClickable(true);
                                    }
                                } else {
                                    if (event.isError()) {
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                    }
                                }
                            }
                        });
                    }

                });

    }

    /**
     * Saturationの設定値取得処理
     *
     * @param pushControlButtonFlg trueはダイアログを表示、falseは次の項目(RGBゲイン(R))の取得へ進む
     */
    private void getReSaturationSettingValue(final boolean pushControlButtonFlg) {

        // Reads saturation with the same conversion as hue, opening a slider after a press or
        // continuing to RGB gain R with mode 1.
        final int MAX = monitorMaxFixMap.get("SATURATION");
        short pageID = MonitorAdjustmentBean.getPageID("SATURATION");
        short usageID = MonitorAdjustmentBean.getUsageID("SATURATION");

        if (!isTimerCheck && !isPushCheck) {
            doTimer();
        }

        mobileApplication.getAppDeviceManager().getDeviceDataModeSync(
                DeviceManager.TARGET_COLOR_MODE, pageID, usageID, new DeviceCallbackImpl(this) {

                    @Override
                    public void onGetCompletedImpl(DeviceEvent event) {
                        final BLEError err = event.getResponse().getError();
                        final int value = event.getResponse().getValue();

                        // 取得完了したらタイマーを止める
                        HandlerThread timerThread = handlerThread;
                        if (timerThread != null) {
                            isTimerCheck = false;
                            timerThread.interrupt();
                            handlerThread = null;
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (err == null) {
                                    if (btnFlg[MonitorAdjustmentBean.getColorModeButtonItem("SATURATION")] == 1) {
                                        TextView textSaturationVal = (TextView) findViewById(R.id.text_saturation_val);

                                        // Same two-step conversion as the hue label and
                                        // setMonitorValue.
                                        textSaturationVal.setText(String.valueOf(AppUtils.convertDisplayValueForHueOrSaturation(AppUtils.convertMonitorValue(value, 200, MAX))));
                                        textSaturationVal.setTextColor(ContextCompat.getColor(MonitorAdjustmentActivity.this, R.color.clr_TargetMonitorActivity_FFFFFF_100));
                                    }

                                    if (pushControlButtonFlg) {
                                        VerticalSeekBarDialog dialog = VerticalSeekBarDialog.newInstance(new DialogCallback() {
                                            @Override
                                            public void onDismiss() {
                                                setClickable(true);
                                            }
                                        });
                                        dialog.setMonitorValue(value);
                                        dialog.setPressButton("SATURATION");
                                        dialog.setMonitorMax(MAX);
                                        dialog.show(getSupportFragmentManager(), "tag");

                                    } else {
                                        // Mode 1 makes the R gain read continue the chain on to G.
                                        getReGainRSettingValue(1);
                                    }

                                } else {
                                    // A reply error closes the progress dialog and ends the chain.
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    mobileApplication.showBLEErrorAlert(MonitorAdjustmentActivity.this, err);
                                }
                            }
                        });
                    }

                    @Override
                    public void onBLEErrorImpl(final DeviceEvent event) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (dialog != null) {
                                    dialog.dismiss();
                                }

                                HandlerThread timerThread = handlerThread;
                                if (timerThread != null) {
                                    isTimerCheck = false;
                                    timerThread.interrupt();
                                    handlerThread = null;
                                }

                                mobileApplication.showBLEErrorAlert(MonitorAdjustmentActivity.this, event.getResponse().getError());
                            }
                        });
                    }

                    @Override
                    public void onModeSyncErrorImpl(DeviceEvent event) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }

                                HandlerThread timerThread = handlerThread;
                                if (timerThread != null) {
                                    isTimerCheck = false;
                                    timerThread.interrupt();
                                    handlerThread = null;
                                }

                                mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_adjust_error);
                            }
                        });
                    }

                    @Override
                    public void onAllCompletedImpl(DeviceCompletedEvent event) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (pushControlButtonFlg) {
                                    if (event.isError()) {
                                        setClickable(true);
                                    }
                                } else {
                                    if (event.isError()) {
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                    }
                                }
                            }
                        });

                    }

                });

    }

    /**
     * RGBゲイン(R)の設定値取得処理
     *
     * @param pushControlButtonFlg 0はダイアログを表示、1は次の項目(RGBゲイン(G))の取得へ進む、2はタイマーを起動せず取得のみ
     */
    private void getReGainRSettingValue(final int pushControlButtonFlg) {

        // Reads RGB gain R. Mode 0 opens the slider, mode 1 continues to G, and mode 2, used after
        // a colour temperature choice, refreshes only the label without a timeout.
        final int MAX = monitorMaxFixMap.get("RGB_GAIN_R");
        short pageID = MonitorAdjustmentBean.getPageID("RGB_GAIN_R");
        short usageID = MonitorAdjustmentBean.getUsageID("RGB_GAIN_R");

        // Mode 2 reads skip the timeout; setDialogValue issues three of them back to back.
        if (!isTimerCheck && !isPushCheck && pushControlButtonFlg != 2) {
            doTimer();
        }

        mobileApplication.getAppDeviceManager().getDeviceDataModeSync(
                DeviceManager.TARGET_COLOR_MODE, pageID, usageID, new DeviceCallbackImpl(this) {

                    @Override
                    public void onGetCompletedImpl(DeviceEvent event) {
                        final BLEError err = event.getResponse().getError();
                        final int value = event.getResponse().getValue();

                        // 取得完了したらタイマーを止める
                        HandlerThread timerThread = handlerThread;
                        // Every reply, mode 2 included, stops the current timeout if one is
                        // running.
                        if (timerThread != null) {
                            isTimerCheck = false;
                            timerThread.interrupt();
                            handlerThread = null;
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (err == null) {
                                    if (btnFlg[MonitorAdjustmentBean.getColorModeButtonItem("RGB_GAIN_R")] == 1) {
                                        TextView textRGB_gain_R = (TextView) findViewById(R.id.text_rgb_gain_r);

                                        // The label uses the generic conversion with 100 and the R
                                        // maximum.
                                        textRGB_gain_R.setText(String.valueOf(AppUtils.convertMonitorValue(value, 100, MAX)));
                                        textRGB_gain_R.setTextColor(ContextCompat.getColor(MonitorAdjustmentActivity.this, R.color.clr_TargetMonitorActivity_FFFFFF_100));
                                    }

                                    // Only mode 0 opens a dialog; mode 2 stops after the label.
                                    if (pushControlButtonFlg == 0) {
                                        VerticalSeekBarDialog dialog = VerticalSeekBarDialog.newInstance(new DialogCallback() {
                                            @Override
                                            public void onDismiss() {
                                                setClickable(true);
                                            }
                                        });
                                        dialog.setMonitorValue(value);
                                        dialog.setPressButton("RGB_GAIN_R");
                                        dialog.setMonitorMax(MAX);
                                        dialog.show(getSupportFragmentManager(), "tag");

                                    } else if (pushControlButtonFlg == 1) {
                                        // Mode 1 continues to G, again with mode 1.
                                        getReGainGSettingValue(1);
                                    }

                                } else {
                                    // A reply error closes the progress dialog in any mode.
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    mobileApplication.showBLEErrorAlert(MonitorAdjustmentActivity.this, err);
                                }
                            }
                        });
                    }

                    @Override
                    public void onBLEErrorImpl(final DeviceEvent event) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (dialog != null) {
                                    dialog.dismiss();
                                }

                                HandlerThread timerThread = handlerThread;
                                if (timerThread != null) {
                                    isTimerCheck = false;
                                    timerThread.interrupt();
                                    handlerThread = null;
                                }

                                mobileApplication.showBLEErrorAlert(MonitorAdjustmentActivity.this, event.getResponse().getError());
                            }
                        });
                    }

                    @Override
                    public void onModeSyncErrorImpl(DeviceEvent event) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }

                                HandlerThread timerThread = handlerThread;
                                if (timerThread != null) {
                                    isTimerCheck = false;
                                    timerThread.interrupt();
                                    handlerThread = null;
                                }

                                mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_adjust_error);
                            }
                        });
                    }

                    @Override
                    public void onAllCompletedImpl(DeviceCompletedEvent event) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Errors unlock the buttons in mode 0 and close the progress
                                // dialog otherwise.
                                if (pushControlButtonFlg == 0) {
                                    if (event.isError()) {
                                        setClickable(true);
                                    }
                                } else {
                                    if (event.isError()) {
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                    }
                                }
                            }
                        });

                    }

                });
    }

    /**
     * RGB G 調整値取得
     * リアルタイムデータの受信
     *
     * @param pushControlButtonFlg
     *            0:ダイアログ表示、1：RGB_B処理開始、2：タイマーなし
     */
    private void getReGainGSettingValue(final int pushControlButtonFlg) {
        // Reads RGB gain G with the same three modes as R; mode 1 continues to B.
        final int logicalMax = monitorMaxFixMap.get("RGB_GAIN_G");
        final short pageID = MonitorAdjustmentBean.getPageID("RGB_GAIN_G");
        final short usageID = MonitorAdjustmentBean.getUsageID("RGB_GAIN_G");
        // The nested test gives the same result as the single combined condition in the R getter.
        if (!isTimerCheck && !isPushCheck) {
            if (pushControlButtonFlg != 2) {
                doTimer();
            }
        }
        mobileApplication.getAppDeviceManager().getDeviceDataModeSync(DeviceManager.TARGET_COLOR_MODE, pageID,
                usageID, new DeviceCallbackImpl(this) {
                    @Override
                    public void onGetCompletedImpl(final DeviceEvent result) {
                        final BLEError err = result.getResponse().getError();
                        final int value = result.getResponse().getValue();
                        HandlerThread timerThread = handlerThread;
                        if (timerThread != null) {
                            isTimerCheck = false;
                            timerThread.interrupt();
                            handlerThread = null;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (err == null) {
                                    // Only a G flag of exactly 1 updates the label, although
                                    // initButton enables the button from the R flag.
                                    if(btnFlg[MonitorAdjustmentBean.getColorModeButtonItem("RGB_GAIN_G")] == 1){
                                        TextView currentText = (TextView) findViewById(R.id.text_rgb_gain_g);
                                        // The label shows the converted value; the slider below
                                        // still receives the raw reply.
                                        int monitorValue = AppUtils.convertMonitorValue(value, 100, logicalMax);
                                        currentText.setText(String.valueOf(monitorValue));
                                        currentText.setTextColor(ContextCompat.getColor(MonitorAdjustmentActivity.this,R.color.clr_TargetMonitorActivity_FFFFFF_100));
                                    }

                                    if (pushControlButtonFlg == 0) {
                                        VerticalSeekBarDialog alertDialog = VerticalSeekBarDialog
                                                .newInstance(new DialogCallback() {

                                                    @Override
                                                    public void onDismiss() {
                                                        setClickable(true);
                                                    }
                                                });
                                        alertDialog.setMonitorValue(value);
                                        alertDialog.setPressButton("RGB_GAIN_G");
                                        alertDialog.setMonitorMax(logicalMax);
                                        alertDialog.show(
                                                getSupportFragmentManager(),
                                                "tag");
                                    } else if (pushControlButtonFlg == 1) {
                                        // Mode 1 continues the chain to B.
                                        getReGainBSettingValue(1);
                                    }

                                } else {
                                    // A reply error closes the progress dialog in any mode.
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    mobileApplication.showBLEErrorAlert(
                                            MonitorAdjustmentActivity.this, err);
                                }
                            }
                        });
                    }

                    @Override
                    public void onBLEErrorImpl(DeviceEvent event) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                HandlerThread timerThread = handlerThread;
                                if (timerThread != null) {
                                    isTimerCheck = false;
                                    timerThread.interrupt();
                                    handlerThread = null;
                                }
                                mobileApplication.showBLEErrorAlert(MonitorAdjustmentActivity.this, event.getResponse().getError());
                            }
                        });
                    }

                    @Override
                    public void onModeSyncErrorImpl(DeviceEvent event) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                HandlerThread timerThread = handlerThread;
                                if (timerThread != null) {
                                    isTimerCheck = false;
                                    timerThread.interrupt();
                                    handlerThread = null;
                                }
                                mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_adjust_error);
                            }
                        });
                    }

                    @Override
                    public void onAllCompletedImpl(
                            DeviceCompletedEvent completedEvent) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (pushControlButtonFlg == 0) {
                                    if (completedEvent.isError()) {
                                        setClickable(true);
                                    }
                                } else {
                                    if (completedEvent.isError()) {
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                    }
                                }
                            }
                        });
                    }
                });
    }

    /**
     * RGB B 調整値取得
     * リアルタイムデータの受信
     * @param pushControlButtonFlg 0:ダイアログ表示、1：BLACK LEVEL処理開始、2：タイマーなし
     */
    private void getReGainBSettingValue(final int pushControlButtonFlg) {
        // Reads RGB gain B with the same three modes; mode 1 continues to black level.
        final int logicalMax = monitorMaxFixMap.get("RGB_GAIN_B");
        final short pageID = MonitorAdjustmentBean.getPageID("RGB_GAIN_B");
        final short usageID = MonitorAdjustmentBean.getUsageID("RGB_GAIN_B");
        if (!isTimerCheck && !isPushCheck) {
            if (pushControlButtonFlg != 2) {
                doTimer();
            }
        }
        mobileApplication.getAppDeviceManager().getDeviceDataModeSync(DeviceManager.TARGET_COLOR_MODE, pageID,
                usageID, new DeviceCallbackImpl(this) {
                    @Override
                    public void onGetCompletedImpl(final DeviceEvent result) {
                        final BLEError err = result.getResponse().getError();
                        final int value = result.getResponse().getValue();
                        HandlerThread timerThread = handlerThread;
                        if (timerThread != null) {
                            isTimerCheck = false;
                            timerThread.interrupt();
                            handlerThread = null;
                        }
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (err == null) {
                                    // Only a B flag of exactly 1 updates the label.
                                    if (btnFlg[MonitorAdjustmentBean.getColorModeButtonItem("RGB_GAIN_B")] == 1) {
                                        TextView currentText = (TextView) findViewById(R.id.text_rgb_gain_b);
                                        int monitorValue = AppUtils.convertMonitorValue(value, 100, logicalMax);
                                        currentText.setText(String.valueOf(monitorValue));
                                        currentText.setTextColor(ContextCompat.getColor(MonitorAdjustmentActivity.this,R.color.clr_TargetMonitorActivity_FFFFFF_100));
                                    }

                                    // Mode 0 opens the B slider with the raw value and the
                                    // maximum.
                                    if (pushControlButtonFlg == 0) {
                                        VerticalSeekBarDialog alertDialog = VerticalSeekBarDialog
                                                .newInstance(new DialogCallback() {

                                                    @Override
                                                    public void onDismiss() {
                                                        setClickable(true);
                                                    }
                                                });
                                        alertDialog.setMonitorValue(value);
                                        alertDialog.setPressButton("RGB_GAIN_B");
                                        alertDialog.setMonitorMax(logicalMax);
                                        alertDialog.show(
                                                getSupportFragmentManager(),
                                                "tag");
                                    } else if (pushControlButtonFlg == 1) {
                                        getReBlackLevelSettingValue(false); //BLACK LEVEL処理開始
                                    }
                                } else {
                                    // A reply error closes the progress dialog and ends the chain.
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    mobileApplication.showBLEErrorAlert(
                                            MonitorAdjustmentActivity.this, err);
                                }
                            }
                        });
                    }

                    @Override
                    public void onBLEErrorImpl(DeviceEvent event) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                HandlerThread timerThread = handlerThread;
                                if (timerThread != null) {
                                    isTimerCheck = false;
                                    timerThread.interrupt();
                                    handlerThread = null;
                                }
                                mobileApplication.showBLEErrorAlert(MonitorAdjustmentActivity.this, event.getResponse().getError());
                            }
                        });
                    }

                    @Override
                    public void onModeSyncErrorImpl(DeviceEvent event) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                HandlerThread timerThread = handlerThread;
                                if (timerThread != null) {
                                    isTimerCheck = false;
                                    timerThread.interrupt();
                                    handlerThread = null;
                                }
                                mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_adjust_error);
                            }
                        });
                    }

                    @Override
                    public void onAllCompletedImpl(
                            DeviceCompletedEvent completedEvent) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Errors unlock the buttons in mode 0 and close the progress
                                // dialog otherwise.
                                if (pushControlButtonFlg == 0) {
                                    if (completedEvent.isError()) {
                                        setClickable(true);
                                    }
                                } else {
                                    if (completedEvent.isError()) {
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                    }
                                }
                            }
                        });
                    }
                });
    }

    /**
     * BLACK LEVEL 調整値取得
     * リアルタイムデータの受信
     * @param pushControlButtonFlg true:ダイアログ表示、false:BLUR REDUCTION処理開始
     */
    private void getReBlackLevelSettingValue(final boolean pushControlButtonFlg) {
        // Reads black level; a press opens a slider, otherwise the chain continues to blur
        // reduction.
        final int logicalMax = monitorMaxFixMap.get("BLACK_LEVEL");
        final short pageID = MonitorAdjustmentBean.getPageID("BLACK_LEVEL");
        final short usageID = MonitorAdjustmentBean.getUsageID("BLACK_LEVEL");
        if (!isTimerCheck && !isPushCheck) {
            doTimer();
        }
        mobileApplication.getAppDeviceManager().getDeviceDataModeSync(DeviceManager.TARGET_COLOR_MODE, pageID,
                usageID, new DeviceCallbackImpl(this) {
                    @Override
                    public void onGetCompletedImpl(final DeviceEvent result) {
                        final BLEError err = result.getResponse().getError();
                        final int value = result.getResponse().getValue();
                        HandlerThread timerThread = handlerThread;
                        if (timerThread != null) {
                            isTimerCheck = false;
                            timerThread.interrupt();
                            handlerThread = null;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (err == null) {
                                    // The label uses the generic conversion with 100 and the black
                                    // level maximum.
                                    if (btnFlg[MonitorAdjustmentBean.getColorModeButtonItem("BLACK_LEVEL")] == 1) {
                                        TextView currentText = (TextView) findViewById(R.id.text_black_level_val);
                                        int monitorValue = AppUtils.convertMonitorValue(value, 100, logicalMax);
                                        currentText.setText(String.valueOf(monitorValue));
                                        currentText.setTextColor(ContextCompat.getColor(MonitorAdjustmentActivity.this,R.color.clr_TargetMonitorActivity_FFFFFF_100));
                                    }
                                    // The slider gets the raw reply and the maximum and unlocks
                                    // the buttons when dismissed.
                                    if (pushControlButtonFlg) {
                                        VerticalSeekBarDialog alertDialog = VerticalSeekBarDialog
                                                .newInstance(new DialogCallback() {

                                                    @Override
                                                    public void onDismiss() {
                                                        setClickable(true);
                                                    }
                                                });
                                        alertDialog.setMonitorValue(value);
                                        alertDialog.setPressButton("BLACK_LEVEL");
                                        alertDialog.setMonitorMax(logicalMax);
                                        alertDialog.show(
                                                getSupportFragmentManager(),
                                                "tag");
                                    } else {
                                        //BLUR REDUCTION処理開始
                                        getReBlurReductionSettingValue(false);
                                    }
                                } else {
                                    // A reply error closes the progress dialog and ends the chain.
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    mobileApplication.showBLEErrorAlert(
                                            MonitorAdjustmentActivity.this, err);
                                }
                            }
                        });
                    }

                    @Override
                    public void onBLEErrorImpl(DeviceEvent event) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                HandlerThread timerThread = handlerThread;
                                if (timerThread != null) {
                                    isTimerCheck = false;
                                    timerThread.interrupt();
                                    handlerThread = null;
                                }
                                mobileApplication.showBLEErrorAlert(MonitorAdjustmentActivity.this, event.getResponse().getError());
                            }
                        });
                    }

                    @Override
                    public void onModeSyncErrorImpl(DeviceEvent event) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                HandlerThread timerThread = handlerThread;
                                if (timerThread != null) {
                                    isTimerCheck = false;
                                    timerThread.interrupt();
                                    handlerThread = null;
                                }
                                mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_adjust_error);
                            }
                        });
                    }

                    @Override
                    public void onAllCompletedImpl(
                            DeviceCompletedEvent completedEvent) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (pushControlButtonFlg) {
                                    if (completedEvent.isError()) {
                                        setClickable(true);
                                    }
                                } else {
                                    if (completedEvent.isError()) {
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                    }
                                }
                            }
                        });
                    }
                });
    }

    /**
     * BLUR REDUCTION 値取得
     * リアルタイムデータの受信
     * @param pushControlButtonFlg true:ダイアログ表示、false:CONTRAST ENHANCER処理開始
     */
    private void getReBlurReductionSettingValue(final boolean pushControlButtonFlg) {
        // Reads blur reduction as raw bytes: byte 0 is the setting, and after a press a byte 1
        // equal to 1 shows the adjust error instead of the dialog. Without a press the chain
        // continues to contrast enhancer.
        final short pageID = MonitorAdjustmentBean.getPageID("BLUR_REDUCTION");
        final short usageID = MonitorAdjustmentBean.getUsageID("BLUR_REDUCTION");
        if (!isTimerCheck && !isPushCheck) {
            doTimer();
        }
        mobileApplication.getAppDeviceManager().getDeviceDataModeSync(DeviceManager.TARGET_COLOR_MODE, pageID,
                usageID, new DeviceCallbackImpl(this) {
                    @Override
                    public void onGetCompletedImpl(final DeviceEvent result) {
                        final BLEError err = result.getResponse().getError();
                        // getData supplies the raw bytes. The label reads byte 0 and the press
                        // path also reads byte 1, so a reply after a press must hold two bytes.
                        final byte[] dataValue = result.getResponse().getData();
                        HandlerThread timerThread = handlerThread;
                        if (timerThread != null) {
                            isTimerCheck = false;
                            timerThread.interrupt();
                            handlerThread = null;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (err == null) {
                                    // Byte 0, a signed Java byte, is passed to the bean for the
                                    // label text.
                                    if (btnFlg[MonitorAdjustmentBean.getColorModeButtonItem("BLUR_REDUCTION")] == 1) {
                                        TextView currentText = (TextView) findViewById(R.id.text_blur_reduction_val);
                                        currentText.setText(MonitorAdjustmentBean.getBlurReductionValue(dataValue[0]));
                                        currentText.setTextColor(ContextCompat.getColor(MonitorAdjustmentActivity.this,R.color.clr_TargetMonitorActivity_FFFFFF_100));
                                    }
                                    if (pushControlButtonFlg) {
                                        if(dataValue[1]==1){
                                            // dataValue[1]が1の場合は調整不可としてアラートを出す
                                            mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_adjust_error);
                                            // With no dialog to dismiss, the buttons are unlocked
                                            // right after the alert.
                                            setClickable(true);
                                        }else{
                                            ColorAdjustmentDialog alertDialog = ColorAdjustmentDialog
                                                    .newInstance(new DialogCallback() {

                                                        @Override
                                                        public void onDismiss() {
                                                            setClickable(true);
                                                        }
                                                    });
                                            alertDialog.setPressButton("BLUR_REDUCTION");
                                            alertDialog.setRowItem(MonitorAdjustmentBean.BLUR_REDUCTION_ITEM_ARRAY);
                                            // Byte 0 is used directly as the selected row of
                                            // BLUR_REDUCTION_ITEM_ARRAY.
                                            alertDialog.setFirstIndex(dataValue[0]);
                                            alertDialog.show(getSupportFragmentManager(),"tag");
                                        }
                                    } else {
                                        //  CONTRAST ENHANCER処理開始
                                        getReContrastEnhancerSettingValue(false);
                                    }
                                } else {
                                    // A reply error closes the progress dialog and ends the chain.
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    mobileApplication.showBLEErrorAlert(
                                            MonitorAdjustmentActivity.this, err);
                                }
                            }
                        });
                    }

                    @Override
                    public void onBLEErrorImpl(DeviceEvent event) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                HandlerThread timerThread = handlerThread;
                                if (timerThread != null) {
                                    isTimerCheck = false;
                                    timerThread.interrupt();
                                    handlerThread = null;
                                }
                                mobileApplication.showBLEErrorAlert(MonitorAdjustmentActivity.this, event.getResponse().getError());
                            }
                        });
                    }

                    @Override
                    public void onModeSyncErrorImpl(DeviceEvent event) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                HandlerThread timerThread = handlerThread;
                                if (timerThread != null) {
                                    isTimerCheck = false;
                                    timerThread.interrupt();
                                    handlerThread = null;
                                }
                                mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_adjust_error);
                            }
                        });
                    }

                    @Override
                    public void onAllCompletedImpl(
                            DeviceCompletedEvent completedEvent) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (pushControlButtonFlg) {
                                    if (completedEvent.isError()) {
                                        setClickable(true);
                                    }
                                } else {
                                    if (completedEvent.isError()) {
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                    }
                                }
                            }
                        });
                    }
                });
    }

    /**
     *
     * @param bPushControlButtonFlg ボタンを押した際に、押したメニューが選択された状態で表示され選択可能
     * このメソッドはContrastEnhancerの値取得を行う
     * 取得した値をTextViewに表示する
     */
    private void getReContrastEnhancerSettingValue(final boolean bPushControlButtonFlg) {

        // Reads contrast enhancer as a single value; a press opens the list dialog, otherwise the
        // chain continues to overdrive.
        final short pageID = MonitorAdjustmentBean.getPageID("CONTRAST_ENHANCER");
        final short usageID = MonitorAdjustmentBean.getUsageID("CONTRAST_ENHANCER");

        if (!isTimerCheck && !isPushCheck) {
            doTimer();
        }

        mobileApplication.getAppDeviceManager().getDeviceDataModeSync(DeviceManager.TARGET_COLOR_MODE,
                pageID, usageID, new DeviceCallbackImpl(this) {

                    @Override
                    public void onGetCompletedImpl(DeviceEvent event) {

                        final BLEError error = event.getResponse().getError();
                        // Unlike blur reduction and overdrive, this item is read with getValue and
                        // has no refusal byte.
                        final int val = event.getResponse().getValue();

                        HandlerThread timerThread = handlerThread;
                        if (timerThread != null) {
                            isTimerCheck = false;
                            timerThread.interrupt();
                            handlerThread = null;
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (error == null) {
                                    if (btnFlg[MonitorAdjustmentBean.getColorModeButtonItem("CONTRAST_ENHANCER")] == 1) {
                                        TextView text_contrast_enhancer_val = (TextView) findViewById(R.id.text_contrast_enhancer_val);
                                        text_contrast_enhancer_val.setText(MonitorAdjustmentBean.getContrastEnhancerValue(val));
                                        text_contrast_enhancer_val.setTextColor(ContextCompat.getColor(MonitorAdjustmentActivity.this, R.color.clr_TargetMonitorActivity_FFFFFF_100));
                                    }
                                    if (bPushControlButtonFlg) {
                                        // The local dialog hides the progress-dialog field inside
                                        // this branch only.
                                        ColorAdjustmentDialog dialog = ColorAdjustmentDialog
                                                .newInstance(new DialogCallback() {
                                                    @Override
                                                    public void onDismiss() {
                                                        setClickable(true);
                                                    }
                                                });
                                        dialog.setPressButton("CONTRAST_ENHANCER");
                                        dialog.setRowItem(MonitorAdjustmentBean.CONTRAST_ENHANCER_ITEM_ARRAY);
                                        // The reply value is used directly as the selected row.
                                        dialog.setFirstIndex(val);
                                        dialog.show(getSupportFragmentManager(), "tag");
                                    } else {
                                        // false continues to overdrive, the last read of the
                                        // chain.
                                        getReOverDriveSettingValue(false);
                                    }
                                } else {
                                    // Here dialog is the progress-dialog field; a reply error
                                    // closes it.
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    mobileApplication.showBLEErrorAlert(MonitorAdjustmentActivity.this, error);
                                }
                            }
                        });
                    }

                    @Override
                    public void onBLEErrorImpl(final DeviceEvent event) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                HandlerThread timerThread = handlerThread;
                                if (timerThread != null) {
                                    isTimerCheck = false;
                                    timerThread.interrupt();
                                    handlerThread = null;
                                }
                                mobileApplication.showBLEErrorAlert(MonitorAdjustmentActivity.this,
                                        event.getResponse().getError());
                            }
                        });
                    }

                    @Override
                    public void onModeSyncErrorImpl(DeviceEvent event) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                HandlerThread timerThread = handlerThread;
                                if (timerThread != null) {
                                    isTimerCheck = false;
                                    timerThread.interrupt();
                                    handlerThread = null;
                                }
                                mobileApplication.showAlert(MonitorAdjustmentActivity.this,
                                        R.string.str_message_ble_adjust_error);
                            }
                        });
                    }

                    @Override
                    public void onAllCompletedImpl(final DeviceCompletedEvent event) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (bPushControlButtonFlg) {
                                    if (event.isError()) {
                                        setClickable(true);
                                    }
                                } else {
                                    // In a chain an error closes the progress dialog only if one
                                    // exists.
                                    if (event.isError() && dialog != null) {
                                        dialog.dismiss();
                                    }
                                }
                            }
                        });
                    }
                });
    }

    /**
     *
     * @param bPushControlButtonFlg ボタンを押した際に、押したメニューが選択された状態で表示され選択可能
     * このメソッドはOverDriveの値取得を行う
     * 取得した値をTextViewに表示する
     */
    private void getReOverDriveSettingValue(final boolean bPushControlButtonFlg) {

        // Reads overdrive as raw bytes; it is the last item of the chain. A press checks the
        // refusal byte and opens the list dialog; without a press a successful reply closes the
        // progress dialog, which ends a reset refresh.
        final short pageID = MonitorAdjustmentBean.getPageID("OVERDRIVE");
        final short usageID = MonitorAdjustmentBean.getUsageID("OVERDRIVE");

        if (!isTimerCheck && !isPushCheck) {
            doTimer();
        }

        mobileApplication.getAppDeviceManager().getDeviceDataModeSync(DeviceManager.TARGET_COLOR_MODE,
                pageID, usageID, new DeviceCallbackImpl(this) {

                    @Override
                    public void onGetCompletedImpl(DeviceEvent event) {

                        final BLEError error = event.getResponse().getError();
                        // Byte 0 holds the setting and byte 1 the refusal flag, as for blur
                        // reduction.
                        final byte[] byteArray = event.getResponse().getData();

                        HandlerThread timerThread = handlerThread;
                        if (timerThread != null) {
                            isTimerCheck = false;
                            timerThread.interrupt();
                            handlerThread = null;
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (error == null) {
                                    if (btnFlg[MonitorAdjustmentBean.getColorModeButtonItem("OVERDRIVE")] == 1) {
                                        TextView text_overdrive_val = (TextView) findViewById(R.id.text_overdrive_val);
                                        // Byte 0 selects the bean's text for the label.
                                        text_overdrive_val.setText(MonitorAdjustmentBean.getOverdriveValue(byteArray[0]));
                                        text_overdrive_val.setTextColor(ContextCompat.getColor(MonitorAdjustmentActivity.this, R.color.clr_TargetMonitorActivity_FFFFFF_100));
                                    }
                                    if (bPushControlButtonFlg) {
                                        // A refusal byte of 1 shows the adjust error and unlocks
                                        // the buttons instead of opening the dialog.
                                        if (byteArray[1] == 1) {
                                            mobileApplication.showAlert(MonitorAdjustmentActivity.this,
                                                    R.string.str_message_ble_adjust_error);
                                            setClickable(true);
                                        } else {
                                            ColorAdjustmentDialog dialog = ColorAdjustmentDialog
                                                    .newInstance(new DialogCallback() {
                                                        @Override
                                                        public void onDismiss() {
                                                            setClickable(true);
                                                        }
                                                    });
                                            dialog.setPressButton("OVERDRIVE");
                                            dialog.setRowItem(MonitorAdjustmentBean.OVERDRIVE_ITEM_ARRAY);
                                            // Byte 0 is the selected row of OVERDRIVE_ITEM_ARRAY.
                                            dialog.setFirstIndex(byteArray[0]);
                                            dialog.show(getSupportFragmentManager(), "tag");
                                        }
                                    } else {
                                        // A successful reset chain closes its progress dialog
                                        // here; the null check matches every other place the field
                                        // is closed.
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                    }
                                } else {
                                    // A reply error closes the progress dialog and shows the
                                    // error.
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    mobileApplication.showBLEErrorAlert(MonitorAdjustmentActivity.this, error);
                                }
                            }
                        });
                    }

                    @Override
                    public void onBLEErrorImpl(final DeviceEvent event) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                HandlerThread timerThread = handlerThread;
                                if (timerThread != null) {
                                    isTimerCheck = false;
                                    timerThread.interrupt();
                                    handlerThread = null;
                                }
                                mobileApplication.showBLEErrorAlert(MonitorAdjustmentActivity.this,
                                        event.getResponse().getError());
                            }
                        });
                    }

                    @Override
                    public void onModeSyncErrorImpl(DeviceEvent event) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                HandlerThread timerThread = handlerThread;
                                if (timerThread != null) {
                                    isTimerCheck = false;
                                    timerThread.interrupt();
                                    handlerThread = null;
                                }
                                mobileApplication.showAlert(MonitorAdjustmentActivity.this,
                                        R.string.str_message_ble_adjust_error);
                            }
                        });
                    }

                    @Override
                    public void onAllCompletedImpl(final DeviceCompletedEvent event) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Errors unlock the buttons after a press or close the progress
                                // dialog in a chain.
                                if (bPushControlButtonFlg) {
                                    if (event.isError()) {
                                        setClickable(true);
                                    }
                                } else {
                                    if (event.isError() && dialog != null) {
                                        dialog.dismiss();
                                    }
                                }
                            }
                        });
                    }
                });
    }

    /**
     * ダイアログ選択値を画面に反映
     * これは、ListViewでユーザが選択した値を画面表示に反映する
     */
    public void setDialogValue(String strScreenItem, int index) {
        // Public entry that writes a value chosen in a dialog back into the matching label, keyed
        // by the item names the getters pass to setPressButton. Slider items show the index as the
        // number itself, list items turn it into text through the bean, and unknown keys are
        // ignored.
        switch (strScreenItem) {
            case "BRIGHTNESS":
                textBrightness = (TextView) findViewById(R.id.text_bright_val);
                // For slider items the index is shown as it is, without the conversion
                // setMonitorValue applies.
                textBrightness.setText(Integer.toString(index));
                break;

            case "CONTRAST":
                textContrast = (TextView) findViewById(R.id.text_contrast_val);
                textContrast.setText(Integer.toString(index));
                break;

            case "COLOR_TEMPERATURE":
                textColorTemperature = (TextView) findViewById(R.id.text_temperature_val);
                // The label text is derived from userFlg, the chosen row and
                // temperatureSettingValue, so it depends on the same list layout the dialog was
                // built from.
                textColorTemperature.setText(MonitorAdjustmentBean.getColorTemperatureDialogValue(userFlg, index, temperatureSettingValue));

                textRgbGainR = (TextView) findViewById(R.id.text_rgb_gain_r);
                textRgbGainG = (TextView) findViewById(R.id.text_rgb_gain_g);
                textRgbGainB = (TextView) findViewById(R.id.text_rgb_gain_b);

                // Mode 2 rereads the three gains without timeouts and only updates their labels,
                // so those labels follow the monitor's values once the replies arrive.
                getReGainRSettingValue(2);
                getReGainGSettingValue(2);
                getReGainBSettingValue(2);

                break;

            case "SMART_RESOLUTION":
                textSmartResolution = (TextView) findViewById(R.id.text_smart_resolution_val);
                textSmartResolution.setText(MonitorAdjustmentBean.getSmartResolutionValue(index));
                break;

            case "SMART_INSIGHT":
                textSmartInsight = (TextView) findViewById(R.id.text_smart_insight_val);
                // The Smart Insight label is set before the enhancer read below, because that
                // read's callback updates the enhancer label only when this label does not show
                // the text for 0.
                textSmartInsight.setText(MonitorAdjustmentBean.getSmartInsightValue(index));

                // SaturationEnhancerの使用可否フラグを2進数文字列で判定する
                String SatUseFlg = getSaturationEnhancerUseFlg();
                // The profile flag '5d' is decoded and rendered in binary. Here a flag that
                // decodes to 0 disables the row, whereas setMonitorValue disables it only when
                // Smart Insight is 0 and the flag decodes to exactly 1.
                int device = Integer.decode("0x" + SatUseFlg);
                String binaryDevice = Integer.toBinaryString(device);

                ProgressBar progress_saturation_enhancer = (ProgressBar) findViewById(R.id.progress_saturation_enhancer);
                Button button_saturation_enhancer = (Button) findViewById(R.id.button_saturation_enhancer);
                ImageView image_icon_saturation_enhancer = (ImageView) findViewById(R.id.image_icon_saturation_enhancer);
                textSaturationEnhancer = (TextView) findViewById(R.id.text_saturation_enhancer_val);

                // Index 0 or a zero profile flag greys out and disables the enhancer row; anything
                // else enables the row and reads its current value.
                if (index == 0 || binaryDevice.equals("0")) {
                    textSaturationEnhancer.setText(MonitorAdjustmentBean.getSaturationEnhancerValue(0));
                    textSaturationEnhancer.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_808080_100));
                    progress_saturation_enhancer.setProgress(0);
                    button_saturation_enhancer.setEnabled(false);
                    image_icon_saturation_enhancer.setEnabled(false);
                } else {
                    // The read is requested before the row is enabled, but its label update
                    // arrives later on the UI thread.
                    getReSaturationEnhancerSettingValue(2);
                    textSaturationEnhancer.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_FFFFFF_100));
                    progress_saturation_enhancer.setProgress(100);
                    button_saturation_enhancer.setEnabled(true);
                    image_icon_saturation_enhancer.setEnabled(true);
                }
                break;

            case "SATURATION_ENHANCER":
                textSaturationEnhancer = (TextView) findViewById(R.id.text_saturation_enhancer_val);
                textSaturationEnhancer.setText(MonitorAdjustmentBean.getSaturationEnhancerValue(index));
                break;

            case "GAMMA":
                textGamma = (TextView) findViewById(R.id.text_gamma_val);
                // The cached gamma list is used unless it is empty; the index is the dialog row,
                // so no reply mapping is needed.
                if (gammaItem.length == 0) {
                    textGamma.setText(getGammaList()[index]);
                } else {
                    textGamma.setText(gammaItem[index]);
                }
                break;

            case "HUE":
                textHue = (TextView) findViewById(R.id.text_hue_val);
                textHue.setText(Integer.toString(index));
                break;

            case "SATURATION":
                textSaturation = (TextView) findViewById(R.id.text_saturation_val);
                textSaturation.setText(Integer.toString(index));
                break;

            case "RGB_GAIN_R":
                textRgbGainR = (TextView) findViewById(R.id.text_rgb_gain_r);
                // Changing any gain also sets the colour temperature label to the literal 'User'.
                textRgbGainR.setText(Integer.toString(index));

                textColorTemperature = (TextView) findViewById(R.id.text_temperature_val);
                String strUser = "User";
                textColorTemperature.setText(strUser);
                break;

            case "RGB_GAIN_G":
                textRgbGainG = (TextView) findViewById(R.id.text_rgb_gain_g);
                textRgbGainG.setText(Integer.toString(index));

                textColorTemperature = (TextView) findViewById(R.id.text_temperature_val);
                textColorTemperature.setText("User");
                break;

            case "RGB_GAIN_B":
                textRgbGainB = (TextView) findViewById(R.id.text_rgb_gain_b);
                textRgbGainB.setText(Integer.toString(index));

                textColorTemperature = (TextView) findViewById(R.id.text_temperature_val);
                textColorTemperature.setText("User");
                break;

            case "BLACK_LEVEL":
                textBlackLevel = (TextView) findViewById(R.id.text_black_level_val);
                textBlackLevel.setText(Integer.toString(index));
                break;

            case "BLUR_REDUCTION":
                textBlurReduction = (TextView) findViewById(R.id.text_blur_reduction_val);
                // List items turn the chosen row back into text through the bean.
                textBlurReduction.setText(MonitorAdjustmentBean.getBlurReductionValue(index));
                break;

            case "CONTRAST_ENHANCER":
                textContrastEnhancer = (TextView) findViewById(R.id.text_contrast_enhancer_val);
                textContrastEnhancer.setText(MonitorAdjustmentBean.getContrastEnhancerValue(index));
                break;

            case "OVERDRIVE":
                textOverdrive = (TextView) findViewById(R.id.text_overdrive_val);
                textOverdrive.setText(MonitorAdjustmentBean.getOverdriveValue(index));
                break;

            default:
                break;
        }

        return;
    }

    /**
     * ダイアログキャンセルを表示に反映
     * これは、ColorTemperatureダイアログをキャンセルした際のイベント
     */
    public void getDialogCancel() {

        // Mode 3 rereads the colour temperature only to restore its label after the dialog was
        // cancelled; it opens no dialog and continues no chain.
        getReColorTemperatureSettingValue(3);

        return;
    }

    /**
     * 制御ボタンの操作可能/不可を制御するメソッド
     * @param bFlg true: 各ボタンの有効状態に合わせて操作可能とする、false: すべて操作不可とする
     * */
    private void setClickable(boolean bFlg) {
        // true makes each button clickable only if it is enabled, so rows disabled by btnFlg or by
        // the saturation enhancer rules stay inert; false locks all sixteen.
        if (bFlg) {
            btnBrightness.setClickable(btnBrightness.isEnabled());
            btnContrast.setClickable(btnContrast.isEnabled());
            btnColorTemperature.setClickable(btnColorTemperature.isEnabled());
            btnSmartResolution.setClickable(btnSmartResolution.isEnabled());
            btnSmartInsight.setClickable(btnSmartInsight.isEnabled());
            btnSaturationEnhancer.setClickable(btnSaturationEnhancer.isEnabled());
            btnGamma.setClickable(btnGamma.isEnabled());
            btnHue.setClickable(btnHue.isEnabled());
            btnSaturation.setClickable(btnSaturation.isEnabled());
            btnGainR.setClickable(btnGainR.isEnabled());
            btnGainG.setClickable(btnGainG.isEnabled());
            btnGainB.setClickable(btnGainB.isEnabled());
            btnBlackLevel.setClickable(btnBlackLevel.isEnabled());
            btnBlurReduction.setClickable(btnBlurReduction.isEnabled());
            btnContrastEnhancer.setClickable(btnContrastEnhancer.isEnabled());
            btnOverdrive.setClickable(btnOverdrive.isEnabled());
        } else {
            // Locking changes only clickability and leaves each button's enabled state, and so its
            // appearance, as it was.
            btnBrightness.setClickable(false);
            btnContrast.setClickable(false);
            btnColorTemperature.setClickable(false);
            btnSmartResolution.setClickable(false);
            btnSmartInsight.setClickable(false);
            btnSaturationEnhancer.setClickable(false);
            btnGamma.setClickable(false);
            btnHue.setClickable(false);
            btnSaturation.setClickable(false);
            btnGainR.setClickable(false);
            btnGainG.setClickable(false);
            btnGainB.setClickable(false);
            btnBlackLevel.setClickable(false);
            btnBlurReduction.setClickable(false);
            btnContrastEnhancer.setClickable(false);
            btnOverdrive.setClickable(false);
        }
    }

}
