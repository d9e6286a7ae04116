/*
 * Holds one row of icon-transfer state in a table named after the class. The row stores a send
 * flag, a selected icon set id, a login-history flag, a mobile id and an image send flag.
 * createTable creates the table and seeds that single row with every flag off, no icon set
 * selected and an empty mobile id. The int constants below give the only values the flags are
 * defined to take.
 */
package com.garrolor.g_ignitionmobile.database.table;

import android.content.ContentValues;

import com.garrolor.g_ignitionmobile.database.table.common.IColumn;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * IconTransferInfo
 *
 * @tableName IconTransferInfo
 */
public class IconTransferInfo {

    private static final String TAG = IconTransferInfo.class.getSimpleName();

    /* テーブル名 */
    public static final String TABLE_NAME = IconTransferInfo.class.getSimpleName();

    private SQLiteDatabase database;

    /**
     * IconTransferInfoの利用のためのメモリ確保
     * @param database
     */
    public IconTransferInfo(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * カラムの列挙型
     */
    public enum Column implements IColumn {
        /**
         * No column is declared a key or NOT NULL; the one row exists only because createTable
         * inserts it right after creating the table.
         */
        SEND_FLG("send_flg", "INTEGER"),
        ICONSET_ID("iconset_id", "INTEGER"),
        LOGIN_HISTORY("login_history", "INTEGER"),
        MOBILE_ID("mobile_id", "TEXT"),
        SEND_IMAGE_FLG("send_image_flg", "INTEGER");

        /**
         * カラム内容
         * @param actualColumnName
         * @param type
         */
        Column(String actualColumnName, String type) {
            this.actualColumnName = actualColumnName;
            this.type = type;
        }

        private String actualColumnName;
        private String type;

        public String getColumnName() {
            return actualColumnName;
        }
        public String getType() {
            return type;
        }
    }


    /**
     * テーブル作成
     *
     * @param database
     */
    public static void createTable(SQLiteDatabase database) {
        StringBuilder buff = new StringBuilder();
        buff.append("CREATE TABLE IF NOT EXISTS ");
        buff.append(TABLE_NAME);
        buff.append(" (");

        for (Column column : Column.values()) {
            buff.append(column.getColumnName());
            buff.append(" ");
            buff.append(column.getType());
            buff.append(",");
        }

        // 末尾の","を置換
        buff.replace(buff.length() - 1, buff.length(), ")");

        database.execSQL(buff.toString());

        // IconTransferInfoへの初期値の登録
        ContentValues values = new ContentValues();
        // These constants are compile-time constants, so using them above their declarations is
        // valid.
        values.put(Column.SEND_FLG.getColumnName(), SEND_FLG_OFF);
        values.put(Column.ICONSET_ID.getColumnName(), ICONSETID_CLEAR);
        values.put(Column.LOGIN_HISTORY.getColumnName(), LOGIN_HISTORY_OFF);
        // The mobile id starts as an empty string rather than NULL.
        values.put(Column.MOBILE_ID.getColumnName(), "");
        // The image flag shares the send flag's off value, 0.
        values.put(Column.SEND_IMAGE_FLG.getColumnName(), SEND_FLG_OFF);

        // Inserted once, as part of table creation, on the same handle that ran the CREATE.
        database.insert(TABLE_NAME, null, values);
    }

    /**
     * アイコン送信フラグ（送信するかしないか）
     * 送信しない :0
     * 送信する   :1
     */
    public static final int SEND_FLG_OFF = 0;
    /**
     * The value 1 marks that the icon is to be sent and pairs with SEND_FLG_OFF (0).
     */
    public static final int SEND_FLG_ON = 1;

    /**
     * 選択するiconが無い状態 : 0
     */
    public static final int ICONSETID_CLEAR = 0;

    /**
     * ログイン履歴フラグ。
     * 過去にログイン履歴がある否か
     * false:0 true:1
     */
    public static final int LOGIN_HISTORY_OFF = 0;
    /**
     * The value 1 means a past login exists and pairs with LOGIN_HISTORY_OFF (0).
     */
    public static final int LOGIN_HISTORY_ON = 1;


}
