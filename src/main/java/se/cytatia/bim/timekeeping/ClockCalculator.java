package se.cytatia.bim.timekeeping;

import android.annotation.SuppressLint;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.util.DateTimeUtil;

/**
 * Maps SystemClock.elapsedRealtime() to server time through one stored offset, so server time
 * keeps advancing even if the phone's wall clock is changed.
 */
public class ClockCalculator {
    private static final String TAG = "ClockCalculator";
    private static final boolean DEBUG = BimConstants.DEBUG_TIME_KEEPING;
    private static final boolean DEBUG_LOCAL_TIME_DEDUCTION = DEBUG && false;

    private static final long MILLIS_IN_HOUR = 3600000;

    /** Represents the diff between elapsedRealtime() and utc */
    private long mUtcTimeDiff = 0;
    private TimeZone mServerTimeZone;

    public ClockCalculator(TimeZone serverTimeZone) {
        mServerTimeZone = serverTimeZone;
    }

    /**
     * Deduces the local server date & time based on the elapsedRealtime. It performs this
     * deduction by first deducing the utc time which it then adds the server timezone difference
     * to.
     *
     * @param deviceElapsedRealtimeMillis A timestamp obtained from
     * {@link android.os.SystemClock#elapsedRealtime()}
     * @return The deduced date & time in the timezone of the server
     */
    @SuppressLint("SimpleDateFormat")
    long deduceServerLocalTime(long deviceElapsedRealtimeMillis) {
        long deducedServerUtcTime = deduceServerUTCTime(deviceElapsedRealtimeMillis);
        // getOffset is taken at the deduced instant, so daylight saving at that instant is
        // applied. For example, UTC 3,600,000 with offset +7,200,000 gives 10,800,000. The result
        // is clamped at 0.
        long deducedLocalServerTime = Math.max(0,
                mServerTimeZone.getOffset(deducedServerUtcTime) + deducedServerUtcTime);

        if (DEBUG_LOCAL_TIME_DEDUCTION) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy hh:mm:ss");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            Log.d(TAG, "Deducing server local time with deviceElapsedRealtimeMillis: " +
                    deviceElapsedRealtimeMillis);
            Log.d(TAG, "deducedServerUtcTime: " +
                    simpleDateFormat.format(new Date(deducedServerUtcTime)));
            Log.d(TAG, "Server timezone raw offset (h)? " +
                    mServerTimeZone.getRawOffset() / (float) MILLIS_IN_HOUR);
            Log.d(TAG, "local - utc (h)? " +
                    (deducedLocalServerTime - deducedServerUtcTime) / (float) MILLIS_IN_HOUR);
            Log.d(TAG, "Deduced local server time: " +
                    simpleDateFormat.format(new Date(deducedLocalServerTime)));
        }

        return deducedLocalServerTime;
    }

    /**
     * Deduces the utc date & time based on the elapsedRealtime.
     *
     * @param deviceElapsedRealtimeMillis A timestamp obtained from
     * {@link android.os.SystemClock#elapsedRealtime()}
     * @return The deduced date & time in UTC
     */
    long deduceServerUTCTime(long deviceElapsedRealtimeMillis) {
        // Clamped so the result is never negative. For example, elapsed 10,000 with diff -990,000
        // gives 1,000,000, and a diff above the elapsed value gives 0.
        return Math.max(0, deviceElapsedRealtimeMillis - mUtcTimeDiff);
    }

    /**
     * Return the variable used by this class to deduce the server time.
     * Public function for used for storing the variable between reboots.
     *
     * @return The server utc time diff.
     */
    public long getServerUtcTimeDiff() {
        // The caller persists this value, which is the only state needed to rebuild the calculator
        // after a restart.
        return mUtcTimeDiff;
    }

    /**
     * Function to update the server utc time diff.
     * Public function for used when restoring the variable between reboots.
     */
    public void updateVariables(long newServerUTCTimeDiff) {
        if (DEBUG) {
            Log.d(TAG, "updateVariables: " + newServerUTCTimeDiff);
        }
        mUtcTimeDiff = newServerUTCTimeDiff;
    }

    /**
     * Updates the server utc time diff after the device rebooted, based on how long the
     * device was off according to the phone clock.
     *
     * @param currentElapsedRealtime
     *            the current elapsedRealtime value
     * @param currentUtcTime
     *            the current phone clock time
     * @param shutdownUtcTime
     *            the last known phone clock time before the reboot
     * @param shutdownElapsedRealtime
     *            the last known elapsedRealtime value before the reboot
     * @param oldServerUTCTimeDiff
     *            the server utc time diff before the reboot
     */
    public void updateVariablesAfterReboot(long currentElapsedRealtime, long currentUtcTime,
            long shutdownUtcTime, long shutdownElapsedRealtime, long oldServerUTCTimeDiff) {
        if (DEBUG) {
            // Sets the old diff only so the pre-reboot time can be logged. It is overwritten at
            // the next updateVariables call, so the result does not depend on DEBUG.
            updateVariables(oldServerUTCTimeDiff);

            long deducedServerTimeLocalTimeBeforeReboot = deduceServerLocalTime(
                    shutdownElapsedRealtime);
            Log.d(TAG, "deduced local before reboot: " + DateTimeUtil.getUnspecifiedTimeZoneDateTime(
                    deducedServerTimeLocalTimeBeforeReboot));

            Log.d(TAG, "phone clock before reboot: " + DateTimeUtil.getDateTimeInUtc(
                    shutdownUtcTime));
        }

        if(DEBUG) {
            Log.d(TAG, "phone clock now: " + DateTimeUtil.getDateTimeInUtc(currentUtcTime));
            Log.d(TAG, "current uptime in minutes " + currentElapsedRealtime / 1000f / 60f);
            Log.d(TAG, "phone was off for " + (currentUtcTime - shutdownUtcTime) / 1000f / 60f + " minutes");
        }

        // Server UTC at shutdown (shutdownElapsed - oldDiff) plus the phone-clock time since then
        // gives server UTC now. For example, oldDiff -1,000,000, shutdownElapsed 50,000, phone
        // clock +30,000, and current elapsed 20,000 give server UTC 1,080,000 and a new diff of
        // -1,060,000.
        long newServerUTCTimeDiff = currentElapsedRealtime
                - Math.max(0, currentUtcTime - shutdownUtcTime +
                        shutdownElapsedRealtime - oldServerUTCTimeDiff);
        updateVariables(newServerUTCTimeDiff);

        if (DEBUG) {
            long mDeducedServerTimeLocalTimeNow = deduceServerLocalTime(currentElapsedRealtime);
            Log.d(TAG, "deduced server local time after reboot: " +
                    DateTimeUtil.getUnspecifiedTimeZoneDateTime(mDeducedServerTimeLocalTimeNow));
        }
    }
}
