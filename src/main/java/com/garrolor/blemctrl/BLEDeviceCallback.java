package com.garrolor.blemctrl;

/**
 * Receives subscription results. The error passed to onSubscribe is null on success.
 */
public interface BLEDeviceCallback {
    /** Called when subscribing is completed */
    void onSubscribe(BLEDevice dev, BLEError error);

    /** Called when subscribing is canceled */
    void onUnsubscribe(BLEDevice dev);
}
