/*
 * Shared constants: device kinds, task kinds, the GATT UUIDs used by the library, and timing
 * values.
 */
package com.garrolor.blemctrl;

import java.util.UUID;

/**
 * BLEType
 */
class BLEType {
    // GATTデバイス種別
    protected static final int DEVICE_TYPE_UNKNOWN    = 0;
    protected static final int DEVICE_TYPE_MONITOR    = 1;

    // コマンドの種別
    protected static final int TASK_TYPE_GET_DATA     = 1;
    /**
     * These task values equal the command byte `BLEWritableData` writes: 1 for get, 2 for set, 3
     * for fixed.
     */
    protected static final int TASK_TYPE_SET_DATA     = 2;
    protected static final int TASK_TYPE_GET_FIXED    = 3;

    // GATT UUID
    protected static final UUID UUID_SERVICE                     = UUID.fromString("233F8100-5717-1A29-B282-1C6F65D03CBB");
    /**
     * Parsed once at class load; `UUID.fromString` throws on a malformed string, so a bad literal
     * fails class initialization.
     */
    protected static final UUID UUID_READ_NOTIFY_CHARACTERISTIC  = UUID.fromString("233F8102-5717-1A29-B282-1C6F65D03CBB");
    protected static final UUID UUID_READ_WRITE_CHARACTERISTIC   = UUID.fromString("233F8103-5717-1A29-B282-1C6F65D03CBB");
    protected static final UUID UUID_READ_NOTIFY_DESCRIPTOR      = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // その他
    protected static final long TIMEOUT_INTERVAL = 5000; // ミリ秒
    protected static final int RETRY_COUNT = 10;
}
