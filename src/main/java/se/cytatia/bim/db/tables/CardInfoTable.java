/*
 * Stores saved payment cards in an SQLCipher table, one row per card, keyed by an autoincrement id
 * and matched by pan hash on delete and activation. Each method takes the open database from the
 * caller and runs one statement against card_info_table, which is created from the statement
 * returned by getCreationStatement. addCard writes a row, and getAllCards and getActiveCard read
 * rows newest first. setActiveCard clears the selected flag on every row and then sets it on the
 * rows matching one pan hash, so afterwards only rows with that hash can be selected.
 */
package se.cytatia.bim.db.tables;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

import se.cytatia.bim.domain.model.CreditCardInfo;

public class CardInfoTable extends Table {

	private final static String TAG = CardInfoTable.class.getSimpleName();
	private final static boolean DEBUG = false;

	private static final String ROW_ID = "_id";

	private static final String PAN_HASH = "pan_hash";

	private static final String MASKED_CREDIT_CARD_NR = "masked_credit_card_nr";

	private static final String CREDIT_CARD_TYPE = "credit_card_type";
	private static final String CREDIT_CARD_VALID_DATE = "credit_card_valid_date";

	private static final String PAN_HASH_CREATED_DATE = "pan_hash_created_date";


	private static final String CREDIT_CARD_SELECTED = "credit_card_selected";


	private static final String CREDIT_CARD_NAME = "credit_card_name";

	/**
	 * All columns are TEXT except the selected flag, which is an INTEGER 1 or 0. The _id
	 * autoincrements, so a higher id means a later insert, and the DESC ordering in the readers
	 * relies on that.
	 */
	private static final String DATABASE_CREATE_CARD_INFO_TABLE = "CREATE TABLE IF NOT EXISTS card_info_table (" + ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + PAN_HASH + " TEXT," + MASKED_CREDIT_CARD_NR + " TEXT," + CREDIT_CARD_TYPE + " TEXT," + CREDIT_CARD_VALID_DATE + " TEXT," + PAN_HASH_CREATED_DATE + " TEXT," + CREDIT_CARD_SELECTED + " INTEGER, " + CREDIT_CARD_NAME + " TEXT" + ");";


	private static final String sTableName = "card_info_table";

	@Override
	public void upgrade(int oldVersion, SQLiteDatabase db) {
	}

	@Override
	protected String getTableName() {
		return sTableName;
	}

	@Override
	public String getCreationStatement() {
		return DATABASE_CREATE_CARD_INFO_TABLE;
	}

	/**
	 * Inserts one row from the card's fields, mapping isActive to 1 or 0, and silently ignores a
	 * null card. Nothing here clears the flag on other rows, so adding an active card can leave
	 * more than one row selected until setActiveCard is called.
	 */
	public void addCard(CreditCardInfo inCard, SQLiteDatabase database) {
		if (inCard != null) {
			ContentValues contentValues = new ContentValues();
			contentValues.put(PAN_HASH, inCard.getPanHash());
			contentValues.put(MASKED_CREDIT_CARD_NR, inCard.getCreditCardMaskedNumber());
			contentValues.put(CREDIT_CARD_TYPE, inCard.getCreditCardType());
			contentValues.put(CREDIT_CARD_VALID_DATE, inCard.getCreditCardValidDate());
			contentValues.put(PAN_HASH_CREATED_DATE, inCard.getPanHashCreateDate());
			contentValues.put(CREDIT_CARD_SELECTED, inCard.isActive() ? 1 : 0);
			contentValues.put(CREDIT_CARD_NAME, inCard.getName());
			database.insert(sTableName, null, contentValues);
		}
	}

