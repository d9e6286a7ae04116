package com.garrolor.g_ignitionmobile.activity;

import android.os.HandlerThread;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.garrolor.blemctrl.BLEError;
import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.application.MobileApplication;
import com.garrolor.g_ignitionmobile.base.BaseAppCompatActivity;
import com.garrolor.g_ignitionmobile.base.DeviceCallbackImpl;
import com.garrolor.g_ignitionmobile.common.AppUtils;
import com.garrolor.g_ignitionmobile.common.DeviceCompletedEvent;
import com.garrolor.g_ignitionmobile.common.DeviceEvent;
import com.garrolor.g_ignitionmobile.dialog.ColorAdjustmentDialog;
import com.garrolor.g_ignitionmobile.dialog.CustomProgressDialog;
import com.garrolor.g_ignitionmobile.dialog.DialogCallback;
import com.garrolor.g_ignitionmobile.dialog.VerticalSeekBarDialog;
import java.util.HashMap;

/**
 * Reads colour adjustment values from the monitor over BLE, one item per request. When no button
 * was pushed, each getter starts the next one on success, in the order Gamma, Hue, Saturation, RGB
 * gain R, RGB gain G. A pushed button instead opens an adjustment dialog for that single item.
 */
public class MonitorAdjustmentActivity extends BaseAppCompatActivity {

    /** タイマーの動作状態を判定 */
    private boolean isTimerCheck = false;
    /**
     * While this is true, none of the getters start the timer, whatever isTimerCheck says.
     */
    private boolean isPushCheck = false;

    /** プログレスダイアログ */
    private CustomProgressDialog dialog;

    /** ボタン制御を行う配列 */
    private int[] btnFlg;

    /** ガンマ値一覧 */
    private String[] gammaItem;

    /** アプリケーション */
    private MobileApplication mobileApplication;

    /** 最大値固定の値を保管する */
    private HashMap<String, Integer> monitorMaxFixMap;

    /** タイマー用スレッド */
    private HandlerThread handlerThread;

    /**
     * Gammaの設定値取得処理
     *
     * @param pushControlButtonFlg trueはダイアログを表示、falseは次の項目(Hue)の取得へ進む
     */
    private void getReGammaSettingValue(final boolean pushControlButtonFlg) {

        short pageID = MonitorAdjustmentBean.setPageID("GAMMA");
        short usageID = MonitorAdjustmentBean.setUsageID("GAMMA");

        // This check stops a second timer starting while one already runs. Every getter in the
        // chain passes through here, so the flag has to be cleared when the previous timer stops.
        if (!isTimerCheck && !isPushCheck) {
            doTimer();
        }

        // The callbacks below are not assumed to run on the UI thread, so every view or dialog
        // change goes through runOnUiThread.
        mobileApplication.getAppDeviceManager().getDeviceDataModeSync(
                3, pageID, usageID, new DeviceCallbackImpl(this) {

                    @Override
                    public void onGetCompletedImpl(DeviceEvent event) {
                        final BLEError err = event.getResponse().getError();
                        final int value = event.getResponse().getValue();

                        // 取得完了したらタイマーを止める
                        if (handlerThread != null) {
                            // The flag is cleared before the next getter runs, so the next item in
                            // the chain can start its own timer. Dropping the reference makes a
                            // second stop request do nothing.
                            isTimerCheck = false;
                            handlerThread.interrupt();
                            handlerThread = null;
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (err == null) {
                                    int index = 0;
                                    // The text is only refreshed when this item's button flag is
                                    // 1. The dialog or the next step in the chain still runs
                                    // either way.
                                    if (btnFlg[MonitorAdjustmentBean.setColorModeButtonItem("GAMMA")] == 1) {

                                        TextView textGammaVal = (TextView) findViewById(R.id.text_gamma_val);

                                        // モニター値を一覧の位置に変換する
                                        if (value <= 16) {
                                            // Values up to 16 map straight to a list position by
                                            // subtracting 2. For example, 2 gives 0 and 5 gives 3.
                                            index = value - 2;
                                        } else {
                                            // Larger values map one by one: 265, 266, 267, 257 and
                                            // 263 give 13 to 17. Any other value falls back to the
                                            // first list entry.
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
                                                default:
                                                    index = 0;
                                                    break;
                                            }
                                        }

                                        // When gammaItem is empty, the index is used against
                                        // getGammaList() instead.
                                        if (gammaItem.length != 0) {
                                            textGammaVal.setText(gammaItem[index]);
                                        } else {
                                            textGammaVal.setText(getGammaList()[index]);
                                        }
                                        textGammaVal.setTextColor(ContextCompat.getColor(MonitorAdjustmentActivity.this, R.color.clr_TargetMonitorActivity_FFFFFF_100));
                                    }

                                    // Pushed: open the picker at the current value. Otherwise,
                                    // move on to Hue.
                                    if (pushControlButtonFlg) {
                                        ColorAdjustmentDialog dialog = ColorAdjustmentDialog.newInstance(new DialogCallback() {
                                            @Override
                                            public void onDismiss() {
                                                // The buttons are enabled again only once the picker
                                                // is closed.
                                                setClickable(true);
                                            }
                                        });
                                        dialog.setPressButton("GAMMA");
                                        if (gammaItem != null) {
                                            dialog.setRowItem(gammaItem);
                                        } else {
                                            dialog.setRowItem(getGammaList());
                                        }
                                        // The index is only converted inside the button-flag
                                        // branch above. When that flag is not 1, the picker opens
                                        // at position 0.
                                        dialog.setFirstIndex(index);
                                        dialog.show(getSupportFragmentManager(), "tag");

                                    } else {
                                        getReHueSettingValue(false);
                                    }
                                } else {
                                    // Here `dialog` is the progress dialog field. The local
                                    // ColorAdjustmentDialog exists only in the other branch. A
                                    // failed read stops the chain here, so the progress display is
                                    // closed before the alert.
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    mobileApplication.showBLEErrorAlert(MonitorAdjustmentActivity.this, err);
                                }
                            }
                        });
                    }

