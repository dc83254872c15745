package se.cytatia.bim.timekeeping;

import android.os.SystemClock;
import android.util.Log;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.domain.model.ClockSynchResponse;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.MessagePolicy;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;

/**
 * The purpose of this class is to ensure that only one clock sync request at any time can be
 * issued as well as to perform associated measuring.
 */
public class ClockSyncDispatcher {
    private static final String TAG = "ClockSyncDispatcher";
    private static final boolean DEBUG = BimConstants.DEBUG_TIME_KEEPING;

    public interface ClockSyncDispatchListener {
        /**
         * Method called when the request was performed successfully and took no longer than
         * the minAcceptableClockSyncRequestTimeMs of the server response. This indicates that
         * the clock has successfully been synchronized.
         *
         * @param utcServerTime The current date & time of the server in UTC time
         * @param clientElapsedRealtime The time when the reply was received according to
         *                              {@link android.os.SystemClock#elapsedRealtime()}
         */
        void onClockSyncSuccess(long utcServerTime, long clientElapsedRealtime);

        void onClockSyncError(SHError error);
        void onClockSyncTookTooLong();
    }

    /** From this client */
    private String mAppId;
    private String mAppUuid;

    private long mTimeOfDispatch;
    /**
     * Starts at 1, is incremented for each response that took too long, and is reset to 1 on
     * success. It is sent with every request.
     */
    private int mClockSyncAttemptNumber = 1;
    private AtomicBoolean mClockSyncOngoing = new AtomicBoolean(false);
    private TimeKeeperValues mTimeKeeperValues;

    private ServerCommunicator mServerCommunicator;
    private ClockSyncDispatchListener mListener;

    public ClockSyncDispatcher(ServerCommunicator serverCommunicator, String appId, String appUuid,
                               TimeKeeperValues timeKeeperValues) {
        mServerCommunicator = serverCommunicator;
        mAppId = appId;
        mAppUuid = appUuid;
        mTimeKeeperValues = timeKeeperValues;
    }

    public boolean dispatchClockSync(InputStream clockSyncNonce) {
        // getAndSet lets exactly one concurrent caller through. The flag is cleared again only in
        // onData and onError.
        if (!mClockSyncOngoing.getAndSet(true)) {
            // Taken before sending so the measured duration covers the whole round trip. It uses
            // elapsedRealtime, so wall-clock changes do not affect it.
            mTimeOfDispatch = SystemClock.elapsedRealtime();
            String[] ids = mTimeKeeperValues.getAppIdAndGuid();
            mServerCommunicator.sendClockSync(MessagePolicy.FAST_LANE, ids[0],
                    ids[1], mClockSyncAttemptNumber,
                    mTimeKeeperValues.getLastClockSyncRequestDuration(),
                    clockSyncNonce, new ClockSyncResponseListener());

            return true;
        }

        if (DEBUG) {
            Log.d(TAG, "Not dispatching clock sync - a request is already ongoing");
        }
        return false;
    }

    public void setListener(ClockSyncDispatchListener listener) {
        mListener = listener;
    }

    /**
     * Listener for clock sync responses
     */
    private class ClockSyncResponseListener implements OnHttpModelControlListener {
        @Override
        public void onData(Object data, Object control) {
            // Cleared before the listener is called, so a listener can dispatch the next sync
            // straight away, for example after onClockSyncTookTooLong.
            mClockSyncOngoing.set(false);

            long clientElapsedRealtime = SystemClock.elapsedRealtime();
            long lastClockSyncRequestDurationMillis = clientElapsedRealtime - mTimeOfDispatch;

            if (DEBUG) {
                if (lastClockSyncRequestDurationMillis < 0) {
                    Log.w(TAG, "Last sync duration is negative: " +
                            lastClockSyncRequestDurationMillis);
                }
            }

            // Stored even when the request was too slow, so the next request reports the latest
            // measured duration.
            mTimeKeeperValues.setLastClockSyncRequestDuration(lastClockSyncRequestDurationMillis);

            // The response data must be a ClockSynchResponse; any other type throws
            // ClassCastException here.
            ClockSynchResponse clockSynchResponse = (ClockSynchResponse) data;

            // A duration equal to the limit counts as success. With a limit of 1000, 800 ms
            // succeeds and 1200 ms raises the attempt number.
            if (lastClockSyncRequestDurationMillis
                    > clockSynchResponse.getMinAcceptableClockSyncRequestTimeMs()) {
                mClockSyncAttemptNumber++;

                // Without a listener the result is dropped, though the duration and attempt number
                // are still updated.
                if (mListener != null) {
                    mListener.onClockSyncTookTooLong();
                }
            }
            else {
                mClockSyncAttemptNumber = 1;

                if (mListener != null) {
                    // The server time is paired with the elapsedRealtime taken when the reply
                    // arrived, not when it was sent.
                    mListener.onClockSyncSuccess(clockSynchResponse.getCurrentDateTimeUTC(),
                            clientElapsedRealtime);
                }
            }
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onError(SHError error) {
            mClockSyncOngoing.set(false);

            if (mListener != null) {
                mListener.onClockSyncError(error);
            }
        }
    }
}
