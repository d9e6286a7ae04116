/*
 * Stand-in for net.sqlcipher.database.SQLiteDatabase of SQLCipher for Android, which can't be had
 * here. It hands each call on to an android.database.sqlite.SQLiteDatabase (plain SQLite, not
 * encrypted) and returns its cursors as net.sqlcipher.Cursor.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.CursorWrapper;

import net.sqlcipher.Cursor;

public class SQLiteDatabase
{
	private final android.database.sqlite.SQLiteDatabase mDb;

	SQLiteDatabase(android.database.sqlite.SQLiteDatabase db)
	{
		mDb = db;
	}

	/** The library loads its native SQLCipher here; android.database.sqlite needs no loading. */
	public static void loadLibs(Context context)
	{
	}

	public Cursor rawQuery(String sql, String[] selectionArgs)
	{
		return new CipherCursor(mDb.rawQuery(sql, selectionArgs));
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy)
	{
		return new CipherCursor(mDb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
	}

	public void execSQL(String sql)
	{
		mDb.execSQL(sql);
	}

	public void execSQL(String sql, Object[] bindArgs)
	{
		mDb.execSQL(sql, bindArgs);
	}

	/** Runs sql as given, also a statement that returns rows (such as a PRAGMA); the rows are dropped. */
	public void rawExecSQL(String sql)
	{
		android.database.Cursor cursor = mDb.rawQuery(sql, null);
		cursor.getCount();
		cursor.close();
	}

	public long insert(String table, String nullColumnHack, ContentValues values)
	{
		return mDb.insert(table, nullColumnHack, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs)
	{
		return mDb.update(table, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs)
	{
		return mDb.delete(table, whereClause, whereArgs);
	}

	public SQLiteStatement compileStatement(String sql)
	{
		return new SQLiteStatement(mDb.compileStatement(sql));
	}

	public void close()
	{
		mDb.close();
	}

	private static class CipherCursor extends CursorWrapper implements Cursor
	{
		CipherCursor(android.database.Cursor cursor)
		{
			super(cursor);
		}
	}
}
