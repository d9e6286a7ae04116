package com.garrolor.g_ignitionmobile.activity;

import android.os.Bundle;
import android.os.HandlerThread;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.application.MobileApplication;
import com.garrolor.g_ignitionmobile.base.BaseAppCompatActivity;
import com.garrolor.g_ignitionmobile.base.DeviceCallbackImpl;
import com.garrolor.g_ignitionmobile.common.DeviceCompletedEvent;
import com.garrolor.g_ignitionmobile.common.DeviceEntity;
import com.garrolor.g_ignitionmobile.common.DeviceEvent;
import com.garrolor.g_ignitionmobile.database.helper.SQLiteDbHelper;
import com.garrolor.g_ignitionmobile.dialog.CustomProgressDialog;
import java.util.HashMap;

/**
 * Colour adjustment screen. It starts from monitor values, bounds, use flags and button flags
 * passed in by the previous screen, and keeps every view and button as a field so onDestroy can
 * release them.
 */
public class MonitorAdjustmentActivity extends BaseAppCompatActivity {

    private static final String TAG = MonitorAdjustmentActivity.class.getSimpleName();

    private MobileApplication mobileApplication;
    private SQLiteDbHelper mSQLiteDbHelper;

    private TextView textBrightness;
    private TextView textContrast;
    private TextView textColorTemperature;
    private TextView textBlackLevel;

    private TextView textSmartResolution;
    private TextView textSmartInsight;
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

    private ImageButton btnBrightness;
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

    private CustomProgressDialog dialog;
    private HandlerThread handlerThread;

    // 前画面から引き継ぐ値
    private HashMap<String, Integer> monitorValueMap;
    /**
     * Bound maps share string keys with monitorValueMap. getSerializableExtra returns null when an
     * extra is absent, so these maps can be null.
     */
    private HashMap<String, Integer> monitorMinFixMap;
    private HashMap<String, Integer> monitorMaxFixMap;
    private HashMap<String, Integer> monitorUseFlgMap;
    private int[] btnFlg;

    // カラー温度リスト
    private String[] colorTemperatureItem;

    // カラー温度設定値
    private int[] temperatureSettingValue;

    // ガンマリスト
    private String[] gammaItem;

    private boolean isTimerCheck;
    private int userFlg;
    private boolean isPushCheck;

    /**
     * Public flag. onCreate starts the colour-mode sync only while it is false, and onPause clears
     * device task queues only while it is true.
     */
    public boolean getColorDataFlg = false;

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only on creation, so returning to this screen reports it
        // again.
        mobileApplication.sendScreenName("\u30ab\u30e9\u30fc\u8abf\u6574\u753b\u9762");
        // Cleared on every resume, including a return from another screen.
        isPushCheck = false;
        // Pans the window instead of resizing it when the soft keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitoradjustment);
        mobileApplication = (MobileApplication) getApplication();
        mSQLiteDbHelper = SQLiteDbHelper.getInstance(this);

        // 前画面からデータをもらう
        monitorValueMap = (HashMap<String, Integer>) this.getIntent().getSerializableExtra("valueMap");
        monitorMinFixMap = (HashMap<String, Integer>) this.getIntent().getSerializableExtra("minMap");
        monitorMaxFixMap = (HashMap<String, Integer>) this.getIntent().getSerializableExtra("maxMap");
        monitorUseFlgMap = (HashMap<String, Integer>) this.getIntent().getSerializableExtra("useFlgMap");
        // The previous screen must supply valueMap with a CURRENT_COLOR_MODE entry, because
        // onCreate reads it directly.
        btnFlg = (int[]) this.getIntent().getSerializableExtra("flg");

        //円環Indicatorがぐるぐるを終わらせる
        mobileApplication.dialogDismiss();

        // ボタン初期化
        initButton();
        if (!getColorDataFlg) {
            // 現在のカラーモードをモニターと同期する
            mobileApplication.getAppDeviceManager().syncColorMode(monitorValueMap.get("CURRENT_COLOR_MODE"), new DeviceCallbackImpl(MonitorAdjustmentActivity.this) {
                @Override
                public void onSetCompletedImpl(DeviceEvent event) {
                    // An alert is shown only for errors from the main monitor. Errors from other
                    // monitors are ignored, and each failing event raises its own alert.
                    if (event.getResponse().getError() != null && event.isMainMonitor()) {
                        // Posting through runOnUiThread keeps the alert on the UI thread,
                        // whichever thread delivers the callback.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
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
        if (getColorDataFlg) {
            // 取得したDeviceを一通りDeviceのタスクキューをクリアする
            for (DeviceEntity deviceEntity : mobileApplication.getAppDeviceManager().getDeviceMap(3).values()) {
                deviceEntity.getDevice().cancelAllTasks();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any exception during teardown is swallowed so onDestroy completes. If a button is null,
        // the exception skips every release after it.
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

            // The listener is detached before the field is nulled, because the view can no longer
            // be reached afterwards.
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
            dialog = null;

            colorTemperatureItem = null;
            temperatureSettingValue = null;
            gammaItem = null;
            // This only requests a collection and does not force one.
            System.gc();
        } catch (Exception ex) {
        }
    }

}
