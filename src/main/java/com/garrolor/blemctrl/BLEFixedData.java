/*
 * Decodes a fixed-data reply of four little-endian ints: report size, report count, logical
 * minimum and logical maximum.
 */
package com.garrolor.blemctrl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Fixedデータです。
 * <i><u>Fixedデータ取得時に</u></i> <BR/>
 * Fixedデータオブジェクトは、コールバック（onTaskCompleted）のBLEResponseオブジェクトに含まれ、Fixedデータ取得時に取得できます。
 */
public class BLEFixedData {
    private int reportSize = 0;
    private int reportCount = 0;
    private int logicalMin = 0;
    private int logicalMax = 0;

    /**
     * Needs at least 16 bytes; null or shorter input leaves every value at 0, and bytes after the
     * 16th are ignored.
     */
    protected BLEFixedData(byte[] rawData) {
        super();
        // byte[]をデータにセット
        if (rawData != null && rawData.length >= 16) {
            ByteBuffer buffer = ByteBuffer.wrap(rawData);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // Read in field order: bytes 0–3, 4–7, 8–11 and 12–15.
            this.reportSize = buffer.getInt();
            this.reportCount = buffer.getInt();
            this.logicalMin = buffer.getInt();
            this.logicalMax = buffer.getInt();
        }
    }

    /**
     * ReportSizeを返します。
     * @return ReportSizeの値（int）
     */
    public int getReportSize() {
        return this.reportSize;
    }

    /**
     * ReportCountを返します。
     * @return ReportCountの値（int）
     */
    public int getReportCount() {
        return this.reportCount;
    }

    /**
     * LogicalMinを返します。
     * @return LogicalMinの値（int）
     */
    public int getLogicalMin() {
        return this.logicalMin;
    }

    /**
     * LogicalMaxを返します。
     * @return LogicalMaxの値（int）
     */
    public int getLogicalMax() {
        return this.logicalMax;
    }
}
