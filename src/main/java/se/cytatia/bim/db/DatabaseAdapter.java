/*
 * Process-wide access point to an SQLCipher-encrypted ticket database: one shared adapter holds a
 * single database handle and forwards each insert, query, update and delete to one of six table
 * objects, passing that handle along. getInstance loads the native SQLCipher libraries, builds the
 * adapter once with the application context and reopens the handle whenever it is missing or
 * closed. Calls that change tickets notify TicketsChangedListener objects held in a static list of
 * weak references. Transactions are left to the caller through beginTransaction,
 * setTransactionSuccessful and endTransaction.
 */
package se.cytatia.bim.db;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import se.cytatia.bim.db.tables.CardInfoTable;
import se.cytatia.bim.db.tables.Table;
import se.cytatia.bim.db.tables.TicketFetchReportTable;
import se.cytatia.bim.db.tables.TicketPatternTable;
import se.cytatia.bim.db.tables.TicketStatusReportTable;
import se.cytatia.bim.db.tables.TicketTable;
import se.cytatia.bim.db.tables.ZoneTable;
import se.cytatia.bim.domain.model.CreditCardInfo;
import se.cytatia.bim.domain.model.StatusReportType;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.domain.model.TicketPattern;

public class DatabaseAdapter
{
    private static final String TAG = DatabaseAdapter.class.getSimpleName();

    /**
     * Also used by DatabaseHelper to locate the file for migration, and by deleteDatabase;
     * renaming it leaves an existing file behind under the old name.
     */
    public static final String DATABASE_NAME = "bim_ticket";
    
    /**
     * Null until open(); instance methods use it as is and never reopen it, so after close() or
     * deleteDatabase() only the next getInstance call restores a usable handle.
     */
    private SQLiteDatabase db;

    private final Context context;

    private TicketTable mTicketTable;

    private ZoneTable mZoneTable;

    private TicketPatternTable mTicketPatternTable;

    private CardInfoTable mCardInfoTable;

    private TicketStatusReportTable mTicketStatusReportTable;
    
    private TicketFetchReportTable mTicketFetchReportTable;
    
    private DatabaseHelper dbHelper;

    private static DatabaseAdapter mInstance = null;

    /**
     * Weak references let a listener be garbage collected without unregistering; entries whose
     * referent is gone are pruned lazily on register and notify.
     */
    private static List<WeakReference<TicketsChangedListener>> mTicketsChangedListeners = new ArrayList<WeakReference<TicketsChangedListener>>();
    
    /**
     * Set only after a successful load, so a failed load is retried by the next call.
     */
    private static boolean sLibrariesLoaded = false;

    private final static boolean DEBUG = false;

    private DatabaseAdapter(Context context)
    {
        this.context = context;
        mTicketTable = new TicketTable();
        mZoneTable = new ZoneTable();
        mTicketPatternTable = new TicketPatternTable();
        mCardInfoTable = new CardInfoTable();
        mTicketStatusReportTable = new TicketStatusReportTable();
        mTicketFetchReportTable = new TicketFetchReportTable();

        // Order matters: DatabaseHelper creates and upgrades tables by walking this list in order.
        ArrayList<Table> tableList = new ArrayList<Table>();
        tableList.add(mTicketTable);
        tableList.add(mZoneTable);
        tableList.add(mTicketPatternTable);
        tableList.add(mCardInfoTable);
        tableList.add(mTicketStatusReportTable);
        tableList.add(mTicketFetchReportTable);
        
        // The helper is also a singleton and keeps the table list from its first creation; lists
        // passed on later calls are ignored.
        dbHelper = DatabaseHelper.getInstance(context, DATABASE_NAME, tableList);
    }

    public static DatabaseAdapter getInstance(Context context)
    {
        // Called on every getInstance and returns at once after the first success; its result is
        // ignored here, so getInstance goes on to open the database even if loading failed.
        loadLibs(context);
        
        if (mInstance == null)
        {
            // Holding the application context keeps the singleton from holding on to a
            // shorter-lived caller context.
            mInstance = new DatabaseAdapter(context.getApplicationContext());
        }

        if (mInstance.db == null || !mInstance.db.isOpen())
        {
            mInstance.open();
        }

        return mInstance;
    }
    
    public static boolean loadLibs(Context context)
    {
        if (sLibrariesLoaded)
        {
            return true;
        }
        
        try
        {
            SQLiteDatabase.loadLibs(context);
            
            sLibrariesLoaded = true;
            
            return true;
        }
        catch (Throwable e)
        {
            // Catching Throwable also traps UnsatisfiedLinkError when the native library cannot be
            // loaded.
            return false;
        }
    }

