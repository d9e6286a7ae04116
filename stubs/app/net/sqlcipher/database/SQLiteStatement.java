/*
 * Stand-in for net.sqlcipher.database.SQLiteStatement of SQLCipher for Android, which can't be
 * had here. It hands each call on to an android.database.sqlite.SQLiteStatement.
 */
package net.sqlcipher.database;

public class SQLiteStatement
{
	private final android.database.sqlite.SQLiteStatement mStatement;

	SQLiteStatement(android.database.sqlite.SQLiteStatement statement)
	{
		mStatement = statement;
	}

	public void bindLong(int index, long value)
	{
		mStatement.bindLong(index, value);
	}

	public void bindString(int index, String value)
	{
		mStatement.bindString(index, value);
	}

	public void execute()
	{
		mStatement.execute();
	}

	public void close()
	{
		mStatement.close();
	}
}
