/*
 * Receives a task's single result, from either `finishTask` or `cancelTask`.
 */
package com.garrolor.blemctrl;

/**
 * BLETaskのコールバックです。
 */
public interface BLETaskCallback {
    void onTaskCompleted(BLEResponse response);
}
