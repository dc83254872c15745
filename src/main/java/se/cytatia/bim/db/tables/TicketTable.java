/*
 * Maps Ticket objects to rows of an encrypted SQLite table and back, and hands each ticket's zone
 * list to ZoneTable under the ticket's row id. addTicket flattens a ticket into column values, and
 * the read methods run a query, walk its cursor and rebuild each row through getTicketFromCursor,
 * which also loads the zones for that row. upgrade adds the later columns to older databases step
 * by step. Ticket status is stored as the ordinal of Ticket.TicketStatus, and the minimum validity
 * is stored in milliseconds but handled in minutes by Ticket.
 */
package se.cytatia.bim.db.tables;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

import se.cytatia.bim.db.DatabaseHelper;
import se.cytatia.bim.domain.model.Ticket;

public class TicketTable extends Table {

    private static final boolean DEBUG = false;

    private static final String TAG = "TicketTable";

    private static final String sTableName = "ticket_table";

    // Table columns
    private static final String TICKET_ROW_ID = "_id";

    private static final String FROM_NAME = "from_name";

    private static final String TO_NAME = "to_name";

    private static final String TICKET_ID = "ticket_id";

    private static final String TICKET_GUID_ID = "ticket_guid_id";

    private static final String CREATION_TIME_STAMP = "creation_time_stamp";

    private static final String ACTIVATION_TIME_STAMP = "activation_time_stamp";

    private static final String ACTIVATION_END_TIME_STAMP = "activation_end_time_stamp";

    private static final String ACTIVATION_MIN_VALID_TIME = "activation_valid_time_stamp";

    private static final String EXPLICIT_VALID_TIME_END = "explicit_valid_time_end";

    private static final String TICKET_PRICE = "ticket_price";

    private static final String TICKET_TYPE = "ticket_type";

    private static final String TICKET_TYPE_ICON_ID = "ticket_type_icon_id";

    private static final String TICKET_STATUS = "ticket_status";

    private static final String AZTEC_IMAGE = "aztec_image";

    private static final String AZTEC_VALIDITY_END_TIME = "aztec_validity_end_time";

    private static final String TICKET_IS_GIFT = "ticket_is_gift";

    private static final String TICKET_FROM_BIG_ZONE = "ticket_from_big_zone";

    private static final String TICKET_TO_BIG_ZONE = "ticket_to_big_zone";

    private static final String TICKET_IS_FERRY = "ticket_is_ferry";

    /**
     * Converts the minute-based minimum validity to milliseconds on write and back on read: 60 ×
     * 1000 = 60000 ms per minute.
     */
    private static final long MINUTES_TO_MILLIS_FACTOR = 60L * 1000L;

    /**
     * All data stored about the tickets in the database
     */
    private static final String DATABASE_CREATE_TICKET_TABLE = "CREATE TABLE " + sTableName + " ("
            + TICKET_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + FROM_NAME + " TEXT, "
            + TO_NAME + " TEXT, " + TICKET_ID + " TEXT, " + TICKET_GUID_ID + " TEXT, "
            + CREATION_TIME_STAMP + " INTEGER, " + ACTIVATION_TIME_STAMP + " INTEGER, "
            + ACTIVATION_END_TIME_STAMP + " INTEGER, " + ACTIVATION_MIN_VALID_TIME + " INTEGER, "
            + EXPLICIT_VALID_TIME_END + " INTEGER, " + TICKET_PRICE + " TEXT," + TICKET_TYPE
            + " TEXT, " + TICKET_TYPE_ICON_ID + " INTEGER, " + TICKET_STATUS + " INTEGER, "
            + AZTEC_IMAGE + " BLOB, " + AZTEC_VALIDITY_END_TIME + " INTEGER, " + TICKET_IS_GIFT
            + " INTEGER, " + TICKET_FROM_BIG_ZONE + " TEXT, " + TICKET_TO_BIG_ZONE + " TEXT, "
            + TICKET_IS_FERRY + " INTEGER);";

    @Override
    public String getCreationStatement() {
        return DATABASE_CREATE_TICKET_TABLE;
    }

    @Override
    protected String getTableName() {
        return sTableName;
    }

    /**
     * Sort choices for getTicketsByStatus; each builds a complete clause starting with "ORDER BY "
     * so it can be appended to a query after a space.
     */
    public enum SortOrder {
        DB_ROW_ASCENDING,
        DB_ROW_DESCENDING,
        ACTIVATION_TIME_DESCENDING;

