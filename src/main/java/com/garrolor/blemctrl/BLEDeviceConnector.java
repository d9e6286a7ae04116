package com.garrolor.blemctrl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

/**
 * One connector per BluetoothDevice. It receives GATT callbacks and runs a FIFO task queue in
 * which only the head task does I/O. lock guards connection and queue state, and writingLock
 * guards write flow control.
 */
class BLEDeviceConnector extends BluetoothGattCallback {

    /** Device instance */
    WeakReference<BLEDevice> bleDevice = null;

    /** Context object */
    Context context = null;

    /** Device object */
    BluetoothDevice device = null;

    /** GATT object */
    BluetoothGatt gatt = null;

    /** GATT service */
    BluetoothGattService service = null;
    BluetoothGattCharacteristic readNotifyCharacteristic = null;
    BluetoothGattCharacteristic readWriteCharacteristic = null;

    /** Listener for events */
    BLEDeviceConnectorCallback callback = null;

    /** Object for synchronization */
    private Object lock = new Object();

    /** Flag of running process */
    private boolean isConnecting = false;
    protected boolean isConnected = false;

    /** Callback for subscribing */
    private BLEDeviceCallback deviceCallback = null;
    boolean isSubscribed = false;
    private boolean isSubscribing = false;
    private boolean willDisconnect = false;

    /** Task queue */
    private LinkedList<BLETask> tasks = new LinkedList<BLETask>();
    private int retryCount = 0;
    /**
     * new Handler() binds to the constructing thread's Looper, so the connector must be built on a
     * thread that has one. The timeout runs on that thread.
     */
    private Handler timeoutHandler = new Handler();
    /**
     * Fires 5000 ms after the last write. It fails the head task with the timeout error and starts
     * the next one. It does nothing if the queue was emptied meanwhile.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                if (!tasks.isEmpty()) {
                    BLETask task = tasks.peekFirst();
                    task.cancelTask(new BLEError("Timed out", BLEError.TIMED_OUT));
                    tasks.removeFirst();
                    // Does the subsequent task if exists
                    updateValueIfRequired();
                }
            }
        }
    };

    /** Writing data management */
    private Object writingLock = new Object(); // Lock object during the writable check
    /**
     * Allows only one characteristic write in flight. It is cleared when the stack accepts a write
     * and set again in onCharacteristicWrite.
     */
    private boolean writable = true; // Flag sets if ready to write
    private boolean needsNextUpdates = false; // Flag to represent if the update values is required
    /**
     * Only the latest deferred write is kept, and each later one overwrites it.
     */
    private byte[] nextWriteData = null; // Data set by the skipped writing
    private boolean isRetryNext = false;

    /** Constructor */
    BLEDeviceConnector(Context context, BluetoothDevice device, BLEDeviceConnectorCallback callback) {
        this.context = context;
        this.device = device;
        this.callback = callback;
    }

    /** For the mapped list */
    @Override
    public int hashCode() {
        return device.hashCode();
    }

