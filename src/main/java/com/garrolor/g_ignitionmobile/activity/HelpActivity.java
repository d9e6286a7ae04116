/*
 * Shows the activity_help layout when created, with no further logic, state or handling of its own
 * in this activity.
 */
package com.garrolor.g_ignitionmobile.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.garrolor.g_ignitionmobile.R;

/**
 * ヘルプ画面クラス
 *
 */
public class HelpActivity extends AppCompatActivity{

    /**
     * onCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
