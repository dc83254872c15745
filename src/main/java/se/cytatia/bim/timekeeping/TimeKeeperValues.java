package se.cytatia.bim.timekeeping;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import se.cytatia.bim.service.BimBoot;
import se.cytatia.bim.util.PrefUtil;

/**
 * House keeper for temporary variables.
 */
public class TimeKeeperValues {

    /**
     * Request code, action and target class together identify the boot marker; getBootHandled and
     * setBootHandled must use the same three or the marker is never found.
     */
    private static final int NON_PERSISTENT_BOOT_ALARM_REQUEST_CODE = 9;
    private static final String ACTION_BOOT_HANDLED = "se.cytatia.bim.time.boot_handled";
    /**
     * 86,400,000 ms, computed in int arithmetic; it fits, but multiplying by 25 or more days would
     * overflow before widening to long.
     */
    private static final long DAY_IN_MILLIS = 1000 * 60 * 60 * 24;

    /**
     * Writes the same st and rt prefs as setLastKnownDeviceUtcTime and
     * setLastKnownElapsedRealtime.
     */
    public static void setValuesAtShutdown(Context context, long systemTime, long elapsedRealtime,
            boolean shutdownHandled) {
        PrefUtil.set_st_Pref(context, systemTime);
        PrefUtil.set_rt_Pref(context, elapsedRealtime);
        PrefUtil.setShutdownHandled(context, shutdownHandled);
    }

    private Context mApplicationContext;

    public TimeKeeperValues(Context applicationContext) {
        mApplicationContext = applicationContext;
    }

    /**
     * Returns a Boolean indicating whether the boot has been handled.
     * 
     * @return {@code true} If the boot has been handled, otherwise {@code false}.
     */
    public boolean getBootHandled() {
        Intent intent = new Intent(ACTION_BOOT_HANDLED);
        intent.setClass(mApplicationContext, BimBoot.class);

        // FLAG_NO_CREATE returns null instead of creating, so this only checks for the marker left
        // by setBootHandled. A reboot clears pending alarms, so this reads true only between
        // setBootHandled and the next reboot.
        return PendingIntent.getBroadcast(mApplicationContext, NON_PERSISTENT_BOOT_ALARM_REQUEST_CODE, intent, PendingIntent.FLAG_NO_CREATE) != null;
    }

    /**
     * Returns a Boolean indicating if the clock can be trusted.
     * 
     * @return {@code true} If the clock can be trusted, otherwise {@code false}.
     */
    public boolean getClockCanBeTrusted() {
        return PrefUtil.getClockCanBeTrusted(mApplicationContext);
    }

    /**
     * Returns the difference from last realtime value to UTC time.
     * 
     * @return The difference between {@code elapsedRealtime} value and UTC
     *         value, i.e. {@code elapsedRealtime} - {@code utcTime}.
     */
    public long getElapsedRealtimeDiffUtc() {
        // For example, elapsedRealtime 5,000 and UTC 1,000,000 give -995,000.
        return PrefUtil.get_rt_utc_Pref(mApplicationContext);
    }

    /**
     * Returns the time in milliseconds it took for the last request to the
     * server to complete.
     * 
     * @return The time in milliseconds it took for the last request to the
     *         server to complete.
     */
    public long getLastClockSyncRequestDuration() {
        return PrefUtil.getLastClockSyncRequestDuration(mApplicationContext);
    }

    /**
     * Returns the last known {@code elapsedRealtime} value.
     * 
     * @return The last known {@code elapsedRealtime} value.
     */
    public long getLastKnownElapsedRealtime() {
        // Reads the rt pref, written by setLastKnownElapsedRealtime and setValuesAtShutdown.
        return PrefUtil.get_rt_Pref(mApplicationContext);
    }

    /**
     * Returns the last known device UTC time value.
     * 
     * @return The last known device UTC time value.
     */
    public long getLastKnownUtcUptime() {
        // Reads the st pref, written by setLastKnownDeviceUtcTime and setValuesAtShutdown.
        return PrefUtil.get_st_Pref(mApplicationContext);
    }

    /**
     * Returns the minimum allowed time according to the server.
     * 
     * @return The minimum allowed time according to the server.
     */
    public long getMinimumAllowedServerUtcTime() {
        return PrefUtil.getMinimumAllowedServerUtcTime(mApplicationContext);
    }

    /**
     * Returns a Boolean indicating whether the shutdown has been handled.
     * 
     * @return {@code true} If the shutdown has been handled, otherwise
     *         {@code false}.
     */
    public boolean getShutdownHandled() {
        return PrefUtil.getShutdownHandled(mApplicationContext);
    }

    /**
     * Returns a Boolean indicating whether or not syncing is needed.
     * 
     * @return {@code true} If syncing is needed, otherwise {@code false}.
     */
    public boolean getSyncNeeded() {
        return PrefUtil.getClockSyncNeeded(mApplicationContext);
    }

    /**
     * Returns a Boolean indicating whether or not care about clock tampering.
     * 
     * @return {@code true} If care about tampering.
     */
    public boolean getCareAboutClockTampering() {
        // Constant, so callers' branches for false are never taken.
        return true;
    }

