package com.garrolor.g_ignitionmobile.receiver.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * ブロードキャスト受信の基底クラス
 * Hands each broadcast the app reacts to on to its own method; a subclass overrides those.
 */
public abstract class BaseOnBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // 端末起動完了
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
        {
            onDeviceBoot(context);
        }
    }

    /**
     * 端末起動時の処理
     * @param context コンテキスト
     */
    protected abstract void onDeviceBoot(Context context);
}
