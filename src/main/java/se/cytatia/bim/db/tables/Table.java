package se.cytatia.bim.db.tables;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * One table of the ticket database: how it is created and upgraded.
 */
public abstract class Table {

	public abstract String getCreationStatement();

	protected abstract String getTableName();

	public abstract void upgrade(int oldVersion, SQLiteDatabase db);

	public void create(SQLiteDatabase db) {
		db.execSQL(getCreationStatement());
	}
}
