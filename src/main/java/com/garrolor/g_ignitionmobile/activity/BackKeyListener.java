/*
 * Declares one callback that takes no arguments and returns a boolean to whoever invokes it.
 */
package com.garrolor.g_ignitionmobile.activity;

public interface BackKeyListener {
    boolean onBackKeyPressed();
}
