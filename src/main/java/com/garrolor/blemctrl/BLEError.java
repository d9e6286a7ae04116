package com.garrolor.blemctrl;

/**
 * エラーです。
 * <i><u>タスクが失敗したときに</u></i> <BR/>
 * エラーオブジェクトは、タスク完了時に呼ばれるコールバック（onTaskCompleted）のBLEResponseオブジェクトに含まれます。
 * <pre><br/>
 * onTaskCompleted(BLEResponse response) {<br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;if (response.getError() == null) {<br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;// Success<br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;}<br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;else {<br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;// Failure<br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;}<br/>
 * }<br/>
 * </pre>
 *
 */
public class BLEError extends Error {
    public static final int SUCCEEDED = 0;
    /**
     * All library codes set the top bit, so every code except SUCCEEDED is negative as an int.
     */
    public static final int NG = -2147483646; // 0x80000002
    public static final int INVALID_PARAMETER = -2147483645; // 0x80000003
    public static final int UNSUPPORTED = -2147483647; // 0x80000001
    public static final int FAILED = -2147483393; // 0x800000FF
    public static final int UNKNOWN = -2147483648; // 0x80000000

    /**
     * Codes in the 0x81000000 range form a second group, separate from the 0x800000xx group above.
     */
    public static final int SYSTEM_ERROR = -2130706432; // 0x81000000
    public static final int SERVICE_NOT_FOUND = -2130706431; // 0x81000001
    public static final int CHARACTERISTIC_NOT_FOUND = -2130706430; // 0x81000002
    public static final int NOT_READY = -2130706429; // 0x81000003
    public static final int CANCELLED = -2130706416; // 0x81000010
    public static final int TIMED_OUT = -2130706415; // 0x81000011 
    public static final int INVALID_DATA = -2130706414; // 0x81000012

    /**
     * Stays UNKNOWN with the message-only constructor. BLETask ORs a device error byte into
     * UNKNOWN after sign extension: 0x05 gives 0x80000005, but 0x85 gives 0xFFFFFF85.
     */
    private int errorCode = BLEError.UNKNOWN;

    public BLEError(String message) {
        super(message);
    }

    public BLEError(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public BLEError(Error detailError, int errorCode) {
        super(detailError);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return this.errorCode;
    }
}
