package com.garrolor.g_ignitionmobile.activity;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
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
import com.garrolor.g_ignitionmobile.common.AppUtils;
import com.garrolor.g_ignitionmobile.database.helper.SQLiteDbHelper;
import com.garrolor.g_ignitionmobile.database.table.IconTransferInfo;
import com.garrolor.g_ignitionmobile.database.table.LoginInfo;
import com.garrolor.g_ignitionmobile.util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

/**
 * ログイン画面クラス
 * The log-in page of the web service in a WebView. The page reports to the app by navigating to
 * g-ignition-coop://<state>: login_finish?e_mail=&auth_key=&user_id=&nickname= stores the login and
 * returns RESULT_OK, close returns RESULT_CANCELED.
 */
public class UserActivity extends AppCompatActivity {
    private static final String TAG = UserActivity.class.getSimpleName();
    private WebView myWebView;
    private SQLiteDbHelper mSQLiteDbHelper;
    private MobileApplication mobileApplication;
    /**
     * Matched with startsWith against the text after the scheme, so a state carrying a query
     * string, such as login_finish?e_mail=..., still matches.
     */
    private static final String LOGIN_FINISH = "login_finish";      //ログインが完了した場合
    private static final String CLOSE = "close";                    //CLOSEボタンを押した場合

    @Override
    protected void onResume() {
        super.onResume();

        // Sent on every resume, not only on creation, so returning to this screen reports it
        // again.
        mobileApplication.sendScreenName("ログイン画面");

        //SoftKeyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * onCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);

        mobileApplication = (MobileApplication) this.getApplication();  //アプリケーションクラス(MobileApplication)取得

        // Each database method below opens a writable database from this helper and closes it when
        // done.
        mSQLiteDbHelper = SQLiteDbHelper.getInstance(this);

        myWebView = (WebView) findViewById(R.id.web_user);
        // WebView で画面遷移等操作
        myWebView.setWebViewClient(new MyWebViewClient());
        WebSettings webSettings = myWebView.getSettings();
        // The custom-scheme navigations are called from the page's JavaScript, so script must run
        // or the screen could never finish by itself.
        webSettings.setJavaScriptEnabled(true);

        // Transparent, so the activity's layout shows through wherever the page draws no
        // background.
        myWebView.setBackgroundColor(Color.TRANSPARENT);

        // Closing by the back key leaves the default result, RESULT_CANCELED.
        firstGenerateURL();
    }

