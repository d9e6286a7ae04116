/*
 * Builds the byte packets written to the device. Every request begins with a block number and a
 * command byte, followed by little-endian usage page, usage ID and data length. Set requests are
 * split into packets of at most 20 bytes, and error packets mirror the 0xff block that
 * `BLENotifyData` parses.
 */
package com.garrolor.blemctrl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;

/**
 * BLEDeviceに書き込むデータです。
 */
class BLEWritableData {
    /**
     * Getデータのために、byte[]を作成します。
     * @return 作成したbyte[]
     */
    static byte[] getRawDataForGetData(short usagePage, short usageID) {
        // 8 bytes: block 0, command 0x01, page, ID and a zero length.
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        byte[] headerData = {0x00, 0x01};
        buffer.put(headerData);
        buffer.putShort(usagePage);
        buffer.putShort(usageID);
        // データの長さ
        buffer.putShort((short)0);

        return buffer.array();
    }

    /**
     * Fixedデータを取得するために、byte[]を作成します。
     * @return 作成したbyte[]
     */
    static byte[] getRawDataForGetFixedData(short usagePage, short usageID) {
        // Same layout as a get request, with command 0x03.
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        byte header[] = {0x00, 0x03};
        buffer.put(header);
        buffer.putShort(usagePage);
        buffer.putShort(usageID);
        // データの長さ
        buffer.putShort((short)0);

        return buffer.array();
    }

    /**
     * Setデータのために、ひとつまたは複数のbyte[]を作成します。
     * @return 作成したbyte[]のLinkedList
     */
    static LinkedList<byte[]> getRawDataForSetData(short usagePage, short usageID, byte[] data) {
        LinkedList<byte[]> rawData = new LinkedList<byte[]>();
        // Block 0 holds an 8-byte header plus up to 12 data bytes, and each later block holds 1
        // number byte plus up to 19 data bytes, so every packet is at most 20 bytes. For example,
        // 40 bytes gives (47 / 19) = 2 remainder 9, so 3 blocks of 12, 19 and 9 bytes; 0 bytes
        // gives one header-only block.
        int dataLength = (data != null)? data.length : 0;
        // 7バイトのヘッダーと19バイト単位に分けて書き込む
        int blockCount = (dataLength + 7) / 19 + (((dataLength + 7) % 19 > 0)? 1 : 0);
        byte blockNumber = 0x00; // ブロック番号
        int dataOffset = 0; // データのインデックス
        for (int i = 0; i < blockCount; ++i) {
            // ブロックのデータ長を設定する
            int blockDataLength = 0;
            // The data length field written below holds the full total, not this block's share,
            // and is truncated to a short.
            if (i == 0) {
                // 最初のブロックは、12バイト
                blockDataLength = Math.min(12, dataLength);
            } else {
                // 最大値は、19バイト
                blockDataLength = Math.min(19, dataLength - dataOffset);
            }
            // blockDataLengthをもとに、必要なbyte[]の長さを設定する
            ByteBuffer buffer = ByteBuffer.allocate(((i == 0)? 8 : 1) + blockDataLength);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // Block numbers run 0, 1, 2 and so on, matching the order `BLENotifyData.appendData`
            // accepts.
            buffer.put(blockNumber);
            ++blockNumber;
            if (i == 0) {
                // コマンド
                buffer.put((byte)0x02);
                // Usage Page, ID
                buffer.putShort(usagePage);
                buffer.putShort(usageID);
                // データの長さ
                buffer.putShort((short)dataLength);
                // データ
                if (dataLength > 0) {
                    buffer.put(data, dataOffset, blockDataLength);
                    dataOffset += blockDataLength;
                }
            } else {
                // データ
                buffer.put(data, dataOffset, blockDataLength);
                dataOffset += blockDataLength;
            }
            // listに追加
            rawData.add(buffer.array());
        }

        return rawData;
    }

    /**
     * エラーコードを返すためのbyte[]を作成します。
     * @return 作成したbyte[]
     */
    static byte[] getRawDataForErrorCode(byte errorCode) {
        // Two bytes, matching the 0xff block that `BLENotifyData.parseRawData` reads as an error
        // code.
        byte[] rawData = {(byte)0xff, errorCode};

        return rawData;
    }
}
