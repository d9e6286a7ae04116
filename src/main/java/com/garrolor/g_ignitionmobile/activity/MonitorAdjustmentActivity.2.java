package com.garrolor.g_ignitionmobile.activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.garrolor.blemctrl.BLEError;
import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.application.MobileApplication;
import com.garrolor.g_ignitionmobile.base.BaseAppCompatActivity;
import com.garrolor.g_ignitionmobile.base.DeviceCallbackImpl;
import com.garrolor.g_ignitionmobile.common.AppUtils;
import com.garrolor.g_ignitionmobile.common.DeviceCompletedEvent;
import com.garrolor.g_ignitionmobile.common.DeviceEntity;
import com.garrolor.g_ignitionmobile.common.DeviceEvent;
import com.garrolor.g_ignitionmobile.dialog.CustomProgressDialog;

/**
 * Colour adjustment screen. Sets each adjustment button's enabled state and progress,
 * attaches click handlers that read the current value from the monitor, and defines
 * the reset and done actions.
 */
public class MonitorAdjustmentActivity extends BaseAppCompatActivity {

    /**
     * Per-item enable flags, indexed through MonitorAdjustmentBean.setColorModeButtonItem. 0
     * disables an item, anything else enables it.
     */
    private int[] btnFlg;
    /**
     * Set to true by the item click handlers, even when the device check that follows fails.
     */
    public boolean getColorDataFlg = false;
    private ImageButton btnBrightness;
    private ImageButton btnHue;

    private ImageButton btnSaturation;
    private Button btnGainR;
    private Button btnGainG;
    private Button btnGainB;
    private ImageButton btnGamma;
    private ImageButton btnOverdrive;
    private ImageButton btnColorTemperature;
    private Button btnSaturationEnhancer;
    private ImageButton btnSmartResolution;
    private Button btnSmartInsight;
    private ImageButton btnContrastEnhancer;
    private ImageButton btnBlurReduction;
    private ImageButton btnContrast;
    private ImageButton btnBlackLevel;

    private MobileApplication mobileApplication;

    private CustomProgressDialog dialog;

    /**
     * Cleared whenever a reset or save ends, including the reset's missing-device exit and the
     * successful reset completion.
     */
    private boolean isTimerCheck;