    private static void notifyTicketsChanged()
    {
        if (mTicketsChangedListeners != null && mTicketsChangedListeners.size() > 0)
        {
            // This flag only records that a collected reference was seen; removal waits until
            // after the loop, because removing from the list while iterating it would throw
            // ConcurrentModificationException.
            boolean removedAtLeastOneListener = false;
            
            for (WeakReference<TicketsChangedListener> ref : mTicketsChangedListeners)
            {
                TicketsChangedListener listener = ref.get();
                
                if (listener != null)
                {
                    // Listeners run synchronously on the calling thread and must not register or
                    // unregister from here, since that would change the list mid-iteration.
                    listener.onTicketsChanged();
                }
                else
                {
                    removedAtLeastOneListener = true;
                }
            }

            if (removedAtLeastOneListener)
            {
                removeDeadListeners();
            }
        }
    }

    private void open()
    {
        // getWritableDatabase runs DatabaseHelper.onCreate or onUpgrade as needed; this passphrase
        // must equal the one in DatabaseHelper.migrateDatabase or the migrated file cannot be
        // opened.
        db = dbHelper.getWritableDatabase("DATABASE_KEY_PLACEHOLDER");
    }

    public static void registerTicketsChangedListener(TicketsChangedListener listener)
    {
        // Duplicates are judged by identity, so registering the same object twice keeps a single
        // entry.
        if (mTicketsChangedListeners != null && !isRegistered(listener))
        {
            mTicketsChangedListeners.add(new WeakReference<TicketsChangedListener>(listener));
        }

        removeDeadListeners();
    }

    private static boolean isRegistered(TicketsChangedListener listener)
    {
        for (WeakReference<TicketsChangedListener> ref : mTicketsChangedListeners)
        {
            if (ref.get() == listener)
            {
                return true;
            }
        }
        return false;
    }

    private static void removeDeadListeners()
    {
        if (mTicketsChangedListeners != null && mTicketsChangedListeners.size() > 0)
        {
            // Dead references are gathered first and removed in one removeAll call, so the list is
            // not modified while being iterated.
            List<WeakReference<TicketsChangedListener>> listenerToRemove = new ArrayList<WeakReference<TicketsChangedListener>>();

            for (WeakReference<TicketsChangedListener> ref : mTicketsChangedListeners)
            {
                if (ref.get() == null)
                {
                    listenerToRemove.add(ref);
                }
            }

            if (listenerToRemove.size() > 0)
            {
                mTicketsChangedListeners.removeAll(listenerToRemove);
            }
        }
    }

    public static void unregisterTicketsChangedListener(TicketsChangedListener listener)
    {
        if (mTicketsChangedListeners != null && mTicketsChangedListeners.size() > 0)
        {
            WeakReference<TicketsChangedListener> matchingRef = null;
            
            for (WeakReference<TicketsChangedListener> ref : mTicketsChangedListeners)
            {
                // At most one entry can match because registration skips duplicates; dead entries
                // are left for the next register or notify to prune.
                if (ref.get() == listener)
                {
                    matchingRef = ref;
                    break;
                }
            }

            if (matchingRef != null)
            {
                mTicketsChangedListeners.remove(matchingRef);
                // TODO remove 'dead'

            }
        }
    }

    /*--------------------------------------------------------Insert-------------------------------------------------**/

    public long addFetchedTicketStatus(String receiptId)
    {
        return mTicketFetchReportTable.addReport(receiptId, db);
    }
    
    public void addPanHash(CreditCardInfo info)
    {
        mCardInfoTable.addCard(info, db);
    }

    public long addStatus(StatusReportType status)
    {
        return mTicketStatusReportTable.addReport(status, db);
    }

    public long addTicket(Ticket ticket)
    {
        // The ticket row goes in first because its returned id is the key under which the zone
        // rows are stored.
        long ticketId = mTicketTable.addTicket(ticket, db);

        ArrayList<String> ticketZones = ticket.getZoneList();
        mZoneTable.setZonesForTicket(ticketId, ticketZones, db);

        // Listeners fire only after both the ticket and its zones are written, so a listener that
        // reads tickets sees the zones too.
        DatabaseAdapter.notifyTicketsChanged();

        return ticketId;
    }

    public void beginTransaction()
    {
        // Pair with setTransactionSuccessful and endTransaction; endTransaction without
        // setTransactionSuccessful rolls back everything since beginTransaction.
        db.beginTransaction();
    }

    public void bulkInsertTicketTemplate(List<TicketPattern> ticketPatterns)
    {
        mTicketPatternTable.addPatterns(ticketPatterns, db);
    }

    public void close()
    {
        db.close();
    }

    /*-------------------------------------------------------Delete-------------------------------------------------**/

    public void deleteAllCreditCardInfoTable()
    {
        mCardInfoTable.removeAllCards(db);
    }
    
    public void deleteAllRowsFetchedTicketTable()
    {
        mTicketFetchReportTable.removeAllReports(db);
    }
    
    public void deleteAllRowsStatusRepportTable()
    {
        mTicketStatusReportTable.removeAllReports(db);
    }

