package se.cytatia.bim.timekeeping;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.service.BimBoot;
import se.cytatia.bim.util.AnalyticsTracker;

/**
 * An implementation of a ClockSyncRequestDelayer which schedules clock sync requests in the
 * future.
 *
 * It works by scheduling alarms with the same ID as the clock sync request, which broadcast
 * an intent to {@link se.cytatia.bim.service.BimBoot}.
 */
public class ClockSyncRequestAlarmDelayer implements ClockSyncRequestDelayer {
    private static final String TAG = "ClockSyncRequestAlarmDelayer";
    private static final boolean DEBUG =BimConstants.DEBUG_TIME_KEEPING;

    public static final String ACTION_ON_TRIGGER_SCHEDULED_SYNC = "se.cytatia.bim.timekeeping" +
            ".clocksyncrequestalarmdelayer.on_trigger_scheduled_sync";

    public static final String EXTRA_REQUEST_ID = "request_id";

    private Context mContext;

    private Intent mOnScheduledSyncIntent;

    private int mPendingRequestId = -1;
    private PendingIntent mPendingAlarm;

    public ClockSyncRequestAlarmDelayer(Context context) {
        mContext = context;
        // The explicit class limits delivery of this broadcast to BimBoot.
        mOnScheduledSyncIntent = new Intent(ACTION_ON_TRIGGER_SCHEDULED_SYNC);
        mOnScheduledSyncIntent.setClass(mContext, BimBoot.class);
    }

    @Override
    public void cancelFutureRequests() {
        // Only the alarm from the most recent doSyncAfterDelay call is held, so only that one is
        // cancelled here.
        if (mPendingAlarm != null) {
            final AlarmManager alarmManager = (AlarmManager)
                    mContext.getSystemService(Context.ALARM_SERVICE);

            if (alarmManager != null) {
                alarmManager.cancel(mPendingAlarm);
            }

            if (DEBUG) {
                Log.d(TAG, "Removing pending alarms");
            }
        }
    }

    /**
     * @param id The ID of this request
     * @param delay The delay in ms
     */
    @Override
    public void doSyncAfterDelay(int id, long delay) {
        if (DEBUG) {
            // Integer division, so the logged seconds are truncated. For example, 1999 ms is
            // logged as 1.
            Log.d(TAG, "doSyncAfterDelay - id: " + id + " delay (s): " + delay / 1000);
        }

        AlarmManager alarmManager = (AlarmManager)
                mContext.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager != null) {
            // The shared intent is reused, so each call overwrites the request id extra.
            mOnScheduledSyncIntent.putExtra(EXTRA_REQUEST_ID, id);

            // Using the id as request code keeps alarms with different ids apart.
            // FLAG_CANCEL_CURRENT replaces a pending alarm with the same id together with its
            // extra.
            mPendingAlarm = PendingIntent.getBroadcast(mContext,
                    id,
                    mOnScheduledSyncIntent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);

            // Set an inexact alarm based on elapsed realtime that doesn't wake the device.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + delay,
                    mPendingAlarm);

            if (DEBUG) {
                Log.d(TAG, "Alarm set");
            }
        }
        else if(DEBUG) {
            Log.w(TAG, "Couldn't get alarm manager");
            final AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance();
            analyticsTracker.reportEvent("Errors",
                    "Clock sync reschedule failed",
                    "No alarm manager");
        }
    }
}
