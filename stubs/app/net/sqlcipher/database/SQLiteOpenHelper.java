/*
 * Stand-in for net.sqlcipher.database.SQLiteOpenHelper of SQLCipher for Android, which can't be
 * had here. An android.database.sqlite.SQLiteOpenHelper does the opening, creating and upgrading;
 * the password and the hook are taken but not used, as nothing is encrypted.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

public abstract class SQLiteOpenHelper
{
	private final android.database.sqlite.SQLiteOpenHelper mHelper;

	public SQLiteOpenHelper(Context context, String name, CursorFactory factory, int version, SQLiteDatabaseHook hook)
	{
		mHelper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version)
		{
			@Override
			public void onCreate(android.database.sqlite.SQLiteDatabase db)
			{
				SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
			}

			@Override
			public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion)
			{
				SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
			}
		};
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	public synchronized SQLiteDatabase getReadableDatabase(String password)
	{
		return new SQLiteDatabase(mHelper.getReadableDatabase());
	}

	public synchronized SQLiteDatabase getWritableDatabase(String password)
	{
		return new SQLiteDatabase(mHelper.getWritableDatabase());
	}
}
