package se.cytatia.bim.timekeeping;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.TimeZone;

import se.cytatia.bim.R;
import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.service.TicketHandler;
import se.cytatia.bim.util.DateTimeUtil;
import se.cytatia.bim.util.PrefUtil;

/**
 * Responsible for keeping track of time.
 */
public class TimeKeeper implements ClockSyncScheduler.ClockSyncSchedulerListener {
    private static final String TAG = "TimeKeeper";
    private static final boolean DEBUG = BimConstants.DEBUG_TIME_KEEPING;
    private static final boolean DEBUG_VERBOSE = false && DEBUG;
    /**
     * Persisting the minimum allowed time is skipped until it has advanced more than this, 300,000
     * ms (5 min).
     */
    private static final long MIN_TIME_RESOLUTION = 1000 * 60 * 5;

    /**
     * Creates and returns a new instance of {@code TimeKeeper}.
     * 
     * @param timeZone The time zone to use.
     * @return A new {@code TimeKeeper} instance.
     */
    public static TimeKeeper create(Context context, TimeZone timeZone) {
        TimeKeeperValues values = new TimeKeeperValues(context.getApplicationContext());
        BootEventHandler bootEventHandler = new BootEventHandler();
        ClockCalculator clockCalculator = new ClockCalculator(timeZone);
        // The calculator starts from the last persisted offset, so times deduced before the first
        // sync use it.
        clockCalculator.updateVariables(values.getElapsedRealtimeDiffUtc());
        AppStartHandler appStartHandler = new AppStartHandler(values, clockCalculator);
        ClockSyncDispatcher dispatcher = new ClockSyncDispatcher(ServerCommunicator.getInstance(),
                PrefUtil.getApplicationAppidPref(context),
                PrefUtil.getApplicationGuidPref(context),
                values);

        NetworkStateChecker networkStateChecker = new NetworkStateChecker(
                context.getApplicationContext());

        ClockSyncRequestAlarmDelayer requestDelayer = new ClockSyncRequestAlarmDelayer(
                context.getApplicationContext());

        ClockSyncScheduler clockSyncScheduler = new ClockSyncScheduler(
                dispatcher,
                networkStateChecker,
                requestDelayer);

        sApplicationContext = context.getApplicationContext();


        TicketHandler ticketHandler = TicketHandler.getInstance(context);
        return new TimeKeeper(
                values,
                bootEventHandler,
                clockCalculator,
                clockSyncScheduler,
                appStartHandler,
                ticketHandler);
    }

    /**
     * Stores the current time values and marks the shutdown as handled.
     * 
     * @param context Context to use.
     */
    public static void onShutdown(Context context) {
        // Static, so it can run without a TimeKeeper instance.
        TimeKeeperValues.setValuesAtShutdown(
                context,
                System.currentTimeMillis(),
                SystemClock.elapsedRealtime(),
                true);
    }

    private ClockCalculator mClockCalculator;
    private ClockSyncScheduler mClockSyncScheduler;
    private TimeKeeperValues mTimeKeeperValues;
    private BootEventHandler mBootEventHandler;
    /**
     * Value last written to persistent storage; it starts at 0, so the first unforced update with
     * any realistic UTC time is persisted.
     */
    private long mLastStoredDeducedTime;
    /**
     * In-memory floor for deduced times; 0 means it has not been loaded yet.
     */
    private long mLastDeducedTime;
    private TicketHandler mTicketHandler;
    private AppStartHandler mAppStartHandler;

    private static Context sApplicationContext;

    TimeKeeper(TimeKeeperValues values, BootEventHandler bootEventHandler,
            ClockCalculator clockCalculator, ClockSyncScheduler clockSyncScheduler,
            AppStartHandler appStartHandler, TicketHandler ticketHandler) {
        mBootEventHandler = bootEventHandler;
        mClockCalculator = clockCalculator;
        mTimeKeeperValues = values;
        mClockSyncScheduler = clockSyncScheduler;
        mAppStartHandler = appStartHandler;
        mTicketHandler = ticketHandler;
    }

