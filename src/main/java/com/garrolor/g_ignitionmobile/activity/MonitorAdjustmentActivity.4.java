package com.garrolor.g_ignitionmobile.activity;

import android.os.Handler;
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
 * Screen that reads monitor settings from device 3 and opens a dialog per control; reads are
 * guarded by a 15 s timeout.
 */
public class MonitorAdjustmentActivity extends BaseAppCompatActivity {

    private MobileApplication mobileApplication;

    /**
     * Indexed by MonitorAdjustmentBean.setColorModeButtonItem; a value of 1 lets a read update
     * that control's label.
     */
    private int[] btnFlg;
    /**
     * 1 when the colour temperature list carries the user row; set from
     * setColorTemperatureUserFlg.
     */
    private int userFlg;

    /** スレッド（タイムアウト管理用） */
    private HandlerThread handlerThread;
    /**
     * True while a reply is awaited; response and error callbacks clear it to cancel both
     * timeouts.
     */
    private boolean isTimerCheck;
    /**
     * Raised with isTimerCheck but cleared only when the doTimer timeout fires, so it blocks new
     * timers meanwhile.
     */
    private boolean isPushCheck;
    /**
     * Progress dialog closed on errors and on timeout; may be null in the error paths.
     */
    private CustomProgressDialog dialog;

    /** 全コントロールの最大調整値 */
    private HashMap<String, Integer> monitorMaxFixMap;

    /** 色温度一覧 */
    private String[] colorTemperatureItem;

    /** 色温度設定値の範囲（[0]:最小、[1]:最大、[2]:刻み） */
    private int[] temperatureSettingValue;

