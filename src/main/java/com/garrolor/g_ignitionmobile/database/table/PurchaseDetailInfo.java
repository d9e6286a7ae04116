/*
 * Defines the purchase-detail table, with a server id, an integer data type and index, text data
 * and animation fields, a binary icon layout and a checksum. createTable turns the Column enum, in
 * declaration order, into one CREATE TABLE IF NOT EXISTS statement named after the class.
 */
package com.garrolor.g_ignitionmobile.database.table;

import com.garrolor.g_ignitionmobile.database.table.common.IColumn;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 購入詳細情報テーブル
 *
 */
public class PurchaseDetailInfo {

    /** ログ用TAG **/
    private static final String TAG = PurchaseDetailInfo.class.getSimpleName();

    /** テーブル名 **/
    public final static String TABLE_NAME = PurchaseDetailInfo.class.getSimpleName();

    private SQLiteDatabase database;

    /**
     * 購入詳細情報カラム名
     *
     */

    public enum Column implements IColumn {

        /**
         * No column is a key or NOT NULL, so the schema itself accepts duplicate rows and nulls in
         * every column.
         */
        SERVER_ID("server_id", "TEXT"),
        DATA_TYPE("data_type", "INTEGER"),
        DATA_INDEX("data_index", "INTEGER"),
        DATA("data", "TEXT"),
        ANIMATION("animation", "TEXT"),
        CUSTOM_ANIMATION("custom_animation", "TEXT"),
        ICON_LAYOUT("icon_layout", "BLOB"),
        CHECKSUM("checksum", "TEXT"),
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

    public PurchaseDetailInfo(SQLiteDatabase database) {
        this.database = database;
    }


    /**
     * 購入詳細情報テーブルの作成を行う。
     *
     * @param database
     */
    public static void createTable(SQLiteDatabase database) {

        // テーブル名
        StringBuilder builder = new StringBuilder();

        // The table name is the simple class name, so renaming the class changes which table this
        // creates.
        builder.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME)
                .append(" (");

        // カラム
        for (Column column : Column.values()) {
            // Each pass leaves a trailing comma, e.g. "...checksum TEXT,", and the replace below
            // turns it into the closing parenthesis.
            builder.append(column.getColumnName()).append(" ")
                    .append(column.getType())
                    .append(",");
        }

        // 最後のカラムの外のカンマを閉括弧に変換する
        builder.replace(builder.length() - 1, builder.length(), ")");

        String create_sql = builder.toString();

        // IF NOT EXISTS keeps an existing table as it is, so a column added to the enum later does
        // not reach a table that was already created.
        database.execSQL(create_sql);
    }
}