    private long getLastDeducedTime() {
        // Lazily loads the persisted minimum; if that is also 0 it is read again on each call.
        if (mLastDeducedTime == 0) {
            mLastDeducedTime = mTimeKeeperValues.getMinimumAllowedServerUtcTime();
        }
        return mLastDeducedTime;
    }

    private void maybeUpdateLastStoredTimes() {
        // Until the boot has been handled, the values stored before the reboot are left untouched.
        if (mAppStartHandler.hasHandledBoot()) {

            mTimeKeeperValues.setLastKnownElapsedRealtime(SystemClock.elapsedRealtime());
            mTimeKeeperValues.setLastKnownDeviceUtcTime(System.currentTimeMillis());
        }
        else if (DEBUG) {
            Log.d(TAG, "Not updating last known time values since boot hasn't been handled.");
        }
    }

    /**
     * Updates the earliest allowed UTC time.
     * 
     * @param deducedUtcTime Time in UTC to use.
     * @param force Whether or not to persist the time even if the difference
     *            between the current and the previously stored deduced server
     *            UTC time is less than the defined resolution.
     */
    private void updateMinAllowedDeducedUtcTime(long deducedUtcTime, boolean force) {

        if (DEBUG_VERBOSE) {
            Log.d(TAG,
                    "Update min allowed deduced UTC time in memory: "
                            + DateTimeUtil.getDateTimeInUtc(deducedUtcTime));
        }

        // With 1,000,000 stored, 1,200,000 only updates memory; 1,400,000 (diff 400,000) is also
        // persisted.
        long deducedTimeDiff = deducedUtcTime - mLastStoredDeducedTime;

        if (force || deducedTimeDiff > MIN_TIME_RESOLUTION) {
            if (DEBUG_VERBOSE) {
                Log.d(TAG,
                        "Storing minimum allowed server UTC time persistently: "
                                + DateTimeUtil.getDateTimeInUtc(deducedUtcTime));
            }
            mLastStoredDeducedTime = deducedUtcTime;
            mTimeKeeperValues.setMinimumAllowedServerUtcTime(deducedUtcTime);
        }
        // Memory always follows the latest value, so the backwards check uses it even when storage
        // lags.
        mLastDeducedTime = deducedUtcTime;
    }

    /**
     * Returns whether or not the device's local clock can be trusted.
     * 
     * @return {@code true} If the clock can be trusted, otherwise {@code false}.
     */
    public boolean canClockBeTrusted() {
        return mTimeKeeperValues.getClockCanBeTrusted();
    }

    /**
     * Deduces the time of the server's local clock.
     * 
     * @param elapsedRealtime The current value of
     *            {@link SystemClock#elapsedRealtime()}.
     * @return Time in the local time zone used by the server.
     */
    public long deduceServerLocalTime(long elapsedRealtime) {

        long serverUTCTime = mClockCalculator.deduceServerUTCTime(elapsedRealtime);

        if (DEBUG_VERBOSE) {
            Log.d(TAG,
                    "deduceServerLocalTime - UTC = " + DateTimeUtil.getDateTimeInUtc(serverUTCTime));
        }

        long serverLocalTime = mClockCalculator.deduceServerLocalTime(elapsedRealtime);

        // Compared with the in-memory floor, which may be newer than the persisted minimum.
        if (serverUTCTime < getLastDeducedTime()) {
            if (DEBUG) {
                Log.d(
                        TAG,
                        "Local time has gone backwards, correcting clock and setting clockCanBeTrusted = false and syncNeeded = true");
            }
            // Under the elapsedRealtime - utcTime convention this pins the current realtime to the
            // in-memory floor, e.g. realtime 10,000 and floor 1,000,000 give -990,000. The
            // persisted minimum can trail that floor by up to MIN_TIME_RESOLUTION.
            long newRealtimeDiffUtc = elapsedRealtime - getLastDeducedTime();
            mClockCalculator.updateVariables(newRealtimeDiffUtc);
            mTimeKeeperValues.setElapsedRealtimeDiffUtc(newRealtimeDiffUtc);
            // Marking the clock untrusted makes the next doSyncIfNeeded request a sync.
            mTimeKeeperValues.setClockCanBeTrusted(false);
            mTimeKeeperValues.setSyncNeeded(true);

            // Recomputed because the earlier value used the old offset.
            serverLocalTime = mClockCalculator.deduceServerLocalTime(elapsedRealtime);
        }
        else {
            // Only non-decreasing times move the floor here.
            updateMinAllowedDeducedUtcTime(serverUTCTime, false);
        }
        return serverLocalTime;
    }

