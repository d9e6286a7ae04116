/*
 * Runs the app's main screen: four tabs of container fragments, a side drawer whose entries follow
 * the stored login state, and the local-database checks that decide what is shown. At creation it
 * installs a crash handler, removes login rows that fail a consistency check, builds the drawer,
 * clears session cookies, and then either opens the license screen or builds the tabs right away.
 * Each resume starts the notification service and rebuilds the drawer list, first fetching the
 * nickname over HTTPS when the login row was modified less than a day ago. Drawer taps open the
 * account, login, logout or monitor screens, and back-key presses and activity results go to the
 * fragment shown in the current tab.
 */
package com.garrolor.g_ignitionmobile.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.adapter.DoubleArrayList;
import com.garrolor.g_ignitionmobile.application.MobileApplication;
import com.garrolor.g_ignitionmobile.base.BaseAppCompatActivity;
import com.garrolor.g_ignitionmobile.common.AppUtils;
import com.garrolor.g_ignitionmobile.common.CsUncaughtExceptionHandler;
import com.garrolor.g_ignitionmobile.database.helper.SQLiteDbHelper;
import com.garrolor.g_ignitionmobile.database.table.LicenseInfo;
import com.garrolor.g_ignitionmobile.database.table.LoginInfo;
import com.garrolor.g_ignitionmobile.database.table.MonitorProfile;
import com.garrolor.g_ignitionmobile.fragment.Export.ExportFragment;
import com.garrolor.g_ignitionmobile.fragment.Import.ImportFragment;
import com.garrolor.g_ignitionmobile.fragment.MonitorControl.MonitorControlFragment;
import com.garrolor.g_ignitionmobile.fragment.container.ExportContainerFragment;
import com.garrolor.g_ignitionmobile.fragment.container.ImportContainerFragment;
import com.garrolor.g_ignitionmobile.fragment.container.InformationContainerFragment;
import com.garrolor.g_ignitionmobile.fragment.container.LogoutLoginListener;
import com.garrolor.g_ignitionmobile.fragment.container.MonitorControlContainerFragment;
import com.garrolor.g_ignitionmobile.service.NotificationService;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tab host field is set only in initTabView, so every path that reads it (logout from the
 * drawer, the user-screen result, the back key, the drawer toggle and getActiveFragment) relies on
 * the license check having passed and the tabs having been built.
 */
public class MainActivity extends BaseAppCompatActivity {

    // 定数
    private String TAG = MainActivity.class.getSimpleName();
    /**
     * Request codes for startActivityForResult; onActivityResult matches on them, and any other
     * request code goes to the delayed hand-off to every fragment.
     */
    private static final int RESULT_CODE_LICENSE_ACTIVITY = 1346;
    private static final int RESULT_CODE_USER_ACTIVITY    = 2346;
    // インスタンス変数
    private static Toolbar toolbar;
    private DrawerLayout mDrawerLayout;
    private LinearLayout mDrawerPanel;
    private ActionBarDrawerToggle mDrawerToggle;
    private MobileApplication mobileApplication;
    /**
     * Shared helper from getInstance; each method below opens its own database handle and closes
     * it before returning.
     */
    private SQLiteDbHelper mSQLiteDbHelper;
    private Intent notificationService;
    /**
     * Rebuilt on every setListItem call; its order fixes the meaning of positions 0 to 3 in the
     * click switch and in MyListAdapter.isEnabled.
     */
    private List<DoubleArrayList> myNavis;
    /**
     * Written only by loginCheck: false for zero login rows, true for exactly one, and left at its
     * previous value for any other count; isEnabled and the click handler read this field, not the
     * setListItem argument.
     */
    private boolean loginFlg;
    private TextView textLoginInfo;
    private ImageView imageUser;
    /**
     * Indexed by the clicked drawer position to label the analytics event; when logged in,
     * position 2 uses the entry at index 5 instead.
     */
    private String[] sendNameArr = {"新規登録","登録情報変更","ログイン","コマンドセンター","ヘルプ","ログアウト"};
    /**
     * Each entry is quoted into the IN list that getEnableMonitorArr builds for isForisUser.
     */
    private String[] enableMonitorArr = {"FS2735"};
    /**
     * Both are filled from the first login row by checkModifyUserInfo, and mailAddress becomes the
     * e_mail field of the nickname request.
     */
    public String mailAddress;
    public String modifyTime;

    /**
     * Assigned in initTabView; tab tags run from "tab1" to "tab4", so index i has tag "tab" + (i +
     * 1).
     */
    FragmentTabHost mTabHost;

