/*
 * Keeps the license state in a single-row table named after the class, with an integer license
 * value and a license version string. createTable creates the table and seeds that row with
 * license 0 and the EULA version from the app's string resources. An instance only wraps an open
 * database handle.
 */
package com.garrolor.g_ignitionmobile.database.table;

import android.content.ContentValues;

import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.application.MobileApplication;
import com.garrolor.g_ignitionmobile.database.table.common.IColumn;

import net.sqlcipher.database.SQLiteDatabase;

public class LicenseInfo {

    private static final String TAG = LicenseInfo.class.getSimpleName();

    /**
     * テーブル名
     */
    public static final String TABLE_NAME = LicenseInfo.class.getSimpleName();

    private SQLiteDatabase database;

    public LicenseInfo(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * カラムの列挙型
     */
    public enum Column implements IColumn {

        /**
         * Both columns are nullable, and the table has no key; the single row comes from the seed
         * insert.
         */
        LICENSE("license", "INTEGER"),
        LICENSE_VERSION("license_version", "TEXT");

        /**
         * カラム内容
         *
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

        // ライセンスへの初期値の登録
        ContentValues values = new ContentValues();
        // The license value starts at 0 for a newly created table.
        values.put(Column.LICENSE.getColumnName(), 0);
        // createTable takes no Context, so the resource is read through the application's static
        // context. The stored value is the EULA version at the moment the table is created.
        values.put(Column.LICENSE_VERSION.getColumnName(), MobileApplication.getContext().getResources().getString(R.string.EULA_VERSION));
        // Runs only at table creation, so later changes to EULA_VERSION do not reach this row
        // through this method.
        database.insert(TABLE_NAME, null, values);
    }
}
