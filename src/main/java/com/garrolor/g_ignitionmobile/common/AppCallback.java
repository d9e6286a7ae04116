package com.garrolor.g_ignitionmobile.common;

/**
 * 画面間非同期処理時利用Callbackクラス
 */
public class AppCallback {
    /**
     * 非同期処理完了
     *
     * @param result true:正常 false:異常
     */
    public void onAllCompleted(boolean result) {

        // 呼び出し元画面で処理が作成されている場合この中にCallback処理を記述
    }

    /**
     * Overload carrying a second flag; like the others it does nothing unless the caller's screen
     * overrides it.
     */
    public void onAllCompleted(boolean result, boolean on) {
        // 呼び出し元画面で処理が作成されている場合この中にCallback処理を記述
    }

    /**
     * 非同期処理完了(インデックス付き)
     *
     * @param result true:正常 false:異常
     * @param index  インデックス
     */
    public void onAllCompleted(boolean result, int index) {

        // 呼び出し元画面で処理が作成されている場合この中にCallback処理を記述
    }
}
