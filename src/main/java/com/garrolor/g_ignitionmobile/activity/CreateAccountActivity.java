package com.garrolor.g_ignitionmobile.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.application.MobileApplication;
import com.garrolor.g_ignitionmobile.common.MobileCommon;
import com.garrolor.g_ignitionmobile.database.helper.SQLiteDbHelper;
import com.garrolor.g_ignitionmobile.database.table.LoginInfo;
import com.garrolor.g_ignitionmobile.util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

/**
 * アカウント登録画面に遷移
 * 登録画面クラス
 *
 */
public class CreateAccountActivity extends AppCompatActivity {
    /**
     * The tag takes UserActivity's simple name, so error logs from this screen appear under that
     * tag.
     */
    private static final String TAG = UserActivity.class.getSimpleName();
    private WebView myWebView;
    private SQLiteDbHelper mSQLiteDbHelper;
    private MobileApplication mobileApplication;
    /**
     * Stays null until firstGenerateURL runs in onCreate; onResume calls mode.equals, so that
     * order must hold.
     */
    private String mode = null;
    private String bkWebViewState;
    /**
     * Both tokens are matched with startsWith, so trailing text after the token is allowed.
     */
    private static final String MODIFY_FINISH = "modify_finish";    //処理がエラー以外で完了した場合
    private static final String CLOSE = "close";                    //ClOSEボタンを押した場合

    @Override
    protected void onResume() {
        super.onResume();

        // Only ADD and EDIT send a screen name; firstGenerateURL is only ever called with one of
        // these.
        if(mode.equals("ADD"))
        {
            MobileApplication application = (MobileApplication) getApplication();
            application.sendScreenName("新規登録画面");
        }
        else if(mode.equals("EDIT")) {
            MobileApplication application = (MobileApplication) getApplication();
            application.sendScreenName("登録情報変更画面");
        }

        //SoftKeyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * onCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_createaccount);

        mobileApplication = (MobileApplication) this.getApplication();  //アプリケーションクラス(MobileApplication)取得

        mSQLiteDbHelper = SQLiteDbHelper.getInstance(this);

        // 呼び出し元からモードを取得
        Intent intent = getIntent();

        myWebView = (WebView) findViewById(R.id.web_create);
        // WebView で画面遷移等操作
        myWebView.setWebViewClient(new MyWebViewClient());
        WebSettings webSettings = myWebView.getSettings();
        // The loaded page drives the custom-scheme navigation handled in MyWebViewClient, which
        // relies on JavaScript.
        webSettings.setJavaScriptEnabled(true);

        // The view is also hidden while loading, so only a successfully finished page becomes
        // visible.
        myWebView.setBackgroundColor(Color.TRANSPARENT);

        // Defaults to true, so an intent without the extra opens the registration (ADD) page.
        Boolean enter =  intent.getBooleanExtra("selectList",true);

        if (enter) {
            // 新規登録時
            firstGenerateURL("ADD");
        }
        else{
            // ユーザ情報変更時
            firstGenerateURL("EDIT");
        }
    }

