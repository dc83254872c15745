package net.sqlcipher.database;

/**
 * Stand-in for SQLCipher for Android's SQLiteDatabaseHook: called before and after the key is set
 * when a database is opened.
 */
public interface SQLiteDatabaseHook {
	void preKey(SQLiteDatabase database);

	void postKey(SQLiteDatabase database);
}
