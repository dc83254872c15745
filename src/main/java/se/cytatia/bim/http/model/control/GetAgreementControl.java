/*
 * Runs one agreement download. doInBackground builds the model, gives it the keystore stream and
 * fetches the URL off the main thread. onPostExecute then reports the error, or the model's data
 * with an empty extra. A null listener silences every outcome, including a cancel.
 */
package se.cytatia.bim.http.model.control;

import android.os.AsyncTask;

import java.io.InputStream;

import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.GetAgreementModel;

/**
 * Fetches the agreement page (GetAgreementModel) on an AsyncTask and hands its HTML to the
 * listener on the main thread.
 */
public class GetAgreementControl extends AsyncTask<Void, Integer, SHError> {

    private final String mUrl;
    private final OnHttpModelControlListener mListener;
    private final InputStream mKeystore;
    private GetAgreementModel mModel;

    public GetAgreementControl(String url, OnHttpModelControlListener listener, InputStream keystore) {
        mUrl = url;
        mListener = listener;
        mKeystore = keystore;
    }

    @Override
    protected SHError doInBackground(Void... params) {
        // The model is created here and read in onPostExecute, which runs only after this returns.
        mModel = new GetAgreementModel();
        mModel.setSSLKeystoreFile(mKeystore);
        return mModel.updateDataSynch(mUrl);
    }

    @Override
    protected void onPostExecute(SHError result) {
        if (mListener == null) {
            return;
        }
        if (result != null) {
            mListener.onError(result);
        } else {
            mListener.onData(mModel.getData(), "");
        }
    }

    @Override
    protected void onCancelled(SHError result) {
        if (mListener != null) {
            mListener.onCancel();
        }
    }
}