    /**
     * Deduces the UTC time of the server's local clock.
     * 
     * @param elapsedRealtime The current value of
     *            {@link SystemClock#elapsedRealtime()}.
     * @return Time in UTC.
     */
    public long deduceServerUTCTime(long elapsedRealtime) {

        long serverUtcTime = mClockCalculator.deduceServerUTCTime(elapsedRealtime);

        if (DEBUG_VERBOSE) {
            Log.d(TAG,
                    "deduceServerUtcTime - UTC = " + DateTimeUtil.getDateTimeInUtc(serverUtcTime));
        }

        // Same correction as in deduceServerLocalTime; the two must stay in step.
        if (serverUtcTime < getLastDeducedTime()) {

            if (DEBUG) {
                Log.d(
                        TAG,
                        "Utc time has gone backwards, now: " + DateTimeUtil.getDateTimeInUtc(serverUtcTime)
                                + " last: " + DateTimeUtil.getDateTimeInUtc(getLastDeducedTime()));
                Log.d(
                        TAG,
                        "Setting clockCanBeTrusted = false and syncNeeded = true and correcting clock");
            }

            long newRealtimeDiffUtc = elapsedRealtime - getLastDeducedTime();

            mClockCalculator.updateVariables(newRealtimeDiffUtc);
            mTimeKeeperValues.setElapsedRealtimeDiffUtc(newRealtimeDiffUtc);
            mTimeKeeperValues.setClockCanBeTrusted(false);
            mTimeKeeperValues.setSyncNeeded(true);

            serverUtcTime = mClockCalculator.deduceServerUTCTime(elapsedRealtime);
        }
        else {
            updateMinAllowedDeducedUtcTime(serverUtcTime, false);
        }

        return serverUtcTime;
    }

