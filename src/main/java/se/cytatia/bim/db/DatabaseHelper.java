/*
 * Singleton SQLCipher open helper at schema version 7 that creates and upgrades the schema by
 * handing the database to each Table object in list order. It also coordinates a one-time
 * migration of an existing database file to the newer SQLCipher format: shouldDatabaseBeMigrated
 * decides, migrateDatabase does the work, and both run under one lock that
 * waitForMigrationToFinish blocks on. A preference records completion, and the static flags tell
 * getInstance and isCurrentlyMigratingDatabase where that process stands.
 */
package se.cytatia.bim.db;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

import se.cytatia.bim.db.tables.Table;
import se.cytatia.bim.db.tables.TicketTable;
import se.cytatia.bim.util.PrefUtil;

public class DatabaseHelper extends SQLiteOpenHelper
{

    public static final int DB_VERSION_1 = 1;

    public static final int DB_VERSION_2 = 2;

    public static final int DB_VERSION_3 = 3;

    public static final int DB_VERSION_4 = 4;

    public static final int DB_VERSION_5 = 5;

    public static final int DB_VERSION_6 = 6;

    /**
     * Passed to the superclass as the current version; raising it makes SQLiteOpenHelper call
     * onUpgrade with the stored version.
     */
    public static final int DB_VERSION_7 = 7;
    private static final String TAG = DatabaseHelper.class.getSimpleName();

    private static DatabaseHelper mInstance = null;

    private final ArrayList<Table> mTableList;

    /**
     * True once a check finds nothing to migrate or a migration attempt ends.
     */
    public static AtomicBoolean sHasHandledMigration = new AtomicBoolean(false);

    public static AtomicBoolean sIsMigrating = new AtomicBoolean(false);

    private static ReentrantLock sMigrationLock = new ReentrantLock();

    private static boolean mHasReportedOneMigrationCheckError = false;

    private static final boolean DEBUG = false;

    private DatabaseHelper(Context context, String name, ArrayList<Table> tableList)
    {
        super(context, name, null, DB_VERSION_7);

        mTableList = tableList;
    }

    private static boolean databaseExists(Context inContext)
    {
        File databaseFile = inContext.getDatabasePath(DatabaseAdapter.DATABASE_NAME);
        return (databaseFile != null) && databaseFile.exists();
    }

    public static DatabaseHelper getInstance(Context context, String databaseName, ArrayList<Table> tableList)
    {
        // Reached when the helper is requested before the migration check has cleared or a
        // migration has finished; the flag limits the warning to once per process.
        if (!sHasHandledMigration.get() && !mHasReportedOneMigrationCheckError)
        {
            mHasReportedOneMigrationCheckError = true;
            Log.w("me", "v1c");
        }

        if (mInstance == null)
        {
            mInstance = new DatabaseHelper(context.getApplicationContext(), databaseName, tableList);
        }

        return mInstance;
    }

    public static boolean isCurrentlyMigratingDatabase()
    {
        return sIsMigrating.get();
    }

    public static void migrateDatabase(Context applicationContext)
    {
        sMigrationLock.lock();
        // Set once the lock is held; isCurrentlyMigratingDatabase reads it without locking.
        sIsMigrating.set(true);

        try
        {
            SQLiteDatabase.loadLibs(applicationContext);

            SQLiteDatabaseHook hook = new SQLiteDatabaseHook() {
                public void preKey(SQLiteDatabase db)
                {

                }

                public void postKey(SQLiteDatabase db)
                {
                    db.rawExecSQL("PRAGMA cipher_migrate;");
                }
            };

            File dbFile = applicationContext.getDatabasePath(DatabaseAdapter.DATABASE_NAME);
            final String dbPassword = "DATABASE_KEY_PLACEHOLDER";

            // Opening with the hook is what performs the migration; the handle is then closed
            // because nothing else is done with it.
            SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(dbFile, dbPassword, null, hook);
            database.close();

            // Reached only if opening and migration succeed; after an UnsatisfiedLinkError the
            // preference stays unset, so the next shouldDatabaseBeMigrated check asks for
            // migration again.
            PrefUtil.setHasMigratedToSqlCipher3(applicationContext, true);
        }
        catch (UnsatisfiedLinkError e)
        {

        }
        finally
        {
            sMigrationLock.unlock();
        }

        sIsMigrating.set(false);
        sHasHandledMigration.set(true);
    }

    public static boolean shouldDatabaseBeMigrated(Context applicationContext)
    {
        boolean shouldBeMigrated = false;

        sMigrationLock.lock();

        try
        {
            boolean dbExists = databaseExists(applicationContext);

            if (!dbExists)
            {
                // With no file yet, the database will be created fresh in the current format, so
                // there is nothing to convert and the preference is set now.
                PrefUtil.setHasMigratedToSqlCipher3(applicationContext, true);
            }
            else
            {
                if (!PrefUtil.getHasMigratedToSqlCipher3(applicationContext))
                {
                    shouldBeMigrated = true;
                }
            }
        }
        finally
        {
            sMigrationLock.unlock();
        }

        // Example: an existing file with the preference unset gives true here and leaves
        // sHasHandledMigration false until migrateDatabase ends.
        sHasHandledMigration.set(!shouldBeMigrated);

        return shouldBeMigrated;
    }

    public static void waitForMigrationToFinish()
    {
        // Locking then unlocking blocks until a running migration or check releases the lock and
        // returns at once if none holds it; being reentrant, it also returns at once on the
        // holding thread.
        sMigrationLock.lock();
        sMigrationLock.unlock();
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        Iterator<Table> iter = mTableList.iterator();
        while (iter.hasNext())
        {
            Table table = iter.next();
            table.create(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        if (oldVersion <= DB_VERSION_7)
        {
            Iterator<Table> iter = mTableList.iterator();
            while (iter.hasNext())
            {
                Table table = iter.next();
                // Each table receives the stored version and upgrades itself; from version 4, for
                // example, every table is handed 4 and decides which later changes to apply.
                table.upgrade(oldVersion, db);
            }
        }
        else
        {
            TicketTable.dropTable(db);
            onCreate(db);
        }
    }

}
