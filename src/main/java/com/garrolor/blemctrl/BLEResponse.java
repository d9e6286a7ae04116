/*
 * Result of a finished or cancelled task: an error, raw data or parsed fixed data, plus a weak
 * link back to the task that produced it.
 */
package com.garrolor.blemctrl;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * BLEResponseとは、{@link BLETaskCallback コールバック}時に返される応答を受け取るクラスです。
 */
public class BLEResponse {
    /**
     * Weak, so the response does not keep its task alive; only `finishTask` sets it, so responses
     * built by `cancelTask` have no task.
     */
    protected WeakReference<BLETask> task = null;
    protected BLEError error = null;
    protected BLEFixedData fixedData = null;
    protected byte[] data = null;

    /**
     * タスク 設定
     */
    protected void setTask(BLETask task) {
        this.task = new WeakReference<BLETask>(task); // 弱参照
    }

    /**
     * エラーオブジェクトを返します
     * @return エラーオブジェクト（エラーが発生しなければnullを返す）
     */
    public BLEError getError() {
        return this.error;
    }

    /**
     * Fixedデータを返します
     * @return Fixedデータ
     */
    public BLEFixedData getFixedData() {
        return this.fixedData;
    }

    /**
     * データを返します
     * @return データ
     */
    public byte[] getData() {
        return this.data;
    }

    /**
     * この応答を返したタスクを返します
     * @return タスク（設定されていない、または解放済みの場合はnull）
     */
    public BLETask getTask() {
        // Returns null once the task has been garbage collected.
        return (this.task != null)? this.task.get() : null;
    }

    /**
     * バイトデータを{@link Number Integer型}や{@link Number Short型}、{@link Number Byte型}に変換して、int型として返します
     * @return int型の値、変換ができなかった場合は0を返します
     */
    public int getValue() {
        // Reads little-endian from the start, using the widest type that fits and sign-extending.
        // For example, `{0x01,0x02,0x03}` gives short 0x0201 = 513, `{0xFE,0xFF}` gives -2, and
        // extra bytes beyond four are ignored.
        if (this.data != null) {
            ByteBuffer byteBuffer = ByteBuffer.wrap(this.data);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            if (this.data.length >= 4) { // int
                return byteBuffer.getInt();
            } else if (this.data.length >= 2) { // short
                return (int)byteBuffer.getShort();
            } else if (this.data.length >= 1) { // byte
                return (int)byteBuffer.get();
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }
}