    /**
     * Starts a clock offset synchronization if we need one. The synchronization
     * is done in a separate thread. If this method is called and if a
     * synchronization is in progress, the action will be interrupted by this
     * one.
     * 
     * @param keystore The stream with keySet to use.
     */
    public void doSyncIfNeeded(final InputStream keystore) {
        if (DEBUG) Log.d(TAG, "doSyncIfNeeded");

        // A sync runs only for a registered user, and then when syncNeeded is set, the clock is
        // untrusted, or at least getMinimumSyncInterval has passed since the last successful sync.
        boolean doingSync = true;
        if (!mTimeKeeperValues.getUserIsRegistered()) {
            if (DEBUG)
                Log.d(TAG, "Not syncing since user isn't registered");
            doingSync = false;
        }
        else if (!mTimeKeeperValues.getSyncNeeded()) {
            if (!mTimeKeeperValues.getClockCanBeTrusted()) {
                // Repairs the flag pair so later checks see syncNeeded as well.
                mTimeKeeperValues.setSyncNeeded(true);

                if (DEBUG)
                    Log.w(
                            TAG,
                            "Inconsistent flag state in doSyncIfNeeded(). Both syncNeeded and clockCanBeTrusted is false.");
            }
            else {
                // A result below the interval, including a negative one, skips the sync.
                long timeSinceLastSync = System.currentTimeMillis()
                        - mTimeKeeperValues.getTimeOfLastSuccessfulSync();

                if (timeSinceLastSync >= mTimeKeeperValues.getMinimumSyncInterval()) {
                    if (DEBUG)
                        Log.d(TAG, "Minimum time since last sync has elapsed so forcing sync.");

                    mTimeKeeperValues.setSyncNeeded(true);
                }
                else {
                    doingSync = false;
                }
            }
        }

        if (doingSync) {
            // Each call starts its own thread; overlapping calls each reset the schedule and
            // dispatch.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mClockSyncScheduler.scheduleNewSync(keystore);
                }
            }).start();
        }
        else if (keystore != null) {
            try {
                keystore.close();
            }
            catch (IOException e) {
                if (DEBUG) Log.w(TAG, "Failed to close keystore stream", e);
            }
        }
    }

    /**
     * Returns the current time of the local clock on the server.
     * 
     * @return Current time in the time zone used on the server.
     */
    public long getCurrentServerLocalTime() {
        return deduceServerLocalTime(SystemClock.elapsedRealtime());
    }

    /**
     * Returns the current time of the local clock on the server as UTC.
     * 
     * @return Current time in UTC.
     */
    public long getCurrentServerUtcTime() {
        return deduceServerUTCTime(SystemClock.elapsedRealtime());
    }

    /**
     * Handles stuff that needs to be taken care of after a normal app start.
     */
    public void handleAppStart() {
        mAppStartHandler.handleAppStart();
        // Forced, so the current deduced time is persisted regardless of the resolution.
        updateMinAllowedDeducedUtcTime(
                mClockCalculator.deduceServerUTCTime(SystemClock.elapsedRealtime()), true);
        mTimeKeeperValues.setLastKnownDeviceUtcTime(System.currentTimeMillis());
        mTimeKeeperValues.setLastKnownElapsedRealtime(SystemClock.elapsedRealtime());
    }

    /**
     * Handles stuff that needs to be taken care of after a reboot.
     */
    public void handleBoot() {
        mBootEventHandler.handleBoot();
        // Forced, so the current deduced time is persisted regardless of the resolution.
        updateMinAllowedDeducedUtcTime(
                mClockCalculator.deduceServerUTCTime(SystemClock.elapsedRealtime()), true);
        mTimeKeeperValues.setLastKnownDeviceUtcTime(System.currentTimeMillis());
        mTimeKeeperValues.setLastKnownElapsedRealtime(SystemClock.elapsedRealtime());
    }

    /**
     * Initializes the instance.
     */
    public void init() {
        // Must run before syncs complete, or their results have no listener and never reach this
        // class.
        mBootEventHandler.init(mClockCalculator, mTimeKeeperValues);
        mClockSyncScheduler.setListener(this);
    }

    @Override
    public void onClockSyncFailed(int attemptsRemaining, long timeUntilNextAttempt) {
        if (DEBUG)
            Log.d(TAG, "onClockSyncFailed - attempt: " + attemptsRemaining + " timeUntilNextAttempt: "
                    + timeUntilNextAttempt);
    }

    @Override
    public void onClockSyncSuccess(long timestamp, long receivedTime) {
        if (DEBUG) Log.d(TAG, "onClockSyncSuccess");

        // Read before the offset changes so the ticket handler can compare old and new server
        // time. This read may itself trigger the backwards correction; the flags set below
        // override it.
        long oldTime = getCurrentServerUtcTime();

        // Stored as the new offset, e.g. receivedTime 50,000 and timestamp 1,000,000 give
        // -950,000.
        mClockCalculator.updateVariables(receivedTime - timestamp);
        mTimeKeeperValues.setElapsedRealtimeDiffUtc(receivedTime - timestamp);
        mTimeKeeperValues.setTimeOfLastSuccessfulSync(timestamp);
        mTimeKeeperValues.setSyncNeeded(false);
        mTimeKeeperValues.setClockCanBeTrusted(true);
        // Forced, and also replaces the in-memory floor, so the minimum may move backwards to the
        // server's time.
        updateMinAllowedDeducedUtcTime(timestamp, true);

        long time = timestamp;

        mTicketHandler.reportIfActiveTicketsWillBeConsumedWithNewTime(oldTime, time);
    }

    public void onEventReceived() {
        maybeUpdateLastStoredTimes();
    }

    public void onNetworkUp(Context context) {
        if (mAppStartHandler.hasHandledBoot()) {
            // Only after the boot is handled; a new stream is opened per call and handed to the
            // sync thread.
            doSyncIfNeeded(context.getResources().openRawResource(R.raw.keystore));
        }
    }

    public void onScheduledSync(int request, InputStream stream) {
        mClockSyncScheduler.onScheduledSync(request, stream);
    }

}