    /**
     * タイムアウトタイマーセット
     **/
    private synchronized void doTimer() {
        // Both flags are raised together; isPushCheck stays set until the timeout fires, so later
        // reads do not start another timer while this one is pending.
        this.isPushCheck = this.isTimerCheck = true;
        // A pending timer is kept; calling again before it fires only raises the flags again.
        if (handlerThread == null) {
            handlerThread = new HandlerThread("foo");
            handlerThread.start();
            Handler h = new Handler(handlerThread.getLooper());
            h.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // 継続不可の場合は Runnable を動作させない
                    if(!canContinue()) {
                        return;
                    }

                    // Response callbacks clear isTimerCheck; interrupt() does not remove the
                    // posted Runnable, so this check is what keeps a late timeout from raising the
                    // alert after a reply arrived.
                    if (isTimerCheck) {
                        setClickable(true);
                        // Clearing both flags lets the next read start a fresh timer.
                        isPushCheck = isTimerCheck = false;
                        mobileApplication.showAlert(MonitorAdjustmentActivity.this, R.string.str_message_ble_error);
                    }
                    // Cleared on the timer thread so that the next doTimer creates a new thread.
                    handlerThread = null;
                }
            }, 15000);
        }
    }

    /**
     * プログレスダイアログ表示タイムアウトタイマーセット
     **/
    private void doCompleateTimer() {
        // Shares isTimerCheck with doTimer, so any response callback that clears it also cancels
        // this finish.
        this.isTimerCheck = true;
        // Each call starts its own thread that is not kept in a field, so it cannot be interrupted
        // later; only isTimerCheck stops its effect.
        HandlerThread thread = new HandlerThread("foo");
        thread.start();
        Handler h = new Handler(thread.getLooper());
        h.postDelayed(new Runnable() {
            @Override
            public void run() {

                // 継続不可の場合は Runnable を動作させない
                if(!canContinue()) {
                    return;
                }

                if (isTimerCheck) {
                    // dialog must be assigned before this fires, as it is dismissed here without a
                    // null check.
                    dialog.dismiss();
                    mobileApplication.monitorAdjustmentBackFlg(true);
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
        // Unboxing throws if the map has no "BRIGHTNESS" entry, so monitorMaxFixMap must be filled
        // before any read.
        int monitor_max = MonitorAdjustmentActivity.this.monitorMaxFixMap.get("BRIGHTNESS");
        final short page = MonitorAdjustmentBean.setPageID("BRIGHTNESS");
        final short usage = MonitorAdjustmentBean.setUsageID("BRIGHTNESS");

        // doTimer is skipped while either flag is set, so the reads chained from one call share a
        // single 15 s timer instead of each starting their own.
        if (!isTimerCheck && !isPushCheck) {
            doTimer();
        }
        mobileApplication.getAppDeviceManager().getDeviceDataModeSync(3, page, usage, new DeviceCallbackImpl(this) {
            @Override
            public void onGetCompletedImpl(DeviceEvent e) {
                final BLEError error = e.getResponse().getError();
                final int modeValue = e.getResponse().getValue();
                // Done on the callback thread before posting to the UI, so the pending timeout
                // already finds isTimerCheck false.
                if (handlerThread != null) {
                    isTimerCheck = false;
                    handlerThread.interrupt();
                    handlerThread = null;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (error == null) {
                            // The label is refreshed only when the flag for this control is 1; the
                            // seek bar or the next read still follows either way.
                            if (btnFlg[MonitorAdjustmentBean.setColorModeButtonItem("BRIGHTNESS")] == 1) {
                                TextView brightMonitor = (TextView) findViewById(R.id.text_bright_val);
                                // This product name gets its own brightness conversion; every
                                // other model uses convertMonitorValue.
                                if ("FS2735".equals(mobileApplication.getAppDeviceManager().getMainDevice(3).getProductName())) {
                                    brightMonitor.setText(String.valueOf(AppUtils.convertMonitorValueVH399Brightness(modeValue, 100, monitor_max)));
                                } else {
                                    brightMonitor.setText(String.valueOf(AppUtils.convertMonitorValue(modeValue, 100, monitor_max)));
                                }
                                brightMonitor.setTextColor(ContextCompat.getColor(MonitorAdjustmentActivity.this, R.color.clr_TargetMonitorActivity_FFFFFF_100));
                            }
                            /** 輝度値スライドバー表示*/
                            if (pushControlButtonFlg) {
                                // Clicks are re-enabled only when the seek bar dialog is
                                // dismissed.
                                VerticalSeekBarDialog seekBarDialog = VerticalSeekBarDialog.newInstance(new DialogCallback() {
                                    @Override
                                    public void onDismiss() {
                                        setClickable(true);
                                    }
                                });
                                seekBarDialog.setMonitorValue(modeValue);
                                seekBarDialog.setPressButton("BRIGHTNESS");
                                seekBarDialog.setMonitorMax(monitor_max);
                                seekBarDialog.show(getSupportFragmentManager(), "tag");
                            }
                            else{
                                // With false the reads chain: brightness, contrast, colour
                                // temperature, then SmartResolution.
                                getReContrastSettingValue(false);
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
            public void onBLEErrorImpl(DeviceEvent e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        // A still pending timer is disarmed the same way as on a successful reply.
                        if (handlerThread != null) {
                            isTimerCheck = false;
                            handlerThread.interrupt();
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
            public void onAllCompletedImpl(DeviceCompletedEvent e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On an overall error the button path re-enables clicks and the chained
                        // path closes the progress dialog; without an error both are left to the
                        // dialog or the next step.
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
        // Same precondition as brightness: the map must hold "CONTRAST".
        int monitor_max = MonitorAdjustmentActivity.this.monitorMaxFixMap.get("CONTRAST");
        final short page = MonitorAdjustmentBean.setPageID("CONTRAST");
        final short usage = MonitorAdjustmentBean.setUsageID("CONTRAST");

        if (!isTimerCheck && !isPushCheck) {
            doTimer();
        }
        mobileApplication.getAppDeviceManager().getDeviceDataModeSync(3, page, usage, new DeviceCallbackImpl(this) {
            @Override
            public void onGetCompletedImpl(DeviceEvent e) {
                final BLEError error = e.getResponse().getError();
                final int modeValue = e.getResponse().getValue();
                if (handlerThread != null) {
                    isTimerCheck = false;
                    handlerThread.interrupt();
                    handlerThread = null;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (error == null) {
                            if (btnFlg[MonitorAdjustmentBean.setColorModeButtonItem("CONTRAST")] == 1) {
                                TextView contrastMonitor = (TextView) findViewById(R.id.text_contrast_val);
                                contrastMonitor.setText(String.valueOf(AppUtils.convertMonitorValue(modeValue, 100, monitor_max)));
                                contrastMonitor.setTextColor(ContextCompat.getColor(MonitorAdjustmentActivity.this, R.color.clr_TargetMonitorActivity_FFFFFF_100));
                            }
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
                                // 1 makes colour temperature continue the chain instead of opening
                                // the list.
                                getReColorTemperatureSettingValue(1);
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
            public void onBLEErrorImpl(DeviceEvent e) {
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
            public void onAllCompletedImpl(DeviceCompletedEvent e) {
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
        final short page = MonitorAdjustmentBean.setPageID("COLOR_TEMPERATURE");
        final short usage = MonitorAdjustmentBean.setUsageID("COLOR_TEMPERATURE");

        if (!isTimerCheck && !isPushCheck) {
            doTimer();
        }
        // Only 0 and 1 lead anywhere; any other value just refreshes the label.
        final int pushControlButtonFlg = temperatureflg;
        mobileApplication.getAppDeviceManager().getDeviceDataModeSync(3, page, usage, new DeviceCallbackImpl(this) {
            @Override
            public void onGetCompletedImpl(DeviceEvent e) {
                final BLEError error = e.getResponse().getError();
                final int modeValue = e.getResponse().getValue();
                e.getResponse().getData();

                if (handlerThread != null) {
                    isTimerCheck = false;
                    handlerThread.interrupt();
                    handlerThread = null;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (error == null) {
                            if (btnFlg[MonitorAdjustmentBean.setColorModeButtonItem("COLOR_TEMPERATURE")] == 1) {
                                TextView colorTemperature = (TextView) findViewById(R.id.text_temperature_val);
                                colorTemperature.setText(MonitorAdjustmentBean.getColorTemperatureValue(modeValue));
                            }

                            if (pushControlButtonFlg == 0) {

                                ColorAdjustmentDialog temperatureList = ColorAdjustmentDialog.newInstance(new DialogCallback() {
                                    @Override
                                    public void onDismiss() {
                                        setClickable(true);
                                    }
                                });

                                temperatureList.setPressButton("COLOR_TEMPERATURE");

                                // The list chosen here and colorTemperatureIndex both depend on
                                // userFlg, which keeps the first index aligned with the rows
                                // shown.
                                if (userFlg == 1) {
                                    //ユーザー登録あり
                                    if (MonitorAdjustmentActivity.this.colorTemperatureItem.length != 0) {
                                        temperatureList.setRowItem(colorTemperatureItem);
                                    }
                                    else {
                                        // An empty cached array falls back to
                                        // getColorTemperatureList(); colorTemperatureItem itself
                                        // must not be null.
                                        temperatureList.setRowItem(getColorTemperatureList());
                                    }
                                    temperatureList.setFirstIndex(colorTemperatureIndex(modeValue));
                                }
                                else {
                                    //ユーザー登録無し
                                    if (colorTemperatureItem.length != 0) {
                                        // Without user registration the user row is removed,
                                        // matching the one-row offset in colorTemperatureIndex.
                                        temperatureList.setRowItem(temperatureListremoveUser(colorTemperatureItem));
                                    }
                                    else {
                                        temperatureList.setRowItem(temperatureListremoveUser(getColorTemperatureList()));
                                    }
                                    temperatureList.setFirstIndex(colorTemperatureIndex(modeValue));
                                }

                                temperatureList.setColorTemperatureUserFlg(userFlg);
                                temperatureList.show(getSupportFragmentManager(), "tag");
                            }
                            else if (pushControlButtonFlg == 1) {
                                getReSmartResolutionSettingValue(false);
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
            public void onBLEErrorImpl(DeviceEvent e) {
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
            public void onAllCompletedImpl(DeviceCompletedEvent e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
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
        final short page = -255;
        final short usage = 62;
        // No timeout is armed for this read. userFlg changes only on success and is written on the
        // UI thread; until then it keeps its previous value, 0 at first.
        mobileApplication.getAppDeviceManager().getDeviceDataModeSync(3, page, usage, new DeviceCallbackImpl(this) {
            @Override
            public void onGetCompletedImpl(DeviceEvent e) {
                final BLEError error = e.getResponse().getError();
                final int modeValue = e.getResponse().getValue();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (error == null) {
                            userFlg = modeValue;
                        }
                    }
                });
            }

            // Errors are left to the base handler and leave userFlg unchanged.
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
        int index = 0;
        int p = 0;

        // -3 and 0 have fixed rows; every other value is looked up in temperatureSettingValue.
        switch (tm) {
            case -3:
                index = 0;
                break;
            case 0:
                index = userFlg == 1 ? 1 : 0;
                break;
            default:
            {
                // Rows before the range are two with user registration (-3 at 0, 0 at 1) and one
                // without, where -3 and 0 both map to row 0.
                if (userFlg == 1)
                    p = 2;                            //ユーザー登録の項目付加
                else
                    p = 1;

                // 範囲内の設定値を刻みごとに走査し、一致した位置を index とする
                for (int number = temperatureSettingValue[0]; number <= temperatureSettingValue[1]; number += temperatureSettingValue[2], p++) {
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

}
