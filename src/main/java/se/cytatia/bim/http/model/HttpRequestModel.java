/*
 * Shared base for the request models. It holds the server URL, the per-instance error and data
 * fields, and a static flag that chooses which connection type the executor uses. runTask runs one
 * request through a new SHExecutor, retrying once with the other connection type if the first
 * attempt throws. checkResponse turns a missing stream or an error message into a stored error.
 * Subclasses combine runTask, checkResponse and getError in their own sendMessageBlocking, and the
 * JSON helpers read a whole stream into a JSON value.
 */
package se.cytatia.bim.http.model;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.List;

import javax.net.ssl.SSLException;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.SHExecutor;
import se.cytatia.bim.http.SHHttpMethod;
import se.cytatia.bim.http.SHRequest;
import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.util.AnalyticsTracker;

public abstract class HttpRequestModel {
    /**
     * This flag is static, so every model shares it. Starting from true, a first attempt that
     * throws sets it to false. If the retry succeeds it stays false for all later requests. If the
     * retry throws SSLException it is set back to true, and any other retry exception leaves it
     * false.
     */
    private static boolean useDefaultHttpClient = true;
    /**
     * Computed once when the class loads. Later changes to the server URL take effect only after
     * updateUrl is called.
     */
    private static String url = BimConstants.getInstance().getServerUrl() + "Konverter.ashx";

    protected Object mData;
    protected Object data2;
    private SHError error = null;
    protected SHError bimError;
    /**
     * A weak reference, so the keystore stream can be collected if nothing else holds it. runTask
     * then runs without a keystore.
     */
    private Reference<InputStream> mWeakRef = null;
    private SHExecutor task;
    private List<NameValuePair> paramsList;
    private String[] mParams;

    public HttpRequestModel() {
    }

    private void setDefaultErrorMsg() {
        error = new SHError("0", Localizer.getDefaultCommunicationErrorTitle(), Localizer.getDefaultErrorBody());
    }

    public static void updateUrl() {
        url = BimConstants.getInstance().getServerUrl() + "Konverter.ashx";
    }

    /**
     * Replaces the list reference under the same lock that getParamList uses, so a reader sees
     * either the old list or the new one.
     */
    public void addBuilderParams(List<NameValuePair> params) {
        synchronized (this) {
            paramsList = null;
            paramsList = params;
        }
    }

    public void addParams(String... params) {
        synchronized (this) {
            mParams = null;
            mParams = params;
        }
    }

    /**
     * Both failure cases record an error built from the response code. A response with a stream
     * but no error message passes, whatever its code.
     */
    protected boolean checkResponse(SHRequest httpRequest) {
        if (httpRequest.getResponseStream() == null) {
            setError(new SHError(String.valueOf(httpRequest.getResponseCode()), httpRequest.getErrorMessage()));
            return false;
        }

        if (httpRequest.getErrorMessage() != null) {
            setError(new SHError(String.valueOf(httpRequest.getResponseCode()), httpRequest.getErrorMessage()));
            return false;
        }

        return true;
    }

    public abstract Object getData();

    /**
     * Reads the whole stream and parses it as a JSONArray.
     */
    public JSONArray getAsJSON(InputStream is) throws IOException, JSONException {
        StringBuilder sb = new StringBuilder();
        String line;
        // No charset is given, so the platform default decodes the bytes. readLine drops line
        // breaks, so lines are joined with nothing between them.
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }
        return new JSONArray(sb.toString());
    }

    public SHError getError() {
        // Each call replaces the stored error with a fresh default communication error, so what
        // setError or checkResponse stored is not what this returns.
        setDefaultErrorMsg();
        return error;
    }

    public JSONObject getJSONObject(InputStream is) throws IOException, JSONException {
        StringBuilder sb = new StringBuilder();
        String line;
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }
        return new JSONObject(sb.toString());
    }

    public List<NameValuePair> getParamList() {
        synchronized (this) {
            return paramsList;
        }
    }

    public String[] getParams() {
        synchronized (this) {
            return mParams;
        }
    }

    protected String getUrl() {
        return url;
    }

    public SHRequest runTask(SHHttpMethod httpMethod) {
        SHRequest httpRequest = null;
        // Clears the error from an earlier call before the new attempt.
        error = null;

        InputStream inputStream = null;
        if (mWeakRef != null) {
            // The keystore is used only if the weak reference still resolves. Otherwise the
            // executor runs without one.
            inputStream = mWeakRef.get();
        }

        // A new executor is made for each call and kept in task, replacing the one from the
        // previous call.
        task = new SHExecutor();
        if (inputStream != null) {
            task.setSSLKeystoreFile(inputStream);
        }

        // Retry communication with a different connection type if first fails.
        try {
            httpRequest = task.execute(httpMethod, useDefaultHttpClient);
        } catch (Exception e) {
            useDefaultHttpClient = !useDefaultHttpClient;
            try {
                httpRequest = task.execute(httpMethod, useDefaultHttpClient);
            } catch (SSLException e1) {
                // An SSL failure on the retry sets the flag back to the type used by the first
                // attempt, and httpRequest stays null.
                useDefaultHttpClient = !useDefaultHttpClient;
            } catch (Exception e2) {
                AnalyticsTracker.getInstance().reportException(e2);
                // Other retry failures are reported, the default error is stored, and null is
                // returned.
                setDefaultErrorMsg();
            }
        }
        return httpRequest;
    }

    /**
     * Returns the error from the last parsed response, if any.
     */
    public SHError sendMessageBlocking() {
        // Sends nothing. It returns only what a subclass last stored in bimError, which is null if
        // it stored nothing.
        return bimError;
    }

    protected void setError(SHError error) {
        this.error = error;
    }

    public void setSSLKeystoreFile(InputStream sslKeystoreFile) {
        // Only a weak reference is kept. See the note on mWeakRef.
        mWeakRef = new WeakReference<InputStream>(sslKeystoreFile);
    }

}
