/*
 * Keeps ticket patterns in an in-memory list backed by the database, loaded lazily on first use
 * and sorted by pattern id. Public methods are synchronized on the instance, while every database
 * read or delete also takes mDatabaseAccessLock, because removals run on another thread through
 * ThreadedRunnableDispatcher. Changes land in the cache first; removePattern writes through to the
 * database later, while addToCache and flushTemplatesCache touch memory only.
 */
package se.cytatia.bim.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import se.cytatia.bim.domain.model.TicketPattern;

/**
 * 
 * This class is used to abstract the access to the local db to consolidate the
 * access pattern used by Activities and others which simply need data, not know
 * where its stored. Ticket patterns are kept in a cache.
 * 
 * 
 */

public class TicketPatternStorage
{
    private static final String TAG = TicketPatternStorage.class.getSimpleName();

    private DatabaseAdapter mDatabaseAdapter;

    private ThreadedRunnableDispatcher mThreadedRunnableDispatcher;

    /**
     * Starts true so the first access loads from the database; nothing in this class sets it back
     * to true once cleared.
     */
    private boolean mCacheIsDirty = true;

    private ReentrantLock mDatabaseAccessLock = new ReentrantLock();

    private List<TicketPattern> mAllPatternsCache;

    private static final boolean DEBUG = false;

    public TicketPatternStorage(DatabaseAdapter databaseAdapter, ThreadedRunnableDispatcher threadedRunnableDispatcher)
    {
        mDatabaseAdapter = databaseAdapter;
        mThreadedRunnableDispatcher = threadedRunnableDispatcher;
    }

    /**
     * Reloads the cache from the database, sorted by ascending pattern id.
     */
    private void updateCache()
    {
        mDatabaseAccessLock.lock();
        try
        {
            // The list returned here is sorted and appended to in place, so the adapter must hand
            // back a mutable list.
            mAllPatternsCache = mDatabaseAdapter.getTicketPatterns();
            Collections.sort(mAllPatternsCache, mAscendingEndValidTimeComparator);
            mCacheIsDirty = false;
        }
        finally
        {
            mDatabaseAccessLock.unlock();
        }
    }

    public synchronized void addToCache(List<TicketPattern> listOfPatterns)
    {
        if (mCacheIsDirty)
        {
            updateCache();
        }
        // Appended patterns are not sorted in; they stay in the order added, after the sorted
        // ones.
        mAllPatternsCache.addAll(listOfPatterns);
    }

    public synchronized void flushTemplatesCache()
    {
        if (mAllPatternsCache != null)
        {
            mAllPatternsCache.clear();
        }
        else
        {
            mAllPatternsCache = new ArrayList<TicketPattern>();
        }
        // Marked clean so the database is not read back; until addToCache runs, getters see an
        // empty list, for example getLastValidTemplateTime returns 0.
        mCacheIsDirty = false;
    }

    public synchronized long getLastValidTemplateTime()
    {
        if (mCacheIsDirty)
        {
            updateCache();
        }

        if (mAllPatternsCache != null && mAllPatternsCache.size() > 0)
        {
            // Uses the last element, which after a reload is the highest id; with ids 3, 5, 7 it
            // returns the end of pattern 7's valid time.
            TicketPattern pattern = mAllPatternsCache.get(mAllPatternsCache.size() - 1);

            return pattern.getValidTime().getEnd();
        }
        else
        {
            return 0;
        }
    }

    public synchronized List<TicketPattern> getTicketPatterns()
    {
        if (mCacheIsDirty)
        {
            updateCache();
        }

        // A new list, so callers can change it without touching the cache; the pattern objects
        // themselves are shared.
        return new ArrayList<TicketPattern>(mAllPatternsCache);
    }

    public synchronized void removePattern(final long patternId)
    {
        // keep cache in sync
        if (mCacheIsDirty)
        {
            updateCache();
        }
        for (int i = 0; i < mAllPatternsCache.size(); i++)
        {
            if (mAllPatternsCache.get(i).get_Id() == patternId)
            {
                // Only the first pattern with this id is removed, and the loop stops there.
                mAllPatternsCache.remove(i);
                break;
            }
        }

        // The cache is already updated, so readers stop seeing the pattern before the database
        // delete runs on the dispatcher.
        mThreadedRunnableDispatcher.dispatch(new Runnable() {

            @Override
            public void run()
            {
                mDatabaseAccessLock.lock();
                try
                {
                    mDatabaseAdapter.deleteTemplate(patternId);
                }
                finally
                {
                    mDatabaseAccessLock.unlock();
                }
            }
        });
    }

    private static final Comparator<TicketPattern> mAscendingEndValidTimeComparator = new Comparator<TicketPattern>() {
        @Override
        public int compare(TicketPattern pattern1, TicketPattern pattern2)
        {
            // Compares get_Id only, whatever the comparator's name says; ids 7, 3, 5 sort to 3, 5,
            // 7.
            if (pattern1.get_Id() < pattern2.get_Id())
            {
                return -1;
            }
            else if (pattern1.get_Id() > pattern2.get_Id())
            {
                return 1;
            }
            else
            {
                return 0;
            }
        }
    };
}
