/*
 * Reads the stored login record from the local SQLCipher database. selectLoginInfo takes the first
 * row of the login table, passes both columns through AppUtils.null2Blank and returns null when
 * the table has no rows.
 */
package com.garrolor.g_ignitionmobile.common;

import com.garrolor.g_ignitionmobile.database.helper.SQLiteDbHelper;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class MobileCommon {

    /**
     * ログイン情報取得
     */
    public LoginInfo selectLoginInfo(SQLiteDbHelper mSQLiteDbHelper) {
        LoginInfo loginInfo = null;
        SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();
        String sql = "SELECT * FROM "
                + com.garrolor.g_ignitionmobile.database.table.LoginInfo.TABLE_NAME;
        Cursor c = db.rawQuery(sql, null);
        // Only the first row is used; columns 0 and 1 are read by position as mail address and
        // auth key.
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            loginInfo = new LoginInfo(
                    AppUtils.null2Blank(c.getString(0)),
                    AppUtils.null2Blank(c.getString(1)));
            c.close();
        } else {
            c.close();
            loginInfo = null;
        }
        // The database is closed before returning in both branches.
        db.close();
        return loginInfo;
    }

    //==============================================================================================
    // メンバ
    //==============================================================================================
    /** ログイン情報 */
    public class LoginInfo {
        /** メールアドレス */
        public String mailAddress;
        /** 認証キー */
        public String authKey;

        /**
         * LoginInfo is an inner class, so it is built through a MobileCommon instance, as
         * selectLoginInfo does.
         */
        public LoginInfo(String mailAddress, String authKey) {
            this.mailAddress = mailAddress;
            this.authKey = authKey;
        }
    }

}
