/*
 * Defines the T_MONITOR table, which holds one row per monitor id. createTable builds the DDL from
 * the Column enum and then seeds rows for ids 0 through ROW_COUNT - 1, each unlocked and with no
 * individual setting. An instance wraps an open database and reads every row back through
 * selectAll.
 */
package com.garrolor.g_ignitionmobile.database.table;

import android.content.ContentValues;

import com.garrolor.g_ignitionmobile.database.table.common.IColumn;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class ControlSetting
{
	private static final String TAG = ControlSetting.class.getSimpleName();

	/**
	 * テーブル名
	 */
	public static final String TABLE_NAME = "T_MONITOR";

	/**
	 * テーブルの行数。モニタ分作成される。
	 */
	public static final int ROW_COUNT = 7;


	private SQLiteDatabase database;

	public ControlSetting(SQLiteDatabase database)
	{
		this.database = database;
	}

	/**
	 * カラムの列挙型
	 */
	public static enum Column implements IColumn
	{

		/**
		 * As an INTEGER PRIMARY KEY, control_target aliases the rowid; the seed loop sets it
		 * explicitly to the monitor index.
		 */
		CONTROL_TARGET("control_target", "INTEGER PRIMARY KEY"),
		CONTROL_TYPE("control_type", "INTEGER NOT NULL"),
		TARGET_SETTING("target_setting", "TEXT");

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

		database.execSQL(buff.toString());


		// モニタ分の行だけ登録する(control_targetはモニタID)
		for(int i = 0; i < ROW_COUNT; i++){
			ContentValues values = new ContentValues();
			values.put(Column.CONTROL_TARGET.getColumnName(), i);					// Key
			values.put(Column.CONTROL_TYPE.getColumnName(), 0);						// ロック機能：アンロック(0)
			values.putNull(Column.TARGET_SETTING.getColumnName());					// 個別設定：NULL

			database.insert(TABLE_NAME, null, values);
		}
	}

	/**
	 * 全権取得
	 * @return 取得結果
	 */
	public Cursor selectAll()
	{
		// Passing all nulls selects every column of every row, in no stated order; the caller owns
		// the cursor and must close it.
		Cursor cursor = database.query(TABLE_NAME, null, null, null, null, null, null);

		return cursor;
	}

}
