/*
 * Runs one BimServerQuestion as an Android AsyncTask. The request runs in doInBackground, and the
 * outcome goes to the listener in onPostExecute, or through onCancelled into the same path. The
 * listener receives exactly one of onError, onCancel or onData, and then the status listener
 * passed to send is told the message was handled. A failure in the listener is logged and does not
 * stop that notification.
 */
package se.cytatia.bim.http.model.control;

import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.util.List;

import org.apache.http.NameValuePair;

import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.BimServerQuestion;
import se.cytatia.bim.http.model.parser.BimParser;

public class BimServerQuestionAsyncTaskDispatcher extends AsyncTask<Void, Integer, SHError> implements ServerMessage {
    private static final String TAG = "BimServerQuestionAsyncTaskDispatcher";
    private static final boolean DEBUG = false;

    private String mName;
    private List<NameValuePair> mParams;
    private BimParser mResponseParser;
    private InputStream mKeystore;
    private OnHttpModelControlListener mListener;
    private BimServerQuestion mQuestion;
    private ServerMessageListener mMessageStatusListener;
    /**
     * Set by cancel() and read only in onPostExecute, where an error result takes priority over
     * it.
     */
    private boolean mCancelled;
    private String mStackTraceString;

    public BimServerQuestionAsyncTaskDispatcher(String name, List<NameValuePair> params, BimParser parser, InputStream keystore, OnHttpModelControlListener listener) {
        mName = name;
        mParams = params;
        mResponseParser = parser;
        mKeystore = keystore;
        mListener = listener;
    }

    @Override
    public void attachStackTrace(String stackTraceString) {
        mStackTraceString = stackTraceString;
    }

    @Override
    public void cancel() {
        mCancelled = true;

        // Passing false does not interrupt the background request, which runs to the end.
        // AsyncTask then calls onCancelled instead of onPostExecute.
        cancel(false);
    }

    @Override
    protected void onCancelled(SHError result) {
        // Sends a cancelled run through the same listener path, so the status listener is still
        // notified.
        onPostExecute(result);
    }

    @Override
    protected SHError doInBackground(Void... params) {

        // The question is built on the background thread and appends its fixed pairs to mParams,
        // the list passed to the constructor.
        mQuestion = new BimServerQuestion(mResponseParser, mParams, mKeystore);

        return mQuestion.sendMessageBlocking();
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getStackTrace() {
        return mStackTraceString;
    }

    @Override
    protected void onPostExecute(final SHError result) {

        try {
            // With no listener, only the status listener is notified, and the result is dropped.
            if (mListener == null) {
                if (mMessageStatusListener != null) {
                    mMessageStatusListener.onMessageHandled(this);
                }
                return;
            }

            // An error wins over cancellation. A cancelled request that failed reports onError,
            // and onCancel is called only when the result is null.
            if (result != null) {
                mListener.onError(result);
            } else if (mCancelled) {
                mListener.onCancel();
            } else {
                // Data is read from the question built in doInBackground. The second argument is
                // always an empty string here.
                mListener.onData(mQuestion.getData(), "");
            }
        } catch (Throwable e) {
            Log.e(TAG, "Listener failed for " + mName, e);
        }

        // Listener exceptions are caught and logged above, so the status listener is still told the
        // message was handled.
        if (mMessageStatusListener != null) {
            mMessageStatusListener.onMessageHandled(this);
        }
    }

    @Override
    public void send(ServerMessageListener listener) {
        mMessageStatusListener = listener;

        // An AsyncTask can be executed only once, so calling send a second time on the same
        // dispatcher throws IllegalStateException.
        execute();

    }

    @Override
    public String toString() {
        return mName;
    }
}
