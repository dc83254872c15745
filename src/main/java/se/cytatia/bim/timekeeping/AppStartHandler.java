package se.cytatia.bim.timekeeping;

import android.os.SystemClock;
import android.util.Log;

import se.cytatia.bim.constants.BimConstants;

/**
 * Decides at app start whether the clock can be trusted and whether a sync is needed, from the
 * persisted flags in TimeKeeperValues.
 */
public class AppStartHandler {
    private static final String TAG = "AppStartHandler";
    private static final boolean DEBUG = BimConstants.DEBUG_TIME_KEEPING;

    private TimeKeeperValues mTimeKeeperValues;
    private ClockCalculator mClockCalculator;

    public AppStartHandler(TimeKeeperValues timeKeeperValues, ClockCalculator clockCalculator) {
        mTimeKeeperValues = timeKeeperValues;
        mClockCalculator = clockCalculator;
    }

    /**
     * @return True if the boot code has already been run, false otherwise
     */
    private boolean handleBootAlreadyHandled() {
        // Boot handled with no shutdown handled since, and no reboot shown by elapsedRealtime,
        // means this boot was already processed, either by the boot event or by an earlier app start.
        boolean hasHandledBoot = hasHandledBoot();
        if (hasHandledBoot) {
            if (DEBUG) {
                Log.d(TAG, "Boot code or app start code has already run.");
            }
        }
        return hasHandledBoot;
    }

    /**
     * If the clock is still trusted although the boot code didn't run, the clock is only
     * distrusted when we care about clock tampering.
     *
     * @return always true
     */
    private boolean handleBootNotHandledShutdownAndClockOk() {
        // Only reached when no earlier check decided. That means the boot is not handled, the
        // flags are consistent, the clock is trusted and it has not gone backwards. Returning true
        // always ends the decision chain.
        if(mTimeKeeperValues.getClockCanBeTrusted()) {
            if (mTimeKeeperValues.getCareAboutClockTampering()) {
                mTimeKeeperValues.setClockCanBeTrusted(false);
                mTimeKeeperValues.setSyncNeeded(true);
                if (DEBUG) {
                    Log.d(TAG, "Clock might have been tampered with between device boot and "
                            + "app start. Since boot code didn't run we can't trust the clock. "
                            + "(Paranoid mode enabled)");
                }
            }
            else {
                if (DEBUG) {
                    Log.d(TAG, "App started when boot code or app start code has not run. We don't "
                            + "care about clock tampering and treat this as a reboot.");
                    Log.d(TAG, "App start handled - everything looks fine");
                }
            }
        }
        return true;
    }

    /**
     * @return whether the clock has gone backwards
     */
    private boolean handleClockHasGoneBackwards() {
        // Server UTC is deduced as elapsedRealtime minus the stored diff. Any value below the
        // minimum allowed one is treated as the clock going backwards.
        boolean clockHasGoneBackwards = mClockCalculator.deduceServerUTCTime(
                SystemClock.elapsedRealtime())
                < mTimeKeeperValues.getMinimumAllowedServerUtcTime();

        if (clockHasGoneBackwards) {
            if (DEBUG) {
                Log.d(TAG, "Clock has gone backwards so we can't trust it");
            }

            // The diff is chosen so that deduceServerUTCTime(now) equals the minimum. For example,
            // with elapsedRealtime 5,000 and a minimum of 1,000,000, the diff is -995,000, and
            // 5,000 - (-995,000) = 1,000,000.
            long newServerTimeDiff = SystemClock.elapsedRealtime()
                    - mTimeKeeperValues.getMinimumAllowedServerUtcTime();

            // Update clock calculator and values
            mClockCalculator.updateVariables(newServerTimeDiff);
            mTimeKeeperValues.setElapsedRealtimeDiffUtc(newServerTimeDiff);
            mTimeKeeperValues.setClockCanBeTrusted(false);
            mTimeKeeperValues.setSyncNeeded(true);
        }

        return clockHasGoneBackwards;
    }

    /**
     * The method that checks if clockCanBeTrusted is false.
     *
     * @return True if the clock could not be trusted, false if it could
     */
    private boolean handleClockNotTrusted() {
        if (!mTimeKeeperValues.getClockCanBeTrusted()) {
            if (DEBUG) {
                Log.d(TAG, "The clock can't be trusted.");
            }
            return true;
        }
        return false;
    }

    /**
     * If the flags in mTimeKeeperValues are inconsistent the clock is no longer trusted and a
     * sync is requested.
     *
     * @return whether the flags are inconsistent
     */
    private boolean handleInconsistentFlags() {
        // Inconsistent flags are resolved by distrusting the clock and requesting a sync. This
        // restores the rule that an untrusted clock always has a sync pending.
        if (flagsAreInconsistent()) {
            mTimeKeeperValues.setClockCanBeTrusted(false);
            mTimeKeeperValues.setSyncNeeded(true);
            return true;
        }
        return false;
    }

