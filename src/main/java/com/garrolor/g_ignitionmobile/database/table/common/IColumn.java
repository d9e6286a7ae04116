package com.garrolor.g_ignitionmobile.database.table.common;

/**
 * カラム定義用のインターフェース
 *
 */
public interface IColumn {

	/**
	 * カラム名取得
	 *
	 * @return カラム名
	 */
	public String getColumnName();

	/**
	 * カラム型取得
	 *
	 * @return カラム型
	 */
	public String getType();

}
