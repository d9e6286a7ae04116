/*
 * Events the manager reports: devices joining or leaving its connected set, a timed-out update
 * pass, and Bluetooth state broadcasts.
 */
package com.garrolor.blemctrl;

/**
 * BLEDeviceManagerのコールバックです。
 */
public interface BLEDeviceManagerCallback {
    void onConnectDevice(BLEDeviceManager manager, BLEDevice device);
    void onDisconnectDevice(BLEDeviceManager manager, BLEDevice device);
    void onTimeoutDeviceUpdate(BLEDeviceManager manager);
    void onUpdateState(BLEDeviceManager manager);
}