    private void updateClockCalculatorAfterBoot() {
        if (DEBUG) {
            Log.d(TAG, "Updating clock variables after reboot");
        }

        // Rebases the diff on how far the phone clock moved since the last known values, then
        // persists it at the next step so it survives the next reboot.
        mClockCalculator.updateVariablesAfterReboot(SystemClock.elapsedRealtime(),
                System.currentTimeMillis(),
                mTimeKeeperValues.getLastKnownUtcUptime(),
                mTimeKeeperValues.getLastKnownElapsedRealtime(),
                mTimeKeeperValues.getElapsedRealtimeDiffUtc());

        mTimeKeeperValues.setElapsedRealtimeDiffUtc(mClockCalculator.getServerUtcTimeDiff());
    }

    /** @return True if flags are inconsistent, else false */
    public boolean flagsAreInconsistent() {
        // Both flags set at once, or an untrusted clock with no sync pending, are states the
        // handlers never leave behind. An untrusted clock without a pending sync would never be
        // synced.
        if (mTimeKeeperValues.getBootHandled() && mTimeKeeperValues.getShutdownHandled()) {
            if (DEBUG) {
                Log.d(TAG, "Inconsistent flags: bootHandled && shutdownHandled");
            }
        }
        else if (!mTimeKeeperValues.getClockCanBeTrusted()
                && !mTimeKeeperValues.getSyncNeeded()) {
            if (DEBUG) {
                Log.d(TAG, "Inconsistent flags: !clockCanBeTrusted && !syncNeeded");
            }
        }
        else {
            return false;
        }
        return true;
    }

    public void handleAppStart() {
        if (DEBUG) {
            StringBuilder msg = new StringBuilder()
                    .append("------ App start handling ------\n")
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

        // The inconsistency check must come first. When it fires, the boot check is skipped, so
        // decidedAfterBootCheck stays false and the run is treated as a fresh boot: the clock is
        // recomputed and the boot is marked handled.
        boolean deciedAfterInconsistencyCheck = handleInconsistentFlags();
        boolean decidedAfterBootCheck = !deciedAfterInconsistencyCheck
                && handleBootAlreadyHandled();
        boolean decidedAfterClockCheck = deciedAfterInconsistencyCheck || decidedAfterBootCheck;

        // Runs whenever this boot was not already handled, including after inconsistent flags. It
        // must run before the backwards check, which uses the rebased diff.
        if (!decidedAfterBootCheck) {
            updateClockCalculatorAfterBoot();
        }

        // Short-circuits, so handleClockNotTrusted only runs, and only logs, when nothing has
        // decided yet.
        decidedAfterClockCheck = decidedAfterClockCheck || handleClockNotTrusted();
        // The backwards check always runs, even if a decision has already been reached
        boolean clockHasGoneBackwards = handleClockHasGoneBackwards();
        boolean decidedAfterBackwardsCheck = decidedAfterClockCheck
                || clockHasGoneBackwards;
        // Reached only if nothing decided earlier. Because that method always returns true,
        // decidedAfterBackwardsCheck is true from here on.
        decidedAfterBackwardsCheck = decidedAfterBackwardsCheck
                || handleBootNotHandledShutdownAndClockOk();

        // Marking the boot handled here makes BootEventHandler.handleBoot return early if the boot
        // event arrives after the app start, so the reboot adjustment is applied once per boot.
        if (!decidedAfterBootCheck) {
            mTimeKeeperValues.setBootHandled();
            mTimeKeeperValues.setShutdownHandled(false);

            // Regardless of the situation we should try to get a syncNeeded from the
            // server to see if the clock really can be trusted or not.
            if (DEBUG) {
                Log.d(TAG, "Setting sync needed in case we've incorrectly dealt with reboot");
            }
            // Set even when the clock is trusted, so the reboot handling is always checked against
            // the server.
            mTimeKeeperValues.setSyncNeeded(true);
        }

        // This is updated regardless of if a decision has been reached are not
        mTimeKeeperValues.setLastKnownElapsedRealtime(SystemClock.elapsedRealtime());

        if (!decidedAfterBackwardsCheck) {
            if (DEBUG) {
                Log.w(TAG, "Reached end of handleAppStart() without a decision being reached");
            }
        }

        if (DEBUG) {
            Log.d(TAG, "---- App start handling done ----");
        }
    }

    /**
     * @return Whether we can be sure that the boot event has been handled
     */
    public boolean hasHandledBoot() {
        // An elapsedRealtime below the cached one means the phone has been rebooted since the
        //   time was cached
        boolean elapsedRealtimeLessThanCachedTime
                = SystemClock.elapsedRealtime() < mTimeKeeperValues.getLastKnownElapsedRealtime();

        // The flags alone are not enough. An elapsedRealtime below the cached one shows a reboot
        // since the cache was written, whatever the flags say.
        return mTimeKeeperValues.getBootHandled()
                && !mTimeKeeperValues.getShutdownHandled()
                && !elapsedRealtimeLessThanCachedTime;
    }
}
