package net.sqlcipher.database;

import android.content.Context;

/**
 * Stand-in for SQLCipher for Android's SQLiteOpenHelper: creates and upgrades the database through
 * android.database.sqlite.SQLiteOpenHelper. The key passed to getWritableDatabase is accepted and
 * not applied.
 */
public abstract class SQLiteOpenHelper {

	private final android.database.sqlite.SQLiteOpenHelper mHelper;
	private SQLiteDatabase mDatabase;

	public SQLiteOpenHelper(Context context, String name,
			android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version) {
		mHelper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version) {
			@Override
			public void onCreate(android.database.sqlite.SQLiteDatabase db) {
				SQLiteOpenHelper.this.onCreate(wrap(db));
			}

			@Override
			public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
				SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
			}
		};
	}

	private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
		if (mDatabase == null || mDatabase.getPlatformDatabase() != db) {
			mDatabase = new SQLiteDatabase(db);
		}
		return mDatabase;
	}

	/**
	 * Every password, right or wrong, opens the same unencrypted file here, whereas SQLCipher's
	 * helper fails to read a database opened with a wrong key.
	 */
	public synchronized SQLiteDatabase getWritableDatabase(String password) {
		return wrap(mHelper.getWritableDatabase());
	}

	public synchronized void close() {
		mHelper.close();
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