    /**
     * URL遷移
     */
    private void firstGenerateURL(String mode) {
        // Only exact Locale matches count: ja_JP gives "jp" and a bare "en" locale gives "en", but
        // en_US matches neither, so the query ends with "disp_lang=" and no value.
        String disp_lang = "";
        if(Locale.getDefault().equals(Locale.JAPAN))
            disp_lang = "jp";
        else if(Locale.getDefault().equals(Locale.ENGLISH))
            disp_lang = "en";

        StringBuilder sb = new StringBuilder();

        try {
            if(mode.equals("ADD"))
            {
                // 新規登録時
                sb.append(getResources().getString(R.string.str_url_Add));
                sb.append("?disp_lang=");
                sb.append(URLEncoder.encode(disp_lang, "UTF-8"));
            }
            else if(mode.equals("EDIT"))
            {
                // ユーザ情報変更時
                MobileCommon.LoginInfo loginInfo = new MobileCommon().selectLoginInfo(SQLiteDbHelper.getInstance(this));
                sb.append(getResources().getString(R.string.str_url_Edit));
                sb.append("?disp_lang=");
                sb.append(URLEncoder.encode(disp_lang, "UTF-8"));
                // With no stored login row, EDIT sends only the language parameter.
                if (loginInfo != null) {
                    sb.append("&auth_comp=");
                    // The values are URL-encoded so that characters such as '@' survive as %40 in
                    // the query string.
                    sb.append(URLEncoder.encode(loginInfo.mailAddress, "UTF-8"));
                    sb.append("&login_key=");
                    sb.append(URLEncoder.encode(loginInfo.authKey, "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "UnsupportedEncodingException:" + e);
            // Every Java platform must support UTF-8, so this branch is effectively never reached.
            throw new RuntimeException(e);
        }

        // Fixing zoom at 100 keeps the system font scale from resizing the page text.
        myWebView.getSettings().setTextZoom(100);
        myWebView.loadUrl(sb.toString());
        // Stored after loading so onResume can choose the screen name for this mode.
        this.mode = mode;
    }

    /**
     * Routes custom-scheme links to local actions and replaces failed main-frame loads with an
     * asset error page.
     */
    class MyWebViewClient extends WebViewClient {

        /**
         * Set by onReceivedErrorImpl, then read and reset in onPageFinished.
         */
        private boolean isFailure = false;

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Below API 24 the framework calls this string overload; from API 24 the request
            // overload below handles the URL. Each overload returns false outside its range, so a
            // URL is handled once.
            if(Build.VERSION.SDK_INT >= 24){
                return false;
            } else {
                return shouldOverrideUrlLoadingImpl(view,url);
            }
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if(Build.VERSION.SDK_INT < 24){
                return false;
            } else {
                return shouldOverrideUrlLoadingImpl(view,request.getUrl().toString());
            }
        }

        /**
         * Returning true stops the WebView from navigating to the custom scheme; other URLs load
         * normally.
         */
        private boolean shouldOverrideUrlLoadingImpl(WebView view, String sUrl) {

            if (sUrl.startsWith("g-ignition-coop://")) {
                // JavaScriptからコールされるカスタムスキーム

                bkWebViewState = replaceUrl(sUrl, "g-ignition-coop://", "");

                if(bkWebViewState.startsWith(MODIFY_FINISH)) {
                    // 登録情報変更が完了した。
                    updateLoginInfoDB();
                    // 本画面は閉じずに残しておく
                }
                else if(bkWebViewState.startsWith(CLOSE))
                {
                    // 登録情報変更画面を閉じるボタンを押した。
                    finish();
                }

                // Returned for every custom-scheme URL, including unknown tokens, so the WebView
                // never tries to open the scheme.
                return true;
            } else {
                // スルーするカスタムスキーム
                return false;
            }
        }

        /**
         * LoginInfo テーブルの更新
         */
        private void updateLoginInfoDB()
        {
            // DB書き込み準備
            SQLiteDatabase sqLiteDatabase = mSQLiteDbHelper.getWritableDatabase();

            // No WHERE clause limits the rows: the EXISTS subquery only requires LoginInfo to be
            // non-empty. Every row therefore gets the same modify time, and an empty table is left
            // unchanged.
            String sql = " UPDATE "
                    + LoginInfo.TABLE_NAME
                    + " SET "
                    + LoginInfo.Column.MODIFY_TIME.getColumnName()
                    + " = ?  WHERE EXISTS ("
                    + "SELECT " + LoginInfo.Column.E_MAIL.getColumnName()
                    + " FROM " + LoginInfo.TABLE_NAME + ")";

            SQLiteStatement stmt = null;
            try {
                // Compiling and binding keep the timestamp out of the SQL text.
                stmt = sqLiteDatabase.compileStatement(sql);

                // 更新時刻
                String setupTime = mobileApplication.getTimeZoneGMT();
                stmt.bindString(1, setupTime);

                stmt.execute();
            } finally {
                // Runs even if compiling or executing throws, so the statement and database are
                // both closed.
                if (stmt != null) {
                    stmt.close();
                }
                sqLiteDatabase.close();
            }
        }

        private String replaceUrl(String url, String from, String to) {
            Pattern p = Pattern.compile(from);
            Matcher m = p.matcher(url);
            url = m.replaceAll(to);
            return url;
        }

        /**
         * Hiding the view at every start means failed or partial pages are never shown; only
         * onPageFinished's success branch reveals them.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // page start
            view.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onPageFinished(WebView myWebView, String url) {
            super.onPageFinished(myWebView, url);

            // An error earlier in this load means the page that finished is the failed one, so it
            // is replaced.
            if (isFailure) {
                // page error
                myWebView.setVisibility(View.INVISIBLE);

                // This picks the asset file suffix, so any locale other than ja_JP uses the
                // English file.
                String lang = "en";
                if(Locale.getDefault().equals(Locale.JAPAN))
                    lang = "jp";

                // Rebuilds the ADD URL the way firstGenerateURL does. For example, under fr_FR
                // lang is "en" and the URL ends "?disp_lang=", matching the URL actually loaded.
                // Any other failing URL, including every EDIT URL, gets the edit error page.
                String defaultURL = getResources().getString(R.string.str_url_Add) + "?disp_lang="
                        + (lang.equals("jp") ? "jp" : (Locale.getDefault().equals(Locale.ENGLISH) ? "en" : ""));

                StringBuilder errorPage = new StringBuilder();
                if(url.equals(defaultURL))
                    errorPage.append("file:///android_asset/add_");
                else
                    errorPage.append("file:///android_asset/edit_");

                errorPage.append(lang);
                errorPage.append(".html");

                myWebView.getSettings().setTextZoom(100);
                // For example, a failed ADD load under ja_JP loads add_jp.html.
                myWebView.loadUrl(errorPage.toString());

                // loadUrl returns before the asset finishes loading, so the flag is already
                // cleared when its onPageFinished arrives, and the asset page is shown.
                isFailure = false;
            } else {
                // page success
                myWebView.setVisibility(View.VISIBLE);
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Below API 23 only this overload reports errors; from API 23 the request overload
            // does. The guards keep handling to one path.
            if (Build.VERSION.SDK_INT < 23) {
                onReceivedErrorImpl(view);
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (Build.VERSION.SDK_INT >= 23) {
                LogUtil.d("request=" + request.getUrl().toString());

                // Subresource failures, such as an image, are ignored so they do not replace the
                // whole page.
                if (request.isForMainFrame()) {
                    LogUtil.d("request.isForMainFrame()");
                    onReceivedErrorImpl(view);
                }
            }
        }

        /**
         * Stops the load and hides the view, then marks the failure for onPageFinished to act on.
         */
        private void onReceivedErrorImpl(WebView view) {
            // error
            view.stopLoading();
            view.setVisibility(View.INVISIBLE);
            isFailure = true;
        }
    }
}
