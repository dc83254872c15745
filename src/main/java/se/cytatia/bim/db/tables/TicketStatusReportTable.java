/*
 * Queues ticket status reports in an SQLCipher table, one row per report holding the ticket id,
 * ticket uuid, an integer status type and a time. addReport writes a row, getReports rebuilds
 * StatusReportType objects newest first, and removeAllReports clears the queue. There is no
 * per-report delete, so reports leave the table only all at once. Each method uses the open
 * database passed in.
 */
package se.cytatia.bim.db.tables;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

import se.cytatia.bim.domain.model.StatusReportType;

public class TicketStatusReportTable extends Table {

	private final static String TAG = TicketStatusReportTable.class.getSimpleName();
	private final static boolean DEBUG = false;

	private static final String ROW_ID = "_id";

	private static final String TICKET_ID = "ticket_id";
	private static final String TICKET_GUID_ID = "ticket_guid_id";
	private static final String STATUS_REPORT_TYPE = "status_repport_type";
	private static final String STATUS_REPORT_TIME = "status_repport_time";

	/**
	 * The ticket ids are TEXT, and the type and time are INTEGER; the time is read back with
	 * getLong.
	 */
	private static final String DATABASE_CREATE_STATUS_REPPORT_TABLE = "CREATE TABLE IF NOT EXISTS status_repport_table (" + ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + TICKET_ID + " TEXT," + TICKET_GUID_ID + " TEXT," + STATUS_REPORT_TYPE + " INTEGER," + STATUS_REPORT_TIME + " INTEGER" + ");";

	private static final String sTableName = "status_repport_table";

	@Override
	public void upgrade(int oldVersion, SQLiteDatabase db) {
	}

	@Override
	protected String getTableName() {
		return sTableName;
	}

	@Override
	public String getCreationStatement() {
		return DATABASE_CREATE_STATUS_REPPORT_TABLE;
	}

	/**
	 * Returns the new row id from insert, or 0 for a null report, in which case nothing is
	 * written.
	 */
	public long addReport(StatusReportType inReport, SQLiteDatabase database) {
		long insert = 0;
		if (inReport != null) {
			ContentValues contentValues = new ContentValues();
			contentValues.put(TICKET_ID, inReport.getTicketId());
			contentValues.put(TICKET_GUID_ID, inReport.getTicketUuid());
			contentValues.put(STATUS_REPORT_TYPE, inReport.getStatusType());
			contentValues.put(STATUS_REPORT_TIME, inReport.getServerLocalTime());
			insert = database.insert(sTableName, null, contentValues);
		}
		return insert;
	}

	/**
	 * Rows come back highest _id first, so the most recently added report is at index 0. An empty
	 * table gives an empty list.
	 */
	public ArrayList<StatusReportType> getReports(SQLiteDatabase database) {
		String getAllStatement = "SELECT * FROM " + sTableName + " ORDER BY " + ROW_ID + " DESC";
		Cursor mCursor = database.rawQuery(getAllStatement, null);
		ArrayList<StatusReportType> mStatusList = new ArrayList<StatusReportType>();
		if (mCursor != null) {
			if (mCursor.moveToFirst()) {
				do {
					StatusReportType report = new StatusReportType();
					report.setTicketId(mCursor.getString(mCursor.getColumnIndex(TICKET_ID)));
					report.setTicketUuid(mCursor.getString(mCursor.getColumnIndex(TICKET_GUID_ID)));
					report.setStatusType(mCursor.getInt(mCursor.getColumnIndex(STATUS_REPORT_TYPE)));
					report.setServerLocalTime(mCursor.getLong(mCursor.getColumnIndex(STATUS_REPORT_TIME)));
					mStatusList.add(report);
				} while (mCursor.moveToNext());
			}
			mCursor.close();
		}
		return mStatusList;
	}

	public void removeAllReports(SQLiteDatabase database) {
		// The where clause "1" is true for each row, so the whole table is emptied.
		String where = "1";
		database.delete(sTableName, where, null);
	}
}
