package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.File;

/**
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase: the members the app
 * calls, handed on to android.database.sqlite.SQLiteDatabase. The cipher key is accepted and not
 * applied (SQLCipher's native library cannot load on this JVM), so the file is a plain SQLite file.
 */
public class SQLiteDatabase {

	private final android.database.sqlite.SQLiteDatabase mDb;

	SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
		mDb = db;
	}

	/** SQLCipher loads its native library here; nothing to load for plain SQLite. */
	public static void loadLibs(Context context) {
	}

	public static SQLiteDatabase openOrCreateDatabase(File file, String password,
			android.database.sqlite.SQLiteDatabase.CursorFactory factory, SQLiteDatabaseHook hook) {
		file.getParentFile().mkdirs();
		SQLiteDatabase db = new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, factory));
		if (hook != null) {
			hook.preKey(db);
			hook.postKey(db);
		}
		return db;
	}

	/** Runs a statement that SQLCipher handles itself (PRAGMA cipher_*); plain SQLite ignores those. */
	public void rawExecSQL(String sql) {
		if (!sql.trim().toUpperCase().startsWith("PRAGMA CIPHER")) {
			mDb.execSQL(sql);
		}
	}

	public void execSQL(String sql) {
		mDb.execSQL(sql);
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return mDb.insert(table, nullColumnHack, values);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return mDb.delete(table, whereClause, whereArgs);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return mDb.update(table, values, whereClause, whereArgs);
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return mDb.rawQuery(sql, selectionArgs);
	}

	public boolean isOpen() {
		return mDb.isOpen();
	}

	public void close() {
		mDb.close();
	}

	public void beginTransaction() {
		mDb.beginTransaction();
	}

	public void setTransactionSuccessful() {
		mDb.setTransactionSuccessful();
	}

	public void endTransaction() {
		mDb.endTransaction();
	}

	android.database.sqlite.SQLiteDatabase getPlatformDatabase() {
		return mDb;
	}
}
