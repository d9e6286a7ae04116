/*
 * Receives each BLEDeviceConnector's connection outcome and disconnection; the disconnected device
 * may be null.
 */
package com.garrolor.blemctrl;

interface BLEDeviceConnectorCallback {
    void onConnectGattCompletion(BLEDeviceConnector gatt, boolean succeeded);
    void onDisconnectGatt(BLEDeviceConnector gatt, BLEDevice device);
}
