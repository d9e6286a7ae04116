/*
 * Defines a table, named after the class, that holds records with a name, comment and registration
 * date. Adjustment data, game title and monitor name are required. Only the schema is here:
 * createTable joins each Column's name and type and replaces the final comma with the closing
 * parenthesis.
 */
package com.garrolor.g_ignitionmobile.database.table;

import com.garrolor.g_ignitionmobile.database.table.common.IColumn;

import net.sqlcipher.database.SQLiteDatabase;

public class ExportInfo
{
	private static final String TAG = ExportInfo.class.getSimpleName();

	/**
	 * テーブル名
	 */
	public static final String TABLE_NAME = ExportInfo.class.getSimpleName();

	private SQLiteDatabase database;

	public ExportInfo(SQLiteDatabase database)
	{
		this.database = database;
	}

	/**
	 * カラムの列挙型
	 */
	public static enum Column implements IColumn
	{
		/**
		 * INTEGER PRIMARY KEY aliases the rowid, so id is assigned automatically when an insert
		 * omits it.
		 */
		ID("id", "INTEGER PRIMARY KEY"),
		NAME("name", "TEXT"),
		COMMENT("comment", "TEXT"),
		REGIST_DATE("regist_date", "TEXT"),
		/**
		 * Column names are used exactly as spelled here, so queries elsewhere must match them; the
		 * double space in the type is accepted by SQLite.
		 */
		ADUST_DATA("adust_data", "TEXT  NOT NULL"),
		GAME_TITLE("game_title", "TEXT  NOT NULL"),
		MONITOR_NAME("monitor_name", "TEXT  NOT NULL");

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

		// IF NOT EXISTS keeps the call harmless when the table already exists.
		database.execSQL(buff.toString());
	}

}
