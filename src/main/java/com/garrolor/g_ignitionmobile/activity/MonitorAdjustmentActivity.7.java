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
 * Screen that reads monitor settings over BLE one at a time. Each getRe method either opens an
 * adjustment dialog for one setting or reads it and then calls the next, in the order RGB_GAIN_G,
 * RGB_GAIN_B, BLACK_LEVEL, BLUR_REDUCTION, CONTRAST ENHANCER.
 */
public class MonitorAdjustmentActivity extends BaseAppCompatActivity{

    private MobileApplication mobileApplication;
    /**
     * Progress dialog for chained reads. It may be null, so every dismissal checks it first, and
     * callbacks close it on any failure.
     */
    private CustomProgressDialog dialog;
    /**
     * Cleared together with handlerThread whenever a read finishes or fails. A new timer is
     * started only while this is false.
     */
    private boolean isTimerCheck;
    //リアルタイム制御ボタンの連続押下状態かのフラグ
    private boolean isPushCheck;
    /**
     * Timer thread for the read in progress. Whichever callback finishes or fails the read first
     * interrupts it and sets it to null, so later callbacks skip the stop.
     */
    private HandlerThread handlerThread;
    //モニタ調整上限値
    private HashMap<String, Integer> monitorMaxFixMap;
    //ボタンごとの表示フラグ（1:取得値を表示）
    private int[] btnFlg;

