/*
 * Persists ticket animation patterns (two colors, a validity window and an animation direction) in
 * an SQLCipher table and rebuilds TicketPattern objects from it in insertion order. Single
 * patterns go through ContentValues in addPattern, while addPatterns binds many rows through one
 * reused InsertHelper. Color i of a pattern's list lands in column color(i+1), and only color1 and
 * color2 exist in the schema. Each method takes the open database from the caller.
 */
package se.cytatia.bim.db.tables;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.database.SQLiteDatabase;

import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.domain.model.ValidTime;
import se.cytatia.bim.util.AnalyticsTracker;

public class TicketPatternTable extends Table {
	private final static String TAG = TicketPatternTable.class.getSimpleName();
	private final static boolean DEBUG = false;

	private static final String PATTERN_ROW_ID = "_id";

	private static final String COLOR1 = "color1";
	private static final String COLOR2 = "color2";
	private static final String START_TIME = "start_time";
	private static final String END_TIME = "end_time";
	private static final String ANIMATION_DIRECTION = "animation_direction";

	/**
	 * Every column is INTEGER: the direction holds an enum ordinal, and the start and end times
	 * are read back as longs.
	 */
	private static final String DATABASE_CREATE_TEMPLATE_TABLE = "CREATE TABLE IF NOT EXISTS template_table (" + PATTERN_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + COLOR1 + " INTEGER," + COLOR2 + " INTEGER, " + START_TIME + " INTEGER, " + END_TIME + " INTEGER," + ANIMATION_DIRECTION + " INTEGER);";

	private static final String sTableName = "template_table";

	@Override
	public void upgrade(int oldVersion, SQLiteDatabase db) {
	}

	@Override
	protected String getTableName() {
		return sTableName;
	}

	@Override
	public String getCreationStatement() {
		return DATABASE_CREATE_TEMPLATE_TABLE;
	}

	/**
	 * Returns the new row id from insert, or 0 for a null pattern. The color list and valid time
	 * must be non-null, and only lists of up to two colors map to columns that this schema
	 * defines.
	 */
	public long addPattern(TicketPattern inPattern, SQLiteDatabase database) {
		long insert = 0;
		if (inPattern != null) {
			ArrayList<Integer> colorList = inPattern.getColorList();
			ContentValues contentValues = new ContentValues();
			// Colors go to the numbered columns color1, color2, ...
			for (int i = 0; i < colorList.size(); i++) {
				contentValues.put("color" + (i + 1), colorList.get(i));
			}
			// The enum's ordinal is stored, so reordering its constants changes the meaning of
			// rows already saved.
			contentValues.put(ANIMATION_DIRECTION, inPattern.getAnimationDirection().ordinal());
			ValidTime mValidTime = inPattern.getValidTime();
			contentValues.put(START_TIME, mValidTime.getStart());
			contentValues.put(END_TIME, mValidTime.getEnd());
			insert = database.insert(sTableName, null, contentValues);
		}
		return insert;
	}

	/**
	 * Does nothing for a null or empty list. For each pattern it calls prepareForInsert, binds the
	 * values and calls execute, in that order, and it closes the helper in finally even after a
	 * failure. An exception ends the loop at the failing pattern, is reported to AnalyticsTracker
	 * and is not rethrown.
	 */
	public void addPatterns(List<TicketPattern> inPatterns, SQLiteDatabase database) {
		if (inPatterns != null && inPatterns.size() != 0) {
			DatabaseUtils.InsertHelper inserter = new DatabaseUtils.InsertHelper(database, sTableName);
			try {
				for (TicketPattern pattern : inPatterns) {
					inserter.prepareForInsert();
					ArrayList<Integer> colorList = pattern.getColorList();
					for (int i = 0; i < colorList.size(); i++) {
						// getColumnIndex looks up the position of the numbered column name. The
						// color is unboxed, so a null entry in the list throws and ends the batch.
						inserter.bind(inserter.getColumnIndex("color" + (i + 1)), colorList.get(i).intValue());
					}
					inserter.bind(inserter.getColumnIndex(ANIMATION_DIRECTION), pattern.getAnimationDirection().ordinal());
					ValidTime mValidTime = pattern.getValidTime();
					inserter.bind(inserter.getColumnIndex(START_TIME), mValidTime.getStart());
					inserter.bind(inserter.getColumnIndex(END_TIME), mValidTime.getEnd());
					inserter.execute();
				}
			} catch (Exception exp) {
				AnalyticsTracker.getInstance().reportException(exp);
			} finally {
				inserter.close();
			}
		}
	}

	/**
	 * Reads rows by ascending _id, which is insertion order, and builds a two-element color list
	 * from color1 and color2 for every row.
	 */
	public List<TicketPattern> getPatterns(SQLiteDatabase database) {
		String getAllStatement = "SELECT * FROM " + sTableName + " ORDER BY " + PATTERN_ROW_ID + " ASC";
		Cursor mCursor = database.rawQuery(getAllStatement, null);
		ArrayList<TicketPattern> mTicketPatterns = new ArrayList<TicketPattern>();
		if (mCursor != null) {
			if (mCursor.moveToFirst()) {
				do {
					TicketPattern pattern = new TicketPattern();
					ArrayList<Integer> colorList = new ArrayList<Integer>();
					int[] color = { mCursor.getInt(mCursor.getColumnIndex(COLOR1)), mCursor.getInt(mCursor.getColumnIndex(COLOR2)) };
					colorList.add(color[0]);
					colorList.add(color[1]);

					pattern.set_Id(mCursor.getInt(mCursor.getColumnIndex(PATTERN_ROW_ID)));
					pattern.setColorList(colorList);
					// The stored ordinal is passed as a plain int, and TicketPattern turns it back
					// into a direction.
					pattern.setAnimationDirection(mCursor.getInt(mCursor.getColumnIndex(ANIMATION_DIRECTION)));
					long start_time = mCursor.getLong(mCursor.getColumnIndex(START_TIME));
					long end_time = mCursor.getLong(mCursor.getColumnIndex(END_TIME));
					ValidTime mValidTime = new ValidTime(start_time, end_time);
					pattern.setValidTime(mValidTime);
					mTicketPatterns.add(pattern);
				} while (mCursor.moveToNext());
			}
			mCursor.close();
		}
		return mTicketPatterns;
	}

	public void removeAllPatterns(SQLiteDatabase database) {
		String where = "1";
		database.delete(sTableName, where, null);
	}

	/**
	 * Deletes the row whose _id equals inId, the value that getPatterns stores through set_Id.
	 */
	public void removePattern(long inId, SQLiteDatabase database) {
		database.delete(sTableName, PATTERN_ROW_ID + "=?", new String[] { String.valueOf(inId) });
	}

}