    /**
     * Returns the time of last successful time sync as a time in UTC.
     * 
     * @return The time of last successful time sync as a time in UTC.
     */
    public long getTimeOfLastSuccessfulSync() {
        return PrefUtil.getTimeOfLastSuccessfulSync(mApplicationContext);
    }

    /**
     * Returns a Boolean indicating whether the user registered to BIM.
     * 
     * @return {@code true} If the user is registered, otherwise {@code false}.
     */
    public boolean getUserIsRegistered() {
        return PrefUtil.getIsApplicationRegistredAndConfirmedPref(mApplicationContext);
    }

    /**
     * The app id and GUID given at registration; read when needed, as registration may come after
     * this object was made.
     */
    public String[] getAppIdAndGuid() {
        return new String[] { PrefUtil.getApplicationAppidPref(mApplicationContext),
                PrefUtil.getApplicationGuidPref(mApplicationContext) };
    }

    /**
     * Returns the minimum time consider to be ok for a sync to have occurred.
     * 
     * @return The minimum time consider to be ok for a sync to have occurred.
     */
    public long getMinimumSyncInterval() {
        // One day; doSyncIfNeeded forces a sync once this much device time has passed since the
        // last success.
        return DAY_IN_MILLIS;
    }

    /**
     * Sets a non persistant alarm, which will be cancelled after a normal reboot, that will indicate that boot
     * has been handled
     */
    public void setBootHandled() {
        AlarmManager alarmManager = (AlarmManager) mApplicationContext.getSystemService(Context.ALARM_SERVICE);
        // Without an AlarmManager no marker is set and getBootHandled stays false.
        if (alarmManager != null) {
            Intent intent = new Intent(ACTION_BOOT_HANDLED);
            intent.setClass(mApplicationContext, BimBoot.class);
            // FLAG_CANCEL_CURRENT replaces any earlier marker instead of keeping it.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mApplicationContext, NON_PERSISTENT_BOOT_ALARM_REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            // ELAPSED_REALTIME at Long.MAX_VALUE never fires in practice; the alarm only keeps the
            // PendingIntent alive until the next reboot.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, Long.MAX_VALUE, pendingIntent);
        }
    }

    /**
     * Sets a Boolean indicating that the clock can be trusted.
     * 
     * @param clockCanBeTrusted {@code true} If the clock can be trusted,
     *            otherwise {@code false}.
     */
    public void setClockCanBeTrusted(boolean clockCanBeTrusted) {
        PrefUtil.setClockCanBeTrusted(mApplicationContext,
                clockCanBeTrusted);
    }

    /**
     * Sets the difference from last realtime value to the UTC time.
     * 
     * @param realtimeDiffUtc The difference that should be set.
     */
    public void setElapsedRealtimeDiffUtc(long realtimeDiffUtc) {
        PrefUtil.set_rt_utc_Pref(mApplicationContext,
                realtimeDiffUtc);
    }

    /**
     * Sets the time in milliseconds it took for the last clock sync request to
     * complete.
     * 
     * @param time Time in milliseconds.
     */
    public void setLastClockSyncRequestDuration(long time) {
        PrefUtil.setLastClockSyncRequestDuration(mApplicationContext, time);
    }

    public void setLastKnownDeviceUtcTime(long systemTime) {
        PrefUtil.set_st_Pref(mApplicationContext,
                systemTime);
    }

    public void setLastKnownElapsedRealtime(long elapsedRealtime) {
        PrefUtil.set_rt_Pref(mApplicationContext,
                elapsedRealtime);
    }

    /**
     * Sets the minimum allowed time according to the server.
     * 
     * @param minimumAllowedTime Minimum time in UTC.
     */
    public void setMinimumAllowedServerUtcTime(long minimumAllowedTime) {
        PrefUtil.setMinimumAllowedServerUtcTime(mApplicationContext, minimumAllowedTime);
    }

    /**
     * Sets a Boolean indicating whether the shutdown has been handled.
     * 
     * @param shutdownHandled {@code true} If the shutdown has been
     *            handled, otherwise {@code false}.
     */
    public void setShutdownHandled(boolean shutdownHandled) {
        PrefUtil.setShutdownHandled(mApplicationContext, shutdownHandled);
    }

    /**
     * Sets a Boolean indicating whether syncing is needed or not.
     * 
     * @param syncNeeded {@code true} If syncing is needed, otherwise
     *            {@code false}.
     */
    public void setSyncNeeded(boolean syncNeeded) {
        PrefUtil.setClockSyncNeeded(mApplicationContext, syncNeeded);
    }

    /**
     * Sets the time of last successful sync.
     * 
     * @param timeOfLastSuccessfulSync Time in UTC.
     */
    public void setTimeOfLastSuccessfulSync(long timeOfLastSuccessfulSync) {
        PrefUtil.setTimeOfLastSuccessfulSync(mApplicationContext,
                timeOfLastSuccessfulSync);
    }
}