    /**
     * URL遷移
     */
    private void firstGenerateURL() {
        // The same language rule as CreateAccountActivity.
        String disp_lang = "";
        // Locale.equals needs an exact match. ja_JP gives jp and plain en gives en, but en_US or
        // any other locale leaves the value empty and the URL ends in "?disp_lang=".
        if(Locale.getDefault().equals(Locale.JAPAN))
            disp_lang = "jp";
        else if(Locale.getDefault().equals(Locale.ENGLISH))
            disp_lang = "en";

        StringBuilder sb = new StringBuilder();

        try {
            // ログイン画面
            sb.append(getResources().getString(R.string.str_url_Login));
            sb.append("?disp_lang=");
            // Java requires every platform to support UTF-8, so this catch only wraps the checked
            // exception in a runtime one.
            sb.append(URLEncoder.encode(disp_lang, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "UnsupportedEncodingException:" + e);
            throw new RuntimeException(e);
        }

        // Fixed at 100% so the system font-size setting does not rescale the web page.
        myWebView.getSettings().setTextZoom(100);
        myWebView.loadUrl(sb.toString());
    }

    /**
     * Inner, not static, so it can call setResult and finish and reach mSQLiteDbHelper and
     * mobileApplication.
     */
    class MyWebViewClient extends WebViewClient {

        /**
         * Set by onReceivedErrorImpl and cleared by onPageFinished; both run on the UI thread as
         * WebView callbacks.
         */
        private boolean isFailure = false;

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Below API 24 the WebView calls this string form. From 24 on, the request form below
            // does the work, so this returns false there and a URL is never handled twice.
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

        private boolean shouldOverrideUrlLoadingImpl(WebView view, String sUrl) {

            if (sUrl.startsWith("g-ignition-coop://")) {
                // JavaScriptからコールされるカスタムスキーム
                String state = sUrl.substring("g-ignition-coop://".length());

                if(state.startsWith(LOGIN_FINISH)) {
                    // ログインが完了した。
                    Uri uri = Uri.parse(sUrl);
                    // Both writes run before setResult and finish on this thread, so the caller
                    // handling RESULT_OK already finds the login stored.
                    insertLoginInfoDB(uri);
                    updateIconTransferInfoDB();
                    setResult(RESULT_OK);
                    finish();
                }
                else if(state.startsWith(CLOSE))
                {
                    // ログイン画面を閉じるボタンを押した。
                    setResult(RESULT_CANCELED);
                    finish();
                }

                return true;
            } else {
                // スルーするカスタムスキーム
                return false;
            }
        }

        /**
         * LoginInfo テーブルへの登録
         * MainActivity counts the rows to tell a login, so an earlier row is removed first and
         * exactly one row remains. modify_time is now, so MainActivity fetches the nickname on
         * its next resume.
         */
        private void insertLoginInfoDB(Uri uri)
        {
            // DB書き込み準備
            SQLiteDatabase sqLiteDatabase = mSQLiteDbHelper.getWritableDatabase();

            LoginInfo.doLogout(sqLiteDatabase);

            String sql = " INSERT INTO "
                    + LoginInfo.TABLE_NAME + " ("
                    + LoginInfo.Column.E_MAIL.getColumnName() + ", "
                    + LoginInfo.Column.AUTH_KEY.getColumnName() + ", "
                    + LoginInfo.Column.USER_ID.getColumnName() + ", "
                    + LoginInfo.Column.NICK_NAME.getColumnName() + ", "
                    + LoginInfo.Column.MODIFY_TIME.getColumnName()
                    + ") VALUES (?, ?, ?, ?, ?)";

            SQLiteStatement stmt = sqLiteDatabase.compileStatement(sql);

            stmt.bindString(1, AppUtils.null2Blank(uri.getQueryParameter("e_mail")));
            stmt.bindString(2, AppUtils.null2Blank(uri.getQueryParameter("auth_key")));
            stmt.bindString(3, AppUtils.null2Blank(uri.getQueryParameter("user_id")));
            stmt.bindString(4, AppUtils.null2Blank(uri.getQueryParameter("nickname")));
            // 更新時刻
            stmt.bindString(5, mobileApplication.getTimeZoneGMT());

            stmt.execute();
            sqLiteDatabase.close();
        }

        /**
         * IconTransferInfo のログイン履歴を「あり」に更新
         */
        private void updateIconTransferInfoDB()
        {
            SQLiteDatabase sqLiteDatabase = mSQLiteDbHelper.getWritableDatabase();

            // There is no WHERE clause: the table is handled as a single row.
            String sql = " UPDATE " + IconTransferInfo.TABLE_NAME + " SET "
                    + IconTransferInfo.Column.LOGIN_HISTORY.getColumnName() + " = ? ";

            SQLiteStatement stmt = sqLiteDatabase.compileStatement(sql);
            stmt.bindLong(1, IconTransferInfo.LOGIN_HISTORY_ON);

            stmt.execute();
            sqLiteDatabase.close();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // page start
            view.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onPageFinished(WebView myWebView, String url) {
            super.onPageFinished(myWebView, url);

            if (isFailure) {
                // page error: there is no local log-in page, so the failed page stays hidden
                // until the next load; the back key closes the screen.
                myWebView.setVisibility(View.INVISIBLE);
                // Cleared so that the next load that succeeds is shown again.
                isFailure = false;
            } else {
                // page success
                myWebView.setVisibility(View.VISIBLE);
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // From API 23 on, the request form handles errors, so this old form does nothing there
            // and each error is handled once.
            if (Build.VERSION.SDK_INT < 23) {
                onReceivedErrorImpl(view);
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (Build.VERSION.SDK_INT >= 23) {
                // Logged for every failing request, sub-resources included, before the main-frame
                // filter.
                LogUtil.d("request=" + request.getUrl().toString());

                // Only a main-frame failure counts.
                if (request.isForMainFrame()) {
                    onReceivedErrorImpl(view);
                }
            }
        }

        private void onReceivedErrorImpl(WebView view) {
            // error
            view.stopLoading();
            view.setVisibility(View.INVISIBLE);
            // The flag is read by the next onPageFinished.
            isFailure = true;
        }
    }
}
