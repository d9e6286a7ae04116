/*
 * Describes the T_MODE table, keyed by the pair (monitor, mode_id). The class also holds three
 * parallel arrays of mode names, change flags and tag numbers: index 0 is USER1 with flag "1" and
 * tag "03", and index 6 is GAME with flag "0" and tag "33". All three arrays must keep the same
 * length and order. createTable builds the DDL from the Column enum.
 */
package com.garrolor.g_ignitionmobile.database.table;

import com.garrolor.g_ignitionmobile.database.table.common.IColumn;

import net.sqlcipher.database.SQLiteDatabase;

public class ColorMode
{

	private static final String TAG = ColorMode.class.getSimpleName();

	/**
	 * テーブル名
	 */
	public static final String TABLE_NAME = "T_MODE";


	private SQLiteDatabase database;

	public ColorMode(SQLiteDatabase database)
	{
		this.database = database;
	}

	/**
	 * 設定モード
	 */
	public static final String[] DB_MODE_MODE_NAME = {
			"USER1",
			"USER2",
			"USER3",
			"USER4",
			"USER5",
			"USER6",
			"GAME",
			"CINEMA",
			"WEB_SRGB",
			"PAPER"
	};

	/**
	 * 設定モードの変更フラグ
	 */
	public static final String[] DB_MODE_CHANGE_FLG = {
			"1",
			"1",
			"1",
			"1",
			"1",
			"1",
			"0",
			"0",
			"0",
			"0",
	};

	/**
	 * 設定モードのタグNo.
	 */
	public static final String[] DB_MODE_TAG = {
			"03",
			"0b",
			"13",
			"1b",
			"23",
			"2b",
			"33",
			"3b",
			"43",
			"4b"
	};


	/**
	 * カラムの列挙型
	 */
	public static enum Column implements IColumn
	{

		/**
		 * The loop in createTable emits columns in this declaration order.
		 */
		MONITOR("monitor", "TEXT NOT NULL"),
		MODE_ID("mode_id", "INTEGER NOT NULL"),
		MODE_NAME("mode_name", "TEXT NOT NULL"),
		CHANGE_FLG("change_flg", "INTEGER NOT NULL"),
		TAG_NO("tag_no", "TEXT NOT NULL");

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
		// IF NOT EXISTS makes the call a no-op when the table is already there.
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
		// Unlike the other tables, the loop's trailing comma is kept and followed by the key
		// clause, giving "...tag_no TEXT NOT NULL,PRIMARY KEY(monitor, mode_id))". Renaming either
		// key column means editing this literal too.
		buff.append("PRIMARY KEY(monitor, mode_id))");

		database.execSQL(buff.toString());
	}

}
