/*
 * Defines the table of error reports, named after the class itself, so renaming the class renames
 * the table. Each report records device memory, network, battery and Bluetooth details, the app
 * version, an optional monitor and the error text. createTable builds the DDL from the Column
 * enum, and an instance reads all reports back through selectAll.
 */
package com.garrolor.g_ignitionmobile.database.table;

import com.garrolor.g_ignitionmobile.database.table.common.IColumn;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * ErrorDataテーブルクラス
 * エラー通知データを持つ
 */
public class ErrorData {
    private static final String TAG = IconSetting.class.getSimpleName();

    /**
     * テーブル名
     */
    public static final String TABLE_NAME = ErrorData.class.getSimpleName();

    private SQLiteDatabase database;

    public ErrorData(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * カラムの列挙型
     */
    public enum Column implements IColumn {

        /**
         * An INTEGER PRIMARY KEY aliases the rowid, so an insert that omits id gets the next id
         * assigned automatically.
         */
        ID("id", "INTEGER PRIMARY KEY"),
        OS_VERSION("os_version", "TEXT NOT NULL"),
        MAX_MEMORY("max_memory", "TEXT NOT NULL"),
        USE_MEMORY("use_memory", "TEXT NOT NULL"),
        NETWORK_INFO("network_info", "TEXT NOT NULL"),
        BATTERY_INFO("battery_info", "INTEGER NOT NULL"),
        BLUETOOTH_INFO("bluetooth_info", "TEXT NOT NULL"),
        APP_VERSION_CODE("app_version_code", "INTEGER NOT NULL"),
        APP_VERSION_NAME("app_version_name", "TEXT NOT NULL"),
        /**
         * monitor is the only nullable column, and every other column except the timestamp must be
         * supplied on insert.
         */
        MONITOR("monitor", "TEXT"),
        ERROR("error", "TEXT NOT NULL"),
        /**
         * This column has no declared type, only a default. Rows inserted without it get the
         * current UTC time as "YYYY-MM-DD HH:MM:SS" text.
         */
        GENERATION_TIME("generation_time", "default CURRENT_TIMESTAMP");


        Column(String actualColumnName, String type) {
            this.actualColumnName = actualColumnName;
            this.type = type;
        }

        private String actualColumnName;
        private String type;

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

        // Runs one CREATE TABLE IF NOT EXISTS, so repeated calls are harmless.
        database.execSQL(buff.toString());
    }

    /**
     * 全取得
     * @return 取得結果
     */
    public Cursor selectAll() {
        // Returns every column of every report; the caller owns the cursor and must close it.
        Cursor cursor = database.query(TABLE_NAME, null, null, null, null, null, null);
        return cursor;
    }

}
