/*
 * Retries a server clock sync on a fixed delay table. scheduleNewSync cancels any delayed
 * requests, resets the table position and dispatches at once. The dispatcher reports back through
 * the error, timeout and success callbacks. Each error or timeout takes the next delay and hands
 * it to the request delayer while the device is online; otherwise it ends the schedule.
 * onScheduledSync re-dispatches with the keystore it is given, and success resets the position for
 * the next run.
 */
package se.cytatia.bim.timekeeping;

import android.util.Log;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.http.SHError;

/**
 * Will carry out several attempts at getting the clock offset from the server
 * in case of failure.
 */
public class ClockSyncScheduler implements ClockSyncDispatcher.ClockSyncDispatchListener {
    public interface ClockSyncSchedulerListener {
        public void onClockSyncFailed(int attemptsRemaining,
                long timeUntilNextAttempt);

        public void onClockSyncSuccess(long timestamp, long receivedTime);
    }

    private static final String TAG = "ClockSyncScheduler";
    private static final boolean DEBUG = BimConstants.DEBUG_TIME_KEEPING;

    // @formatter:off
    private static final long[] mDelays = new long[] {
        0,
        0,
        1000 * 30,
        1000 * 30,
        1000 * 60 * 5, 
        1000 * 60 * 5
    };
    // @formatter:on

    private ClockSyncDispatcher mClockSyncDispatcher;
    private ClockSyncSchedulerListener mListener;
    /**
     * Position in mDelays of the next retry; it is also passed to the delayer as that retry's
     * request code.
     */
    private int mDelayIndex = 0;
    /**
     * Set by scheduleNewSync and cleared on success, on exhaustion and when offline; here it only
     * selects which log message is written.
     */
    private AtomicBoolean mDispatchIsScheduled = new AtomicBoolean(false);
    private NetworkStateChecker mNetworkStateChecker;
    private ClockSyncRequestDelayer mRequestDelayer;

    public ClockSyncScheduler(
            ClockSyncDispatcher clockSyncDispatcher,
            NetworkStateChecker networkStateChecker,
            ClockSyncRequestDelayer requestDelayer) {
        mClockSyncDispatcher = clockSyncDispatcher;
        mClockSyncDispatcher.setListener(this);
        mNetworkStateChecker = networkStateChecker;
        mRequestDelayer = requestDelayer;
    }

    private void handleClockSyncFailure() {

        // Read before mDelayIndex advances: index 0 gives 6 attempts remaining with no delay, and
        // index 6 gives 0 with -1.
        int attemptsRemaining = mDelays.length - mDelayIndex;
        long timeUntilNextAttempt;

        if (mDelayIndex >= mDelays.length) {
            if (DEBUG)
                Log.d(TAG,
                        "handleClockSyncError - not scheduling new sync, we've used up all attempts");
            mDispatchIsScheduled.set(false);
            timeUntilNextAttempt = -1;
        }
        else {
            timeUntilNextAttempt = mDelays[mDelayIndex];
            if (mNetworkStateChecker.isOnline()) {
                // The first two entries are 0, so the first two retries are requested without
                // delay.
                mRequestDelayer.doSyncAfterDelay(mDelayIndex, timeUntilNextAttempt);
                mDelayIndex++;
            }
            else {
                if (DEBUG)
                    Log.d(TAG,
                            "onClockSyncError - stopping schedule since we're offline");
                // Jumping to the end makes the next failure report 0 attempts and -1 instead of
                // retrying.
                mDelayIndex = mDelays.length;
                mDispatchIsScheduled.set(false);
            }
        }

        // The listener hears every failure after the state above is updated, including exhaustion
        // (-1) and the offline stop.
        if (mListener != null)
            mListener.onClockSyncFailed(attemptsRemaining, timeUntilNextAttempt);
    }

    private void resetSchedule() {
        mRequestDelayer.cancelFutureRequests();
        mDelayIndex = 0;
        if (DEBUG) Log.d(TAG, "Resetting schedule");
    }

    @Override
    public void onClockSyncError(SHError error) {
        if (DEBUG)
            Log.d(TAG, "onClockSyncError " + error.getLabel());

        handleClockSyncFailure();
    }

    @Override
    public void onClockSyncSuccess(long timestamp, long receivedTime) {
        if (mListener != null)
            mListener.onClockSyncSuccess(timestamp, receivedTime);

        // Resetting here means a later failure starts again from the first delay.
        mDelayIndex = 0;
        mDispatchIsScheduled.set(false);
    }

    @Override
    public void onClockSyncTookTooLong() {
        if (DEBUG)
            Log.d(TAG, "onClockSyncTookTooLong");

        handleClockSyncFailure();
    }

    public void onScheduledSync(int requestCode, InputStream keystore) {
        if (DEBUG) Log.d(TAG, "onScheduledSync request: " + requestCode);
        mClockSyncDispatcher.dispatchClockSync(keystore);
    }

    public void scheduleNewSync(InputStream keystore) {
        if (mClockSyncDispatcher != null) {
            // Delayed requests are cancelled first, so an older retry cannot fire alongside the
            // new dispatch.
            resetSchedule();
            if (!mDispatchIsScheduled.getAndSet(true)) {
                if (DEBUG) Log.d(TAG, "Scheduling new sync");
            }
            else {
                if (DEBUG) Log.d(TAG, "Scheduling new sync - interrupting ongoing schedule.");
            }
            mClockSyncDispatcher.dispatchClockSync(keystore);
        }
    }

    public void setListener(ClockSyncSchedulerListener listener) {
        mListener = listener;
    }
}
