/*
 * Runs an Android service that drives a 4x1 home-screen widget, turning its taps into Bluetooth
 * device commands through the application's device manager. onCreate starts device initialization
 * and registers a receiver that starts it again each time Bluetooth discovery finishes.
 * onStartCommand dispatches on the intent action. The logo tap opens the splash activity, and the
 * power and four input taps each send an analytics event and a setDeviceData write. A shared
 * setflg and mTimer, cleared under a lock on the service, block further taps until the write
 * completes, fails, or 5 seconds pass.
 */
package com.garrolor.g_ignitionmobile.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.garrolor.g_ignitionmobile.activity.SplashActivity;
import com.garrolor.g_ignitionmobile.application.MobileApplication;
import com.garrolor.g_ignitionmobile.base.BaseService;
import com.garrolor.g_ignitionmobile.base.DeviceCallbackImpl;
import com.garrolor.g_ignitionmobile.common.DeviceCompletedEvent;
import com.garrolor.g_ignitionmobile.common.DeviceEvent;

import java.util.Timer;
import java.util.TimerTask;

/**
 *
 * RemoteControlWidgetService4x1
 * 4x1ウィディットのService
 *
 */
public class RemoteControlWidgetService4x1 extends BaseService {

    /**
     * Log tag shared by every message in this service, so widget logs can be filtered together.
     */
    private final String TAG = "G-IgnitionWidget";

    //Actionの定義
    private final String WIDGET4X1_LOGO_CLICK_ACTION = "WIDGET4X1_LOGO_CLICK_ACTION";
    /**
     * Each action string is compared with Intent.getAction() in onStartCommand; an intent whose
     * action matches none of them falls through every branch and does nothing.
     */
    private final String WIDGET4X1_POWER_CLICK_ACTION = "WIDGET4X1_POWER_CLICK_ACTION";
    private final String WIDGET4X1_DP_CLICK_ACTION = "WIDGET4X1_DP_CLICK_ACTION";
    private final String WIDGET4X1_DVI_CLICK_ACTION = "WIDGET4X1_DVI_CLICK_ACTION";
    private final String WIDGET4X1_HDMI1_CLICK_ACTION = "WIDGET4X1_HDMI1_CLICK_ACTION";
    private final String WIDGET4X1_HDMI2_CLICK_ACTION = "WIDGET4X1_HDMI2_CLICK_ACTION";

    /**
     * Volatile because it is read without a lock in onStartCommand but cleared from timer and
     * device callback threads. While it is true, power and input taps are dropped.
     */
    private volatile boolean setflg = false;//ボタンのクリック操作させないフラグ
    /**
     * Set only from the initDevice callback, and only when a BLE device exists. While it stays
     * false, every onStartCommand starts initialization again.
     */
    private boolean initflg = false;//デバイス初期化完了のフラグ

    /**
     * Assigned in initDevice, which onCreate runs first, so every later use in the receiver and
     * onStartCommand sees it set.
     */
    private MobileApplication mobileApplication;
    /**
     * The 5-second fallback timer for the current tap, or null once it has fired or been cancelled
     * by a device callback.
     */
    private volatile Timer mTimer = null;

    //Btデバイスの接続処理
    public void initDevice() {

        // The application object owns the device manager that this service shares with the rest of
        // the app.
        mobileApplication = (MobileApplication) getApplication();

        mobileApplication.getAppDeviceManager().initDevice(new DeviceCallbackImpl(this) {

            @Override
            public void onAllCompletedImpl(DeviceCompletedEvent event) {

                Log.d(TAG, "RemoteControlWidgetService4x1:onCreate():initDevice:onAllCompleted");

                // An initialization that finishes with no BLE device leaves initflg false, so the
                // next widget tap retries it.
                if (!mobileApplication.getAppDeviceManager().isExistsBLEDevice()) {
                    Log.d(TAG, "RemoteControlWidgetService4x1:onCreate():initDevice:onAllCompleted BLEdevice is Empty");
                } else {
                    initflg = true;
                }
            }
        });
    }

    //デバイス検索完了の処理
    private BroadcastReceiver receiver;

    /**
     * Must run after initDevice, because the receiver uses mobileApplication without a null check.
     */
    public void registerActionDiscovery() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                Log.d(TAG, "RemoteControlWidgetService4x1:ACTION_DISCOVERY_FINISHED:initDevice() start");

