/*
 * Holds one device command as a usage page, a usage ID and a byte payload; the array is stored and
 * returned as passed, so later changes by the caller show through getData.
 */
package com.garrolor.g_ignitionmobile.common;

public class DeviceCommandEntity {
    private byte[] data;
    private short usageID;
    private short usagePage;

    public DeviceCommandEntity(short usagePage, short usageID, byte[] data) {
        this.usageID = usageID;
        this.usagePage = usagePage;
        this.data = data;
    }

    public short getUsageID() {
        return usageID;
    }

    public short getUsagePage() {
        return usagePage;
    }

    public byte[] getData() {
        return data;
    }
}
