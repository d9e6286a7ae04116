/*
 * Inflates the activity_logout layout when created; the activity keeps no state and adds no
 * handling of its own beyond that.
 */
package com.garrolor.g_ignitionmobile.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.garrolor.g_ignitionmobile.R;

/**
 *
 * ログアウト画面クラス
 *
 */
public class LogoutActivity extends AppCompatActivity {
    private static final String TAG = LogoutActivity.class.getSimpleName();
    /**
     * onCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logout);
    }
}
