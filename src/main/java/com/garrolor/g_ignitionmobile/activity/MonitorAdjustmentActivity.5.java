package com.garrolor.g_ignitionmobile.activity;

import android.os.HandlerThread;
import android.support.v4.content.ContextCompat;
import android.widget.Button;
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
 * Reads monitor settings over BLE one at a time and fills the adjustment screen. A refresh runs as
 * a chain: smart resolution, then smart insight, then saturation enhancer, then gamma. A button
 * press reads one value and opens its adjustment dialog instead of moving on.
 */
public class MonitorAdjustmentActivity extends BaseAppCompatActivity {

    private MobileApplication mobileApplication;
    /**
     * Per-row display flags, indexed through setColorModeButtonItem. A row is redrawn from a read
     * only when its entry is 1.
     */
    private int[] btnFlg;
    private boolean isTimerCheck = false;  //接続タイマースレッドの制御フラグ
    private boolean isPushCheck = false;   //メソッド途中で、他のボタン押下制御をできないようにするためのフラグ
    /**
     * Timer thread from doTimer. Every callback interrupts it and sets it to null once its read
     * has ended.
     */
    private HandlerThread handlerThread;
    /**
     * Progress dialog closed on any error in the chain.
     */
    private CustomProgressDialog dialog;

    /**
     * スマートレゾリューション設定値取得
     */
    private void getReSmartResolutionSettingValue(boolean pushControlButtonFlg) {

        // The same key string selects the page id, the usage id and the btnFlg index for this
        // setting.
        final short pageId = MonitorAdjustmentBean.setPageID("SMART_RESOLUTION");
        final short usageId = MonitorAdjustmentBean.setUsageID("SMART_RESOLUTION");

        // A timer is started only when none is running and no button-driven flow has set
        // isPushCheck. Both flags must be false.
        if (!isTimerCheck && !isPushCheck) {
            doTimer();
        }

        mobileApplication.getAppDeviceManager().getDeviceDataModeSync(3, pageId, usageId,
                new DeviceCallbackImpl(this) {

                    @Override
                    public void onGetCompletedImpl(DeviceEvent event) {
                        final BLEError err = event.getResponse().getError();
                        final int smartResolutionOnOff = event.getResponse().getValue();
                        if (handlerThread != null) {
                            // isTimerCheck is reset before the next read in the chain is issued,
                            // because that read checks it and starts a fresh timer only when it is
                            // false.
                            isTimerCheck = false;
                            handlerThread.interrupt();
                            handlerThread = null;
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (err == null) {
                                    // The row is updated only when its btnFlg entry is 1. The
                                    // chain continues either way.
                                    if (btnFlg[MonitorAdjustmentBean.setColorModeButtonItem("SMART_RESOLUTION")] == 1) {
                                        TextView smartResolutionValText = (TextView) findViewById(R.id.text_smart_resolution_val);
                                        smartResolutionValText.setText(MonitorAdjustmentBean.getSmartResolutionValue(smartResolutionOnOff));
                                        smartResolutionValText.setTextColor(ContextCompat.getColor(MonitorAdjustmentActivity.this, R.color.clr_TargetMonitorActivity_FFFFFF_100));
                                    }

                                    // Only a button press opens the dialog. Clicks stay disabled
                                    // until the dialog is dismissed.
                                    if (pushControlButtonFlg) {
                                        ColorAdjustmentDialog colorAdjustmentDialog = ColorAdjustmentDialog.newInstance(new DialogCallback() {
                                            @Override
                                            public void onDismiss() {
                                                setClickable(true);
                                            }
                                        });
                                        colorAdjustmentDialog.setPressButton("SMART_RESOLUTION");
                                        colorAdjustmentDialog.setRowItem(MonitorAdjustmentBean.SMART_RESOLUTION_ITEM_ARRAY);
                                        // The device value is used directly as the initial row
                                        // index, so it has to be a valid index into
                                        // SMART_RESOLUTION_ITEM_ARRAY.
                                        colorAdjustmentDialog.setFirstIndex(smartResolutionOnOff);
                                        colorAdjustmentDialog.show(getSupportFragmentManager(), "tag");
                                    } else {
                                        // Next step of the refresh chain. It is called from the UI
                                        // thread after this value has been shown.
                                        getReSmartInsightSettingValue(false);
                                    }
                                } else {
                                    // A read that finished with an error ends the chain here. The
                                    // progress dialog is closed and the device error is shown.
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

                                // The timer is cleared on every failure path as well, so a later
                                // read can start a new one.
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
                                // In the push flow only failures re-enable clicks here. On success
                                // the dialog's onDismiss does that. In the chained flow a failure
                                // closes the progress dialog, since no further read will run.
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

        final short pageId = MonitorAdjustmentBean.setPageID("SMART_INSIGHT");
        final short usageId = MonitorAdjustmentBean.setUsageID("SMART_INSIGHT");

        if (!isTimerCheck && !isPushCheck) {
            doTimer();
        }

        mobileApplication.getAppDeviceManager().getDeviceDataModeSync(3, pageId, usageId,
                new DeviceCallbackImpl(this) {

                    @Override
                    public void onGetCompletedImpl(DeviceEvent event) {
                        final BLEError err = event.getResponse().getError();
                        final int smartInsightOnOff = event.getResponse().getValue();
                        if (handlerThread != null) {
                            isTimerCheck = false;
                            handlerThread.interrupt();
                            handlerThread = null;
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (err == null) {
                                    if (btnFlg[MonitorAdjustmentBean.setColorModeButtonItem("SMART_INSIGHT")] == 1) {
                                        TextView smartInsightValText = (TextView) findViewById(R.id.text_smart_insight_val);
                                        smartInsightValText.setText(MonitorAdjustmentBean.getSmartInsightValue(smartInsightOnOff));
                                        smartInsightValText.setTextColor(ContextCompat.getColor(MonitorAdjustmentActivity.this, R.color.clr_TargetMonitorActivity_FFFFFF_100));

                                        TextView saturationEnhancerValText = (TextView) findViewById(R.id.text_saturation_enhancer_val);
                                        Button saturationEnhancerBtn = (Button) findViewById(R.id.button_saturation_enhancer);
                                        final ProgressBar saturationEnhancerProgress = (ProgressBar) findViewById(R.id.progress_saturation_enhancer);
                                        ImageView saturationEnhancerIcon = (ImageView) findViewById(R.id.image_icon_saturation_enhancer);

                                        // Insight value 0 disables the whole saturation enhancer
                                        // row and shows its value-0 label. Any other value enables
                                        // the row and fetches the real enhancer value.
                                        if (smartInsightOnOff == 0) {
                                            saturationEnhancerValText.setTextColor(ContextCompat.getColor(MonitorAdjustmentActivity.this, R.color.clr_MonitorAdjustmentActivity_808080_100));
                                            saturationEnhancerValText.setText(MonitorAdjustmentBean.getSaturationEnhancerValue(0));
                                            saturationEnhancerBtn.setEnabled(false);
                                            saturationEnhancerProgress.setProgress(0);
                                            saturationEnhancerIcon.setEnabled(false);
                                        } else {
                                            saturationEnhancerValText.setTextColor(ContextCompat.getColor(MonitorAdjustmentActivity.this, R.color.clr_MonitorAdjustmentActivity_FFFFFF_100));
                                            saturationEnhancerBtn.setEnabled(true);
                                            saturationEnhancerProgress.setProgress(100);
                                            saturationEnhancerIcon.setEnabled(true);

                                            //ボタン無効の場合は取得しない
                                            getReSaturationEnhancerSettingValue(2);
                                        }
                                    }

                                    if (pushControlButtonFlg) {
                                        ColorAdjustmentDialog colorAdjustmentDialog = ColorAdjustmentDialog.newInstance(new DialogCallback() {
                                            @Override
                                            public void onDismiss() {
                                                setClickable(true);
                                            }
                                        });
                                        colorAdjustmentDialog.setPressButton("SMART_INSIGHT");
                                        colorAdjustmentDialog.setRowItem(MonitorAdjustmentBean.SMART_INSIGHT_ITEM_ARRAY);
                                        // The raw insight value is the starting row, so it must
                                        // index into SMART_INSIGHT_ITEM_ARRAY.
                                        colorAdjustmentDialog.setFirstIndex(smartInsightOnOff);
                                        colorAdjustmentDialog.show(getSupportFragmentManager(), "tag");
                                    } else {
                                        // Continues the refresh chain. Mode 1 makes the enhancer
                                        // callback go on to gamma.
                                        getReSaturationEnhancerSettingValue(1);
                                    }
                                } else {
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

        final short pageId = MonitorAdjustmentBean.setPageID("SATURATION_ENHANCER");
        final short usageId = MonitorAdjustmentBean.setUsageID("SATURATION_ENHANCER");

        // Mode 2 is the display-only refresh issued from the smart insight callback, so it never
        // starts a timer of its own.
        if (!isTimerCheck && !isPushCheck && pushColorButtonFlg != 2) {
            doTimer();
        }

        mobileApplication.getAppDeviceManager().getDeviceDataModeSync(3, pageId, usageId,
                new DeviceCallbackImpl(this) {

                    @Override
                    public void onGetCompletedImpl(DeviceEvent event) {
                        final BLEError err = event.getResponse().getError();
                        final int value = event.getResponse().getValue();
                        if (handlerThread != null) {
                            isTimerCheck = false;
                            handlerThread.interrupt();
                            handlerThread = null;
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (err == null) {
                                    if (btnFlg[MonitorAdjustmentBean.setColorModeButtonItem("SATURATION_ENHANCER")] == 1) {

                                        TextView smartInsightValText = (TextView) findViewById(R.id.text_smart_insight_val);
                                        // The value is written only while the insight text differs
                                        // from the off label for value 0. A read that arrives
                                        // after insight was turned off then leaves the greyed-out
                                        // placeholder in place.
                                        if (!MonitorAdjustmentBean.getSmartInsightValue(0).equals(smartInsightValText.getText())) {
                                            TextView saturationEnhancerValText = (TextView) findViewById(R.id.text_saturation_enhancer_val);
                                            saturationEnhancerValText.setText(MonitorAdjustmentBean.getSaturationEnhancerValue(value));
                                            saturationEnhancerValText.setTextColor(ContextCompat.getColor(MonitorAdjustmentActivity.this, R.color.clr_TargetMonitorActivity_FFFFFF_100));
                                        }
                                    }
                                    // Mode 0 opens the dialog and mode 1 continues to gamma. Mode
                                    // 2 stops here after updating the display.
                                    if (pushColorButtonFlg == 0) {
                                        ColorAdjustmentDialog colorAdjustmentDialog = ColorAdjustmentDialog.newInstance(new DialogCallback() {
                                            @Override
                                            public void onDismiss() {
                                                setClickable(true);
                                            }
                                        });
                                        colorAdjustmentDialog.setPressButton("SATURATION_ENHANCER");
                                        colorAdjustmentDialog.setRowItem(MonitorAdjustmentBean.SATURATION_ENHANCER_ITEM_ARRAY);
                                        // The raw enhancer value is the starting row, so it must
                                        // index into SATURATION_ENHANCER_ITEM_ARRAY.
                                        colorAdjustmentDialog.setFirstIndex(value);
                                        colorAdjustmentDialog.show(getSupportFragmentManager(), "tag");
                                    } else if (pushColorButtonFlg == 1) {
                                        // Last step of the chain shown here.
                                        getReGammaSettingValue(false);
                                    }
                                } else {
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
                                // Modes 1 and 2 share the chained-flow handling: on failure only
                                // the progress dialog is closed.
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
}
