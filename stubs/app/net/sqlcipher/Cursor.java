/*
 * Stand-in for net.sqlcipher.Cursor of SQLCipher for Android, which can't be had here.
 * As in the library, it is an android.database.Cursor; the rows come from android.database.sqlite.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor
{
}
