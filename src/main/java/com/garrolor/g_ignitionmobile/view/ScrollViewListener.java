/*
 * Callback that receives a VerticalCustomScrollView's new and previous scroll offsets.
 */
package com.garrolor.g_ignitionmobile.view;

public interface ScrollViewListener {
    void onScrollChanged(VerticalCustomScrollView scrollView,
                         int x, int y, int oldx, int oldy);
}
