/*
 * A vertical ScrollView that passes every scroll offset change on to one optional listener, set
 * through setOnScrollViewListener.
 */
package com.garrolor.g_ignitionmobile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

// カスタマイズ縦スクロール
public class VerticalCustomScrollView extends ScrollView {

    private String TAG = VerticalCustomScrollView.class.getSimpleName();

    private ScrollViewListener scrollViewListener = null;

    public VerticalCustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces any earlier listener; passing null stops the forwarding.
     */
    public void setOnScrollViewListener(ScrollViewListener l) {
        this.scrollViewListener = l;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        // The listener may be null; the superclass handling runs first in either case.
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
