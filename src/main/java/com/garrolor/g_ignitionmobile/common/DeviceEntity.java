/*
 * Describes one found device by product name, serial number, monitor name and its BLEDevice
 * handle. The mode starts at -1 until setMode stores a value, and the handle can be swapped
 * through setDevice.
 */
package com.garrolor.g_ignitionmobile.common;

import com.garrolor.blemctrl.BLEDevice;

public class DeviceEntity {

    private String productName = null;
    private String serialNo = null;
    private String monitorName = null;

    private int mode = -1;
    private BLEDevice device = null;

    public DeviceEntity(String productName, String serialNo, String monitorName, BLEDevice device) {
        super();

        this.productName = productName;
        this.serialNo = serialNo;
        this.monitorName = monitorName;
        this.device = device;
    }

    public String getProductName() {
        return this.productName;
    }

    public String getSerialNo() {
        return this.serialNo;
    }

    public String getMonitorName() {
        return this.monitorName;
    }

    public int getMode() {
        return this.mode;
    }

    public BLEDevice getDevice() {
        return this.device;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setDevice(BLEDevice device) {
        this.device = device;
    }
}
