/*
 * One request for a usage page and usage ID, with its outgoing packets, the assembled reply and a
 * callback to report the result. The constructor queues the packets that `BLEWritableData` builds
 * for the task type. Callers take them one at a time with `peekFirstWritingData` and
 * `removeFirstWritingData`, store the reassembled reply with `setReadingData`, and end the task
 * with `finishTask` or `cancelTask`. The callback is cleared after its first use, so at most one
 * of these two reports to it.
 */
package com.garrolor.blemctrl;

import android.util.Log;

import java.util.LinkedList;

/**
 * BLETaskとは、デバイスのUsagePageとUsageIDに対するリクエストです。
 */
public class BLETask {
    private static final String TAG = "BLETask";

    private int type = 0;
    private short usagePage = 0;
    private short usageID = 0;
    private BLEResponse response = null;
    private BLETaskCallback callback = null;
    private LinkedList<byte[]> writingData = new LinkedList<byte[]>();
    private BLENotifyData readingData = null;
    protected boolean isWriting = false;

    protected BLETask(int type, short usagePage, short usageID, byte[] data, BLETaskCallback callback) {
        super();
        this.type = type;
        this.usagePage = usagePage;
        this.usageID = usageID;
        this.callback = callback;

        // Get and fixed requests are a single 8-byte packet; set data may span several packets and
        // replaces the list outright. An unknown type leaves the queue empty.
        switch (type) {
        case BLEType.TASK_TYPE_GET_DATA:
            this.writingData.add(BLEWritableData.getRawDataForGetData(usagePage, usageID));
            break;
        case BLEType.TASK_TYPE_SET_DATA:
            this.writingData = BLEWritableData.getRawDataForSetData(usagePage, usageID, data);
            break;
        case BLEType.TASK_TYPE_GET_FIXED:
            this.writingData.add(BLEWritableData.getRawDataForGetFixedData(usagePage, usageID));
            break;
        default:
            // Invalid
            Log.e(BLETask.TAG, "Invalid type: " + type);
            break;
        }
    }

    public int getType() {
        return this.type;
    }

    public short getUsagePage() {
        return this.usagePage;
    }

    public short getUsageID() {
        return this.usageID;
    }

    public BLEResponse getResponse() {
        return this.response;
    }

    protected BLENotifyData getReadingData() {
        return this.readingData;
    }

    protected void setReadingData(BLENotifyData notifyData) {
        this.readingData = notifyData;
    }

    protected boolean isWritingDataEmpty() {
        return this.writingData.isEmpty();
    }

    /**
     * `isWriting` is true from a peek until the next remove; on an empty queue neither method
     * changes it.
     */
    protected byte[] peekFirstWritingData() {
        if (!this.isWritingDataEmpty()) {
            this.isWriting = true;
            return this.writingData.peekFirst();
        } else {
            return null;
        }
    }

    protected void removeFirstWritingData() {
        if (!this.isWritingDataEmpty()) {
            this.isWriting = false;
            this.writingData.removeFirst();
        }
    }

    /**
     * Reports only the given error; no data or task link is attached.
     */
    protected void cancelTask(BLEError error) {
        // エラーハンドリング
        this.response = new BLEResponse();
        this.response.error = error;
        // コールバック
        if (this.callback != null) {
            this.callback.onTaskCompleted(this.response);
            this.callback = null; // nullを設定することで、コールバック呼出防止
        }
    }

    protected void finishTask() {
        this.response = new BLEResponse();
        this.response.setTask(this);

        if (this.readingData != null) {
            // エラーハンドリング
            if (this.readingData.errorCode != (byte)0x00) {
                // The device's error byte is ORed into UNKNOWN; for example, error 5 becomes code
                // 0x80000005. Data is still copied below even when an error is set.
                this.response.error = new BLEError("Error from BLEDevice", BLEError.UNKNOWN | (int)this.readingData.errorCode);
            }
            // データを解析
            switch (this.type) {
            case BLEType.TASK_TYPE_GET_DATA:
                this.response.data = this.readingData.data;
                break;
            // Set requests carry back no payload; only the error above matters.
            case BLEType.TASK_TYPE_SET_DATA:
                break;
            case BLEType.TASK_TYPE_GET_FIXED:
                this.response.fixedData = new BLEFixedData(this.readingData.data);
                break;
            // An unknown task type gets INVALID_DATA, unless a device error was already recorded.
            default:
                if (this.response.error == null) { // ErrorがNULLのとき
                    this.response.error = new BLEError("Invalid data", BLEError.INVALID_DATA);
                }
                break;
            }
        } else {
            // Finishing without any assembled reply is reported as UNKNOWN.
            this.response.error = new BLEError("Unknown data", BLEError.UNKNOWN);
        }

        // コールバック
        if (this.callback != null) {
            this.callback.onTaskCompleted(this.response);
            this.callback = null; // nullを設定することで、コールバック呼出防止
        }
    }
}