    public void deleteAllRowsTicketTable()
    {
        mTicketTable.clear(db);

        DatabaseAdapter.notifyTicketsChanged();
    }

    public void deleteAllRowsTicketTemplateTable()
    {
        mTicketPatternTable.removeAllPatterns(db);
    }

    public void deleteDatabase()
    {
        if (db.isOpen())
        {
            // The handle is closed first so the file is not in use when deleted; the next
            // getInstance reopens, and onCreate builds empty tables in a new file.
            db.close();
        }

        context.deleteDatabase(DATABASE_NAME);
        DatabaseAdapter.notifyTicketsChanged();
    }

    public void deleteFetchedTicket(String reportId)
    {
        mTicketFetchReportTable.removeReport(reportId, db);
    }

    public void deletePanHash(String panhash)
    {
        mCardInfoTable.removeCard(panhash, db);
    }

    public void deleteTemplate(long id)
    {
        mTicketPatternTable.removePattern(id, db);
    }

    public void deleteTicket(long id)
    {
        mTicketTable.deleteTicket(id, db);
        // Zone rows are keyed by the same id as the ticket row, so both are removed together.
        mZoneTable.deleteZonesForTicket(id, db);

        DatabaseAdapter.notifyTicketsChanged();
    }

    public void deleteTicketByTicketId(String ticketId)
    {
        // Takes the string ticket id, not the long id, and passes no zone table, so only
        // TicketTable decides what is deleted.
        mTicketTable.deleteTicketByTicketId(ticketId, db);

        DatabaseAdapter.notifyTicketsChanged();
    }

    public void endTransaction()
    {
        db.endTransaction();
    }

    /*-------------------------------------------------------get-------------------------------------------------**/

    public CreditCardInfo getActiveCreditCardInfo()
    {
        return mCardInfoTable.getActiveCard(db);
    }

    public ArrayList<Ticket> getActiveTicketsMostRecentlyActivatedFirst()
    {
        // Passing the zone table lets each returned ticket carry its zones; newest activation
        // comes first.
        ArrayList<Ticket> tickets = mTicketTable.getTicketsByStatus(Ticket.TicketStatus.ACTIVE, mZoneTable,
 TicketTable.SortOrder.ACTIVATION_TIME_DESCENDING, db);

        return tickets;
    }
    
    public ArrayList<String> getFetchedTickets()
    {
        return mTicketFetchReportTable.getReports(db);
    }

    public ArrayList<CreditCardInfo> getPanHash()
    {
        return mCardInfoTable.getAllCards(db);
    }

    public ArrayList<StatusReportType> getStatusRepports()
    {
        return mTicketStatusReportTable.getReports(db);
    }

    public Ticket getTicketByGuid(String guid)
    {
        return mTicketTable.getTicketByGuid(guid, mZoneTable, db);
    }

    public List<TicketPattern> getTicketPatterns()
    {
        return mTicketPatternTable.getPatterns(db);
    }

    public ArrayList<Ticket> getTickets()
    {
        return mTicketTable.getAllTickets(mZoneTable, db);
    }

    public ArrayList<Ticket> getTicketsByStatus(Ticket.TicketStatus status)
    {
        // No sort order is passed, so ordering is left to TicketTable.
        return mTicketTable.getTicketsByStatus(status, mZoneTable, db);
    }

    public ArrayList<Ticket> getTicketsSortByStatusOrderedByActivationTime(Ticket.TicketStatus status)
    {
        return mTicketTable.getTicketsByStatus(status, mZoneTable,
 TicketTable.SortOrder.ACTIVATION_TIME_DESCENDING, db);
    }

    /*--------------------------------------------------Updates-------------------------------------------------**/

    public void setActiveCreditCardInfo(CreditCardInfo card)
    {
        mCardInfoTable.setActiveCard(card, db);

    }

    public void setTransactionSuccessful()
    {
        db.setTransactionSuccessful();
    }

    /**
     * sets ticket status
     * 
     * @param ticketId
     * @param ticketStatus
     */
    public void uppdateTicketStatus(long ticketId, Ticket.TicketStatus ticketStatus)
    {
        mTicketTable.setTicketStatus(ticketId, ticketStatus, db);

        DatabaseAdapter.notifyTicketsChanged();
    }

    /**
     * sets ticket status and start valid time
     * 
     * @param ticketId
     * @param ticketStatus
     * @param startValidTime
     */
    public void uppdateTicketStatusWithStartEndValidTime(long ticketId, Ticket.TicketStatus ticketStatus, long startValidTime)
    {
        // Only a start time is passed; the table stores it together with the new status in one
        // call.
        mTicketTable.setTicketStatusAndActivationTime(ticketId, ticketStatus, startValidTime, db);

        DatabaseAdapter.notifyTicketsChanged();
    }

}
