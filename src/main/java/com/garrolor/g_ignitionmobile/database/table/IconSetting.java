/*
 * Defines a table, named after the class, that maps an app id and optional app name to an icon id
 * and an icon group. createTable builds the DDL from the Column enum, replacing the last comma
 * with ")". An instance wraps an open database and returns every row through selectAll.
 */
package com.garrolor.g_ignitionmobile.database.table;

import com.garrolor.g_ignitionmobile.database.table.common.IColumn;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class IconSetting
{
	private static final String TAG = IconSetting.class.getSimpleName();

	/**
	 * テーブル名
	 */
	public static final String TABLE_NAME = IconSetting.class.getSimpleName();

	private SQLiteDatabase database;

	public IconSetting(SQLiteDatabase database)
	{
		this.database = database;
	}

	/**
	 * カラムの列挙型
	 */
	public static enum Column implements IColumn
	{
		/**
		 * id aliases the rowid and is assigned automatically when omitted.
		 */
		ID("id", "INTEGER PRIMARY KEY"),
		APP_ID("app_id", "TEXT NOT NULL"),
		APP_NAME("app_name", "TEXT"),
		ICON_ID("icon_id", "TEXT NOT NULL"),
		/**
		 * Rows inserted without a group get group 0.
		 */
		ICON_GROUP_ID("icon_group_id", "INTEGER DEFAULT 0");

		Column(String actualColumnName, String type)
		{
			this.actualColumnName = actualColumnName;
			this.type = type;
		}

		private String actualColumnName;
		private String type;

		@Override
		public String getColumnName()
		{
			return actualColumnName;
		}

		@Override
		public String getType()
		{
			return type;
		}
	}

	/**
	 * テーブル作成
	 *
	 * @param database
	 */
	public static void createTable(SQLiteDatabase database)
	{
		StringBuilder buff = new StringBuilder();
		buff.append("CREATE TABLE IF NOT EXISTS ");
		buff.append(TABLE_NAME);
		buff.append(" (");

		for (Column column : Column.values())
		{
			buff.append(column.getColumnName());
			buff.append(" ");
			buff.append(column.getType());
			buff.append(",");
		}

		// 末尾の","を置換
		buff.replace(buff.length() - 1, buff.length(), ")");

		// IF NOT EXISTS makes a second call a no-op.
		database.execSQL(buff.toString());
	}

	/**
	 * 全取得
	 *
	 * @return 取得結果
	 */
	public Cursor selectAll()
	{
		// All nulls mean every column and row, in no stated order; the caller must close the
		// returned cursor.
		Cursor cursor = database.query(TABLE_NAME, null, null, null, null, null, null);

		return cursor;
	}

}
