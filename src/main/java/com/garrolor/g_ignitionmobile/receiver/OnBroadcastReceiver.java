/*
 * Runs when the base receiver reports a device boot. It reaches the application object through the
 * context and asks the BLE device manager to update, passing a 10000 ms argument.
 */
package com.garrolor.g_ignitionmobile.receiver;

import android.content.Context;

import com.garrolor.g_ignitionmobile.application.MobileApplication;
import com.garrolor.g_ignitionmobile.receiver.base.BaseOnBroadcastReceiver;

public class OnBroadcastReceiver extends BaseOnBroadcastReceiver
{
    private String TAG = OnBroadcastReceiver.class.getSimpleName();

    @Override
    protected void onDeviceBoot(Context context)
    {
        // The cast throws if the application object is not a MobileApplication; the null check
        // below covers only a missing one.
        MobileApplication mobileApplication = (MobileApplication)context.getApplicationContext();

        if (mobileApplication != null)
        {
            mobileApplication.getAppDeviceManager().getBLEDeviceManager().update(10000L);
        }
    }
}
