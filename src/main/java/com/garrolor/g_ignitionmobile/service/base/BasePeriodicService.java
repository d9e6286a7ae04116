package com.garrolor.g_ignitionmobile.service.base;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

/**
 * 常駐型サービスの基底クラス
 * Every start command runs execTask once. A subclass books the next run from makeNextPlan with
 * scheduleNextTime, which sets an alarm that starts this service again after getIntervalMS.
 */
public abstract class BasePeriodicService extends Service
{
    /**
     * 実行間隔の取得
     * @return 次の実行までの間隔(ミリ秒)
     */
    protected abstract long getIntervalMS();

    /**
     * 定期実行する処理
     */
    protected abstract void execTask();

    /**
     * 次回の実行予定を立てる
     */
    protected abstract void makeNextPlan();

    @Override
    public IBinder onBind(Intent intent)
    {
        // Started only, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        execTask();
        // Resident: the system restarts the service if it kills the process.
        return START_STICKY;
    }

    /**
     * getIntervalMS後に本サービスを再度起動するアラームを設定する
     */
    protected void scheduleNextTime()
    {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // set replaces an alarm with the same PendingIntent, so only one run is ever booked.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + getIntervalMS(), getAlarmSender(this));
    }

    /**
     * 常駐を解除する（予約済みのアラームを取り消してサービスを停止する）
     * @param context コンテキスト
     */
    public void stopResident(Context context)
    {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getAlarmSender(context));
        stopSelf();
    }

    /**
     * 本サービスを起動するPendingIntent
     * The same intent is built each time, so cancel finds the one that set booked.
     */
    private PendingIntent getAlarmSender(Context context)
    {
        Intent intent = new Intent(context, this.getClass());
        return PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
