/*
 * Defines the purchase table, with one row per product id holding its server id, item name and
 * item detail. It creates the table from the Column enum in one CREATE TABLE IF NOT EXISTS
 * statement named after the class.
 */
package com.garrolor.g_ignitionmobile.database.table;

import com.garrolor.g_ignitionmobile.database.table.common.IColumn;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 購入情報テーブル
 *
 */
public class PurchaseInfo {

    /** ログ用TAG **/
    private static final String TAG = PurchaseInfo.class.getSimpleName();

    /** テーブル名 **/
    public final static String TABLE_NAME = PurchaseInfo.class.getSimpleName();

    private SQLiteDatabase database;

    /**
     * 購入製品情報カラム名
     *
     */

    public enum Column implements IColumn {

        /**
         * product_id is the primary key and the other three columns are NOT NULL, so every row
         * needs all four values and a product id appears once.
         */
        PRODUCT_ID("product_id", "TEXT PRIMARY KEY"),
        SERVER_ID("server_id", "TEXT NOT NULL"),
        ITEM_NAME("item_name", "TEXT NOT NULL"),
        ITEM_DETAIL("item_detail", "TEXT NOT NULL"),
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


    public PurchaseInfo(SQLiteDatabase database) {
        this.database = database;
    }


    /**
     * 購入情報テーブルの作成を行う。
     *
     * @param database
     */
    public static void createTable(SQLiteDatabase database) {

        // テーブル名
        StringBuilder builder = new StringBuilder();

        // Once the trailing comma is replaced this yields "CREATE TABLE IF NOT EXISTS PurchaseInfo
        // (product_id TEXT PRIMARY KEY,server_id TEXT NOT NULL,item_name TEXT NOT NULL,item_detail
        // TEXT NOT NULL)".
        builder.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME)
                .append(" (");

        // カラム
        for (Column column : Column.values()) {
            builder.append(column.getColumnName()).append(" ")
                    .append(column.getType())
                    .append(",");
        }

        // 最後のカラムの外のカンマを閉括弧に変換する
        builder.replace(builder.length() - 1, builder.length(), ")");

        String create_sql = builder.toString();

        // An existing table keeps its old columns even if the enum changes, because of IF NOT
        // EXISTS.
        database.execSQL(create_sql);
    }
}
