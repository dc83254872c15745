/*
 * Sends one form-encoded POST to the shared server URL and hands the response body to a
 * caller-supplied parser. The constructor adds four fixed pairs to the caller's parameter list.
 * sendMessageBlocking builds the request, runs it through the base class's runTask and checks it
 * with checkResponse, then lets the parser read the stream. On success the parser's data goes into
 * mData. On any outcome the stream is closed when one exists.
 */
package se.cytatia.bim.http.model;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.SHHttpMethod;
import se.cytatia.bim.http.SHRequest;
import se.cytatia.bim.http.model.parser.BimParser;
import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.util.AnalyticsTracker;

public class BimServerQuestion extends HttpRequestModel {
    /**
     * This is the caller's own list, not a copy, so it must be modifiable. The pairs added in the
     * constructor also appear in the caller's list, and building a second question from the same
     * list adds them again.
     */
    private List<NameValuePair> mParams;
    private BimParser mResponseParser;

    public BimServerQuestion(BimParser parser, List<NameValuePair> postParams, InputStream keyStore) {
        super();

        mResponseParser = parser;
        mParams = postParams;
        // The base class keeps the keystore only through a weak reference. The caller must hold
        // the stream strongly until sendMessageBlocking runs, or the request is sent without it.
        setSSLKeystoreFile(keyStore);

        mParams.add(new BasicNameValuePair("z", String.valueOf(23)));
        mParams.add(new BasicNameValuePair("l", Localizer.getLanguage()));
        mParams.add(new BasicNameValuePair("a", "A"));
        mParams.add(new BasicNameValuePair("v", "4.9.0"));
    }

    /**
     * If UTF-8 encoding is rejected, the exception is reported and the method is returned without
     * a body rather than null.
     */
    private SHHttpMethod createHttpMethod() {
        StringBuffer url = new StringBuffer();
        url.append(getUrl());
        SHHttpMethod httpMethod = new SHHttpMethod(url.toString(), SHHttpMethod.POST);
        try {
            httpMethod.setPostBody(new UrlEncodedFormEntity(mParams, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            AnalyticsTracker.getInstance().reportException(e);
        }
        return httpMethod;
    }

    @Override
    public Object getData() {
        return mData;
    }

    @Override
    public SHError sendMessageBlocking() {
        SHHttpMethod httpMethod = createHttpMethod();
        if (httpMethod == null) {
            return new SHError("", Localizer.getDefaultInternalErrorTitle(), Localizer.getDefaultErrorBody());
        }

        // runTask returns null when both connection attempts throw. checkResponse also fails when
        // there is no stream or the request carries an error message.
        SHRequest httpRequest = runTask(httpMethod);
        if (httpRequest != null && checkResponse(httpRequest)) {
            // A non-null result from the parser is a server-level error. It is kept in bimError
            // and returned, and mData keeps whatever value it held before.
            bimError = mResponseParser.parseData(httpRequest.getResponseStream());
            if (bimError != null) {
                httpRequest.closeResponseStream();
                return bimError;
            } else {
                // The data is read only after a successful parse, and only then is the stream
                // closed.
                mData = mResponseParser.getData();
                httpRequest.closeResponseStream();
                return null;
            }

        } else {
            // A failed request may still hold an open stream, so it is closed before returning.
            if (httpRequest != null && httpRequest.getResponseStream() != null) {
                httpRequest.closeResponseStream();
            }
            // getError rebuilds the default communication error, so the caller receives that error
            // rather than the code-specific error that checkResponse recorded.
            return getError();
        }
    }
}
