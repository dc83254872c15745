/*
 * Stores the zone names of each ticket as separate rows, keyed by the ticket's row id in
 * TicketTable. setZonesForTicket writes one row per zone, getZonesForTicket reads them back in
 * insertion order, and deleteZonesForTicket removes them. TicketTable calls getZonesForTicket each
 * time it rebuilds a ticket.
 */
package se.cytatia.bim.db.tables;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class ZoneTable extends Table {
    private static final String sTableName = "ticket_zon_table";

    private static final boolean DEBUG = false;

    private static final String TAG = "ZoneTable";

    // Table columns
    private static final String ZONE_ROW_ID = "_id";

    /**
     * Despite its name, this column holds the TicketTable row id that owns the zone.
     */
    private static final String TICKET_ROW_ID = "ticket_zone_id";

    private static final String TICKET_ZONE_NAME = "ticket_zone";

    private static final String DATABASE_CREATE_TICKET_ZONE_TABLE = "CREATE TABLE " + sTableName
            + " (" + ZONE_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + TICKET_ROW_ID
            + " INTEGER, " + TICKET_ZONE_NAME + " TEXT);";

    @Override
    public void upgrade(int oldVersion, SQLiteDatabase db) {
        // No upgrades needed.
    }

    @Override
    public String getCreationStatement() {
        return DATABASE_CREATE_TICKET_ZONE_TABLE;
    }

    /**
     * Runs the creation statement directly on the given database.
     */
    @Override
    public void create(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE_TICKET_ZONE_TABLE);
    }

    @Override
    protected String getTableName() {
        return sTableName;
    }

    public void deleteZonesForTicket(long ticketRowId, SQLiteDatabase database) {
        database.delete(sTableName, TICKET_ROW_ID + "=?", new String[] {
                String.valueOf(ticketRowId)
        });
    }

    // Returns the zones for the specified ticket
    public List<String> getZonesForTicket(int ticketRowId, SQLiteDatabase database) {
        final List<String> zones = new ArrayList<String>();

        final Cursor cursor = database.rawQuery("SELECT * FROM " + sTableName + " WHERE "
                + TICKET_ROW_ID + "=" + ticketRowId + " ORDER BY " + ZONE_ROW_ID + " ASC", null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    zones.add(cursor.getString(cursor.getColumnIndex(TICKET_ZONE_NAME)));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return zones;
    }

    // Adds the zones for the specified ticket
    public void setZonesForTicket(long ticketRowId, ArrayList<String> zones,
            SQLiteDatabase database) {
        final ContentValues values = new ContentValues();
        for (String zone: zones) {
            // The same ContentValues is reused, and both keys are overwritten on each pass, so no
            // value carries over from the previous zone.
            values.put(TICKET_ROW_ID, ticketRowId);
            values.put(TICKET_ZONE_NAME, zone);
            database.insert(sTableName, null, values);
        }
    }

}