    /**
     * Binds every adjustment view, enables or disables it from btnFlg and attaches click handlers
     * only to enabled items. It then sets the monitor values and wires the reset and done buttons.
     * btnFlg and mobileApplication must already be set, since the flag checks and the click
     * handlers use them.
     */
    private void initButton() {
        btnBrightness = findViewById(R.id.button_brightness);
        ImageView imageIconBrightness = findViewById(R.id.image_icon_brightness);
        ProgressBar progressBright = findViewById(R.id.progress_bright);

        // A btnFlg entry of 0 disables the button and its icon, empties its bar and attaches no
        // listener. Any other value enables it with a full bar. The index comes from
        // MonitorAdjustmentBean.setColorModeButtonItem, so btnFlg must be filled and long enough
        // for every item before initButton runs.
        if (btnFlg[MonitorAdjustmentBean.setColorModeButtonItem("BRIGHTNESS")] == 0) {
            btnBrightness.setEnabled(false);
            imageIconBrightness.setEnabled(false);
            progressBright.setProgress(0);
        } else {
            btnBrightness.setEnabled(true);
            imageIconBrightness.setEnabled(true);
            progressBright.setProgress(100);

            btnBrightness.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 2度押し防止
                    if (!AppUtils.oneClickEvent()) {
                        return;
                    }
                    mobileApplication.sendEvent("button_click", "Brightnessボタン:カラ―調整画面");
                    // Set before the device check, so it stays true even when the alert is shown
                    // and no read starts.
                    getColorDataFlg = true;

                    // Checked on every click rather than once at setup, so a device lost after the
                    // screen opened is caught before any read is started.
                    if (!mobileApplication.getAppDeviceManager().isExistsDevice(3)) {
                        mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_error);
                        return;
                    }
                    // Clicks are turned off only after the device check passes, so a missing
                    // device leaves the screen usable.
                    setClickable(false);

                    getReBrightnessSettingValue(true);
                }
            });
        }


        btnContrast = findViewById(R.id.button_contrast);
        ImageView imageIconContrast = findViewById(R.id.image_icon_contrast);
        ProgressBar progressContrast = findViewById(R.id.progress_contrast);

        if (btnFlg[MonitorAdjustmentBean.setColorModeButtonItem("CONTRAST")] == 0) {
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

                    if (!mobileApplication.getAppDeviceManager().isExistsDevice(3)) {
                        mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_error);
                        return;
                    }
                    setClickable(false);
                    getReContrastSettingValue(true);
                }
            });
        }


        btnColorTemperature = findViewById(R.id.button_color_temperature);
        ImageView imageIconColorTemperature = findViewById(R.id.image_icon_color_temperature);
        ProgressBar progressTemperature = findViewById(R.id.progress_temperature);

        // These run before the flag check, so the user flag and the temperature list are prepared
        // even when the button ends up disabled.
        setColorTemperatureUserFlg();
        getColorTemperatureList();

        if (btnFlg[MonitorAdjustmentBean.setColorModeButtonItem("COLOR_TEMPERATURE")] == 0) {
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

                    if (!mobileApplication.getAppDeviceManager().isExistsDevice(3)) {
                        mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_error);
                        return;
                    }
                    setClickable(false);
                    // The user flag is refreshed again at click time, right before the read, not
                    // only during setup.
                    setColorTemperatureUserFlg();

                    // The colour temperature, saturation enhancer and gain reads take an int, 0
                    // here. The other reads take a boolean.
                    getReColorTemperatureSettingValue(0);
                }
            });
        }


        btnSmartResolution = findViewById(R.id.button_smart_resorution);
        ImageView imageIconSmartResolution = findViewById(R.id.image_icon_smart_resolution);
        ProgressBar progressSmartResolution = findViewById(R.id.progress_smart_resolution);

        if (btnFlg[MonitorAdjustmentBean.setColorModeButtonItem("SMART_RESOLUTION")] == 0) {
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

                    if (!mobileApplication.getAppDeviceManager().isExistsDevice(3)) {
                        mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_error);
                        return;
                    }
                    setClickable(false);

                    getReSmartResolutionSettingValue(true);
                }
            });
        }

        btnSmartInsight = findViewById(R.id.button_smart_insight);

        ImageView imageInsightSaturationButton = findViewById(R.id.image_insight_saturation_button);
        ImageView imageIconSmartInsight = findViewById(R.id.image_icon_smart_insight);
        ProgressBar progressSmartInsight = findViewById(R.id.progress_smart_insight);


        if (btnFlg[MonitorAdjustmentBean.setColorModeButtonItem("SMART_INSIGHT")] == 0) {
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

                    if (!mobileApplication.getAppDeviceManager().isExistsDevice(3)) {
                        mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_error);
                        return;
                    }
                    setClickable(false);
                    getReSmartInsightSettingValue(true);
                }
            });
        }


        btnSaturationEnhancer = findViewById(R.id.button_saturation_enhancer);
        ImageView imageIconSaturationEnhancer = findViewById(R.id.image_icon_saturation_enhancer);
        ProgressBar progressSaturationEnhancer = findViewById(R.id.progress_saturation_enhancer);


        if (btnFlg[MonitorAdjustmentBean.setColorModeButtonItem("SATURATION_ENHANCER")] == 0) {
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

                    if (!mobileApplication.getAppDeviceManager().isExistsDevice(3)) {
                        mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_error);
                        return;
                    }
                    setClickable(false);
                    getReSaturationEnhancerSettingValue(0);
                }
            });
        }


        btnGamma = findViewById(R.id.button_gamma);
        ImageView imageIconGamma = findViewById(R.id.image_icon_gamma);
        ProgressBar progressGamma = findViewById(R.id.progress_gamma);

        // As with the temperature list, the gamma list is fetched whether or not the gamma button
        // ends up enabled.
        getGammaList();

        if (btnFlg[MonitorAdjustmentBean.setColorModeButtonItem("GAMMA")] == 0) {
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

                    if (!mobileApplication.getAppDeviceManager().isExistsDevice(3)) {
                        mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_error);
                        return;
                    }
                    setClickable(false);
                    getReGammaSettingValue(true);
                }
            });
        }



        btnHue = findViewById(R.id.hue);
        ImageView imageIconHue = findViewById(R.id.image_icon_hue);
        ProgressBar progressHue = findViewById(R.id.progress_hue);


        if (btnFlg[MonitorAdjustmentBean.setColorModeButtonItem("HUE")] == 0) {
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

                    if (!mobileApplication.getAppDeviceManager().isExistsDevice(3)) {
                        mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_error);
                        return;
                    }
                    setClickable(false);

                    getReHueSettingValue(true);
                }
            });
        }


        btnSaturation = findViewById(R.id.button_saturation);
        ImageView imageIconSaturation = findViewById(R.id.image_icon_saturation);
        ProgressBar progressSaturation = findViewById(R.id.progress_saturation);

        if (btnFlg[MonitorAdjustmentBean.setColorModeButtonItem("SATURATION")] == 0) {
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

                    if (!mobileApplication.getAppDeviceManager().isExistsDevice(3)) {
                        mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_error);
                        return;

                    }
                    setClickable(false);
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

        // The flag stored for "RGB_GAIN_R" alone decides the state of all three gain buttons, both
        // gain images and all three gain bars. The G and B entries of btnFlg are never read here.
        if (btnFlg[MonitorAdjustmentBean.setColorModeButtonItem("RGB_GAIN_R")] == 0) {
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

            btnGainR.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 2度押し防止
                    if (!AppUtils.oneClickEvent()) {
                        return;
                    }
                    mobileApplication.sendEvent("button_click", "GainRボタン:カラ―調整画面");
                    getColorDataFlg = true;

                    if (!mobileApplication.getAppDeviceManager().isExistsDevice(3)) {
                        mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_error);
                        return;
                    }
                    setClickable(false);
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
                    // This handler goes straight from the event to the device check.
                    if (!mobileApplication.getAppDeviceManager().isExistsDevice(3)) {
                        mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_error);
                        return;
                    }
                    setClickable(false);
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

                    if (!mobileApplication.getAppDeviceManager().isExistsDevice(3)) {
                        mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_error);
                        return;
                    }
                    setClickable(false);
                    getReGainBSettingValue(0);
                }
            });
        }


        btnBlackLevel = findViewById(R.id.button_black_level);
        ImageView imageIconBlackLevel = findViewById(R.id.image_icon_black_level);
        ProgressBar progressBlackLevel = findViewById(R.id.progress_black_level);

        if (btnFlg[MonitorAdjustmentBean.setColorModeButtonItem("BLACK_LEVEL")] == 0) {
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

                    if (!mobileApplication.getAppDeviceManager().isExistsDevice(3)) {
                        mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_error);
                        return;
                    }
                    setClickable(false);
                    getReBlackLevelSettingValue(true);
                }
            });
        }


        btnBlurReduction = findViewById(R.id.button_blur_reduction);
        ImageView imageIconBlurReduction = findViewById(R.id.image_icon_blur_reduction);
        ProgressBar progressBlurReduction = findViewById(R.id.progress_blur_reduction);

        if (btnFlg[MonitorAdjustmentBean.setColorModeButtonItem("BLUR_REDUCTION")] == 0) {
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

                    if (!mobileApplication.getAppDeviceManager().isExistsDevice(3)) {
                        mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_error);
                        return;
                    }
                    setClickable(false);
                    getReBlurReductionSettingValue(true);
                }
            });
        }


        btnContrastEnhancer = findViewById(R.id.button_contrast_enhancer);
        ImageView imageIconContrastEnhancer = findViewById(R.id.image_icon_contrast_enhancer);
        ProgressBar progressContrastEnhancer = findViewById(R.id.progress_contrast_enhancer);

        if (btnFlg[MonitorAdjustmentBean.setColorModeButtonItem("CONTRAST_ENHANCER")] == 0) {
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

                    if (!mobileApplication.getAppDeviceManager().isExistsDevice(3)) {
                        mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_error);
                        return;
                    }
                    setClickable(false);
                    getReContrastEnhancerSettingValue(true);
                }
            });

        }


        btnOverdrive = findViewById(R.id.button_overdrive);

        ImageView imageIconOverdrive = findViewById(R.id.image_icon_overdrive);
        ProgressBar progressOverdrive = findViewById(R.id.progress_overdrive);

        if (btnFlg[MonitorAdjustmentBean.setColorModeButtonItem("OVERDRIVE")] == 0) {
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

                    if (!mobileApplication.getAppDeviceManager().isExistsDevice(3)) {
                        mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_error);
                        return;
                    }
                    setClickable(false);
                    getReOverDriveSettingValue(true);

                }
            });

        }


        // Called only after every item has been enabled or disabled from btnFlg.
        setMonitorValue();

        Button btnReset = findViewById(R.id.button_reset);

        btnReset.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 2度押し防止
                if (!AppUtils.oneClickEvent()) {
                    return;
                }
                mobileApplication.sendEvent("button_click", "リセットボタン:カラ―調整画面");
                // Reassigned from getApplication() before getDialog(). The sendEvent call just
                // above already needs the field to be set.
                mobileApplication = (MobileApplication) getApplication();

                dialog = mobileApplication.getDialog();
                dialog.setTextContent(getString(R.string.str_dialog_processing));
                dialog.setAllVisible(false);
                dialog.setCancelVisible(false);
                // Reset and done both show the shared dialog under the tag "tag", and every path
                // out of either action has to dismiss it.
                dialog.show(getSupportFragmentManager(), "tag");
                mobileApplication.sendScreenName("待機ダイアログ");


                // The dialog is already showing at this point, so this early exit must dismiss it
                // and clear isTimerCheck itself.
                if (!mobileApplication.getAppDeviceManager().isExistsDevice(3)) {
                    dialog.dismiss();
                    mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_error);
                    isTimerCheck = false;
                    return;
                }

                // Cancels every task on each device returned for 3 before the reset write, so work
                // queued by earlier clicks is not left waiting ahead of the reset.
                for (DeviceEntity de : mobileApplication.getAppDeviceManager().getDeviceMap(3).values()) {
                    de.getDevice().cancelAllTasks();
                }

                // The page and usage ids come from the bean by name, so the reset write depends on
                // the "RESET" entries being defined there.
                short pageID = MonitorAdjustmentBean.setPageID("RESET");
                short usageID = MonitorAdjustmentBean.setUsageID("RESET");
                // One byte, 0x01, is written to the "RESET" page and usage. The save below writes
                // 0x00 to "SAVE".
                byte[] value = new byte[]{0x01};

                // The handler returns at once, and the dialog stays up until one of the callbacks
                // below dismisses it.
                mobileApplication.getAppDeviceManager().setDeviceDataModeSync(true, 3, pageID, usageID, value,
                        new DeviceCallbackImpl(MonitorAdjustmentActivity.this) {
                            @Override
                            public void onBLEErrorImpl(DeviceEvent event) {
                                // メインモニターからエラーが返ってきた場合処理する
                                if (event.isMainMonitor()) {
                                    // Errors that do not come from the main monitor fall through
                                    // this callback, leaving the dialog up. The error is read here
                                    // so the Runnable can use it.
                                    BLEError err = event.getResponse().getError();
                                    // Posted with runOnUiThread because this callback can arrive
                                    // off the UI thread, and the dismiss and the alert are UI
                                    // work.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog.dismiss();
                                            mobileApplication.showBLEErrorCancelAlert(MonitorAdjustmentActivity.this, err);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onModeSyncErrorImpl(DeviceEvent event) {
                                // Mode-sync failures are reported whatever the monitor, whereas
                                // BLE errors are filtered to the main monitor.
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
                                    // Runs only when the main monitor did not fail. It reads the
                                    // values back starting with brightness and passes false, where
                                    // the brightness button passes true.
                                    getReBrightnessSettingValue(false);
                                    isTimerCheck = false;
                                }
                            }
                        });
            }

        });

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

                dialog = mobileApplication.getDialog();
                dialog.setTextContent(getString(R.string.str_dialog_processing));
                dialog.setAllVisible(false);
                dialog.setCancelVisible(false);
                dialog.show(getSupportFragmentManager(), "tag");
                mobileApplication.sendScreenName("待機ダイアログ");

                // The timer starts before the save is sent. Each save callback clears isTimerCheck
                // when it ends.
                doCompleateTimer();

                // 設定値保存
                short pageID = MonitorAdjustmentBean.setPageID("SAVE");
                short usageID = MonitorAdjustmentBean.setUsageID("SAVE");
                // The reply does not gate leaving the screen, because every callback below
                // finishes the activity.
                byte[] value = new byte[]{0x00};

                mobileApplication.getAppDeviceManager().setDeviceDataModeSync(true, 3, pageID, usageID, value,
                        new DeviceCallbackImpl(MonitorAdjustmentActivity.this) {
                            // Every end of the save leaves the screen the same way: dismiss the
                            // dialog, clear isTimerCheck, set the back flag, then finish(). The
                            // save result never keeps the user here, except when canContinue()
                            // stops the delayed mode-sync path.
                            @Override
                            public void onBLEErrorImpl(DeviceEvent event) {
                                dialog.dismiss();
                                isTimerCheck = false;
                                mobileApplication.monitorAdjustmentBackFlg(true);
                                finish();
                            }

                            @Override
                            public void onModeSyncErrorImpl(DeviceEvent event) {
                                // Unlike the other two save callbacks, this one waits 10 ms on the
                                // main looper and then checks canContinue(). If that returns
                                // false, this path neither dismisses the dialog nor finishes the
                                // activity.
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
                                // Completion does not inspect the event, so a save that failed on
                                // a non-main monitor still closes the screen.
                                dialog.dismiss();
                                isTimerCheck = false;
                                mobileApplication.monitorAdjustmentBackFlg(true);
                                finish();

                            }
                        });


            }

        });
    }



}
