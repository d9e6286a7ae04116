/*
 * Carries one device's result to callbacks: the BLE response, the device it came from and, when
 * set, the command that was sent. Until the setters change them, an event is not from the main
 * monitor, has index -1 and a power check result of OK. DeviceCompletedEvent reads the response's
 * error and the main-monitor flag from these events.
 */
package com.garrolor.g_ignitionmobile.common;

import com.garrolor.blemctrl.BLEResponse;

public class DeviceEvent {
    private DeviceEntity entity;
    private DeviceCommandEntity command;
    private BLEResponse response;
    private boolean isMainMonitor = false;
    /**
     * -1 means no index has been assigned.
     */
    private int index = -1;
    private DeviceManager.PowerCheckResult powerCheckResult = DeviceManager.PowerCheckResult.OK;

    public DeviceEvent(BLEResponse inResponse, DeviceEntity deviceEntity) {
        this.response = inResponse;
        this.entity = deviceEntity;
    }

    public DeviceEntity getEntity() {
        return entity;
    }

    public void setEntity(DeviceEntity entity) {
        this.entity = entity;
    }

    public DeviceCommandEntity getCommand() {
        return command;
    }

    public void setCommand(DeviceCommandEntity command) {
        this.command = command;
    }

    public BLEResponse getResponse() {
        return response;
    }

    public void setResponse(BLEResponse response) {
        this.response = response;
    }

    public boolean isMainMonitor() {
        return isMainMonitor;
    }

    public void setIsMainMonitor(boolean isMainMonitor) {
        this.isMainMonitor = isMainMonitor;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public DeviceManager.PowerCheckResult getPowerCheckResult() {
        return powerCheckResult;
    }

    public void setPowerCheckResult(DeviceManager.PowerCheckResult powerCheckResult) {
        this.powerCheckResult = powerCheckResult;
    }
}
