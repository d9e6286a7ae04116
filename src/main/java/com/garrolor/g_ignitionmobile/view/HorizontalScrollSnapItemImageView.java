/*
 * ImageView item for a horizontal snapping scroller whose size comes from the display rather than
 * from its layout. Its width is a quarter of the screen width and its height a third of that.
 */
package com.garrolor.g_ignitionmobile.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * HorizontalScrollSnapView 一項目のimageクラス
 * 
 *
 */
public class HorizontalScrollSnapItemImageView extends ImageView {

    public HorizontalScrollSnapItemImageView(Context context) {
        super(context, null);
    }

    public HorizontalScrollSnapItemImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalScrollSnapItemImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's measurement runs, but its result is replaced below, so the layout's measure
        // specs have no effect on the final size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        WindowManager windowManager =
                (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        // 画面幅の1/4を幅、その1/3を高さとする
        int measuredWidth = point.x / 4;
        // Integer division, e.g. a 1080px screen gives 270px wide and 90px high.
        int measuredHeight = measuredWidth / 3;

        setMeasuredDimension(measuredWidth, measuredHeight);
    }
}
