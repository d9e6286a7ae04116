/*
 * Defines a table that keeps one binary profile value for each pair of monitor and profile type,
 * and builds its CREATE statement from the Column enum. The profile type column takes the integer
 * constants declared in the class. The table name here is a fixed string, not the class name.
 */
package com.garrolor.g_ignitionmobile.database.table;

import com.garrolor.g_ignitionmobile.database.table.common.IColumn;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * モニタに対するプロファイルの情報を保持するテーブル
 *
 */
public class MonitorProfile {

    /** ログ用TAG **/
    private static final String TAG = MonitorProfile.class.getSimpleName();

    /** テーブル名 **/
    public static final String TABLE_NAME = "T_MONITOR_PROFILE";

    private SQLiteDatabase database;

    /**
     * カラム名
     *
     */
    public enum Column implements IColumn {

        /** モニタ **/
        MONITOR("monitor", "TEXT NOT NULL"),
        /** プロファイルの種別 */
        PROFILE_TYPE("profile_type", "INTEGER NOT NULL"),
        /** プロファイルの情報 */
        PROFILE_VALUE("profile_value", "BLOB NOT NULL"),
        ;

        /** カラム名 */
        private String actualColumnName;
        /** カラム型 */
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


    public MonitorProfile(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * モニタのプロファイルタイプとして設定可能 モニタプロファイル
     */
    public static final int MONITOR_PROFILE = 0;

    /**
     * モニタのプロファイルタイプとして設定可能 モードプロファイル
     */
    public static final int MODE_PROFILE = 1;

    /**
     * モニタのプロファイルタイプとして設定可能 通知受信を行った際に指定したモニタに対して設定するプロファイル
     */
    public static final int MOBILE_NOTIFICATION_PROFILE = 2;


    /**
     * モニタプロファイルテーブルの作成を行う
     *
     * @param database
     */
    public static void createTable(SQLiteDatabase database) {

        // テーブル名
        StringBuilder builder = new StringBuilder();

        // With the three columns this builds "CREATE TABLE IF NOT EXISTS T_MONITOR_PROFILE
        // (monitor TEXT NOT NULL,profile_type INTEGER NOT NULL,profile_value BLOB NOT NULL,PRIMARY
        // KEY(monitor, profile_type))".
        builder.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME)
                .append(" (");

        // カラム
        for (Column column : Column.values()) {
            // The comma after the last column is kept, not trimmed, because the PRIMARY KEY clause
            // appended next follows it and closes the parenthesis.
            builder.append(column.getColumnName()).append(" ")
                    .append(column.getType())
                    .append(",");
        }

        // 主キーの設定
        builder.append("PRIMARY KEY(")
                .append(Column.MONITOR.getColumnName())
                .append(", ")
                .append(Column.PROFILE_TYPE.getColumnName())
                .append("))");

        String create_sql = builder.toString();

        // The composite key allows at most one row per monitor and profile type, and an existing
        // table is left unchanged on repeat calls.
        database.execSQL(create_sql);
    }
}
