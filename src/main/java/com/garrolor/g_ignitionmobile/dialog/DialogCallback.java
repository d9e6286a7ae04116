/*
 * One-method listener that dialogs notify when they are closed.
 */
package com.garrolor.g_ignitionmobile.dialog;

public interface DialogCallback {

    /**
     * ダイアログを閉じる際に呼び出されます。
     */
    void onDismiss();
}
