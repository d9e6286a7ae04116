/*
 * Reassembles a device reply that may arrive as several notification packets. `parseRawData`
 * decodes one packet: block 0 carries an error code, a little-endian declared length and the first
 * data bytes; block 0xff carries only an error code; any other block number is pure continuation
 * data. The object holding block 0 gathers later packets through `appendData`, which demands block
 * numbers 1, 2, 3 and so on in order. `isCompleted` reports when the gathered bytes reach the
 * declared length.
 */
package com.garrolor.blemctrl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * BLEDeviceから返されるデータです。
 */
class BLENotifyData {
    boolean isValid = false;
    byte blockNumber = 0x00;
    byte errorCode = (byte)0x00;
    byte[] data = null;

    /**
     * Total length declared by block 0; `data` may hold fewer bytes until continuations are
     * appended.
     */
    int dataLength = 0;

    /**
     * Last continuation block accepted by `appendData`; starts at 0, so the first continuation
     * must be block 1.
     */
    private byte currentBlock = (byte)0x00;

    /**
     * リクエストデータが完成したかを返します。
     * @return 完成した場合は、trueを返します。
     */
    boolean isCompleted() {
        // Valid block 0 is complete when `data` length equals `dataLength`, or when there is no
        // data and the declared length is 0; any other valid block number counts as complete on
        // its own.
        if (this.isValid) {
            if (this.blockNumber == 0x00) {
                if (this.data != null) {
                    if (this.data.length == this.dataLength) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    if (this.dataLength == 0) {
                        return true;
                    } else {
                        return false;
                    }
                }
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * byte[]をBLENotifyDataに解析します。
     * @return 解析に成功した場合は、trueを返します。
     */
    boolean parseRawData(byte[] rawData) {
        // Cleared first, so any early false return leaves the object invalid.
        this.isValid = false;

        int length = rawData.length;
        if (length < 2) {
            return false;
        }

        ByteBuffer buffer = ByteBuffer.wrap(rawData);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // ブロック番号
        this.blockNumber = buffer.get();
        // Block 0 layout: byte 0 block number, byte 1 error code, bytes 2–3 length, then data. A
        // 2- or 3-byte packet sets `errorCode` but still returns false.
        if (this.blockNumber == (byte)0x00) {
            // エラーコード
            this.errorCode = buffer.get();
            if (length < 4) {
                return false;
            }
            // データの長さ
            this.dataLength = (int)buffer.getShort();
            // データ
            if (this.dataLength > 0) {
                // Copies only what this packet holds; for example, a 20-byte packet declaring 30
                // bytes yields 16 now, with the other 14 expected from block 1.
                int dataCount = Math.min(this.dataLength, (length - 4));
                this.data = new byte[dataCount];
                Arrays.fill(this.data, (byte)0);
                buffer.get(this.data, 0, dataCount);
            }
        } else if (this.blockNumber == (byte)0xff) {
            // エラーコード
            this.errorCode = buffer.get();
        } else {
            // データ
            int dataCount = length - 1;
            this.data = new byte[dataCount];
            Arrays.fill(this.data, (byte)0);
            buffer.get(this.data, 0, dataCount);
        }

        this.isValid = true;

        return true;
    }

    /**
     * 自身にデータを追加します。
     * @return 追加に成功した場合は、trueを返します。
     */
    boolean appendData(BLENotifyData notifyData) {
        // パラメータチェック
        if (this.data == null || notifyData == null || notifyData.data == null) {
            return false;
        }
        // For example, after blocks 1 and 2 have been appended, only block 3 is accepted next; a
        // repeated or skipped block returns false and changes nothing.
        if (notifyData.blockNumber != this.currentBlock + 1) {
            return false;
        }

        // カレントブロックの更新
        ++this.currentBlock;
        // データの追加
        ByteBuffer buffer = ByteBuffer.allocate(this.data.length + notifyData.data.length);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(this.data);
        buffer.put(notifyData.data);
        // The merged array replaces `data`, which is how `isCompleted` sees the length grow.
        this.data = buffer.array();

        return true;
    }
}
