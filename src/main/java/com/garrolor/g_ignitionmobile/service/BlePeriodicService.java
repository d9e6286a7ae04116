/*
 * Periodic background task: each run records this service in a static field, reads the device
 * manager's state and asks for the next run. It reports a 10000 ms interval to the base class.
 */
package com.garrolor.g_ignitionmobile.service;

import android.content.Context;

import com.garrolor.g_ignitionmobile.application.MobileApplication;
import com.garrolor.g_ignitionmobile.service.base.BasePeriodicService;

public class BlePeriodicService extends BasePeriodicService
{
    private String TAG = BlePeriodicService.class.getSimpleName();
    private MobileApplication mobileApplication;

    /**
     * Null until the first run, so stopResidentIfActive does nothing before then; afterwards it
     * asks the most recently run instance to stop.
     */
    public static BasePeriodicService activeService;


    @Override
    protected void execTask()
    {
        activeService = this;
        mobileApplication = (MobileApplication)getApplication();

        int state = mobileApplication.getDeviceManager().getState();
        switch(state){
            case 10:
                break;
            default:
                break;
        }
        // Each run requests the next one, which keeps the chain of runs going.
        makeNextPlan();
    }

    @Override
    protected long getIntervalMS()
    {
        return 10000;
    }

    @Override
    public void makeNextPlan()
    {
        this.scheduleNextTime();
    }

    public static void stopResidentIfActive(Context context)
    {
        if (activeService != null)
        {
            activeService.stopResident(context);
        }
    }
}