	/**
	 * Scans rows from the highest _id down and rebuilds a CreditCardInfo for each row whose flag
	 * is above zero. With rows 5 and 3 both selected, row 5 is built first and then overwritten,
	 * so row 3, the oldest, is returned. Returns null on an empty table or when no row is
	 * selected.
	 */
	public CreditCardInfo getActiveCard(SQLiteDatabase database) {
		String getAllStatement = "SELECT * FROM " + sTableName + " ORDER BY " + ROW_ID + " DESC";
		Cursor mCursor = database.rawQuery(getAllStatement, null);
		CreditCardInfo card = null;
		if (mCursor != null) {
			if (mCursor.moveToFirst()) {
				do {
					// Walks all rows; the last active row visited is returned
					int active = mCursor.getInt(mCursor.getColumnIndex(CREDIT_CARD_SELECTED));
					boolean isActive = active > 0;
					if (isActive) {
						card = new CreditCardInfo();
						card.setPanHash(mCursor.getString(mCursor.getColumnIndex(PAN_HASH)));
						card.setCreditCardMaskedNumber(mCursor.getString(mCursor.getColumnIndex(MASKED_CREDIT_CARD_NR)));
						card.setCreditCardType(mCursor.getString(mCursor.getColumnIndex(CREDIT_CARD_TYPE)));
						card.setCreditCardValidDate(mCursor.getString(mCursor.getColumnIndex(CREDIT_CARD_VALID_DATE)));
						card.setPanHashCreateDate(mCursor.getString(mCursor.getColumnIndex(PAN_HASH_CREATED_DATE)));
						card.setActive(isActive);
						card.setName(mCursor.getString(mCursor.getColumnIndex(CREDIT_CARD_NAME)));
					}
				} while (mCursor.moveToNext());
			}
			mCursor.close();
		}
		return card;

	}

	/**
	 * Returns one CreditCardInfo per row, newest _id first, reading any nonzero flag as active. An
	 * empty table yields an empty list rather than null.
	 */
	public ArrayList<CreditCardInfo> getAllCards(SQLiteDatabase database) {
		String getAllStatement = "SELECT * FROM " + sTableName + " ORDER BY " + ROW_ID + " DESC";
		Cursor mCursor = database.rawQuery(getAllStatement, null);
		ArrayList<CreditCardInfo> mCreditCards = new ArrayList<CreditCardInfo>();
		if (mCursor != null) {
			if (mCursor.moveToFirst()) {
				do {
					CreditCardInfo card = new CreditCardInfo();
					card.setPanHash(mCursor.getString(mCursor.getColumnIndex(PAN_HASH)));
					card.setCreditCardMaskedNumber(mCursor.getString(mCursor.getColumnIndex(MASKED_CREDIT_CARD_NR)));
					card.setCreditCardType(mCursor.getString(mCursor.getColumnIndex(CREDIT_CARD_TYPE)));
					card.setCreditCardValidDate(mCursor.getString(mCursor.getColumnIndex(CREDIT_CARD_VALID_DATE)));
					card.setPanHashCreateDate(mCursor.getString(mCursor.getColumnIndex(PAN_HASH_CREATED_DATE)));
					int active = mCursor.getInt(mCursor.getColumnIndex(CREDIT_CARD_SELECTED));
					card.setActive(active > 0);
					card.setName(mCursor.getString(mCursor.getColumnIndex(CREDIT_CARD_NAME)));
					mCreditCards.add(card);
				} while (mCursor.moveToNext());
			}
			mCursor.close();
		}
		return mCreditCards;
	}

	public void removeAllCards(SQLiteDatabase database) {
		// A where clause of "1" is true for each row, so the whole table is emptied.
		String where = "1";
		database.delete(sTableName, where, null);
	}

	public void removeCard(String inPanHash, SQLiteDatabase database) {
		// Deletes every row whose pan hash equals the argument, which is bound as a parameter; if
		// no row matches, nothing is deleted.
		database.delete(sTableName, PAN_HASH + "=?", new String[] { inPanHash });
	}

	/**
	 * The card must be non-null, because getPanHash is called on it before any check. The
	 * clear-then-set order lets one call move the selection: with A selected and B not, passing B
	 * as active leaves only B selected. Passing a card with a null hash or with isActive false
	 * leaves no row selected.
	 */
	public void setActiveCard(CreditCardInfo inCard, SQLiteDatabase database) {
		// First make all cards un-active
		ContentValues activeDeselect = new ContentValues();
		activeDeselect.put(CREDIT_CARD_SELECTED, 0);
		database.update(sTableName, activeDeselect, null, null);
		if (inCard.getPanHash() != null) {
			// Then store the given card's active state
			ContentValues activeSelectedCard = new ContentValues();
			activeSelectedCard.put(CREDIT_CARD_SELECTED, inCard.isActive() ? 1 : 0);
			database.update(sTableName, activeSelectedCard, PAN_HASH + "=?", new String[] { inCard.getPanHash() });
		}

	}
}
