package com.garrolor.g_ignitionmobile.activity;
import android.os.HandlerThread;
import android.support.v4.content.ContextCompat;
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
import com.garrolor.g_ignitionmobile.common.DeviceCompletedEvent;
import com.garrolor.g_ignitionmobile.common.DeviceEvent;
import com.garrolor.g_ignitionmobile.dialog.ColorAdjustmentDialog;
import com.garrolor.g_ignitionmobile.dialog.CustomProgressDialog;
import com.garrolor.g_ignitionmobile.dialog.DialogCallback;

/**
 * このクラスはColor Adjustment モード画面クラス
 */
public class MonitorAdjustmentActivity extends BaseAppCompatActivity {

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
     */

    // 各ボタンの有効/無効チェックを行うリスト
    private int[] btnFlg;

    /**
     *
     * @param bPushControlButtonFlg ボタンを押した際に、押したメニューが選択された状態で表示され選択可能
     * このメソッドはContrastEnhancerの値取得を行う
     * 取得した値をTextViewに表示する
     */
    private void getReContrastEnhancerSettingValue(final boolean bPushControlButtonFlg) {

        // The same item key selects the page ID, usage ID, btnFlg slot and the dialog's pressed
        // button, so all of these lookups must accept it.
        final short pageID = MonitorAdjustmentBean.setPageID("CONTRAST_ENHANCER");
        final short usageID = MonitorAdjustmentBean.setUsageID("CONTRAST_ENHANCER");

        // A single timer thread is shared by all reads. It starts only if none is running and no
        // button press is being handled, so chained reads never start a second one.
        if (!isTimerCheck && !isPushCheck) {
            doTimer();
        }

        mobileApplication.getAppDeviceManager().getDeviceDataModeSync(3,
                pageID, usageID, new DeviceCallbackImpl(this) {

                    @Override
                    public void onGetCompletedImpl(DeviceEvent event) {

                        final BLEError error = event.getResponse().getError();
                        final int val = event.getResponse().getValue();

                        // The timer is stopped as soon as the reply arrives, on the callback
                        // thread, before any UI work, and whether or not the reply carries an
                        // error.
                        if (handlerThread != null) {
                            isTimerCheck = false;
                            handlerThread.interrupt();
                            handlerThread = null;
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (error == null) {
                                    // The on-screen value is updated only for items whose btnFlg
                                    // entry is 1. A value fetched for any other item is not
                                    // displayed, but it still drives the dialog or the next read.
                                    if (btnFlg[MonitorAdjustmentBean.setColorModeButtonItem("CONTRAST_ENHANCER")] == 1) {
                                        TextView text_contrast_enhancer_val = (TextView) findViewById(R.id.text_contrast_enhancer_val);
                                        text_contrast_enhancer_val.setText(MonitorAdjustmentBean.getContrastEnhancerValue(val));
                                        text_contrast_enhancer_val.setTextColor(ContextCompat.getColor(MonitorAdjustmentActivity.this, R.color.clr_TargetMonitorActivity_FFFFFF_100));
                                    }
                                    if (bPushControlButtonFlg) {
                                        // Inside this block the local ColorAdjustmentDialog named
                                        // dialog hides the CustomProgressDialog field of the same
                                        // name. Everywhere outside this block, dialog means the
                                        // progress dialog field.
                                        ColorAdjustmentDialog dialog = ColorAdjustmentDialog
                                                .newInstance(new DialogCallback() {
                                                    @Override
                                                    public void onDismiss() {
                                                        // Buttons locked for the press become clickable
                                                        // again only when the selection dialog closes.
                                                        setClickable(true);
                                                    }
                                                });
                                        dialog.setPressButton("CONTRAST_ENHANCER");
                                        dialog.setRowItem(MonitorAdjustmentBean.CONTRAST_ENHANCER_ITEM_ARRAY);
                                        // The raw device value is passed straight in as the
                                        // initially selected row of CONTRAST_ENHANCER_ITEM_ARRAY.
                                        dialog.setFirstIndex(val);
                                        dialog.show(getSupportFragmentManager(), "tag");
                                    } else {
                                        // In the non-pushed read, Contrast Enhancer is followed by
                                        // Overdrive, so the two values load one after the other.
                                        // The timer was stopped above, so the next read may start
                                        // a new one.
                                        getReOverDriveSettingValue(false);
                                    }
                                } else {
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
                                // A BLE error gets the same teardown as a successful reply,
                                // closing the progress dialog and stopping the timer, but here it
                                // runs on the UI thread.
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                if (handlerThread != null) {
                                    isTimerCheck = false;
                                    handlerThread.interrupt();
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
                                if (handlerThread != null) {
                                    isTimerCheck = false;
                                    handlerThread.interrupt();
                                    handlerThread = null;
                                }
                                // A mode-sync failure shows the generic adjust error rather than
                                // the BLE error carried in the response.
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
                                // After a pressed button, an error means the selection dialog
                                // never opens, and that dialog's dismissal is what restores
                                // clickability, so the buttons are made clickable here. Without a
                                // press, an error only needs the progress dialog closed.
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
     *
     * @param bPushControlButtonFlg ボタンを押した際に、押したメニューが選択された状態で表示され選択可能
     * このメソッドはOverDriveの値取得を行う
     * 取得した値をTextViewに表示する
     */
    private void getReOverDriveSettingValue(final boolean bPushControlButtonFlg) {

        final short pageID = MonitorAdjustmentBean.setPageID("OVERDRIVE");
        final short usageID = MonitorAdjustmentBean.setUsageID("OVERDRIVE");

        if (!isTimerCheck && !isPushCheck) {
            doTimer();
        }

        mobileApplication.getAppDeviceManager().getDeviceDataModeSync(3,
                pageID, usageID, new DeviceCallbackImpl(this) {

                    @Override
                    public void onGetCompletedImpl(DeviceEvent event) {

                        final BLEError error = event.getResponse().getError();
                        // This method reads byteArray[0] to show or preselect the value, and
                        // byteArray[1] when a button was pressed. Shorter data throws
                        // ArrayIndexOutOfBoundsException.
                        final byte[] byteArray = event.getResponse().getData();

                        if (handlerThread != null) {
                            isTimerCheck = false;
                            handlerThread.interrupt();
                            handlerThread = null;
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (error == null) {
                                    if (btnFlg[MonitorAdjustmentBean.setColorModeButtonItem("OVERDRIVE")] == 1) {
                                        TextView text_overdrive_val = (TextView) findViewById(R.id.text_overdrive_val);
                                        text_overdrive_val.setText(MonitorAdjustmentBean.getOverdriveValue(byteArray[0]));
                                        text_overdrive_val.setTextColor(ContextCompat.getColor(MonitorAdjustmentActivity.this, R.color.clr_TargetMonitorActivity_FFFFFF_100));
                                    }
                                    if (bPushControlButtonFlg) {
                                        // When the second byte is 1, an alert replaces the
                                        // selection dialog and no adjustment is offered.
                                        if (byteArray[1] == 1) {
                                            mobileApplication.showAlert(MonitorAdjustmentActivity.this,
                                                    R.string.str_message_ble_adjust_error);
                                        } else {
                                            // Here too the local ColorAdjustmentDialog hides the
                                            // progress dialog field. The later dialog checks in
                                            // this method still reach the field.
                                            ColorAdjustmentDialog dialog = ColorAdjustmentDialog
                                                    .newInstance(new DialogCallback() {
                                                        @Override
                                                        public void onDismiss() {
                                                            setClickable(true);
                                                        }
                                                    });
                                            dialog.setPressButton("OVERDRIVE");
                                            dialog.setRowItem(MonitorAdjustmentBean.OVERDRIVE_ITEM_ARRAY);
                                            dialog.setFirstIndex(byteArray[0]);
                                            dialog.show(getSupportFragmentManager(), "tag");
                                        }
                                    } else {
                                        // Overdrive ends the non-pushed chain, so the progress
                                        // dialog is closed here once its value is shown.
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                    }
                                } else {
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
                                // As in the Contrast Enhancer read, the progress dialog is closed
                                // and the timer stopped before the BLE error alert is shown.
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                if (handlerThread != null) {
                                    isTimerCheck = false;
                                    handlerThread.interrupt();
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
                                if (handlerThread != null) {
                                    isTimerCheck = false;
                                    handlerThread.interrupt();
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
        // Keys are the same item names used with MonitorAdjustmentBean. Unknown keys fall to
        // default and change nothing, and a null key throws NullPointerException.
        switch (strScreenItem) {
            case "BRIGHTNESS":
                textBrightness = (TextView) findViewById(R.id.text_bright_val);
                textBrightness.setText(Integer.toString(index));
                break;

            case "CONTRAST":
                textContrast = (TextView) findViewById(R.id.text_contrast_val);
                textContrast.setText(Integer.toString(index));
                break;

            case "COLOR_TEMPERATURE":
                textColorTemperature = (TextView) findViewById(R.id.text_temperature_val);
                // The label depends on userFlg and the temperatureSettingValue table as well as on
                // the selected index.
                textColorTemperature.setText(MonitorAdjustmentBean.getColorTemperatureDialogValue(userFlg, index, temperatureSettingValue));

                textRgbGainR = (TextView) findViewById(R.id.text_rgb_gain_r);
                textRgbGainG = (TextView) findViewById(R.id.text_rgb_gain_g);
                textRgbGainB = (TextView) findViewById(R.id.text_rgb_gain_b);

                // Choosing a color temperature is followed by re-reading R, G and B gain from the
                // device. Their TextViews are looked up first.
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
                textSmartInsight.setText(MonitorAdjustmentBean.getSmartInsightValue(index));

                // SaturationEnhancerの使用可否フラグを2進数文字列で判定する
                String SatUseFlg = getSaturationEnhancerUseFlg();
                // The flag string is read as hexadecimal, so "0A" decodes to 10 and toBinaryString
                // gives "1010". binaryDevice is "0" only when every bit is clear. Text that is not
                // a valid hex number, or one too large for an int, throws NumberFormatException
                // here.
                int device = Integer.decode("0x" + SatUseFlg);
                String binaryDevice = Integer.toBinaryString(device);

                ProgressBar progress_saturation_enhancer = (ProgressBar) findViewById(R.id.progress_saturation_enhancer);
                Button button_saturation_enhancer = (Button) findViewById(R.id.button_saturation_enhancer);
                ImageView image_icon_saturation_enhancer = (ImageView) findViewById(R.id.image_icon_saturation_enhancer);
                textSaturationEnhancer = (TextView) findViewById(R.id.text_saturation_enhancer_val);

                // Saturation Enhancer stays usable only when Smart Insight is on (index not 0) and
                // at least one flag bit is set. Otherwise it is greyed out, shows the text for
                // value 0, and its progress drops to 0.
                if (index == 0 || binaryDevice.equals("0")) {
                    textSaturationEnhancer.setText(MonitorAdjustmentBean.getSaturationEnhancerValue(0));
                    textSaturationEnhancer.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_808080_100));
                    progress_saturation_enhancer.setProgress(0);
                    button_saturation_enhancer.setEnabled(false);
                    image_icon_saturation_enhancer.setEnabled(false);
                } else {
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
                // An empty gammaItem falls back to getGammaList(). Either way index must lie
                // inside the chosen array, and gammaItem must not be null.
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
                textRgbGainR.setText(Integer.toString(index));

                // Editing any single gain switches the color temperature label to "User".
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

        // Cancelling re-reads the color temperature from the device, so the screen shows the
        // device's current setting again.
        getReColorTemperatureSettingValue(3);

        return;
    }

    /**
     * 制御ボタンの操作可能/不可を制御するメソッド
     * @param bFlg true: 各ボタンの有効状態に合わせて操作可能とする、false: すべて操作不可とする
     * */
    private void setClickable(boolean bFlg) {
        // With true, each button is clickable exactly when it is enabled, so disabled items stay
        // unresponsive. With false, all sixteen are locked while a request or dialog is pending.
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

    private MobileApplication mobileApplication;
    /**
     * This progress dialog is shared by every device read in this screen and is closed on
     * completion of a chain or on any error.
     */
    private CustomProgressDialog dialog;

    // 共有されるHandlerThreadを格納する変数
    private HandlerThread handlerThread;
    // タイマーの処理がまだ動いているかどうかのチェック用のフラグ
    private boolean isTimerCheck;

    // btnBrightness　Brightness
    private ImageButton btnBrightness, btnContrast, btnColorTemperature, btnSmartResolution;
    private Button btnSmartInsight, btnSaturationEnhancer;
    private ImageButton btnGamma, btnHue, btnSaturation;
    private Button btnGainR, btnGainG, btnGainB;
    private ImageButton btnBlackLevel, btnBlurReduction, btnContrastEnhancer, btnOverdrive;

    // 各値のTextView保持
    private TextView textColorTemperature,
            textBrightness, textContrast, textSmartResolution,
            textHue, textSaturation, textGamma,
            textRgbGainR, textRgbGainG, textRgbGainB,
            textSmartInsight, textSaturationEnhancer,
            textBlackLevel, textBlurReduction, textContrastEnhancer, textOverdrive;

    // Gammaの選択値
    private String[] gammaItem;

    // カラー温度の設定値を数値で扱う
    private int[] temperatureSettingValue;

    /**
     * Passed with the dialog index and temperatureSettingValue when the color temperature label is
     * built.
     */
    private int userFlg;
    // 押下の有効チェックを行う変数
    private boolean isPushCheck;
}
