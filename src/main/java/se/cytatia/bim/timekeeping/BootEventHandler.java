/*
 * Runs the boot-time clock bookkeeping: unless the boot was already handled, it carries the server
 * time offset across the reboot using how far the phone clock moved while the device was off, then
 * decides whether the clock can still be trusted. It works on the shared ClockCalculator and
 * TimeKeeperValues also used by AppStartHandler, so init must be called before handleBoot. Each
 * path that gets past the early return ends in setBootCodeFinished, which always requests a sync.
 */
package se.cytatia.bim.timekeeping;

import android.os.SystemClock;
import android.util.Log;

import se.cytatia.bim.constants.BimConstants;

public class BootEventHandler {
    private static final String TAG = "BootEventHandler";
    private static final boolean DEBUG = BimConstants.DEBUG_TIME_KEEPING;

    private ClockCalculator mClockCalculator;
    private TimeKeeperValues mTimeKeeperValues;

    private void setBootCodeFinished() {
        // Clearing shutdownHandled while setting bootHandled keeps the pair consistent, since
        // AppStartHandler.flagsAreInconsistent treats both being true as inconsistent.
        mTimeKeeperValues.setShutdownHandled(false);
        mTimeKeeperValues.setBootHandled();

        // Storing the current elapsedRealtime lets AppStartHandler.hasHandledBoot detect a later
        // reboot, when elapsedRealtime drops below this value.
        mTimeKeeperValues.setLastKnownElapsedRealtime(SystemClock.elapsedRealtime());

        // Regardless of the situation we should try to get a syncNeeded from the
        // server to see if the clock really can be trusted or not.
        if (DEBUG) {
            Log.d(TAG, "Setting sync needed in case we've incorrectly dealt with reboot");
        }
        mTimeKeeperValues.setSyncNeeded(true);
    }

    public void handleBoot() {
        if (DEBUG) {
            StringBuilder msg = new StringBuilder()
                    .append("------ Handling boot ------\n")
                    .append("bootHandled: ")
                    .append(mTimeKeeperValues.getBootHandled())
                    .append("\n")
                    .append("shutdownHandled: ")
                    .append(mTimeKeeperValues.getShutdownHandled())
                    .append("\n")
                    .append("syncNeeded: ")
                    .append(mTimeKeeperValues.getSyncNeeded())
                    .append("\n")
                    .append("clockCanBeTrusted: ")
                    .append(mTimeKeeperValues.getClockCanBeTrusted());

            Log.d(TAG, msg.toString());
        }

        // A set bootHandled flag means handleAppStart already restored the offset, so returning
        // here keeps the offset from being shifted a second time.
        if (mTimeKeeperValues.getBootHandled()) {
            if (DEBUG) {
                Log.d(TAG, "The app was started before boot event was run so we should just stop here.");
                Log.d(TAG, "----- Boot handling done ----");
            }
            return;
        }

        // Example: an old diff of -1000 and a shutdown elapsedRealtime of 9000 give a server time
        // of 10000 at shutdown; if the phone clock moved 60000 while off and elapsedRealtime is
        // now 2000, the new diff is 2000 - 70000 = -68000.
        mClockCalculator.updateVariablesAfterReboot(SystemClock.elapsedRealtime(),
                System.currentTimeMillis(),
                mTimeKeeperValues.getLastKnownUtcUptime(),
                mTimeKeeperValues.getLastKnownElapsedRealtime(),
                mTimeKeeperValues.getElapsedRealtimeDiffUtc());

        // The recomputed diff is persisted so it can serve as the old diff after the next reboot.
        mTimeKeeperValues.setElapsedRealtimeDiffUtc(mClockCalculator.getServerUtcTimeDiff());

        boolean decidedAfterLostPower = false;
        boolean decidedAfterShutdown = false;
        boolean decidedAfterClockCheck = false;

        // If the clock can't be trusted when we boot then we know we need to do a sync
        if (!mTimeKeeperValues.getClockCanBeTrusted()) {
            // An already untrusted clock stays untrusted, and the later checks are skipped.
            mTimeKeeperValues.setSyncNeeded(true);
            decidedAfterLostPower = true;
            if (DEBUG) {
                Log.d(TAG, "Clock couldn't be trusted before the device lost power so we "
                        + "need to sync");
            }
        }

        // If shutdown code was never run we can't trust the time and the time should be synced
        if (!decidedAfterLostPower && !mTimeKeeperValues.getShutdownHandled()) {
            mTimeKeeperValues.setClockCanBeTrusted(false);
            decidedAfterShutdown = true;
            mTimeKeeperValues.setSyncNeeded(true);
            if (DEBUG) {
                Log.d(TAG, "Shutdown code never ran, cant trust clock and sync is needed.");
            }
        }

        // Make sure clock can be trusted if not already set that it can't
        if (!decidedAfterLostPower && !decidedAfterShutdown) {
            // The deduced server time must not fall below the stored minimum allowed server time.
            boolean clockHasGoneBackwards = mClockCalculator.deduceServerUTCTime(
                    SystemClock.elapsedRealtime())
                    < mTimeKeeperValues.getMinimumAllowedServerUtcTime();
            if (clockHasGoneBackwards) {
                if (DEBUG) {
                    Log.d(TAG, "Clock can't be trusted at end of boot handling.");
                }

                // This diff makes the deduced time equal the minimum right now, e.g.
                // elapsedRealtime 5000 and minimum 1000000 give diff -995000, and 5000 + 995000 =
                // 1000000.
                long newServerTimeDiff = SystemClock.elapsedRealtime()
                        - mTimeKeeperValues.getMinimumAllowedServerUtcTime();

                // Update clock calculator and values
                mClockCalculator.updateVariables(newServerTimeDiff);
                mTimeKeeperValues.setElapsedRealtimeDiffUtc(newServerTimeDiff);
                mTimeKeeperValues.setClockCanBeTrusted(false);
                mTimeKeeperValues.setSyncNeeded(true);
            }
            else {
                if (DEBUG) {
                    Log.d(TAG, "Boot handled - everything looks fine");
                }
            }
            decidedAfterClockCheck = true;
        }

        if (!decidedAfterClockCheck) {
            if (DEBUG) {
                Log.w(TAG, "Reached end of handleBoot() without a decision being reached");
            }
        }

        setBootCodeFinished();

        if (DEBUG) {
            Log.d(TAG, "----- Boot handling done ----");
        }
    }

    public void init(ClockCalculator clockCalculator, TimeKeeperValues timeKeeperValues) {
        mClockCalculator = clockCalculator;
        mTimeKeeperValues = timeKeeperValues;
    }
}