    /** For the mapped list */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof BLEDeviceConnector) {
            return device.equals(((BLEDeviceConnector) obj).device);
        } else {
            return super.equals(obj);
        }
    }

    /**
     * Gets an instance object
     * This returns null if it is not connected yet.
     */
    BLEDevice getBLEDevice() {
        // Reuses a live handle. A new one is made only when fully connected and not mid-connect,
        // so null is returned during connection.
        if (bleDevice == null || bleDevice.get() == null) {
            if (isConnected && !isConnecting) {
                BLEDevice dev = new BLEDevice(this);
                bleDevice = new WeakReference<BLEDevice>(dev);
                return dev;
            } else {
                return null;
            }
        } else {
            return bleDevice.get();
        }
    }


    /*********************************
     * Methods and callbacks for Gatt
     *********************************/

    /**
     * Connects to the GATT server on the device.
     */
    boolean connectGatt() {
        synchronized (lock) {
            isConnecting = true;
            isConnected = false;
            try {
                // This sleep runs while holding lock, so every other locked call on this connector
                // waits at least 200 ms.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // autoConnect is true, and all GATT events arrive on this object.
            gatt = device.connectGatt(context, true, this);
        }
        return (gatt != null);
    }

    /**
     * Disconnects an established connection, or cancels a connection attempt currently in progress.
     */
    void disconnectGatt() {
        synchronized (lock) {
            // When subscribed, the disconnect is deferred. Notifications are disabled first, and
            // onDescriptorWrite performs the disconnect once that descriptor write completes.
            if (isSubscribed) {
                unsubscribe(true);
            } else {
                disconnectGattPrivate();
            }
        }
    }

    /** Disconnects an established connection, or cancels a connection attempt currently in progress */
    private void disconnectGattPrivate() {
        synchronized (lock) {
            // onDisconnectGatt is reported only if a GATT object existed. The characteristic
            // fields are cleared either way.
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
                gatt = null;
                isConnecting = false;
                isConnected = false;
                isSubscribed = false;
                if (callback != null) {
                    callback.onDisconnectGatt(this, (bleDevice!=null) ? bleDevice.get() : null);
                }
            }
            readNotifyCharacteristic = null;
            readWriteCharacteristic = null;
            service = null;
            willDisconnect = false;
        }
    }

    /**
     * Returns true if the service characteristics are ready, or false if not the service characteristics
     */
    boolean isReady() {
        return (device != null && gatt != null && service != null &&
                readNotifyCharacteristic != null && readWriteCharacteristic != null);
    }

    @Override // android.bluetooth.BluetoothGattCallback
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.d("BLEmctrl", "onConnectionStateChange: " + String.valueOf(status) + ", " + String.valueOf(newState));
        // Ignores an old instance of gatt
        if (gatt != this.gatt) {
            return;
        }
        synchronized (lock) {
            // Only GATT_FAILURE is rejected. Other non-success statuses are still handled by
            // newState.
            if (status != BluetoothGatt.GATT_FAILURE) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // If the service is already cached, discovery is skipped and the
                    // characteristics are applied immediately.
                    if (gatt.getService(BLEType.UUID_SERVICE) == null) {
                        gatt.discoverServices();
                    } else {
                        applyService();
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    isConnected = false;
                    // A disconnect that arrives while connecting is reported as a failed
                    // connection, not as a disconnect.
                    if (isConnecting) {  // Returns a connection failure.
                        isConnecting = false;
                        if (callback != null) {
                            callback.onConnectGattCompletion(this, false);
                        }
                    } else {
                        isSubscribed = false;
                        isSubscribing = false;
                        if (callback != null) {
                            callback.onDisconnectGatt(this, (bleDevice != null) ? bleDevice.get() : null);
                        }
                    }
                }
            } else {
                Log.w("BLEmctrl", "Gatt status is failure.");
            }
        }
    }

    /** Sets up service characteristics */
    private void applyService() {
        // Success requires both characteristics. isConnecting and isConnected are set before the
        // callback, so getBLEDevice can create the handle inside onConnectGattCompletion.
        service = gatt.getService(BLEType.UUID_SERVICE);
        if (service != null) {
            readNotifyCharacteristic = service.getCharacteristic(BLEType.UUID_READ_NOTIFY_CHARACTERISTIC);
            readWriteCharacteristic = service.getCharacteristic(BLEType.UUID_READ_WRITE_CHARACTERISTIC);
        } else {
            readNotifyCharacteristic = null;
            readWriteCharacteristic = null;
        }
        isConnecting = false;
        if (readNotifyCharacteristic != null && readWriteCharacteristic != null) {
            isConnected = true;
            if (callback != null) {
                // Both characteristics are available, so the connection succeeds.
                callback.onConnectGattCompletion(this, true);
            }
        } else {
            isConnected = false;
            if (callback != null) {
                // A required characteristic is missing, so the connection fails.
                callback.onConnectGattCompletion(this, false);
            }
        }
    }

    @Override // android.bluetooth.BluetoothGattCallback
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        synchronized (lock) {
            // Discovery results are ignored unless a connection is in progress.
            if (isConnecting) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    applyService();
                } else {
                    isConnecting = false;
                    isConnected = false;
                    if (callback != null) {
                        callback.onConnectGattCompletion(this, false);
                    }
                }
            }
        }
    }

    /** Registers for event subscribing */
    void subscribe(BLEDeviceCallback callback) {
        synchronized (lock) {
            // Stored before the readiness check. On success the result arrives later through
            // onDescriptorWrite.
            deviceCallback = callback;
            if (isReady()) {
                if (gatt.setCharacteristicNotification(readNotifyCharacteristic, true)) {
                    isSubscribing = true;
                    BluetoothGattDescriptor descriptor = readNotifyCharacteristic.getDescriptor(BLEType.UUID_READ_NOTIFY_DESCRIPTOR);
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                } else {
                    BLEError error = new BLEError("Failed.", BLEError.FAILED);
                    callback.onSubscribe(bleDevice.get(), error);
                }
            } else {
                BLEError error = new BLEError("Not ready.", BLEError.NOT_READY);
                callback.onSubscribe(bleDevice.get(), error);
            }
        }
    }

    /** Unregisters for event subscribing */
    void unsubscribe(boolean willDisconnect) {
        synchronized (lock) {
            // Does nothing while a subscribe is pending or when not subscribed, and then
            // willDisconnect is not recorded either.
            if (!isSubscribing && isSubscribed) {
                this.willDisconnect = willDisconnect;
                // If enabling the notification change fails, no descriptor is written, so
                // onUnsubscribe never fires and no deferred disconnect happens.
                if (gatt.setCharacteristicNotification(readNotifyCharacteristic, false)) {
                    BluetoothGattDescriptor descriptor = readNotifyCharacteristic.getDescriptor(BLEType.UUID_READ_NOTIFY_DESCRIPTOR);
                    descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
            }
        }
    }

    /**
     * Sets the subscription on or off
     * This is run after the notification descriptor has been written.
     */
    @Override  // android.bluetooth.BluetoothGattCallback
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        synchronized (lock) {
            if (isReady() && descriptor.equals(readNotifyCharacteristic.getDescriptor(BLEType.UUID_READ_NOTIFY_DESCRIPTOR))) {
                if (status != BluetoothGatt.GATT_SUCCESS && isSubscribing) {
                    isSubscribing = false;
                    if (deviceCallback != null) {
                        deviceCallback.onSubscribe(bleDevice.get(), new BLEError("Failed.", BLEError.FAILED));
                    }
                    return;
                }
                // isSubscribing tells the two descriptor writes apart: true means the write
                // enabled notifications.
                isSubscribed = isSubscribing;
                isSubscribing = false;
                if (deviceCallback != null) {
                    if (isSubscribed) {
                        deviceCallback.onSubscribe(bleDevice.get(), null);
                    } else {
                        deviceCallback.onUnsubscribe(bleDevice.get());
                        // The deferred disconnect only runs when deviceCallback is set, and it
                        // runs after onUnsubscribe.
                        if (willDisconnect) {
                            willDisconnect = false;
                            disconnectGattPrivate();
                        }
                    }
                }
            }
        }
    }


    /*********************************
     * Queue Controller
     *********************************/

    /**
     * Enqueues a data acquiring
     * This returns the task object.
     * You may use the task to cancel it.
     */
    BLETask enqueueGetDataTask(short entityIndex, short attrIndex, BLETaskCallback callback) {
        // Type 1 is get, 3 is fixed get and 2 is set. onCharacteristicChanged treats only type 2
        // as a writing task and sends every other type down the reading path.
        BLETask task = new BLETask(1, entityIndex, attrIndex, null, callback);
        runTaskIfNotRunning(task);
        return task;
    }

    /**
     * Enqueues a fixed-data acquiring
     * This returns the task object.
     * You may use the task to cancel it.
     */
    BLETask enqueueGetFixedDataTask(short entityIndex, short attrIndex, BLETaskCallback callback) {
        BLETask task = new BLETask(3, entityIndex, attrIndex, null, callback);
        runTaskIfNotRunning(task);
        return task;
    }

    /**
     * Enqueues a data writing task.
     * This returns the task object.
     * You may use the task to cancel it.
     */
    BLETask enqueueSetDataTask(short entityIndex, short attrIndex, byte[] data,
                               BLETaskCallback callback) {
        BLETask task = new BLETask(2, entityIndex, attrIndex, data, callback);
        runTaskIfNotRunning(task);
        return task;
    }

    /**
     * Cancels all of the posted tasks.
     * The cancelled tasks return error objects to task callbacks.
     */
    void cancelAllTasks() {
        synchronized (lock) {
            // The timeout stays armed, but it finds the queue empty and does nothing.
            for(BLETask task: tasks) {
                task.cancelTask(new BLEError("Cancelled", BLEError.CANCELLED));
            }
            tasks.clear();
            synchronized (writingLock) {
                needsNextUpdates = false;
                nextWriteData = null;
            }
        }
    }

    /**
     * Executes the task if not running
     */
    private void runTaskIfNotRunning(BLETask task) {
        synchronized (lock) {
            // Adding to an empty queue starts I/O at once. Otherwise the task waits until the head
            // finishes, times out or is cancelled.
            if (tasks.isEmpty()) {
                tasks.add(task);
                // Starts the task if the queue is empty
                updateValueIfRequired();
            } else {
                tasks.add(task);
            }
        }
    }


    /*********************************
     * I/O Controller
     *********************************/

    /**
     * Updates the send data to the "writechar" characteristic.
     * Cancels the current task after too many retries; otherwise arms the timeout and writes the data.
     */
    private void updateValueOnReadWriteCharacteristic(byte[] data, boolean isRetry) {
        // When not ready, nothing is sent and no timeout is armed, so the head task stays queued
        // without progress.
        if (!isReady()) {
            return;
        }
        // Each write re-arms the timeout, so 5000 ms measures silence since the last write, not
        // the whole task.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        if (isRetry) {
            retryCount++;
        } else {
            retryCount = 0;
        }
        // Counts consecutive retries, and any non-retry write resets the count. Retries 1 to 10
        // are sent. On the 11th the head task is cancelled and the next task starts.
        if (retryCount > 10) {
            BLETask task = tasks.peekFirst();
            if (task != null) {
                task.cancelTask(new BLEError("Cancelled", BLEError.CANCELLED));
                tasks.removeFirst();
                retryCount = 0;
                // Does the subsequent task if exists
                updateValueIfRequired();
            }
        } else {
            timeoutHandler.postDelayed(timeoutRunnable, 5000L);
            writeCharacteristicData(data, isRetry);
        }
    }

    /**
     * Updates the data to send to device if a task is in the queue
     */
    private void updateValueIfRequired() {
        // Callers hold lock. If the head task has no writing data, nothing is sent and no timeout
        // is armed.
        BLETask task = tasks.peekFirst();
        if (task != null) {
            byte[] data = task.peekFirstWritingData();
            if (data != null) {
                updateValueOnReadWriteCharacteristic(data, false);
            }
        }
    }

    /**
     * Writes a characteristic to the device
     * This returns true when a data is set.
     */
    private boolean writeCharacteristicData(byte[] data, boolean isRetry) {
        boolean isSet = false;
        synchronized (writingLock) {
            if (writable) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                readWriteCharacteristic.setValue(data);
                // If the stack refuses the write, writable stays true and the data is not kept.
                // Only the armed timeout moves the task on.
                isSet = gatt.writeCharacteristic(readWriteCharacteristic);
                if (isSet) {
                    writable = false;
                }
            } else {
                // A write is still in flight, so the data is parked and replayed from
                // onCharacteristicWrite.
                needsNextUpdates = true;
                nextWriteData = data;
                isRetryNext = isRetry;
            }
        }
        return isSet;
    }

    /**
     * Called when writing is completed.
     */
    @Override  // android.bluetooth.BluetoothGattCallback
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        synchronized (lock) {
            synchronized (writingLock) {
                // Any completion status frees the channel for the next write.
                writable = true;
                if (needsNextUpdates) {
                    // Writes the pending data if any.
                    needsNextUpdates = false;
                    if (nextWriteData != null) {
                        // The replay goes through the normal path, so retry counting and the timeout
                        // apply to it too.
                        updateValueOnReadWriteCharacteristic(nextWriteData, isRetryNext);
                    }
                }
            }
        }
    }


    /*********************************
     * Delegate method of notified event
     *********************************/

    /**
     * Called when an event is notified
     */
    @Override  // android.bluetooth.BluetoothGattCallback
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        synchronized (lock) {
            // Notifications from other characteristics, or arriving while no task is queued, are
            // dropped.
            if (characteristic.equals(readNotifyCharacteristic) && !tasks.isEmpty()) {
                BLETask task = tasks.peekFirst();
                BLENotifyData notifyData = new BLENotifyData();

                if (notifyData.parseRawData(characteristic.getValue())) {
                    if (task.getType() == 2) {
                        // Tries writing the data to the device if the task is a writing task
                        if ((notifyData.blockNumber == -1 &&
                                notifyData.errorCode == 0) ||
                                notifyData.blockNumber == 0) {
                            task.removeFirstWritingData();

                            // Confirms all data have been sent
                            byte[] newData = task.peekFirstWritingData();
                            if (newData != null) {
                                updateValueOnReadWriteCharacteristic(newData, false);
                            } else if (notifyData.blockNumber == 0) {
                                byte[] okData = BLEWritableData.getRawDataForErrorCode((byte) 0);
                                updateValueOnReadWriteCharacteristic(okData, false);
                            }

                            // Checks to see if the task is finished
                            if (task.isWritingDataEmpty() && notifyData.blockNumber == 0) {
                                task.setReadingData(notifyData);
                                task.finishTask();
                                tasks.removeFirst();
                                // Does the subsequent task if exists
                                updateValueIfRequired();
                            }
                        } else {
                            // Any other reply resends the current chunk as a retry, or sends an
                            // error-code -1 frame if no chunk is left.
                            byte[] newData = task.peekFirstWritingData();
                            if (newData != null) {
                                updateValueOnReadWriteCharacteristic(newData, true);
                            } else {
                                byte[] errorData = BLEWritableData.getRawDataForErrorCode((byte) -1);
                                updateValueOnReadWriteCharacteristic(errorData, true);
                            }
                        }
                    } else {
                        // Tries reading the data from the device if the task is a reading task
                        boolean succeeded = true;
                        boolean blockCompleted = false;
                        // Reading rules: errorCode 0 replies are appended once a result exists;
                        // the first result frame needs blockNumber 0; blockNumber -1 is accepted
                        // with no acknowledgment. A non-zero errorCode is kept only with
                        // blockNumber 0. Any other combination fails.
                        if (notifyData.errorCode == 0) {
                            if (task.getReadingData() != null) {
                                succeeded = task.getReadingData().appendData(notifyData);
                                blockCompleted = true;
                            } else if (notifyData.blockNumber == 0) {
                                task.setReadingData(notifyData);
                                blockCompleted = true;
                            } else if (notifyData.blockNumber == -1) {
                                blockCompleted = false;
                            } else {
                                succeeded = false;
                                blockCompleted = true;
                            }
                        } else {
                            if (notifyData.blockNumber == 0) {
                                task.setReadingData(notifyData);
                                blockCompleted = true;
                            } else {
                                succeeded = false;
                                blockCompleted = true;
                            }
                        }

                        if (succeeded) {
                            // The first accepted reply consumes the request frame, so later
                            // failures send an error-code -1 frame instead of the request.
                            task.removeFirstWritingData();
                            if (blockCompleted) {
                                // Sends the response to the device if a block is completed
                                byte[] okData = BLEWritableData.getRawDataForErrorCode((byte) 0);
                                updateValueOnReadWriteCharacteristic(okData, false);
                            }
                        } else {
                            // Tries it again if it fails
                            byte[] errorData = task.peekFirstWritingData();
                            if (errorData != null) {
                                updateValueOnReadWriteCharacteristic(errorData, true);
                            } else {
                                errorData = BLEWritableData.getRawDataForErrorCode((byte) -1);
                                updateValueOnReadWriteCharacteristic(errorData, true);
                            }
                        }

                        // Confirms whether the task is completed
                        if (succeeded && task.getReadingData() != null && task.getReadingData().isCompleted()) {
                            task.finishTask();
                            tasks.removeFirst();
                            // Does the subsequent task if exists
                            updateValueIfRequired();
                        }
                    }
                } else {
                    // Retry if failed
                    byte[] newData = task.peekFirstWritingData();
                    if (newData != null) {
                        updateValueOnReadWriteCharacteristic(newData, true);
                    } else {
                        newData = BLEWritableData.getRawDataForErrorCode((byte) -1);
                        updateValueOnReadWriteCharacteristic(newData, true);
                    }
                }
            }
        }
    }

    private String byteToString(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for(byte b: bytes) {
            s.append(Character.forDigit((b >>4) & 0xF, 16));
            s.append(Character.forDigit(b & 0xF, 16));
            s.append(' ');
        }
        return s.toString();
    }
}
