package com.garrolor.g_ignitionmobile.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * アイコンセットストア画面の画像表示用ViewPager
 * Built in code by IconSetStoreFragment; the two constructors are the ones ViewPager has.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
