package net.sqlcipher;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Stand-in for SQLCipher for Android's net.sqlcipher.DatabaseUtils: only InsertHelper, which
 * collects the bound values of one row and inserts them on execute().
 */
public class DatabaseUtils {

	public static class InsertHelper {

		private final SQLiteDatabase mDb;
		private final String mTable;
		private List<String> mColumns;
		private ContentValues mValues = new ContentValues();

		public InsertHelper(SQLiteDatabase db, String tableName) {
			mDb = db;
			mTable = tableName;
		}

		/** The 1-based index of the column; an unknown column throws IllegalArgumentException. */
		public int getColumnIndex(String key) {
			if (mColumns == null) {
				mColumns = new ArrayList<String>();
				Cursor cursor = mDb.rawQuery("PRAGMA table_info(" + mTable + ")", null);
				try {
					while (cursor.moveToNext()) {
						mColumns.add(cursor.getString(cursor.getColumnIndex("name")));
					}
				} finally {
					cursor.close();
				}
			}
			int index = mColumns.indexOf(key);
			if (index < 0) {
				throw new IllegalArgumentException("column '" + key + "' is invalid");
			}
			return index + 1;
		}

		public void prepareForInsert() {
			mValues = new ContentValues();
		}

		public void bind(int index, int value) {
			mValues.put(mColumns.get(index - 1), value);
		}

		public void bind(int index, long value) {
			mValues.put(mColumns.get(index - 1), value);
		}

		/** Inserts the bound row; the new row id, or -1 on failure. */
		public long execute() {
			return mDb.insert(mTable, null, mValues);
		}

		public void close() {
		}
	}
}