    /**
     * The steps run in this order: crash handler, login check, drawer, cookies, then license or
     * tabs. The drawer list itself is filled later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        mobileApplication = ((MobileApplication)this.getApplication());

        // SQLiteDbHelper
        mSQLiteDbHelper = SQLiteDbHelper.getInstance(this);

        // 未捕捉例外のハンドラを設定
        final Context context = this.getApplicationContext();
        // Installed as the process-wide default, so an uncaught exception on any thread reaches
        // it; it is given the application context rather than the activity.
        Thread.UncaughtExceptionHandler handler = new CsUncaughtExceptionHandler(context);
        Thread.setDefaultUncaughtExceptionHandler(handler);

        // ログイン情報の整合性チェック
        checkLoginInfo();

        // ナビゲーションドロワー初期化
        setUpNavigationDrawer();

        // Cookieを削除
        deleteCookie();

        // ライセンスアグリーメントの同意チェック
        boolean isAgree = isAgree();
        // With no valid agreement the tabs are not built here; onActivityResult builds them only
        // when the license screen returns RESULT_OK.
        if (!isAgree) {
            // ライセンスアグリーメント表示画面へ遷移
            Intent intent = new Intent(this, LicenseActivity.class);
            startActivityForResult(intent, RESULT_CODE_LICENSE_ACTIVITY);
        } else {
            initTabView();
        }
    }

    // Cookieを削除
    @SuppressWarnings("deprecation")
    private void deleteCookie() {
        // Below API 21 the older synchronous call removes session cookies; from 21 the
        // asynchronous call is used with a callback that ignores the result. Runs at creation and
        // again after the logout request completes.
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT < 21) {
            cookieManager.removeSessionCookie();
        } else {
            cookieManager.removeSessionCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean value) {
                }
            });
        }
    }

    // ログイン情報の整合性チェック
    private void checkLoginInfo() {
        // DB open
        SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();
        // SQL
        String sql = "SELECT * FROM " + LoginInfo.TABLE_NAME;
        // SQL実行
        Cursor cursor = db.rawQuery(sql, null);
        // カーソル取得
        if (cursor != null && 0 < cursor.getCount()) {
            // 先頭のレコードに移動
            cursor.moveToFirst();
            // Only the first row is checked, by column position from SELECT *: a null second
            // column with a non-empty first column deletes every row whose e-mail matches like
            // '%', which is any non-null e-mail.
            if(cursor.getString(1) == null) {
                if(cursor.getString(0).length() != 0) {
                    SQLiteDatabase db2 = mSQLiteDbHelper.getWritableDatabase();
                    // 条件設定
                    String whereClause = LoginInfo.Column.E_MAIL.getColumnName() + " like '%'";
                    // DELETE
                    db2.delete(LoginInfo.TABLE_NAME, whereClause, null);
                    db2.close();
                }
            }
            cursor.close();
        } else {
            cursor.close();
        }
        db.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called on every resume; starting a service that is already running only delivers another
        // start request to it.
        notificationService = new Intent(this, NotificationService.class);
        startService(notificationService);

        // Both branches end in setListItem: the async branch calls it from onPostExecute once the
        // nickname request finishes, and the other branch calls it directly.
        boolean checkDb = checkModifyUserInfo();
        if(checkDb == true) {
            Uri.Builder builder = new Uri.Builder();
            new AsyncHttpGetNickNameRequest().execute(builder);
        } else {
            setListItem(loginCheck());
        }
    }

    /**
     * Returns true only when the first row's modify time parses and lies less than a day behind
     * the application's GMT time string; it also leaves mailAddress and modifyTime set for the
     * nickname request.
     */
    private boolean checkModifyUserInfo() {
        SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();
        String select = " SELECT " + LoginInfo.Column.E_MAIL.getColumnName() + ", " + LoginInfo.Column.MODIFY_TIME.getColumnName();
        select += " FROM " + LoginInfo.TABLE_NAME;
        // SQL実行
        Cursor cursor = db.rawQuery(select, null);
        // 先頭のレコードに移動
        if (cursor != null && 0 < cursor.getCount()) {
            cursor.moveToFirst();
            mailAddress = cursor.getString(0);
            modifyTime = cursor.getString(1);
        } else {
            mailAddress = null;
            modifyTime = null;
        }
        cursor.close();
        db.close();

        // Null or empty means no recent change; updateLoginInfoDB and updateLoginInfoNickNameDB
        // both write the empty value.
        if(modifyTime == null || modifyTime.length() == 0 ) {
            return false;
        } else {
            // Both strings must match this pattern; a parse failure returns false without clearing
            // the stored time. A modify time in the future gives a negative diff and so returns
            // true.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String GMTString = mobileApplication.getTimeZoneGMT();
            try {
                Date date = new Date(sdf.parse(GMTString).getTime());
                Date dateModifyTime = new Date(sdf.parse(modifyTime).getTime());
                long diff = date.getTime() - dateModifyTime.getTime();
                // 差が1日未満(86,400,000ミリ秒)
                if(diff < 86400000) {
                    return true;
                } else {
                    // Example: 23 hours give a diff of 82,800,000 ms and return true; 25 hours
                    // give 90,000,000 ms, so the time is blanked and later resumes skip the
                    // request.
                    updateLoginInfoDB();
                    return false;
                }
            } catch (ParseException e) {
                return false;
            }
        }
    }

