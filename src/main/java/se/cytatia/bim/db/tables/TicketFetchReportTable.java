/*
 * Keeps a queue of transaction ids in an SQLCipher table, one row each. Callers add to it, read it
 * back newest first, and delete by id or all at once. Every method takes the open database from
 * the caller and issues a single statement against fetched_tickets_repport_table.
 */
package se.cytatia.bim.db.tables;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

public class TicketFetchReportTable extends Table {

	private final static String TAG = TicketFetchReportTable.class.getSimpleName();
	private final static boolean DEBUG = false;

	private static final String ROW_ID = "_id";

	private static final String TRANSACTION_ID = "TRANSACTION_ID";

	private static final String DATABASE_CREATE_FETCHED_TICKETS_REPPORT_TABLE = "CREATE TABLE IF NOT EXISTS fetched_tickets_repport_table (" + ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + TRANSACTION_ID + " TEXT" + ");";

	private static final String sTableName = "fetched_tickets_repport_table";

	@Override
	public void upgrade(int oldVersion, SQLiteDatabase db) {
	}

	@Override
	protected String getTableName() {
		return sTableName;
	}

	@Override
	public String getCreationStatement() {
		return DATABASE_CREATE_FETCHED_TICKETS_REPPORT_TABLE;
	}

	/**
	 * Returns the new row id from insert, or 0 when the id is null and nothing is written.
	 * Duplicates are not checked, so the same id can appear on several rows.
	 */
	public long addReport(String inTransactionId, SQLiteDatabase database) {
		long insert = 0;
		if (inTransactionId != null) {
			ContentValues contentValues = new ContentValues();
			contentValues.put(TRANSACTION_ID, inTransactionId);
			insert = database.insert(sTableName, null, contentValues);
		}
		return insert;
	}

	/**
	 * Collects the transaction ids with the highest _id first; an empty table gives an empty list.
	 */
	public ArrayList<String> getReports(SQLiteDatabase database) {
		String getAllStatement = "SELECT * FROM " + sTableName + " ORDER BY " + ROW_ID + " DESC";
		Cursor mCursor = database.rawQuery(getAllStatement, null);
		ArrayList<String> mTransactionIdList = new ArrayList<String>();
		if (mCursor != null) {
			if (mCursor.moveToFirst()) {
				do {
					String transactionId = mCursor.getString(mCursor.getColumnIndex(TRANSACTION_ID));
					mTransactionIdList.add(transactionId);
				} while (mCursor.moveToNext());
			}
			mCursor.close();
		}
		return mTransactionIdList;
	}

	public void removeAllReports(SQLiteDatabase database) {
		// The constant where clause "1" matches every row.
		String where = "1";
		database.delete(sTableName, where, null);
	}

	public void removeReport(String inTransactionId, SQLiteDatabase database) {
		// Removes all rows carrying this id at once, including duplicates. String.valueOf turns a
		// null argument into the text "null", which then matches only rows storing that text.
		database.delete(sTableName, TRANSACTION_ID + "=?", new String[] { String.valueOf(inTransactionId) });
	}
}
