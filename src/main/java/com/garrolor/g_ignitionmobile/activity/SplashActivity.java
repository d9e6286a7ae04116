/*
 * Shows the splash layout and, after 700 ms, starts MainActivity and finishes itself. If a VIEW
 * intent launched it and its URI carries a non-empty color_id query parameter, the value is stored
 * in the application's openColorId field before that hand-off.
 */
package com.garrolor.g_ignitionmobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.application.MobileApplication;
import com.garrolor.g_ignitionmobile.common.CsUncaughtExceptionHandler;
import com.garrolor.g_ignitionmobile.util.LogUtil;

/**
 * スプラッシュアクティビティクラス
 */
public class SplashActivity extends Activity {
    private static final String TAG = "SplashActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // タイトルを非表示にする
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Must stay after requestWindowFeature, because Android rejects window feature requests
        // once content has been set.
        setContentView(R.layout.activity_splash);
        Handler hdl = new Handler();
        // The Handler is created on the UI thread, so run() executes there after the delay.
        hdl.postDelayed(new SplashHandler(), 700);

        //URLリンク経由の起動かチェック
        Intent intent = getIntent();
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri != null) {
                //URIより色ID取得
                String  colorId = uri.getQueryParameter("color_id");
                if (colorId != null && !colorId.isEmpty()) {
                    ((MobileApplication)getApplication()).openColorId = colorId;
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        CsUncaughtExceptionHandler.SendBugReport(this);
    }

    //　スプラッシュを表示後にメインアクティビティを起動する。
    private class SplashHandler implements Runnable {

        @Override
        public void run() {
            // The activity may be gone before the 700 ms elapse, for example after Back; returning
            // here keeps MainActivity from opening.
            if(isDestroyed()) {
                LogUtil.d("isDestroyed.");
                return;
            }

            Intent mainIntent = new Intent(getApplication(), MainActivity.class);
            startActivity(mainIntent);
            SplashActivity.this.finish();
        }
    }

}
