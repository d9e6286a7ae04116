/*
 * Declares one callback, onLogout, taking no arguments and returning nothing.
 */
package com.garrolor.g_ignitionmobile.fragment.container;

public interface LogoutListener {
    /***************************************
     * ログアウト処理
     ***************************************/
   void onLogout();
}
