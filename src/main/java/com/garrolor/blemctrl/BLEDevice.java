package com.garrolor.blemctrl;

/**
 * Thin handle over a BLEDeviceConnector. All state and I/O live in the connector, so every method
 * here reflects the connector's current connection.
 */
public class BLEDevice{
    /** Interface object for the device */
    private BLEDeviceConnector connector = null;

    /** Constructor */
    protected BLEDevice(BLEDeviceConnector connector) {
        this.connector = connector;
    }

    /** Gets the name of the device */
    public String getName() {
        return connector.device.getName();
    }

    /** Gets the address of the device */
    public String getAddress() {
        return connector.device.getAddress();
    }

    /** Register for subscribing */
    public void subscribe(BLEDeviceCallback callback) {
        connector.subscribe(callback);
    }

    /** Unregister from subscribing */
    public void unsubscribe() {
        connector.unsubscribe(false);
    }

    /**
     * Enqueue a data acquiring task.
     * This is a proxy method to the same method of BLEDeviceConnector.
     */
    public BLETask enqueueGetDataTask(short index, short subIndex, BLETaskCallback callback) {
        return connector.enqueueGetDataTask(index, subIndex, callback);
    }

    /**
     * Enqueue a fixed-data acquiring task.
     * This is a proxy method to the same method of BLEDeviceConnector.
     */
    public BLETask enqueueGetFixedDataTask(short index, short subIndex, BLETaskCallback callback) {
        return connector.enqueueGetFixedDataTask(index, subIndex, callback);
    }

    /**
     * Enqueue a data writing task.
     * This is a proxy method to the same method of BLEDeviceConnector.
     */
    public BLETask enqueueSetDataTask(short index, short subIndex, byte[] data, BLETaskCallback callback) {
        return connector.enqueueSetDataTask(index, subIndex, data, callback);
    }

    /**
     * Cancel all tasks.
     * This is a proxy method to the same method of BLEDeviceConnector.
     */
    public void cancelAllTasks() {
        connector.cancelAllTasks();
    }

    /**
     * Reads the connector flag without taking its lock, so the value can lag a subscription change
     * that is still in progress.
     */
    public boolean isSubscribed() {
        return connector.isSubscribed;
    }

    protected boolean isConnected() {
        return connector.isConnected;
    }

    /** For the mapped list */
    @Override
    public int hashCode() {
        // Hash is the connector's hash, which is the BluetoothDevice hash, so two handles for the
        // same device hash alike.
        return connector.hashCode();
    }

    /** For the mapped list */
    @Override
    public boolean equals(Object obj) {
        // Another BLEDevice compares equal when it wraps the same Bluetooth device.
        if (obj instanceof BLEDevice) {
            return connector.device.equals(((BLEDevice) obj).connector.device);
        } else {
            return super.equals(obj);
        }
    }

    /** This is a proxy method to the same method of BLEDeviceConnector */
    protected void disconnectGatt() {
        connector.disconnectGatt();
    }
}