    /**
     * RGB G 調整値取得
     * リアルタイムデータの受信
     *
     * @param pushControlButtonFlg
     *            0:ダイアログ表示、1：RGB_B処理開始、2：タイマーなし
     */
    private void getReGainGSettingValue(final int pushControlButtonFlg) {
        // Unboxing the map entry throws NullPointerException if no upper limit is stored for
        // RGB_GAIN_G, so monitorMaxFixMap must be filled before any read.
        final int logicalMax = monitorMaxFixMap.get("RGB_GAIN_G");
        final short pageID = MonitorAdjustmentBean.setPageID("RGB_GAIN_G");
        final short usageID = MonitorAdjustmentBean.setUsageID("RGB_GAIN_G");
        // A timer is started only when none is marked active and the button is not in the
        // continuous-press state. Mode 2 never starts one.
        if (!isTimerCheck && !isPushCheck) {
            if (pushControlButtonFlg != 2) {
                doTimer();
            }
        }
        mobileApplication.getAppDeviceManager().getDeviceDataModeSync(3, pageID,
                usageID, new DeviceCallbackImpl(this) {
                    @Override
                    public void onGetCompletedImpl(final DeviceEvent result) {
                        final BLEError err = result.getResponse().getError();
                        final int value = result.getResponse().getValue();
                        // The reply ends the wait, so the timer thread is interrupted and dropped
                        // on the callback thread before any UI work is queued. Clearing
                        // isTimerCheck here lets the next read in the chain, started from the UI
                        // runnable below, start its own timer.
                        if (handlerThread != null) {
                            isTimerCheck = false;
                            handlerThread.interrupt();
                            handlerThread = null;
                        }
                        // Views and dialogs are touched only inside runOnUiThread, because this
                        // callback may arrive off the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (err == null) {
                                    // The label is refreshed only when this button's flag is 1.
                                    // The dialog and the chained read still run when it is not.
                                    if(btnFlg[MonitorAdjustmentBean.setColorModeButtonItem("RGB_GAIN_G")] == 1){
                                        TextView currentText = (TextView) findViewById(R.id.text_rgb_gain_g);
                                        // The label shows the converted value, while the seek bar
                                        // dialog below receives the raw value together with
                                        // logicalMax.
                                        int monitorValue = AppUtils.convertMonitorValue(value, 100, logicalMax);
                                        currentText.setText(String.valueOf(monitorValue));
                                        currentText.setTextColor(ContextCompat.getColor(MonitorAdjustmentActivity.this,R.color.clr_TargetMonitorActivity_FFFFFF_100));
                                    }

                                    // Mode 0 opens the seek bar and waits for the user. Mode 1
                                    // moves on to RGB_GAIN_B as the next step of a sequential
                                    // read. Mode 2 only refreshes the label.
                                    if (pushControlButtonFlg == 0) {
                                        VerticalSeekBarDialog alertDialog = VerticalSeekBarDialog
                                                .newInstance(new DialogCallback() {

                                                    @Override
                                                    public void onDismiss() {
                                                        // Buttons become clickable again only when the seek
                                                        // bar dialog is dismissed.
                                                        setClickable(true);
                                                    }
                                                });
                                        alertDialog.setMonitorValue(value);
                                        alertDialog.setPressButton("RGB_GAIN_G");
                                        // The seek bar limit is the same stored upper limit used
                                        // to convert the label, so both agree on the range.
                                        alertDialog.setMonitorMax(logicalMax);
                                        // Every dialog on this screen is shown with the same
                                        // "tag".
                                        alertDialog.show(
                                                getSupportFragmentManager(),
                                                "tag");
                                    } else if (pushControlButtonFlg == 1) {
                                        // Passing 1 again keeps the chain going, so RGB_GAIN_B in
                                        // turn hands over to BLACK_LEVEL.
                                        getReGainBSettingValue(1);
                                    }

                                } else {
                                    // A failed reply ends the sequence here: the progress dialog
                                    // is closed, the BLE error is shown and no further setting is
                                    // read. The timer was already stopped above.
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
                        // Transport failure: the progress dialog is closed, the timer is stopped
                        // and the response's BLE error is shown. No later setting in the chain is
                        // read.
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
                        // A mode sync failure shows the generic adjustment error message rather
                        // than a BLE error, after the same cleanup as a transport failure.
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
                    public void onAllCompletedImpl(
                            DeviceCompletedEvent completedEvent) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // On completion with an error, dialog mode re-enables the buttons
                                // directly, while the chained modes close the progress dialog
                                // instead. A successful completion does nothing here.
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
        // Same flow as RGB_GAIN_G for RGB_GAIN_B. Its mode 1 hands over to BLACK_LEVEL with false,
        // which selects the chained path there.
        final int logicalMax = monitorMaxFixMap.get("RGB_GAIN_B");
        final short pageID = MonitorAdjustmentBean.setPageID("RGB_GAIN_B");
        final short usageID = MonitorAdjustmentBean.setUsageID("RGB_GAIN_B");
        if (!isTimerCheck && !isPushCheck) {
            if (pushControlButtonFlg != 2) {
                doTimer();
            }
        }
        mobileApplication.getAppDeviceManager().getDeviceDataModeSync(3, pageID,
                usageID, new DeviceCallbackImpl(this) {
                    @Override
                    public void onGetCompletedImpl(final DeviceEvent result) {
                        final BLEError err = result.getResponse().getError();
                        final int value = result.getResponse().getValue();
                        if (handlerThread != null) {
                            isTimerCheck = false;
                            handlerThread.interrupt();
                            handlerThread = null;
                        }
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (err == null) {
                                    if (btnFlg[MonitorAdjustmentBean.setColorModeButtonItem("RGB_GAIN_B")] == 1) {
                                        TextView currentText = (TextView) findViewById(R.id.text_rgb_gain_b);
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
                                        alertDialog.setPressButton("RGB_GAIN_B");
                                        alertDialog.setMonitorMax(logicalMax);
                                        alertDialog.show(
                                                getSupportFragmentManager(),
                                                "tag");
                                    } else if (pushControlButtonFlg == 1) {
                                        // false selects the chained path rather than the dialog.
                                        // BLACK_LEVEL has no no-timer mode, so a timer may start
                                        // for it even when this read was made in mode 2.
                                        getReBlackLevelSettingValue(false); //BLACK LEVEL処理開始
                                    }
                                } else {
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
     * BLACK LEVEL 調整値取得
     * リアルタイムデータの受信
     * @param pushControlButtonFlg true:ダイアログ表示、false:BLUR REDUCTION処理開始
     */
    private void getReBlackLevelSettingValue(final boolean pushControlButtonFlg) {
        final int logicalMax = monitorMaxFixMap.get("BLACK_LEVEL");
        final short pageID = MonitorAdjustmentBean.setPageID("BLACK_LEVEL");
        final short usageID = MonitorAdjustmentBean.setUsageID("BLACK_LEVEL");
        // With only a boolean flag there is no equivalent of mode 2, so a timer is always started
        // here when none is active and no continuous press is in progress.
        if (!isTimerCheck && !isPushCheck) {
            doTimer();
        }
        mobileApplication.getAppDeviceManager().getDeviceDataModeSync(3, pageID,
                usageID, new DeviceCallbackImpl(this) {
                    @Override
                    public void onGetCompletedImpl(final DeviceEvent result) {
                        final BLEError err = result.getResponse().getError();
                        final int value = result.getResponse().getValue();
                        if (handlerThread != null) {
                            isTimerCheck = false;
                            handlerThread.interrupt();
                            handlerThread = null;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (err == null) {
                                    if (btnFlg[MonitorAdjustmentBean.setColorModeButtonItem("BLACK_LEVEL")] == 1) {
                                        TextView currentText = (TextView) findViewById(R.id.text_black_level_val);
                                        int monitorValue = AppUtils.convertMonitorValue(value, 100, logicalMax);
                                        currentText.setText(String.valueOf(monitorValue));
                                        currentText.setTextColor(ContextCompat.getColor(MonitorAdjustmentActivity.this,R.color.clr_TargetMonitorActivity_FFFFFF_100));
                                    }
                                    // true opens the seek bar. false reads BLUR_REDUCTION next,
                                    // passing false so the chain keeps going.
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
                    public void onAllCompletedImpl(
                            DeviceCompletedEvent completedEvent) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Same completion rule as the numeric settings: in dialog mode an
                                // error re-enables the buttons, and in chained mode it closes the
                                // progress dialog.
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
        // BLUR_REDUCTION is a choice from a fixed item list, so no upper limit is looked up and
        // nothing is scaled.
        final short pageID = MonitorAdjustmentBean.setPageID("BLUR_REDUCTION");
        final short usageID = MonitorAdjustmentBean.setUsageID("BLUR_REDUCTION");
        if (!isTimerCheck && !isPushCheck) {
            doTimer();
        }
        mobileApplication.getAppDeviceManager().getDeviceDataModeSync(3, pageID,
                usageID, new DeviceCallbackImpl(this) {
                    @Override
                    public void onGetCompletedImpl(final DeviceEvent result) {
                        final BLEError err = result.getResponse().getError();
                        // This reply is read as raw bytes rather than a single value: byte 0 is
                        // the current item index and byte 1 the not-adjustable flag. The label
                        // path needs at least one byte and the dialog path at least two, or the
                        // array access throws.
                        final byte[] dataValue = result.getResponse().getData();
                        if (handlerThread != null) {
                            isTimerCheck = false;
                            handlerThread.interrupt();
                            handlerThread = null;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (err == null) {
                                    if (btnFlg[MonitorAdjustmentBean.setColorModeButtonItem("BLUR_REDUCTION")] == 1) {
                                        TextView currentText = (TextView) findViewById(R.id.text_blur_reduction_val);
                                        // The label shows the item text for byte 0 rather than a
                                        // number.
                                        currentText.setText(MonitorAdjustmentBean.getBlurReductionValue(dataValue[0]));
                                        currentText.setTextColor(ContextCompat.getColor(MonitorAdjustmentActivity.this,R.color.clr_TargetMonitorActivity_FFFFFF_100));
                                    }
                                    if (pushControlButtonFlg) {
                                        // dataValue[1] equal to 1 marks the setting as not
                                        // adjustable, so no picker opens and the buttons are
                                        // re-enabled right here. This check applies only on the
                                        // dialog path. The chained read goes on to CONTRAST
                                        // ENHANCER whatever dataValue[1] holds.
                                        if(dataValue[1]==1){
                                            // dataValue[1]が1の場合は調整不可としてアラートを出す
                                            mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_adjust_error);
                                            // No dialog is opened on this path, so nothing else
                                            // would re-enable the buttons.
                                            setClickable(true);
                                        }else{
                                            // A list picker replaces the seek bar, opened at the
                                            // current item.
                                            ColorAdjustmentDialog alertDialog = ColorAdjustmentDialog
                                                    .newInstance(new DialogCallback() {

                                                        @Override
                                                        public void onDismiss() {
                                                            setClickable(true);
                                                        }
                                                    });
                                            alertDialog.setPressButton("BLUR_REDUCTION");
                                            alertDialog.setRowItem(MonitorAdjustmentBean.BLUR_REDUCTION_ITEM_ARRAY);
                                            // dataValue[0] is a signed byte used directly as the
                                            // starting row. It must be a valid index into
                                            // BLUR_REDUCTION_ITEM_ARRAY, and a raw byte of 128 or
                                            // more would arrive here as a negative number.
                                            alertDialog.setFirstIndex(dataValue[0]);
                                            alertDialog.show(getSupportFragmentManager(),"tag");
                                        }
                                    } else {
                                        //  CONTRAST ENHANCER処理開始
                                        getReContrastEnhancerSettingValue(false);
                                    }
                                } else {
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
}
