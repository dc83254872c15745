package se.cytatia.bim.http.model.control;

import android.os.AsyncTask;

import java.io.InputStream;

import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.UpdatePhoneNumberModel;

/**
 * Runs UpdatePhoneNumberModel (sw28) on an AsyncTask and reports the result through the listener
 * on the main thread. The params are appId, guid, language and the new phone number.
 */
public class UpdatePhoneNumberControl extends AsyncTask<Void, Integer, SHError> {

    private final String[] mParams;
    private final OnHttpModelControlListener mListener;
    private final InputStream mKeystore;
    private UpdatePhoneNumberModel mModel;

    public UpdatePhoneNumberControl(String[] params, OnHttpModelControlListener listener, InputStream keystore) {
        mParams = params;
        mListener = listener;
        mKeystore = keystore;
    }

    @Override
    protected SHError doInBackground(Void... params) {
        mModel = new UpdatePhoneNumberModel();
        mModel.addParams(mParams);
        mModel.setSSLKeystoreFile(mKeystore);
        return mModel.sendMessageBlocking();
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