        public String getOrderString() {
            String sqlstring = "ORDER BY ";

            switch (this) {
                case DB_ROW_ASCENDING:
                    sqlstring += TICKET_ROW_ID + " ASC";
                    break;
                case DB_ROW_DESCENDING:
                    sqlstring += TICKET_ROW_ID + " DESC";
                    break;
                case ACTIVATION_TIME_DESCENDING:
                    sqlstring += ACTIVATION_TIME_STAMP + " DESC";
                    break;
                // Falls back to ascending row order, the same clause as DB_ROW_ASCENDING.
                default:
                    sqlstring += TICKET_ROW_ID + " ASC";
            }

            return sqlstring;
        }
    }

    /**
     * The checks are independent rather than else-if, so an old database receives every later step
     * in order; for example, oldVersion equal to DB_VERSION_4 gets the version 4, 5 and 6 columns
     * but not the earlier two.
     */
    @Override
    public void upgrade(int oldVersion, SQLiteDatabase db) {
        if (oldVersion <= DatabaseHelper.DB_VERSION_1) {
            db.execSQL("ALTER TABLE " + sTableName + " ADD COLUMN " + CREATION_TIME_STAMP
                    + ";");
        }
        if (oldVersion <= DatabaseHelper.DB_VERSION_3) {
            db.execSQL("ALTER TABLE " + sTableName + " ADD COLUMN " + TICKET_TYPE_ICON_ID
                    + ";");
        }
        if (oldVersion <= DatabaseHelper.DB_VERSION_4) {
            db.execSQL("ALTER TABLE " + sTableName + " ADD COLUMN " + AZTEC_IMAGE + ";");
            db.execSQL("ALTER TABLE " + sTableName + " ADD COLUMN " + AZTEC_VALIDITY_END_TIME
                    + ";");
            // Rows that exist before this step get -1 in this column because of the NOT NULL
            // DEFAULT.
            db.execSQL("ALTER TABLE " + sTableName + " ADD COLUMN " + EXPLICIT_VALID_TIME_END
                    + " INTEGER NOT NULL DEFAULT -1;");
        }

        if (oldVersion <= DatabaseHelper.DB_VERSION_5) {
            // Rows that exist before this step read back as not a gift.
            db.execSQL("ALTER TABLE " + sTableName + " ADD COLUMN " + TICKET_IS_GIFT
                    + " INTEGER NOT NULL DEFAULT 0;");
        }

        if (oldVersion <= DatabaseHelper.DB_VERSION_6) {
            db.execSQL("ALTER TABLE " + sTableName + " ADD COLUMN " + TICKET_FROM_BIG_ZONE
                    + ";");
            db.execSQL("ALTER TABLE " + sTableName + " ADD COLUMN " + TICKET_TO_BIG_ZONE
                    + ";");
            // Rows that exist before this step read back as not ferry tickets, because
            // getTicketFromCursor treats only values above 0 as true.
            db.execSQL("ALTER TABLE " + sTableName + " ADD COLUMN " + TICKET_IS_FERRY
                    + " INTEGER NOT NULL DEFAULT 0;");
        }
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + sTableName);
    }

    /**
     * Cursors with information about all the tickets
     * 
     * @return tickets cursor
     */
    private Cursor getTicketsCursor(SQLiteDatabase database) {
        // Newest rows come first because row ids grow with each insert.
        Cursor tickets = database.rawQuery("SELECT * FROM " + sTableName + " ORDER BY "
                + TICKET_ROW_ID + " DESC", null);
        return tickets;
    }

    /**
     * Adds a ticket to the database
     * 
     * @param ticket
     *            The ticket to be inserted
     * @return rowId or -1 if failed
     */
    public long addTicket(Ticket ticket, SQLiteDatabase database) {
        // Stays 0 when ticket is null, so callers get 0 rather than a row id in that case;
        // otherwise it holds whatever insert returns.
        long rowId = 0;
        // Only add the ticket if the ticket object exists
        if (ticket != null) {
            ContentValues values = new ContentValues();
            values.put(FROM_NAME, ticket.getFrom());
            values.put(TO_NAME, ticket.getTo());
            values.put(TICKET_ID, ticket.getTicketId());
            values.put(TICKET_GUID_ID, ticket.getTicketGUID());
            values.put(CREATION_TIME_STAMP, ticket.getTicketcreateDateTime());
            values.put(ACTIVATION_TIME_STAMP, ticket.getActivationTimeStampUtc());
            // New tickets always store 0 here, so getTicketFromCursor builds them with
            // setActivationTimeStampUtc rather than the old-format path.
            values.put(ACTIVATION_END_TIME_STAMP, 0);
            // Minutes become milliseconds, for example 90 minutes is stored as 90 × 60000 =
            // 5400000.
            values.put(ACTIVATION_MIN_VALID_TIME, ticket.getMinimumValidityDuration()
                    * MINUTES_TO_MILLIS_FACTOR);
            values.put(EXPLICIT_VALID_TIME_END, ticket.getExplicitValidityEndTime());
            values.put(TICKET_PRICE, ticket.getPrice());
            values.put(TICKET_TYPE, ticket.getType());
            values.put(TICKET_TYPE_ICON_ID, ticket.getTypeIconId());
            // Stored as the enum ordinal, so reordering Ticket.TicketStatus would change the
            // meaning of rows already saved.
            values.put(TICKET_STATUS, ticket.getStatus().ordinal());
            values.put(TICKET_FROM_BIG_ZONE, ticket.getFromBigZone());
            values.put(TICKET_TO_BIG_ZONE, ticket.getToBigZone());
            // Booleans are stored as 1 or 0; the read side treats any value above 0 as true.
            values.put(TICKET_IS_FERRY, ticket.getIsFerry() ? 1 : 0);

            // Zones are not written here; callers pass the returned row id to
            // ZoneTable.setZonesForTicket.
            rowId = database.insert(sTableName, null, values);
        }

        return rowId;
    }

    public void clear(SQLiteDatabase database) {
        // A where clause of "1" matches every row, so all tickets are deleted; zone rows in
        // ZoneTable are left in place.
        database.delete(sTableName, "1", null);
    }

    /**
     * Removes only the ticket row; zone rows stored under the same row id stay until
     * ZoneTable.deleteZonesForTicket is called with it.
     */
    public void deleteTicket(long rowId, SQLiteDatabase database) {
        database.delete(sTableName, TICKET_ROW_ID + "=?", new String[] {
                String.valueOf(rowId)
        });
    }

    /**
     * Deletes every row whose ticket id matches, so more than one row can be removed.
     */
    public void deleteTicketByTicketId(String ticketId, SQLiteDatabase database) {
        database.delete(sTableName, TICKET_ID + "=?", new String[] {
            ticketId
        });
    }

    /**
     * Extract ticket from cursor
     * 
     * @param cursor Cursor with ticket data on the current position
     * @return Ticket object
     */
    private Ticket getTicketFromCursor(Cursor cursor, ZoneTable zoneTable,
            SQLiteDatabase database) {
        Ticket.Builder builder = new Ticket.Builder();
        // The row id doubles as the key for the ticket's zones in ZoneTable.
        int dbTicketId = cursor.getInt(cursor.getColumnIndex(TICKET_ROW_ID));

        builder.setDbTicketId(dbTicketId);
        builder.setFrom(cursor.getString(cursor.getColumnIndex(FROM_NAME)));
        builder.setTo(cursor.getString(cursor.getColumnIndex(TO_NAME)));
        builder.setTicketId(cursor.getString(cursor.getColumnIndex(TICKET_ID)));
        builder.setTicketUUID(cursor.getString(cursor.getColumnIndex(TICKET_GUID_ID)));
        builder.setTicketCreateTime(cursor.getLong(cursor.getColumnIndex(CREATION_TIME_STAMP)));

        builder.setFromBigZone(cursor.getString(cursor.getColumnIndex(TICKET_FROM_BIG_ZONE)));
        builder.setToBigZone(cursor.getString(cursor.getColumnIndex(TICKET_TO_BIG_ZONE)));
        builder.setIsFerry(cursor.getInt(cursor.getColumnIndex(TICKET_IS_FERRY)) > 0);

        long activationTimeStamp = cursor.getLong(cursor.getColumnIndex(ACTIVATION_TIME_STAMP));
        long activationEndTimeStamp = cursor
                .getLong(cursor.getColumnIndex(ACTIVATION_END_TIME_STAMP));
        // Milliseconds back to minutes by integer division, so 5400000 becomes 90 and any part of
        // a minute is dropped.
        builder.setMinimumValidityDuration(cursor.getLong(cursor
                .getColumnIndex(ACTIVATION_MIN_VALID_TIME)) / MINUTES_TO_MILLIS_FACTOR);
        builder.setExplicitValidityEndTime(cursor.getInt(cursor
                .getColumnIndex(EXPLICIT_VALID_TIME_END)));
        builder.setPrice(cursor.getString(cursor.getColumnIndex(TICKET_PRICE)));
        builder.setTypeName(cursor.getString(cursor.getColumnIndex(TICKET_TYPE)));
        builder.setTypeIconId(cursor.getInt(cursor.getColumnIndex(TICKET_TYPE_ICON_ID)));
        int status = cursor.getInt(cursor.getColumnIndex(TICKET_STATUS));
        builder.setStatus(status);
        // A positive end stamp is passed, together with the start stamp, to the builder's old time
        // format unless the ticket is inactive. Every insert and every
        // setTicketStatusAndActivationTime call writes 0 here, so only rows holding a positive
        // value take this branch.
        if (activationEndTimeStamp > 0 && status != Ticket.TicketStatus.INACTIVE.ordinal()) {
            builder.setOldTimeFormatInfo(activationTimeStamp, activationEndTimeStamp);
        } else {
            builder.setActivationTimeStampUtc(activationTimeStamp);
        }

        // Zones come back in the order they were inserted, because ZoneTable sorts them by its own
        // row id.
        for (String zone: zoneTable.getZonesForTicket(dbTicketId, database)) {
            builder.addZone(zone);
        }

        return builder.build();
    }

    /**
     * All tickets available in the database
     * 
     * @return ticketList
     */
    public ArrayList<Ticket> getAllTickets(ZoneTable zoneTable, SQLiteDatabase database) {
        Cursor tickets = getTicketsCursor(database);
        ArrayList<Ticket> ticketsList = new ArrayList<Ticket>();

        if (tickets != null) {
            if (tickets.moveToFirst()) {
                do {
                    ticketsList.add(getTicketFromCursor(tickets, zoneTable, database));
                } while (tickets.moveToNext());
            }
            tickets.close();
        }
        return ticketsList;
    }

    /**
     * Get ticket from the UUID from the database. Only the one with
     * the newest row Id in DB.
     * 
     * @param ticketGuid Ticket UUID
     * @return Ticket object or null if not found
     */
    public Ticket getTicketByGuid(String ticketGuid, ZoneTable zoneTable, SQLiteDatabase database) {
        Ticket ticket = null;

        // Sorting by row id descending and reading only the first row picks the newest match when
        // several rows share a GUID.
        Cursor tickets = database.rawQuery("SELECT * FROM " + sTableName + " WHERE "
                + TICKET_GUID_ID + "=? ORDER BY " + TICKET_ROW_ID + " DESC", new String[] {
            ticketGuid
        });
        if (tickets != null) {
            if (tickets.moveToFirst()) {
                ticket = getTicketFromCursor(tickets, zoneTable, database);
            }
            tickets.close();
        }
        return ticket;
    }

    /**
     * Defaults to newest row first.
     */
    public ArrayList<Ticket> getTicketsByStatus(Ticket.TicketStatus status, ZoneTable zoneTable,
            SQLiteDatabase database) {
        return getTicketsByStatus(status, zoneTable, SortOrder.DB_ROW_DESCENDING, database);
    }

    public ArrayList<Ticket> getTicketsByStatus(Ticket.TicketStatus status, ZoneTable zoneTable,
            SortOrder order, SQLiteDatabase database) {
        // The status ordinal is a number built into the SQL, and the sort clause from SortOrder is
        // added after a space.
        Cursor validTicketsCur = database.rawQuery("SELECT * FROM " + sTableName + " WHERE "
                + TICKET_STATUS + "=" + status.ordinal() + " " + order.getOrderString(), null);
        ArrayList<Ticket> allTickets = new ArrayList<Ticket>();

        if (validTicketsCur != null) {
            if (validTicketsCur.moveToFirst()) {
                do {
                    allTickets.add(getTicketFromCursor(validTicketsCur, zoneTable, database));
                } while (validTicketsCur.moveToNext());
            }
            validTicketsCur.close();
        }

        return allTickets;
    }

    /**
     * The ticketId parameter is the database row id, not the ticket id column.
     */
    public void setTicketStatus(long ticketId, Ticket.TicketStatus status, SQLiteDatabase database) {
        String where = TICKET_ROW_ID + "=" + ticketId;
        ContentValues values = new ContentValues();
        values.put(TICKET_STATUS, status.ordinal());
        database.update(TicketTable.sTableName, values, where, null);
    }

    /*
     * Activation timeStamp in milliseconds to the activation reference time in UTC
     */
    public void setTicketStatusAndActivationTime(long ticketId, Ticket.TicketStatus status,
            long activationTimeStamp, SQLiteDatabase database) {
        // Resets the end stamp to 0 as well, so the next read of this row takes the
        // setActivationTimeStampUtc path instead of the old time format.
        String where = TICKET_ROW_ID + "=" + ticketId;
        ContentValues values = new ContentValues();
        values.put(TICKET_STATUS, status.ordinal());
        values.put(ACTIVATION_TIME_STAMP, activationTimeStamp);
        values.put(ACTIVATION_END_TIME_STAMP, 0);
        database.update(TicketTable.sTableName, values, where, null);
    }

}
