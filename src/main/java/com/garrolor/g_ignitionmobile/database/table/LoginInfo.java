/*
 * Defines the login-details table and the statements that create, read and clear it. The Column
 * enum is the single list of column names and SQL types. createTable walks it in declaration order
 * to build the CREATE statement, and doLogout reuses its e-mail column name in the delete filter.
 * The two static methods take the database as a parameter, while selectAll uses the database given
 * to the constructor.
 */
package com.garrolor.g_ignitionmobile.database.table;

import com.garrolor.g_ignitionmobile.database.table.common.IColumn;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * ログイン情報テーブル
 *
 */
public class LoginInfo {
    /** ログ用TAG **/
    private static final String TAG = LoginInfo.class.getSimpleName();

    /** テーブル名 **/
    public final static String TABLE_NAME = LoginInfo.class.getSimpleName();

    /**
     * Database handed to the constructor; selectAll queries it, while the static methods use their
     * own parameter instead.
     */
    private SQLiteDatabase database;

    public LoginInfo(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * カラム名
     *
     */
    public enum Column implements IColumn {

        /**
         * Declaration order here is the column order of the created table, and e_mail is the
         * primary key, so each e-mail value has at most one row.
         */
        E_MAIL("e_mail", "TEXT PRIMARY KEY"),
        AUTH_KEY("auth_key", "TEXT"),
        USER_ID("user_id", "TEXT"),
        NICK_NAME("nickname", "TEXT"),
        MODIFY_TIME("modify_time", "TEXT"),
        ;

        /**
         * カラム名
         */
        private String actualColumnName;
        /**
         * カラム型
         */
        private String type;

        Column(String actualColumnName, String type) {
            this.actualColumnName = actualColumnName;
            this.type = type;
        }

        @Override
        public String getColumnName() {
            return actualColumnName;
        }

        @Override
        public String getType() {
            return type;
        }
    }

    /**
     * ログイン情報テーブルの作成を行う
     *
     * @param database
     */
    public static void createTable(SQLiteDatabase database) {

        // テーブル名
        StringBuilder builder = new StringBuilder();

        // TABLE_NAME is the simple class name, so the SQL table is LoginInfo and renaming the
        // class changes which table is created and queried.
        builder.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME)
                .append(" (");

        // カラム
        for (Column column : Column.values()) {
            // Each pass appends "name TYPE," so the string ends in a comma, e.g. "...modify_time
            // TEXT," until the replace below turns that comma into ")".
            builder.append(column.getColumnName()).append(" ")
                    .append(column.getType())
                    .append(",");
        }

        // 最後のカラムの外のカンマを閉括弧に変換する
        builder.replace(builder.length() - 1, builder.length(), ")");

        String create_sql = builder.toString();

        // Because of IF NOT EXISTS, repeat calls leave an existing table and its columns
        // unchanged.
        database.execSQL(create_sql);
    }

    /**
     * ログアウト（ログイン情報が存在する場合はすべて削除する）
     * @param database
     */
    public static void doLogout(SQLiteDatabase database) {
        Cursor cursor = database.query(LoginInfo.TABLE_NAME,
                null, null, null, null, null, null);

        int count = 0;
        // Rows are counted by stepping the cursor to the end, and the cursor is closed before any
        // delete runs.
        boolean hasRow = cursor.moveToFirst();
        while(hasRow){
            count++;
            hasRow = cursor.moveToNext();
        }
        cursor.close();

        // With an empty table the delete is skipped.
        if ( count > 0 ) {
            // LIKE '%' matches any non-NULL e_mail, so each row holding an e-mail value is
            // removed.
            String where = Column.E_MAIL.getColumnName() + " like '%'";
            database.delete(LoginInfo.TABLE_NAME, where, null);
        }
    }

    /**
     * ログイン情報をすべて取得する
     *
     * @return Cursor カーソルオブジェクト
     */
    public Cursor selectAll() {

        // Returns every column of every row; the caller owns the cursor and has to close it.
        return database.query(TABLE_NAME,
                null, null, null, null, null, null);
    }
}
