/*
 * Shows a license text read from an asset, with agree (OK) and cancel buttons. OK stores the
 * acceptance flag and the EULA_VERSION string in LicenseInfo, returns RESULT_OK and finishes.
 * Cancel and the back key both move the task to the background without finishing, so no result is
 * set. Both button handlers first ask AppUtils.oneClickEvent whether the click may proceed.
 */
package com.garrolor.g_ignitionmobile.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.common.AppUtils;
import com.garrolor.g_ignitionmobile.database.helper.SQLiteDbHelper;
import com.garrolor.g_ignitionmobile.database.table.LicenseInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

public class LicenseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);

        TextView content = (TextView) findViewById(R.id.mainContents);

        StringBuilder ret = new StringBuilder();
        InputStream is = null;
        BufferedReader reader = null;

        try {
            is = getAssets().open(getString(R.string.str_LicenseActivity_file));
            reader = new BufferedReader(new InputStreamReader(is));
            String str;
            // readLine strips line endings, so "\n" is added back; the last line also gets one.
            while ((str = reader.readLine()) != null) {
                ret.append(str + "\n");
            }
        } catch (Exception e) {
            // Any read failure is rethrown unchecked from onCreate, stopping the screen from being
            // built.
            throw new RuntimeException(e);
        } finally {
            // Both streams are closed, and IOExceptions during close are ignored.
            try {
                if (is != null) {
                    is.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
            }
        }
        content.setText(ret.toString());


        // "OK"ボタンのリスナー
        Button btnOk = (Button) findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ２重押し禁止
                if(!AppUtils.oneClickEvent()) return;

                //同意ボタンが押された場合、同意フラグとバージョンを入れておく
                btnOk.setEnabled(false);    //２重押し防止
                // The database is written before setResult and finish, so the caller sees the
                // stored flag once it gets RESULT_OK.
                updateLicenseDB();
                setResult(RESULT_OK);
                finish();
            }
        });

        // "キャンセル"ボタンのリスナー
        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ２重押し禁止
                if(!AppUtils.oneClickEvent()) return;

                // The activity stays in place, so returning to the app shows the license again.
                moveTaskToBack(true);
                return;
            }
        });
    }
    // ----------------------------------------------------------------------------------
    //  KeyDownリスナー
    // ----------------------------------------------------------------------------------
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the back key is intercepted; every other key goes to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                moveTaskToBack(true);//ホーム切り替え
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * LicenseInfo テーブルの更新
     */
    private void updateLicenseDB()
    {
        // DB書き込み準備
        SQLiteDatabase sqLiteDatabase = SQLiteDbHelper.getInstance(this).getWritableDatabase();

        // No WHERE clause, so every LicenseInfo row receives the flag and version; an empty table
        // is left unchanged.
        String sql = " UPDATE "
                + LicenseInfo.TABLE_NAME
                + " SET "
                + LicenseInfo.Column.LICENSE.getColumnName()
                + " = ?  , "
                + LicenseInfo.Column.LICENSE_VERSION.getColumnName()
                + " = ?";

        SQLiteStatement stmt = sqLiteDatabase.compileStatement(sql);
        // 1 is the agreement flag bound to LICENSE.
        stmt.bindLong(1, 1);

        String version = getResources().getString(R.string.EULA_VERSION);
        stmt.bindString(2, version);

        stmt.execute();
        sqLiteDatabase.close();
    }
}
