/*
 * Stand-in for net.sqlcipher.database.SQLiteDatabaseHook of SQLCipher for Android, which can't be
 * had here. The stand-in SQLiteOpenHelper takes a hook but, having no encryption, never calls it.
 */
package net.sqlcipher.database;

public interface SQLiteDatabaseHook
{
	void preKey(SQLiteDatabase database);

	void postKey(SQLiteDatabase database);
}
