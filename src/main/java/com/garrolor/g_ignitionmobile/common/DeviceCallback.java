/*
 * Base listener for device operations: every hook has an empty default body, so a subclass
 * overrides only the events it needs. The multi and serial set/get hooks return true unless
 * overridden; how that result is used is up to the caller.
 */
package com.garrolor.g_ignitionmobile.common;

public abstract class DeviceCallback {
    /**
     * モード取得完了時のコールバック
     */
    public void onGetCompleted(DeviceEvent event) {}

    /**
     * モード取得処理のコールバック
     */
    public void onCheckCompleted(DeviceEvent event) {}

    /**
     * モード変更時完了時のコールバック
     */
    public void onSetCompleted(DeviceEvent event) {}

    /**
     *　全モニタ取得完了処理のコールバック
     */
    public void onGetAllCompleted(DeviceEvent event) {}

    /**
     * モード同期エラー発生時のコールバック
     */
    public void onModeSyncError(DeviceEvent event) {}

    /**
     * BLE通信エラー発生時のコールバック
     */
    public void onBLEError(DeviceEvent event) {}

    /**
     * デバイス未検出時のコールバック
     */
    public void onNotDeviceError(DeviceEvent event) {}


    public void onAllCompleted(DeviceCompletedEvent event) {}

    public boolean onSetMultiCompleted(DeviceEvent event) {
        return true;
    }
    public boolean onSetSerialCompleted(DeviceEvent event) {
        return true;
    }
    public boolean onGetMultiCompleted(DeviceEvent event) {
        return true;
    }
    public boolean onGetSerialCompleted(DeviceEvent event) {
        return true;
    }
}