    /**
     * The UPDATE has no WHERE clause, so it blanks the modify time on every login row.
     */
    private void updateLoginInfoDB(){
        // DB open
        SQLiteDatabase db = mSQLiteDbHelper.getWritableDatabase();
        // Create the SQL.
        String sql = " UPDATE " + LoginInfo.TABLE_NAME + " SET ";
        sql += LoginInfo.Column.MODIFY_TIME.getColumnName() + " = ? ";
        // プリペアドステートメントで更新
        SQLiteStatement statement = db.compileStatement(sql);
        statement.bindString(1, "");
        // execute
        statement.execute();

        db.close();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK from the license screen leaves the activity with no
        // tabs.
        if(requestCode == RESULT_CODE_LICENSE_ACTIVITY) {
            if(resultCode == RESULT_OK) {
                // タブ表示
                initTabView();
            }
        }else if(requestCode == RESULT_CODE_USER_ACTIVITY) {
            // Refreshes the current tab's container whatever the result code was. Example: current
            // tab index 2 gives tag "tab3", the export container.
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = fm.findFragmentByTag("tab" + ((mTabHost.getCurrentTab()) + 1));
            if(LogoutLoginListener.class.isInstance(fragment)){
                ((LogoutLoginListener) fragment).onRefresh();
            }
        } else {
            // Other results are passed on after 800 ms, and only while canContinue() holds, to
            // each top-level fragment; a null entry in the list shows the cannot-connect alert for
            // that entry instead.
            new Handler().postDelayed(new Runnable(){
                @Override
                public void run() {
                    if(!canContinue()) {
                        return;
                    }
                    FragmentManager fm = getSupportFragmentManager();
                    List<Fragment> fragments = fm.getFragments();
                    if (fragments != null) {
                        for(Fragment fragment:fragments) {
                            if(fragment != null) {
                                fragment.onActivityResult(requestCode, resultCode, data);
                            }else{
                                mobileApplication.showAlert(MainActivity.this, R.string.str_MainActivity_cannotConnect_WebServer);
                            }
                        }
                    }
                }
            }, 800);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * The toggle handles the home button; an analytics event is then labelled by the shown
     * fragment's type, and any other type, or null, gets the fourth label.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // ドロワートグル押下時、表示中の画面ごとにイベント送信
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            Fragment fragment = getActiveFragment();
            if(fragment instanceof MonitorControlFragment) {
                ((MobileApplication) getApplication()).sendEvent("button_click", "メニューボタン:" + "ト" + "ップ画面");
            }else if(fragment instanceof ImportFragment) {
                ((MobileApplication) getApplication()).sendEvent("button_click", "メニューボタン:" + "イ" + "ンポート画面");
            }else if(fragment instanceof ExportFragment) {
                ((MobileApplication) getApplication()).sendEvent("button_click", "メニューボタン:" + "エ" + "クスポート画面");
            }else{
                ((MobileApplication) getApplication()).sendEvent("button_click", "メニューボタン:" + "通知設定" + "画面");
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Static so callers need no activity reference; it uses the toolbar stored by
     * setUpNavigationDrawer and so must run after it. INVISIBLE keeps the toolbar's space in the
     * layout.
     */
    public static void setVisibleToolbar(boolean isVisible){
        if (isVisible) {
            toolbar.setEnabled(true);
            toolbar.setVisibility(View.VISIBLE);
        }else{
            toolbar.setEnabled(false);
            toolbar.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * The toolbar gets a transparent background and is then set to the color resource, with 20 px
     * of top padding, before it becomes the support action bar.
     */
    private void setUpNavigationDrawer() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setEnabled(true);
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.navi_off_more);

        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.clr_MainActivity_000000_000));
        toolbar.setPadding(0, 20, 0, 0);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

        mDrawerPanel = (LinearLayout) findViewById(R.id.navDrawerPanel);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        imageUser = (ImageView) findViewById(R.id.user_image);
        textLoginInfo = (TextView) findViewById(R.id.login_info_text);

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                ((MobileApplication) getApplication()).sendScreenName("メニュー画面");
                // Opening the drawer re-enables the list, which the click cases for positions 0
                // and 2 disable to block further taps.
                findViewById(R.id.navisListView).setEnabled(true);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                invalidateOptionsMenu();
            }
        };
        // Locking the drawer closed stops swipe gestures, so it opens only from the navigation
        // click listener below; the toggle is still added as a drawer listener so its opened and
        // closed callbacks run.
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mDrawerLayout.isDrawerOpen(mDrawerPanel)) {
                    mDrawerLayout.openDrawer(mDrawerPanel);
                }
            }
        });

        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.addDrawerListener(mDrawerToggle);
    }

    /**
     * Each call makes a new list, a new adapter and a new click listener; the header icon and text
     * follow the argument, which equals the field when it comes from loginCheck.
     */
    private void setListItem(boolean loginFlg) {
        myNavis = new ArrayList<>();
        if(loginFlg == true){
            imageUser.setImageResource(R.drawable.img_user_login);
            textLoginInfo.setText(getLoginNickName());
            populateNaviLoginList();
        }else{
            imageUser.setImageResource(R.drawable.img_user_logout);
            textLoginInfo.setText(R.string.str_MainActivity_logout);
            populateNaviLogoutList();
        }
        populateListView();
        registerClickCallback();
        invalidateOptionsMenu();
    }

    /**
     * COUNT(*) returns one row; 0 means logged out and 1 logged in, and the result is written to
     * loginFlg before it is returned.
     */
    private boolean loginCheck(){
        SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();
        String select = "SELECT COUNT(*) FROM " + LoginInfo.TABLE_NAME;
        // SQL実行
        Cursor cursor = db.rawQuery(select, null);
        // 検索結果がnullでないことを確認
        if (cursor != null && 0 < cursor.getCount()) {
            // カーソルの先頭に移動
            cursor.moveToFirst();
            if(cursor.getInt(0) == 0){
                loginFlg = false;
            }else if(cursor.getInt(0) == 1){
                loginFlg = true;
            }
            cursor.close();
        }
        db.close();

        return loginFlg;
    }

    /**
     * Reads the nickname from the first row by column name; returns an empty string when the table
     * has no rows.
     */
    private String getLoginNickName(){
        SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();
        String select = "SELECT ";
        String nickname = LoginInfo.Column.NICK_NAME.getColumnName();
        select += nickname;
        select += " FROM " + LoginInfo.TABLE_NAME;
        // SQL実行
        Cursor cursor = db.rawQuery(select,null);
        String loginNickName = "";
        // 検索結果がnullでないことを確認
        if (cursor != null && 0 < cursor.getCount()) {
            // カーソルの先頭に移動
            cursor.moveToFirst();
            loginNickName = cursor.getString(cursor.getColumnIndex(nickname));
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        // DBクローズ
        db.close();

        return  loginNickName;
    }
    /**
     * Four entries in a fixed order: create account, edit account, logout, monitor settings; the
     * monitor entry alone has detail text.
     */
    private void populateNaviLoginList() {
        Resources resources = getResources();
        Bitmap image1 = BitmapFactory.decodeResource(resources, R.drawable.icon_regist);
        Bitmap image2 = BitmapFactory.decodeResource(resources, R.drawable.icon_edit);
        Bitmap image3 = BitmapFactory.decodeResource(resources, R.drawable.icon_logout);
        Bitmap image4 = BitmapFactory.decodeResource(resources,R.drawable.icon_monitor);
        BitmapFactory.decodeResource(resources,R.drawable.icon_help);

        myNavis.add(new DoubleArrayList(getString(R.string.str_MainActivity_sideMenu_createAccount), image1,""));
        myNavis.add(new DoubleArrayList(getString(R.string.str_MainActivity_sideMenu_editAccount), image2,""));
        myNavis.add(new DoubleArrayList(getString(R.string.str_MainActivity_sideMenu_logout), image3,""));
        myNavis.add(new DoubleArrayList(getString(R.string.str_MainActivity_sideMenu_settingMonitor), image4,getString(R.string.str_MainActivity_sideMenu_settingMonitor_Detail)));
    }
    /**
     * Same positions as the logged-in list, but with a disabled edit icon and login at position 2.
     */
    private void populateNaviLogoutList() {
        Resources resources = getResources();
        Bitmap image1 = BitmapFactory.decodeResource(resources, R.drawable.icon_regist);
        Bitmap image2 = BitmapFactory.decodeResource(resources, R.drawable.icon_edit_disabled);
        Bitmap image3 = BitmapFactory.decodeResource(resources, R.drawable.icon_login);
        Bitmap image4 = BitmapFactory.decodeResource(resources,R.drawable.icon_monitor);

        myNavis.add(new DoubleArrayList(getString(R.string.str_MainActivity_sideMenu_createAccount), image1,""));
        myNavis.add(new DoubleArrayList(getString(R.string.str_MainActivity_sideMenu_editAccount), image2,""));
        myNavis.add(new DoubleArrayList(getString(R.string.str_MainActivity_sideMenu_login), image3,""));
        myNavis.add(new DoubleArrayList(getString(R.string.str_MainActivity_sideMenu_settingMonitor), image4,getString(R.string.str_MainActivity_sideMenu_settingMonitor_Detail)));
    }
    private void populateListView() {
        ArrayAdapter<DoubleArrayList> adapter = new MyListAdapter();
        ListView list = (ListView) findViewById(R.id.navisListView);
        list.setAdapter(adapter);
    }

    /**
     * Backed by myNavis as it is at construction time; getView reuses convertView when one is
     * given.
     */
    private class MyListAdapter extends ArrayAdapter<DoubleArrayList> {

        public MyListAdapter() {
            super(MainActivity.this, R.layout.list_item_side_menu, myNavis);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View itemView = convertView;

            if (itemView == null) {
                itemView = getLayoutInflater().inflate(R.layout.list_item_side_menu, parent, false);
            }

            //itemView setting
            DoubleArrayList currentNavi = myNavis.get(position);

            // Fill the view
            ImageView imageView = (ImageView) itemView.findViewById(R.id.item_icon);
            imageView.setImageBitmap(currentNavi.getIcon());

            // Make:
            TextView makeText = (TextView) itemView.findViewById(R.id.item_txtMake);
            makeText.setText(currentNavi.getMainText());
            //Condition:
            TextView conditionText = (TextView) itemView.findViewById(R.id.item_txtCondition);
            conditionText.setText(currentNavi.getSubText());

            // Disabled rows get the faded main-text color, and enabled rows get the normal color
            // for both texts.
            if(isEnabled(position)){
                makeText.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.clr_MainActivity_000000_100));
                conditionText.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.clr_MainActivity_000000_100));
            } else {
                makeText.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.clr_MainActivity_000000_020));
            }

            return itemView;
        }
        /**
         * When logged out, position 1 (edit account) is disabled, so the ListView does not deliver
         * clicks for it.
         */
        @Override
        public boolean isEnabled(int position) {
            if (loginFlg == false && position == 1) {
                return false;
            } else {
                return true;
            }
        }
    }

    // クリックしたとき、どこに遷移するかの定義
    private void registerClickCallback() {
        ListView list = (ListView) findViewById(R.id.navisListView);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View viewClicked, int position, long id) {
                // ダブルタップの無効化
                if(!AppUtils.oneClickEvent()) {
                    return;
                }
                // Positions run from 0 to 3 because both populate methods add four entries.
                String sendName = sendNameArr[position];
                // 「ログイン」「ログアウト」は別で対応する
                if(position == 2 && loginFlg == true) {
                    sendName = sendNameArr[5];
                }
                // アナウンス送信
                ((MobileApplication)getApplication()).sendEvent("list_click", sendName + ":" + "メニュー画面");
                Intent intent = null;

                switch (position) {
                    // Create account opens only when isForisUser finds a matching monitor profile;
                    // otherwise an alert is shown. The list stays disabled until the drawer opens
                    // again.
                    case 0:
                        findViewById(R.id.navisListView).setEnabled(false);
                        boolean mode_flg = isForisUser();
                        if(mode_flg == true) {
                            intent = new Intent(MainActivity.this, CreateAccountActivity.class);
                            intent.putExtra("selectList", true);
                            startActivity(intent);
                        } else {
                            mobileApplication.showAlert(MainActivity.this, R.string.str_message_ble_error);
                        }
                        mDrawerLayout.closeDrawers();
                        break;
                    // Reached only when logged in, since isEnabled blocks this position otherwise;
                    // selectList false tells CreateAccountActivity this is an edit.
                    case 1:
                        intent = new Intent(MainActivity.this, CreateAccountActivity.class);
                        intent.putExtra("selectList", false);
                        startActivity(intent);
                        mDrawerLayout.closeDrawers();
                        break;
                    // Logged out: needs a known BLE device and opens UserActivity for a result,
                    // and that result refreshes the current tab. Logged in: needs a network, then
                    // deletes the local rows, starts the logout request, rebuilds the drawer as
                    // logged out and refreshes the current tab.
                    case 2:
                        findViewById(R.id.navisListView).setEnabled(false);
                        if(loginFlg == false) {
                            boolean mode_ble_flg = mobileApplication.getAppDeviceManager().isExistsBLEDevice();
                            if(mode_ble_flg == true) {
                                intent = new Intent(MainActivity.this, UserActivity.class);
                                intent.putExtra("login_flg", false);
                                startActivityForResult(intent, RESULT_CODE_USER_ACTIVITY);
                            } else {
                                mobileApplication.showAlert(MainActivity.this, R.string.str_message_ble_error);
                            }
                        }else {
                            boolean connected = isConnected(MainActivity.this);
                            if (connected == false) {
                                mobileApplication.showAlert(MainActivity.this, R.string.str_message_network_error);
                            } else {
                                DeleteLoginInfo();
                                doLogout();
                                setListItem(loginCheck());
                                FragmentManager fm = getSupportFragmentManager();
                                Fragment fragment = fm.findFragmentByTag("tab" + ((mTabHost.getCurrentTab()) + 1));
                                if (LogoutLoginListener.class.isInstance(fragment)) {
                                    ((LogoutLoginListener) fragment).onRefresh();
                                }
                            }
                        }
                        mDrawerLayout.closeDrawers();
                        break;
                    // Opens the monitor selection screen with no result expected.
                    case 3:
                        intent = new Intent(MainActivity.this, TargetMonitorActivity.class);
                        startActivity(intent);
                        mDrawerLayout.closeDrawers();
                        break;
                }
            }
        });
    }

    /**
     * Same delete as in checkLoginInfo, but the only condition is a non-empty first column in the
     * first row; after it, loginCheck counts zero rows.
     */
    private void DeleteLoginInfo(){
        SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();
        String select = "SELECT * FROM " + LoginInfo.TABLE_NAME;
        // SQL実行
        Cursor cursor = db.rawQuery(select, null);
        // 検索結果がnullでないことを確認
        if (cursor != null && 0 < cursor.getCount()) {
            // カーソルの先頭に移動
            cursor.moveToFirst();
            if(cursor.getString(0).length() != 0) {
                SQLiteDatabase db2 = mSQLiteDbHelper.getWritableDatabase();
                // 条件設定
                String whereClause = LoginInfo.Column.E_MAIL.getColumnName() + " like '%'";
                // DELETE
                db2.delete(LoginInfo.TABLE_NAME, whereClause, null);
                db2.close();
            }
            // カーソルを閉じる
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        // DBクローズ
        db.close();
    }

    /**
     * Fire-and-forget; the builder is only the task argument.
     */
    private void doLogout() {
        Uri.Builder builder = new Uri.Builder();
        new AsyncHttpRequest().execute(builder);
    }

    /**
     * Posts a JSON body to the nickname URL on a background thread; onPostExecute runs on the UI
     * thread and is the only path by which this branch rebuilds the drawer.
     */
    public class AsyncHttpGetNickNameRequest extends AsyncTask<Uri.Builder, Void, String> {
        private String jsonValue;

        @Override
        protected String doInBackground(Uri.Builder... params) {
            URL url = null;
            HttpsURLConnection httpsURLConnection = null;
            try {
                url = new URL(getResources().getString(R.string.str_url_nickname));
                // HttpsURLConnectionのインスタンス生成
                httpsURLConnection = (HttpsURLConnection) url.openConnection();
                // 設定
                // リクエストメソッドは POST
                httpsURLConnection.setRequestMethod("POST");
                httpsURLConnection.setDoInput(true);
                httpsURLConnection.setDoOutput(true);
                // ヘッダ設定
                httpsURLConnection.setRequestProperty("X-Requested-With", "xmlHttpRequest");
                httpsURLConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // 接続
                httpsURLConnection.connect();
                // パラメータの設定
                JSONObject data = new JSONObject();
                // Body example: {"call_methode":"getNickname","e_mail":<mailAddress>}, written as
                // UTF-8 bytes.
                String strJson = "";
                data.put("call_methode", "getNickname");
                data.put("e_mail", mailAddress);
                strJson = data.toString();
                // JSONの文字列を出力ストリームに書き込む
                DataOutputStream dos = new DataOutputStream(httpsURLConnection.getOutputStream());
                dos.write(strJson.getBytes("UTF-8"));
                dos.flush();
                dos.close();
                // Request送信後、ステータスコードの受信
                final int responceCode = httpsURLConnection.getResponseCode();
                // Only HTTP 200 fills jsonValue. Any other status or a failed request leaves it
                // null, so onPostExecute only rebuilds the drawer list.
                if (responceCode == HttpsURLConnection.HTTP_OK) {
                    // 入力ストリームを取得
                    StringBuffer NicksBuffer = new StringBuffer();
                    BufferedReader bf = null;
                    bf = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));
                    String line = "";
                    // Lines are joined with no separator, which is harmless for a JSON array.
                    while ((line = bf.readLine()) != null) {
                        NicksBuffer.append(line);
                    }
                    jsonValue = NicksBuffer.toString();
                }
            } catch (Exception ex) {
                // Any failure, including a bad URL or I/O error, is logged and leaves jsonValue
                // null.
                Log.e(TAG, "Exception:" + ex.getMessage(),ex);
            }finally {
                if (httpsURLConnection != null) {
                    httpsURLConnection.disconnect();
                }
            }
            return jsonValue;
        }

        @Override
        protected void onPostExecute(final String jsonValue) {
            // If canContinue() is false the drawer is not rebuilt either.
            if(!canContinue()) {
                return;
            }
            String nickName = "";
            // The response must be a JSON array of objects that each have a "nickname" key. When
            // there are several, the last one wins, and an empty array stores an empty nickname.
            // On a null or empty response the drawer list is rebuilt without a nickname update.
            if(jsonValue != null && !jsonValue.equals("")) {
                try {
                    JSONArray retJsonAry = new JSONArray(jsonValue);
                    int num = retJsonAry.length();
                    for (int i = 0; i < num; i++) {
                        JSONObject data = retJsonAry.getJSONObject(i);
                        // getString throws JSONException when the key is missing, which falls into
                        // the catch and rebuilds the list.
                        String jsonNickName = data.getString("nickname");
                        if (jsonNickName != null) {
                            nickName = data.getString("nickname");
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "JSONException : " + e);
                    setListItem(loginCheck());
                    return;
                }
                // selectLoginInfoDB rebuilds the list itself, so returning here avoids a second
                // rebuild.
                selectLoginInfoDB(nickName);
                return;
            }
            setListItem(loginCheck());
        }
        // ログイン情報を検索
        private void selectLoginInfoDB(String changeNickName){
            // DB open
            SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();
            // SQL
            String select = " SELECT " + LoginInfo.Column.NICK_NAME.getColumnName();
            select += " FROM " + LoginInfo.TABLE_NAME;
            // SQL実行
            Cursor cursor = db.rawQuery(select, null);
            String oldNickName;
            // 先頭のレコードに移動
            if (cursor != null && 0 < cursor.getCount()) {
                cursor.moveToFirst();
                oldNickName = cursor.getString(0);
                cursor.close();
                if(!oldNickName.equals(changeNickName)){
                    updateLoginInfoNickNameDB(changeNickName);
                }
            } else if (cursor != null) {
                cursor.close();
            }
            db.close();
            setListItem(loginCheck());
        }
        /**
         * Updates every row with no WHERE clause and blanks the modify time too, so later resumes
         * skip this request until the time is set again.
         */
        private void updateLoginInfoNickNameDB(String changeNickName){
            // DB open
            SQLiteDatabase db = mSQLiteDbHelper.getWritableDatabase();
            // Create the SQL.
            String sql = " UPDATE " + LoginInfo.TABLE_NAME + " SET ";
            sql += LoginInfo.Column.NICK_NAME.getColumnName() + " = ?  , ";
            sql += LoginInfo.Column.MODIFY_TIME.getColumnName() + " = ?";

            // プリペアドステートメントで更新
            SQLiteStatement statement = db.compileStatement(sql);
            statement.bindString(1, changeNickName);
            statement.bindString(2, "");
            // execute
            statement.execute();
            db.close();
        }
    }

    // ログアウトする
    public class AsyncHttpRequest extends AsyncTask<Uri.Builder, Void, String> {
        @Override
        protected String doInBackground(Uri.Builder... params) {
            URL url = null;
            HttpsURLConnection httpsURLConnection = null;
            try {
                url = new URL(getResources().getString(R.string.str_url_Logout));
                // HttpsURLConnectionのインスタンス生成
                httpsURLConnection = (HttpsURLConnection) url.openConnection();
                String cookie = CookieManager.getInstance().getCookie(getResources().getString(R.string.str_url_Logout));
                httpsURLConnection.addRequestProperty("Cookie", cookie);
                // 設定
                // リクエストメソッドは POST
                httpsURLConnection.setRequestMethod("POST");
                httpsURLConnection.setDoInput(true);
                httpsURLConnection.setDoOutput(true);
                // ヘッダ設定
                httpsURLConnection.setRequestProperty("X-Requested-With", "xmlHttpRequest");
                httpsURLConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // 接続
                httpsURLConnection.connect();
                // Asking for the status code sends the request and waits for the reply; the code
                // itself is discarded.
                httpsURLConnection.getResponseCode();
            } catch (Exception ex) {
                Log.e(TAG, "Exception:" + ex.getMessage(),ex);
            }finally {
                if (httpsURLConnection != null) {
                    httpsURLConnection.disconnect();
                }
            }
            return "";
        }
        @Override
        protected void onPostExecute(final String jsonValue) {
            // Runs whether the request succeeded or failed, so local session cookies are always
            // cleared once the logout attempt ends.
            deleteCookie();
        }
    }

    /**
     * Tab-strip padding comes from screen width: at 1080 px wide, pointX is 54, so the left
     * padding is 216 and the right 54, and each indicator gets integer padding 54 / 10 = 5.
     */
    private void initTabView() {
        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        TabWidget tabWidget = mTabHost.getTabWidget();
        //sizeの設定
        WindowManager wm = getWindowManager();
        Display disp = wm.getDefaultDisplay();
        Point point = new Point();
        disp.getSize(point);
        int pointX = point.x / 20;
        //起点,高さ相対,右,低さ相殺値
        tabWidget.setPadding(pointX* 4, 20, pointX, 0);
        int adjustmentSize = pointX/10;
        tabWidget.setStripEnabled(false);
        tabWidget.setShowDividers(0);

        // Tab1
        TabHost.TabSpec tab1 = mTabHost.newTabSpec("tab1");
        ImageButton imageButton1 = new ImageButton(this);
        imageButton1.setImageResource(R.drawable.navi_control);
        imageButton1.setBackgroundColor(ContextCompat.getColor(this, R.color.clr_MainActivity_000000_000));
        imageButton1.setPadding(adjustmentSize, adjustmentSize, adjustmentSize, adjustmentSize);
        imageButton1.setAdjustViewBounds(true);
        tab1.setIndicator(imageButton1);
        Bundle bundle1 = new Bundle();
        bundle1.putString("name", "Tab1");
        mTabHost.addTab(tab1, MonitorControlContainerFragment.class, bundle1);

        // Tab2
        TabHost.TabSpec tab2 = mTabHost.newTabSpec("tab2");
        ImageButton imageButton2 = new ImageButton(this);
        imageButton2.setImageResource(R.drawable.navi_load);
        imageButton2.setPadding(adjustmentSize, adjustmentSize, adjustmentSize, adjustmentSize);
        imageButton2.setAdjustViewBounds(true);
        imageButton2.setBackgroundColor(ContextCompat.getColor(this, R.color.clr_MainActivity_000000_000));
        tab2.setIndicator(imageButton2);
        Bundle bundle2 = new Bundle();
        bundle2.putString("name", "Tab2");
        mTabHost.addTab(tab2, ImportContainerFragment.class, bundle2);

        // Tab3
        TabHost.TabSpec tab3 = mTabHost.newTabSpec("tab3");
        ImageButton imageButton3 = new ImageButton(this);
        imageButton3.setImageResource(R.drawable.navi_save);
        imageButton3.setPadding(adjustmentSize, adjustmentSize, adjustmentSize, adjustmentSize);
        imageButton3.setAdjustViewBounds(true);
        imageButton3.setBackgroundColor(ContextCompat.getColor(this, R.color.clr_MainActivity_000000_000));
        tab3.setIndicator(imageButton3);
        Bundle bundle3 = new Bundle();
        bundle3.putString("name", "Tab3");
        mTabHost.addTab(tab3, ExportContainerFragment.class, bundle3);

        // Tab4
        TabHost.TabSpec tab4 = mTabHost.newTabSpec("tab4");
        ImageButton imageButton4 = new ImageButton(this);
        imageButton4.setImageResource(R.drawable.navi_notification);
        imageButton4.setPadding(adjustmentSize, adjustmentSize, adjustmentSize, adjustmentSize);
        imageButton4.setAdjustViewBounds(true);
        imageButton4.setBackgroundColor(ContextCompat.getColor(this, R.color.clr_MainActivity_000000_000));
        tab4.setIndicator(imageButton4);
        Bundle bundle4 = new Bundle();
        bundle4.putString("name", "Tab4");
        mTabHost.addTab(tab4, InformationContainerFragment.class, bundle4);

        // After any tab change every indicator is made unclickable and the activity's fragment
        // back stack is popped to its root.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                TabWidget tabWidget = mTabHost.getTabWidget();
                for (int index = 0; index < tabWidget.getTabCount(); index++) {
                    tabWidget.getChildTabViewAt(index).setClickable(false);
                    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE );
                }
            }
        });
        // Tab 0 is selected by default; when the application's openColorId string is non-empty,
        // index 1 (the import container) is selected instead.
        int selectTabNo = 0;
        int openColorId = 1;
        if(mobileApplication.openColorId != null && !mobileApplication.openColorId.isEmpty()) {
            mTabHost.setCurrentTab(openColorId);
            selectTabNo = openColorId;
        }
        // Every tab except the selected one is made unclickable, so only code can switch tabs.
        // Example: with index 1 selected, indexes 0, 2 and 3 are locked.
        for(int index=0;index<mTabHost.getTabWidget().getTabCount();index++){
            if(index != selectTabNo){
                mTabHost.getTabWidget().getChildTabViewAt(index).setClickable(false);
            }
        }
    }

    //   カラーカスタマイズ画面へ遷移
    public void colorConfigMove(HashMap<String, Integer> valueMap, HashMap<String, Integer> minMap,
                                HashMap<String, Integer> maxMap, HashMap<String, Integer> useFlgMap, int[] flg){
        Intent intent = new Intent(this, MonitorAdjustmentActivity.class);
        intent.putExtra("valueMap",valueMap);
        intent.putExtra("minMap",minMap);
        intent.putExtra("maxMap",maxMap);
        intent.putExtra("useFlgMap",useFlgMap);
        intent.putExtra("flg", flg);
        startActivity(intent);
    }

    /**
     * Counts T_MONITOR_PROFILE rows whose monitor value is in the quoted list and whose profile
     * type equals the bound "0"; true when the count is above zero.
     */
    private boolean isForisUser() {
        // 戻り値
        boolean returnValue = false;
        // DB open
        SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();
        // T_MONITOR_PROFILE
        String select = " SELECT ";
        String columnCount = "COUNT(*) ";
        select += columnCount + " FROM " + "T_MONITOR_PROFILE";
        select += " WHERE " + MonitorProfile.Column.MONITOR.getColumnName();
        select += " IN (" + getEnableMonitorArr() + " ) ";
        select += " AND "+ MonitorProfile.Column.PROFILE_TYPE.getColumnName() + " = ? ";
        // パラメータ設定
        String[] params = new String[1];
        int item = 0;
        params[item] = Integer.toString(0);
        // SQL実行
        Cursor cursor = db.rawQuery(select, params);
        // 検索結果がnullでないことを確認
        if (cursor != null && 0 < cursor.getCount()) {
            // カーソルの先頭に移動
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            if(count > 0) {
                returnValue = true;
            }
            // カーソルを閉じる
            cursor.close();
        }
        // DBクローズ
        db.close();
        return returnValue;
    }

    /**
     * True only when the first row's stored version equals the EULA_VERSION resource and the
     * license column is above zero, so a new resource version sends the user back to the license
     * screen.
     */
    private boolean isAgree() {
        boolean returnValue = false;
        // DB open
        SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();
        // SQL作成
        String select = " SELECT " + LicenseInfo.Column.LICENSE.getColumnName()+", "+ LicenseInfo.Column.LICENSE_VERSION.getColumnName();
        select += " FROM " + LicenseInfo.TABLE_NAME;
        // SQL実行
        Cursor cursor = db.rawQuery(select, null);
        // 検索結果がnullでないことを確認
        if (cursor != null && 0 < cursor.getCount()) {
            // カーソルの先頭に移動
            cursor.moveToFirst();
            String licenseVersion = cursor.getString(1);
            String currentLicenseVersion = getResources().getString(R.string.EULA_VERSION);

            if(licenseVersion.equals(currentLicenseVersion) && 0 < cursor.getInt(0)) {
                returnValue = true;
            }
            // カーソルを閉じる
            cursor.close();
        }
        // DBクローズ
        db.close();
        return returnValue;
    }

    // 対象モニター機種の配列を文字列化して取得する。
    // (ex) ここでは "'','FS2735'"という文字列を取得する。
    private String getEnableMonitorArr() {
        StringBuilder stringBuilder = new StringBuilder();
        // 先頭に空文字を入れる
        stringBuilder.append("''");
        for (String monitor : enableMonitorArr) {
            stringBuilder.append(",'");
            stringBuilder.append(monitor);
            stringBuilder.append("'");
        }
        return stringBuilder.toString();
    }

    // 有効な接続があれば true を戻し、なければ false を戻す
    public static boolean isConnected(Context context) {
        // コネクションの状態を取得
        ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // ネットワーク接続の状態が取れた場合(null check)
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info != null) {
            // 接続可能な状態か否か？
            return connectivity.getActiveNetworkInfo().isConnected();
        }

        return false;
    }

    // 戻るボタンが押下されたとき
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back is handled in order: close the open drawer, let a BackKeyListener fragment handle
        // it, go to tab 0 when backPage is "1", "2" or "3", and otherwise use the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // ナビゲーションドロワーが開いている時
            if (mDrawerLayout.isDrawerOpen(mDrawerPanel)) {
                // 閉じる
                mDrawerLayout.closeDrawer(mDrawerPanel);
                //イベントを消費する
                return false;
            }
            //フラグメント取得
            Fragment fragment = getActiveFragment();
            //フラグメントのonBackKeyPressedを呼び出す
            if (fragment instanceof BackKeyListener) {
                if (((BackKeyListener) fragment).onBackKeyPressed()) {
                    //イベントを消費する
                    return false;
                }
            }
            //backPageが設定されていれば先頭タブに戻る
            if (mobileApplication.backPage.equals("1") ||
                    mobileApplication.backPage.equals("2") ||
                    mobileApplication.backPage.equals("3")) {
                // backPage is reset before the tab switch so the next back press uses the default
                // handling.
                mobileApplication.backPage = "0";
                mTabHost.setCurrentTab(0);
            }else{
                //それ以外は通常の戻る処理を実行
                return super.onKeyDown(keyCode, event);
            }
            //イベントを消費する
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    //アクティブなフラグメント取得
    private Fragment getActiveFragment() {
        Fragment tabFragment = getSupportFragmentManager().findFragmentByTag(mTabHost.getCurrentTabTag());
        if (tabFragment == null) {
            return null;
        }
        Fragment containerFragment = tabFragment.getChildFragmentManager().findFragmentById(R.id.container_framelayout);
        if (containerFragment == null) {
            return null;
        }
        return containerFragment;
    }
}