                // This re-initialization only logs on completion and never sets initflg, so a
                // later tap still triggers its own initDevice if the flag is false.
                mobileApplication.getAppDeviceManager().initDevice(new DeviceCallbackImpl(RemoteControlWidgetService4x1.this) {

                    @Override
                    public void onAllCompletedImpl(DeviceCompletedEvent event) {

                        Log.d(TAG, "RemoteControlWidgetService4x1:ACTION_DISCOVERY_FINISHED:initDevice:onAllCompleted");
                    }
                });
            }
        };

        // The filter string is the value of BluetoothAdapter.ACTION_DISCOVERY_FINISHED.
        registerReceiver(receiver, new IntentFilter("android.bluetooth.adapter.action.DISCOVERY_FINISHED"));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG,"RemoteControlWidgetService4x1:onCreate");

        // Order matters: initDevice assigns mobileApplication before the receiver that reads it is
        // registered.
        initDevice();
        registerActionDiscovery();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG,"RemoteControlWidgetService4x1:onBind");
        // Returning null means clients cannot bind; the widget reaches this service only through
        // start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG,"RemoteControlWidgetService4x1:onStartCommand");

        //インテントがない場合は何もしない
        if (intent == null) {
            // 0 is Service.START_STICKY_COMPATIBILITY. A null intent can arrive when the system
            // restarts the service, and there is no tap to handle.
            return 0;
        }

        // Until a BLE device has been found, each start re-requests initialization before handling
        // the tap.
        if (!initflg) {
            //Btデバイスの接続
            initDevice();

            if (!intent.getAction().equals("")) {
                //ウィディットのクリック処理

                try {
                    // For any non-empty action, this blocks the calling thread for 2000 ms so the
                    // initialization begun above can progress before the command is sent. An
                    // InterruptedException just ends the wait early.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
            }
        }

        if (intent.getAction().equals(WIDGET4X1_POWER_CLICK_ACTION)) { //2次電源ボタンの処理

            Log.d(TAG,"RemoteControlWidgetService4x1:onStartCommand:WIDGET4X1_POWER_CLICK_ACTION");

            // Debounce: a second power or input tap arriving before the first write settles is
            // ignored. For example, a tap at 0 s with no callback means taps until 5 s are
            // dropped.
            if (setflg == false) {
                setflg = true;

                // Analytics label sent with the event; the text is sent as written.
                mobileApplication.sendEvent("button_click","電源ボタン：2次電源+入力信号ウィジェット");

                // Daemon timer, so its thread does not keep the process alive. After 5000 ms it
                // releases the debounce even if the device never answers.
                mTimer = new Timer(true);
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Locks on the service, the same monitor the device callbacks use, so
                        // clearing the timer and flag cannot interleave with a callback's cancel.
                        synchronized (RemoteControlWidgetService4x1.this) {
                            mTimer = null;
                            setflg = false;
                        }
                    }
                }, 5000);

                //ここでBLEデバイス2次電源のデバイス処理。
                mobileApplication.getAppDeviceManager().setDeviceData((short) (0xff00), (short) (0x000f), new byte[]{(byte) 0x80, (byte) 0x00}, new DeviceCallbackImpl(this) {

                    // On success the pending fallback is cancelled and the debounce released at
                    // once, instead of waiting out the 5 seconds.
                    @Override
                    public void onAllCompletedImpl(DeviceCompletedEvent event) {

                        synchronized (RemoteControlWidgetService4x1.this) {
                            // mTimer may already be null if the 5-second task ran first; the check
                            // avoids cancelling nothing.
                            if (mTimer != null) {
                                mTimer.cancel();
                                mTimer = null;
                            }
                            setflg = false;
                        }
                    }

                    @Override
                    public void onBLEErrorImpl(DeviceEvent event) {

                        synchronized (RemoteControlWidgetService4x1.this) {
                            if (mTimer != null) {
                                mTimer.cancel();
                                mTimer = null;
                            }
                            setflg = false;
                        }
                    }
                });
            }
        } else if (intent.getAction().equals(WIDGET4X1_LOGO_CLICK_ACTION)) {//ロゴボタンの処理

            // The logo tap skips the setflg debounce, so repeated taps each open the splash
            // screen.
            mobileApplication.sendEvent("button_click","ロゴボタン：2次電源+入力信号ウィジェット");

            Intent i = new Intent(getApplication(), SplashActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required when startActivity is called from a Service
            // rather than an Activity context.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(i);

        } else if (intent.getAction().equals(WIDGET4X1_DP_CLICK_ACTION)) {// DPボタンの処理

            // Same debounce, timer and callback pattern as the power branch; only the analytics
            // label and the setDeviceData arguments differ.
            if (setflg == false) {
                setflg = true;

                mobileApplication.sendEvent("button_click","DPボタン：2次電源+入力信号ウィジェット");

                mTimer = new Timer(true);
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (RemoteControlWidgetService4x1.this) {
                            mTimer = null;
                            setflg = false;
                        }
                    }
                }, 5000);

                // The DP, DVI, HDMI1 and HDMI2 branches all pass 0xff01 and 0x0048 and differ only
                // in the two payload bytes; DP sends {0x00, 0x03}.
                mobileApplication.getAppDeviceManager().setDeviceData((short) (0xff01), (short) (0x0048), new byte[]{(byte) 0x00, (byte) 0x03}, new DeviceCallbackImpl(this) {

                    @Override
                    public void onAllCompletedImpl(DeviceCompletedEvent event) {

                        synchronized (RemoteControlWidgetService4x1.this) {
                            if (mTimer != null) {
                                mTimer.cancel();
                                mTimer = null;
                            }
                            setflg = false;
                        }
                    }

                    @Override
                    public void onBLEErrorImpl(DeviceEvent event) {

                        synchronized (RemoteControlWidgetService4x1.this) {
                            if (mTimer != null) {
                                mTimer.cancel();
                                mTimer = null;
                            }
                            setflg = false;
                        }
                    }
                });
            }
        } else if (intent.getAction().equals(WIDGET4X1_DVI_CLICK_ACTION)) {// DVIボタンの処理
            if (setflg == false) {
                setflg = true;

                mobileApplication.sendEvent("button_click","DVIボタン：2次電源+入力信号ウィジェット");

                mTimer = new Timer(true);
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (RemoteControlWidgetService4x1.this) {
                            mTimer = null;
                            setflg = false;
                        }
                    }
                }, 5000);

                // Same first two arguments as DP; DVI sends the payload {0x00, 0x02}.
                mobileApplication.getAppDeviceManager().setDeviceData((short) (0xff01), (short) (0x0048), new byte[]{(byte) 0x00, (byte) 0x02}, new DeviceCallbackImpl(this) {

                    @Override
                    public void onAllCompletedImpl(DeviceCompletedEvent event) {

                        synchronized (RemoteControlWidgetService4x1.this) {
                            if (mTimer != null) {
                                mTimer.cancel();
                                mTimer = null;
                            }
                            setflg = false;
                        }
                    }

                    @Override
                    public void onBLEErrorImpl(DeviceEvent event) {

                        synchronized (RemoteControlWidgetService4x1.this) {
                            if (mTimer != null) {
                                mTimer.cancel();
                                mTimer = null;
                            }
                            setflg = false;
                        }
                    }
                });
            }
        } else if (intent.getAction().equals(WIDGET4X1_HDMI1_CLICK_ACTION)) {// HDMI1ボタンの処理
            if (setflg == false) {
                setflg = true;

                mobileApplication.sendEvent("button_click","HDMI1ボタン：2次電源+入力信号ウィジェット");

                mTimer = new Timer(true);
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (RemoteControlWidgetService4x1.this) {
                            mTimer = null;
                            setflg = false;
                        }
                    }
                }, 5000);

                // HDMI1 sends {0x00, 0x04}, which differs from the HDMI2 payload only in its first
                // byte.
                mobileApplication.getAppDeviceManager().setDeviceData((short) (0xff01), (short) (0x0048), new byte[]{(byte) 0x00, (byte) 0x04}, new DeviceCallbackImpl(this) {

                    @Override
                    public void onAllCompletedImpl(DeviceCompletedEvent event) {

                        synchronized (RemoteControlWidgetService4x1.this) {
                            if (mTimer != null) {
                                mTimer.cancel();
                                mTimer = null;
                            }
                            setflg = false;
                        }
                    }

                    @Override
                    public void onBLEErrorImpl(DeviceEvent event) {

                        synchronized (RemoteControlWidgetService4x1.this) {
                            if (mTimer != null) {
                                mTimer.cancel();
                                mTimer = null;
                            }
                            setflg = false;
                        }
                    }
                });
            }
        } else if (intent.getAction().equals(WIDGET4X1_HDMI2_CLICK_ACTION)) {// HDMI2ボタンの処理
            if (setflg == false) {
                setflg = true;

                mobileApplication.sendEvent("button_click","HDMI2ボタン：2次電源+入力信号ウィジェット");

                mTimer = new Timer(true);
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (RemoteControlWidgetService4x1.this) {
                            mTimer = null;
                            setflg = false;
                        }
                    }
                }, 5000);

                // HDMI2 sends {0x01, 0x04}; the other arguments match the other input branches.
                mobileApplication.getAppDeviceManager().setDeviceData((short) (0xff01), (short) (0x0048), new byte[]{(byte) 0x01, (byte) 0x04}, new DeviceCallbackImpl(this) {

                    @Override
                    public void onAllCompletedImpl(DeviceCompletedEvent event) {

                        synchronized (RemoteControlWidgetService4x1.this) {
                            if (mTimer != null) {
                                mTimer.cancel();
                                mTimer = null;
                            }
                            setflg = false;
                        }
                    }

                    @Override
                    public void onBLEErrorImpl(DeviceEvent event) {

                        synchronized (RemoteControlWidgetService4x1.this) {
                            if (mTimer != null) {
                                mTimer.cancel();
                                mTimer = null;
                            }
                            setflg = false;
                        }
                    }
                });
            }
        }
        // Every handled action also returns 0 (START_STICKY_COMPATIBILITY), the same as the
        // null-intent case.
        return 0;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // receiver is always assigned in onCreate through registerActionDiscovery, so the
        // unregister pairs with that registration.
        unregisterReceiver(receiver);
    }
}
