/*
 * Declares onRefresh, implemented by the Export, Import, Information and MonitorControl container
 * fragments.
 */
package com.garrolor.g_ignitionmobile.fragment.container;

public interface LogoutLoginListener {
    /***************************************
     * ログアウト処理
     ***************************************/
   void onRefresh();
}
