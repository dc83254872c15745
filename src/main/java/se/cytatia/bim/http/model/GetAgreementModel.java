/*
 * Fetches a caller-given URL with a plain GET and stores the whole response body as a string in
 * mData. updateDataSynch blocks while the request runs, returns null on success, and returns an
 * error on failure.
 */
package se.cytatia.bim.http.model;

import java.io.InputStream;

import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.SHHttpMethod;
import se.cytatia.bim.http.SHRequest;
import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.util.IoUtils;

public class GetAgreementModel extends HttpRequestModel {

    public GetAgreementModel() {
        super();

    }

    /**
     * Takes the full URL as given, unlike the POST models, which use the shared server URL from
     * getUrl.
     */
    protected SHHttpMethod createHttpMethod(String url) {
        return new SHHttpMethod(url, SHHttpMethod.GET);
    }

    @Override
    public Object getData() {
        return mData;
    }

    /** Synch **/
    public SHError updateDataSynch(String url) {
        // createHttpMethod always constructs a method, so execution goes on to runTask.
        SHHttpMethod httpMethod = createHttpMethod(url);
        if (httpMethod == null) {
            return new SHError("", Localizer.getDefaultInternalErrorTitle(), Localizer.getDefaultErrorBody());
        }

        SHRequest httpRequest = runTask(httpMethod);

        // A null request or a failed check takes this path, and mData is left as it was. The error
        // is taken before the stream is closed.
        if (httpRequest == null || !checkResponse(httpRequest)) {
            SHError error = getError();
            if (httpRequest != null && httpRequest.getResponseStream() != null) {
                httpRequest.closeResponseStream();
            }
            return error;
        }

        InputStream inputStream = httpRequest.getResponseStream();
        // If the stream is null, mData keeps its previous value and the call still returns null,
        // meaning success.
        if (inputStream != null) {
            mData = IoUtils.convertStreamToString(inputStream);
        }

        // The stream is closed only after the string conversion has consumed it.
        httpRequest.closeResponseStream();
        return null;
    }

}
