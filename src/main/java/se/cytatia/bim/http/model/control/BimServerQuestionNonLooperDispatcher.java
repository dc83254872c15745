/*
 * Runs one BimServerQuestion on a newly started plain thread instead of an AsyncTask. Both the
 * listener and the status listener are called on that worker thread, not on the main thread. The
 * callbacks are chosen by the same rules as the AsyncTask dispatcher: an error result first, then
 * cancellation, then data.
 */
package se.cytatia.bim.http.model.control;

import android.util.Log;

import java.io.InputStream;
import java.util.List;

import org.apache.http.NameValuePair;

import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.BimServerQuestion;
import se.cytatia.bim.http.model.parser.BimParser;

public class BimServerQuestionNonLooperDispatcher implements ServerMessage {

    private static final String TAG = "BimServerQuestionNonLooperDispatcher";
    private static final boolean DEBUG = false;

    private String mName;
    private final List<NameValuePair> mParams;
    private final BimParser mResponseParser;
    private final InputStream mKeystore;
    private final OnHttpModelControlListener mListener;
    private BimServerQuestion mQuestion;
    private ServerMessageListener mMessageStatusListener;
    /**
     * Volatile, because cancel() is called from another thread and the worker reads this flag
     * after the request ends.
     */
    private volatile boolean mCancelled;
    private String mStackTraceString;

    public BimServerQuestionNonLooperDispatcher(String name, List<NameValuePair> params, BimParser parser, InputStream keystore, OnHttpModelControlListener listener) {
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
        // Only sets the flag. The request is neither stopped nor interrupted, so cancellation
        // shows up as onCancel only if the request succeeded.
        mCancelled = true;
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
    public void send(ServerMessageListener listener) {
        // Assigned before start(), so the worker thread is sure to see this value.
        mMessageStatusListener = listener;
        // Each call starts a new thread and builds a new question. Repeated sends therefore append
        // the fixed pairs to the shared mParams list again each time.
        new Thread(new Runnable() {

            @Override
            public void run() {
                mQuestion = new BimServerQuestion(mResponseParser, mParams, mKeystore);
                // Blocks this worker thread until runTask and the parse have finished.
                SHError result = mQuestion.sendMessageBlocking();

                // With no listener the thread only notifies the status listener and returns here.
                if (mListener == null) {
                    if (mMessageStatusListener != null) {
                        mMessageStatusListener.onMessageHandled(BimServerQuestionNonLooperDispatcher.this);
                    }
                    return;
                }

                try {
                    if (result != null) {
                        mListener.onError(result);
                    } else if (mCancelled) {
                        mListener.onCancel();
                    } else {
                        // The data comes from the question this thread built. The second argument
                        // is always an empty string here.
                        mListener.onData(mQuestion.getData(), "");
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "Listener failed for " + mName, e);
                }

                // Listener exceptions are caught and logged above, so this notification still happens.
                if (mMessageStatusListener != null) {
                    mMessageStatusListener.onMessageHandled(BimServerQuestionNonLooperDispatcher.this);
                }
            }
        }).start();
    }

    @Override
    public String toString() {
        return mName;
    }
}