                    // On a BLE failure, close the progress dialog, stop the timer and show the
                    // error the event carries.
                    @Override
                    public void onBLEErrorImpl(final DeviceEvent event) {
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

                                mobileApplication.showBLEErrorAlert(MonitorAdjustmentActivity.this, event.getResponse().getError());
                            }
                        });
                    }

                    // A mode-sync failure shows the general adjustment error message rather than a
                    // BLE error.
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

                                mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_adjust_error);
                            }
                        });
                    }

                    // Only errors are handled here. A pushed request enables the buttons again,
                    // because no picker will open to do it. In the chain, the progress dialog is
                    // closed instead.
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

        // The map must hold this key before the call, or unboxing the Integer throws a
        // NullPointerException. The same maximum is used for the shown text and given to the
        // dialog.
        final int MAX = monitorMaxFixMap.get("HUE");
        short pageID = MonitorAdjustmentBean.setPageID("HUE");
        short usageID = MonitorAdjustmentBean.setUsageID("HUE");

        // Same timer rule as the Gamma getter: only start one if none runs and no push is in
        // progress.
        if (!isTimerCheck && !isPushCheck) {
            doTimer();
        }

        mobileApplication.getAppDeviceManager().getDeviceDataModeSync(
                3, pageID, usageID, new DeviceCallbackImpl(this) {

                    @Override
                    public void onGetCompletedImpl(DeviceEvent event) {
                        final BLEError err = event.getResponse().getError();
                        final int value = event.getResponse().getValue();

                        // 取得完了したらタイマーを止める
                        if (handlerThread != null) {
                            isTimerCheck = false;
                            handlerThread.interrupt();
                            handlerThread = null;
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (err == null) {
                                    if (btnFlg[MonitorAdjustmentBean.setColorModeButtonItem("HUE")] == 1) {
                                        TextView textHueVal = (TextView) findViewById(R.id.text_hue_val);

                                        // The raw value is converted with 200 and this item's
                                        // maximum, then shaped for Hue/Saturation display. Only
                                        // the text gets the converted number.
                                        textHueVal.setText(String.valueOf(AppUtils.convertDisplayValueForHueOrSaturation(AppUtils.convertMonitorValue(value, 200, MAX))));
                                        textHueVal.setTextColor(ContextCompat.getColor(MonitorAdjustmentActivity.this, R.color.clr_TargetMonitorActivity_FFFFFF_100));
                                    }

                                    if (pushControlButtonFlg) {
                                        VerticalSeekBarDialog dialog = VerticalSeekBarDialog.newInstance(new DialogCallback() {
                                            @Override
                                            public void onDismiss() {
                                                setClickable(true);
                                            }
                                        });
                                        // The dialog gets the raw monitor value and the maximum,
                                        // not the displayed number.
                                        dialog.setMonitorValue(value);
                                        dialog.setPressButton("HUE");
                                        dialog.setMonitorMax(MAX);
                                        dialog.show(getSupportFragmentManager(), "tag");
                                    } else {
                                        // Continue the chain with Saturation, still without a
                                        // pushed button.
                                        getReSaturationSettingValue(false);
                                    }
                                } else {
                                    // Here `dialog` is the progress dialog field, not the seek bar
                                    // dialog declared in the other branch.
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

                                if (handlerThread != null) {
                                    isTimerCheck = false;
                                    handlerThread.interrupt();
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

                                if (handlerThread != null) {
                                    isTimerCheck = false;
                                    handlerThread.interrupt();
                                    handlerThread = null;
                                }

                                mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_adjust_error);
                            }
                        });
                    }

                    // Same as Gamma: enable the buttons after a failed pushed request, or close
                    // the progress dialog in the chain.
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

        // The map must contain "SATURATION", or unboxing throws a NullPointerException.
        final int MAX = monitorMaxFixMap.get("SATURATION");
        short pageID = MonitorAdjustmentBean.setPageID("SATURATION");
        short usageID = MonitorAdjustmentBean.setUsageID("SATURATION");

        if (!isTimerCheck && !isPushCheck) {
            doTimer();
        }

        mobileApplication.getAppDeviceManager().getDeviceDataModeSync(
                3, pageID, usageID, new DeviceCallbackImpl(this) {

                    @Override
                    public void onGetCompletedImpl(DeviceEvent event) {
                        final BLEError err = event.getResponse().getError();
                        final int value = event.getResponse().getValue();

                        // 取得完了したらタイマーを止める
                        if (handlerThread != null) {
                            isTimerCheck = false;
                            handlerThread.interrupt();
                            handlerThread = null;
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (err == null) {
                                    // As for Hue, the text is converted but the dialog below
                                    // receives the raw value.
                                    if (btnFlg[MonitorAdjustmentBean.setColorModeButtonItem("SATURATION")] == 1) {
                                        TextView textSaturationVal = (TextView) findViewById(R.id.text_saturation_val);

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
                                        // Passing 1 keeps the chain going, so RGB gain R moves on
                                        // to RGB gain G.
                                        getReGainRSettingValue(1);
                                    }

                                } else {
                                    // Here `dialog` is the progress dialog field. A failed read
                                    // ends the chain.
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

                                if (handlerThread != null) {
                                    isTimerCheck = false;
                                    handlerThread.interrupt();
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

                                if (handlerThread != null) {
                                    isTimerCheck = false;
                                    handlerThread.interrupt();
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

        // The map must contain "RGB_GAIN_R", or unboxing throws a NullPointerException.
        final int MAX = monitorMaxFixMap.get("RGB_GAIN_R");
        short pageID = MonitorAdjustmentBean.setPageID("RGB_GAIN_R");
        short usageID = MonitorAdjustmentBean.setUsageID("RGB_GAIN_R");

        // Flag 2 never starts a timer. A timer that is already running is still stopped when the
        // result arrives.
        if (!isTimerCheck && !isPushCheck && pushControlButtonFlg != 2) {
            doTimer();
        }

        mobileApplication.getAppDeviceManager().getDeviceDataModeSync(
                3, pageID, usageID, new DeviceCallbackImpl(this) {

                    @Override
                    public void onGetCompletedImpl(DeviceEvent event) {
                        final BLEError err = event.getResponse().getError();
                        final int value = event.getResponse().getValue();

                        // 取得完了したらタイマーを止める
                        if (handlerThread != null) {
                            isTimerCheck = false;
                            handlerThread.interrupt();
                            handlerThread = null;
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (err == null) {
                                    if (btnFlg[MonitorAdjustmentBean.setColorModeButtonItem("RGB_GAIN_R")] == 1) {
                                        TextView textRGB_gain_R = (TextView) findViewById(R.id.text_rgb_gain_r);

                                        // Gain uses 100 instead of 200 and skips the
                                        // Hue/Saturation display step.
                                        textRGB_gain_R.setText(String.valueOf(AppUtils.convertMonitorValue(value, 100, MAX)));
                                        textRGB_gain_R.setTextColor(ContextCompat.getColor(MonitorAdjustmentActivity.this, R.color.clr_TargetMonitorActivity_FFFFFF_100));
                                    }

                                    // 0 opens the dialog and 1 continues with G. Flag 2 takes
                                    // neither branch, so it only refreshes the text.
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
                                        getReGainGSettingValue(1);
                                    }

                                } else {
                                    // Here `dialog` is the progress dialog field, not the seek bar
                                    // dialog in the branch above.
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

                                if (handlerThread != null) {
                                    isTimerCheck = false;
                                    handlerThread.interrupt();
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

                                if (handlerThread != null) {
                                    isTimerCheck = false;
                                    handlerThread.interrupt();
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
                                // Flags 1 and 2 both take the else branch, so on error the
                                // progress dialog is closed instead of enabling the buttons.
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
}
