/*
 * Background service behind the one-button widget. On creation it initialises the application's
 * devices and registers a receiver that initialises them again whenever Bluetooth discovery
 * finishes. A power-click start command sends fixed values through setDeviceData. setflg guards
 * it, so repeated clicks are ignored until the write completes, fails or five seconds pass.
 * initflg records whether initialisation found a BLE device; while it is false, each start command
 * initialises again and, for a click, waits two seconds first. The flags and the timer are
 * volatile because the timer thread and device callbacks touch them.
 */
package com.garrolor.g_ignitionmobile.service;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.garrolor.g_ignitionmobile.application.MobileApplication;
import com.garrolor.g_ignitionmobile.base.BaseService;
import com.garrolor.g_ignitionmobile.base.DeviceCallbackImpl;
import com.garrolor.g_ignitionmobile.common.DeviceCompletedEvent;
import com.garrolor.g_ignitionmobile.common.DeviceEvent;

import java.util.Timer;
import java.util.TimerTask;

public class RemoteControlWidgetService1x1 extends BaseService
{
    private final String TAG = "G-IgnitionWidget";

    private MobileApplication mobileApplication;

    /**
     * Must match the action the widget provider puts on its click intent.
     */
    private final String WIDGET1X1_POWER_CLICK_ACTION = "WIDGET1X1_POWER_CLICK_ACTION";

    private BroadcastReceiver receiver;

    /**
     * setflg is the click lock; initflg turns true only after an initialisation that ends with a
     * BLE device present.
     */
    private volatile boolean setflg = false;
    private volatile boolean initflg = false;

    /**
     * The pending lock-release timer, or null; it is read and cleared from the timer thread and
     * from device callbacks.
     */
    private volatile Timer mTimer = null;

    public void initDevice()
    {
        mobileApplication = (MobileApplication) getApplication();

        // Initialisation is asynchronous, so initflg may still be false when this method returns.
        mobileApplication.getAppDeviceManager().initDevice(new DeviceCallbackImpl(this)
        {
            @Override
            public void onAllCompletedImpl(DeviceCompletedEvent event)
            {
                Log.d(TAG, "RemoteControlWidgetService1x1:onCreate():initDevice:onAllCompleted");

                if (!mobileApplication.getAppDeviceManager().isExistsBLEDevice())
                {
                    Log.d(TAG, "RemoteControlWidgetService1x1:onCreate():initDevice:onAllCompleted BLEdevice is Empty");
                    // Leaves initflg false, so the next start command initialises again.
                    return;
                }

                initflg = true;
            }

        });
    }

    public void registerActionDiscovery()
    {
        receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Log.d(TAG, "RemoteControlWidgetService1x1:ACTION_DISCOVERY_FINISHED:initDevice() start");

                // Runs initialisation again after every finished discovery but never changes
                // initflg.
                mobileApplication.getAppDeviceManager().initDevice(new DeviceCallbackImpl(RemoteControlWidgetService1x1.this)
                {
                    @Override
                    public void onAllCompletedImpl(DeviceCompletedEvent event)
                    {
                        Log.d(TAG, "RemoteControlWidgetService1x1:ACTION_DISCOVERY_FINISHED:initDevice:onAllCompleted");
                    }

                });
            }
        };

        // Kept in a field so onDestroy can unregister the same instance.
        registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        Log.d(TAG, "RemoteControlWidgetService1x1:onCreate");

        initDevice();

        registerActionDiscovery();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        Log.d(TAG, "RemoteControlWidgetService1x1:onBind");

        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d(TAG, "RemoteControlWidgetService1x1:onStartCommand");

        // A null intent arrives when the system restarts the service, so there is no action to
        // handle.
        if (intent == null)
        {
            return START_STICKY_COMPATIBILITY;
        }

        if (!initflg)
        {
            initDevice();
            // Give the device initialisation time to finish before handling a click
            if (!intent.getAction().equals(""))
            {
                try
                {
                    // Sleeps for two seconds on the thread delivering start commands, which is the
                    // service's main thread. An interrupt ends the wait early and is ignored. The
                    // empty action sent at widget placement skips this wait.
                    Thread.sleep(2000);
                }
                catch (InterruptedException e)
                {

                }
            }
        }

        if (intent.getAction().equals(WIDGET1X1_POWER_CLICK_ACTION))
        {
            Log.d(TAG, "RemoteControlWidgetService1x1:onStartCommand:WIDGET1X1_POWER_CLICK_ACTION");

            // Clicks arriving while a write is in flight are dropped, not queued.
            if (!setflg)
            {
                setflg = true;

                mobileApplication.sendEvent("button_click", "電源ボタン：2次電源単体ウィジェット");

                // Releases the click lock if the device does not answer in time
                mTimer = new Timer(true);
                // Daemon timer: if neither callback fires within 5000 ms, it clears the lock so
                // the button works again.
                mTimer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        mTimer = null;
                        setflg = false;
                    }

                }, 5000);

                // Whichever comes first of completion, BLE error or the timer releases the lock.
                // Both callbacks cancel the timer so it does not fire later.
                mobileApplication.getAppDeviceManager().setDeviceData((short) 0xFF00, (short) 0x0F, new byte[]{(byte) 0x80, (byte) 0x00}, new DeviceCallbackImpl(this)
                {

                    @Override
                    public void onAllCompletedImpl(DeviceCompletedEvent event)
                    {
                        // Copying the volatile field lets the null check and cancel act on one
                        // Timer even if the timer thread clears the field in between.
                        Timer timer = mTimer;
                        if (timer != null)
                        {
                            timer.cancel();
                            mTimer = null;
                        }

                        setflg = false;
                    }

                    @Override
                    public void onBLEErrorImpl(DeviceEvent event)
                    {
                        Timer timer = mTimer;
                        if (timer != null)
                        {
                            timer.cancel();
                            mTimer = null;
                        }

                        setflg = false;
                    }

                });
            }
        }

        // Asks the system to keep the service running; a restart may come with a null intent,
        // which is handled above.
        return START_STICKY_COMPATIBILITY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // receiver is set in onCreate, so it is registered by the time this runs.
        unregisterReceiver(receiver);
    }
}
