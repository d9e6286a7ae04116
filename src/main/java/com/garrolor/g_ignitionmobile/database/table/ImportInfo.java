/*
 * Defines a table, named after the class, with an id, account, game title, comment, model name and
 * mode, all as plain nullable columns. createTable joins each Column's name and type into one
 * CREATE TABLE IF NOT EXISTS statement, replacing the trailing comma with ")".
 */
package com.garrolor.g_ignitionmobile.database.table;

import com.garrolor.g_ignitionmobile.database.table.common.IColumn;

import net.sqlcipher.database.SQLiteDatabase;

public class ImportInfo
{
	private static final String TAG = ImportInfo.class.getSimpleName();

	/**
	 * テーブル名
	 */
	public static final String TABLE_NAME = ImportInfo.class.getSimpleName();

	private SQLiteDatabase database;

	public ImportInfo(SQLiteDatabase database)
	{
		this.database = database;
	}

	/**
	 * カラムの列挙型
	 */
	public static enum Column implements IColumn
	{

		/**
		 * Unlike the other tables, id here is a plain INTEGER with no key. It is therefore not
		 * assigned automatically and need not be unique.
		 */
		ID("id", "INTEGER"),
		ACCOUNT("account", "TEXT"),
		GAME_TITLE("game_title", "TEXT"),
		COMMENT("comment", "TEXT"),
		MODEL_NAME("model_name", "TEXT"),
		MODE("mode", "TEXT");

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

		// A second call does nothing, because of IF NOT EXISTS.
		database.execSQL(buff.toString());
	}

}
