/*
 * Watches system notifications and reports them to BLE devices. Posted notifications wait in
 * sendList for about three seconds, so one removed within that time is never reported. A removal
 * of any notification no longer queued sends a delete at once. Sending walks every device in the
 * application's BLE map, subscribing first where needed. A receiver registered in onCreate answers
 * requests with the package names of active notifications. The notification callbacks and the
 * delayed task share sendList under its own lock.
 */
package com.garrolor.g_ignitionmobile.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.garrolor.blemctrl.BLEDevice;
import com.garrolor.blemctrl.BLEDeviceCallback;
import com.garrolor.blemctrl.BLEError;
import com.garrolor.g_ignitionmobile.application.MobileApplication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class NotificationService extends NotificationListenerService
{
    /**
     * The action the inner receiver listens for; requests for the active-notification list must
     * use it.
     */
    public  static final String NOTIFICATION_SERVICE_INTENT_ACTION_NAME = "NotificationService";
    public  static final String NOTIFICATION_SERVICE_INTENT_PARAM_NAME_LIST = "notification_list";

    /**
     * Type codes handed to sendNotificationInfo, one for a post and one for a removal.
     */
    public static final byte NOTIFICATION_ADD = 0;
    private static final byte NOTIFICATION_DEL = 2;
    private String TAG = NotificationService.class.getSimpleName();
    private MobileApplication mobileApplication = null;
    private NotificationServiceReceiver notificationServiceReceiver = null;

    /**
     * Notifications posted but not yet reported; every read and write holds this list's monitor.
     */
    private ArrayList<NotificationInfo> sendList = new ArrayList<NotificationInfo>();

    private final int DELAY_TIME = 3000;
    /**
     * Created with the field, so it posts to the Looper of the thread that constructs the service.
     */
    private Handler handler = new Handler();



    @Override
    public void onCreate()
    {
        super.onCreate();

        mobileApplication = (MobileApplication) getApplication();
        notificationServiceReceiver = new NotificationServiceReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(NOTIFICATION_SERVICE_INTENT_ACTION_NAME);
        registerReceiver(notificationServiceReceiver, filter);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn)
    {
        synchronized (sendList)
        {
            // Equality ignores post time. A repost with the same id and package while still
            // pending keeps its first entry and first queue time.
            NotificationInfo addInfo =new NotificationInfo(sbn.getId(),sbn.getPackageName(),sbn.getPostTime());
            if(!sendList.contains(addInfo))
            {
                sendList.add(addInfo);
            }
            // Every post, even a duplicate, schedules one more run; a run that finds nothing due
            // changes nothing.
            handler.postDelayed(postNotificationTask, DELAY_TIME);
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn)
    {
        synchronized (sendList)
        {
            // A notification removed before its delayed send is dropped without being reported
            NotificationInfo delInfo = new NotificationInfo(sbn.getId(),sbn.getPackageName(),sbn.getPostTime());
            if(sendList.contains(delInfo)){
                sendList.remove(delInfo);
            }else {
                // Reached for notifications already reported and for ones never queued, such as
                // any posted before this listener began receiving posts.
                onNotification(delInfo.PackageName, NOTIFICATION_DEL);
            }

        }

    }

    private void onNotification(String pkgName, byte notificationType)
    {
        // Each device gets the message either at once or, when not yet subscribed, from the
        // subscribe callback after subscribing finishes.
        Collection<BLEDevice> collection = mobileApplication.getAppDeviceManager().getBLEDeviceMap().values();

        for (BLEDevice device : collection)
        {
            if (!device.isSubscribed())
            {
                device.subscribe(new BLEDeviceCallback()
                {
                    @Override
                    public void onSubscribe(BLEDevice device, BLEError error)
                    {
                        // pkgName and notificationType are captured from the enclosing call, so
                        // each callback sends the values it was created with.
                        mobileApplication.sendNotificationInfo(device, notificationType, pkgName);
                    }

                    @Override
                    public void onUnsubscribe(BLEDevice device)
                    {

                    }
                });
            }
            else
            {
                mobileApplication.sendNotificationInfo(device, notificationType, pkgName);
            }
        }
    }

    // Sends the notifications that have been pending for at least DELAY_TIME
    private Runnable postNotificationTask = new Runnable()
    {
        public void run()
        {
            synchronized (sendList)
            {
                // Walking from the end lets remove(i) run without shifting entries still to be
                // checked.
                for (int i = sendList.size() - 1; i >= 0; i--) {
                    NotificationInfo info = sendList.get(i);
                    // True once at least DELAY_TIME ms have passed since queuing. Queued at 1000,
                    // a check at 3999 gives 3999 < 3999, which is false, so the entry waits; at
                    // 4000 it is sent. Entries not yet due stay for a later run.
                    if (info.PostedTime + DELAY_TIME - 1 < new Date().getTime()) {
                        onNotification(info.PackageName, NOTIFICATION_ADD);
                        sendList.remove(i);
                    }
                }
            }
        }
    };

    /**
     * Only Id and PackageName decide equality, which ArrayList contains and remove rely on.
     * PostedTime is the local clock at creation and drives the delay, while PostTime is the
     * system's post time.
     */
    private class NotificationInfo
    {
        protected int Id;
        protected String PackageName;
        protected long PostTime;
        protected long PostedTime;

        protected NotificationInfo(int id,String packageName,long postTime)
        {
            this.Id = id;
            this.PackageName = packageName;
            this.PostTime = postTime;
            this.PostedTime = new Date().getTime();
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj) return true;
            if (!(obj instanceof NotificationInfo)) return false;

            NotificationInfo item = (NotificationInfo)obj;
            if(item.Id == this.Id && item.PackageName.equals(this.PackageName)){
                return true;
            }
            return false;
        }

    }

    class NotificationServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                ArrayList<String> existNotificationList = new ArrayList<>();
                // Any exception in this block, for example from getActiveNotifications, is
                // swallowed and no reply is sent.
                StatusBarNotification[] list =  NotificationService.this.getActiveNotifications();
                for (StatusBarNotification sbNorification : list)
                {
                    // One entry per active notification, so a package with several notifications
                    // appears several times.
                    existNotificationList.add(sbNorification.getPackageName());
                }
                Intent intentResponceNotification = new Intent(MobileApplication.NOTIFICATION_APPLICATION_INTENT_ACTION_NAME);
                // Limits the reply to receivers in this app's own package.
                intentResponceNotification.setPackage(NotificationService.this.getPackageName());
                // Echoes the requester's device extra so the reply can be matched to its request.
                intentResponceNotification.putExtra("device", intent.getSerializableExtra("device"));
                intentResponceNotification.putExtra(NOTIFICATION_SERVICE_INTENT_PARAM_NAME_LIST, existNotificationList);
                NotificationService.this.sendBroadcast(intentResponceNotification);
            }
            catch (Exception e)
            {
            }
        }
    }
}
