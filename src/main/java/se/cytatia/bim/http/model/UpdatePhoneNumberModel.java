/*
 * Sends a phone-number update as a form-encoded POST to the shared server URL. It builds fresh
 * fixed pairs on each call and adds four values taken from the array set through addParams. The
 * response stream and response code go to an UpdatePhoneNumberParser, whose data becomes mData on
 * success; otherwise its error is returned. The array must be set with at least four entries
 * before sendMessageBlocking is called.
 */
package se.cytatia.bim.http.model;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.SHHttpMethod;
import se.cytatia.bim.http.SHRequest;
import se.cytatia.bim.http.model.parser.UpdatePhoneNumberParser;
import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.util.AnalyticsTracker;

public class UpdatePhoneNumberModel extends HttpRequestModel {

    protected SHHttpMethod createHttpMethod() {
        // The array set by addParams. If it is null or has fewer than four entries, the index
        // below throws, the catch reports the exception, and the method is returned with no body.
        String[] params = getParams();

        StringBuffer url = new StringBuffer();
        url.append(getUrl());

        SHHttpMethod httpMethod = new SHHttpMethod(url.toString(), SHHttpMethod.POST);
        try {

            // The capacity of 2 is only an initial size; the list grows to hold all eleven pairs.
            List<NameValuePair> nvPairs = new ArrayList<NameValuePair>(2);
            nvPairs.add(new BasicNameValuePair("m", "sw28"));
            nvPairs.add(new BasicNameValuePair("z", String.valueOf(23)));
            nvPairs.add(new BasicNameValuePair("l", Localizer.getLanguage()));
            nvPairs.add(new BasicNameValuePair("a", "A"));
            nvPairs.add(new BasicNameValuePair("v", "4.9.0"));
            nvPairs.add(new BasicNameValuePair("u", BimConstants.PHONE_MODEL));
            nvPairs.add(new BasicNameValuePair("o", BimConstants.OS_VERSION));
            // The elements of params are sent in order as p0 to p3, and any elements after index 3
            // are ignored.
            nvPairs.add(new BasicNameValuePair("p0", params[0]));
            nvPairs.add(new BasicNameValuePair("p1", params[1]));
            nvPairs.add(new BasicNameValuePair("p2", params[2]));
            nvPairs.add(new BasicNameValuePair("p3", params[3]));
            httpMethod.setPostBody(new UrlEncodedFormEntity(nvPairs, "UTF-8"));
        } catch (Exception e) {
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
        // createHttpMethod always returns a method, so there is no null check here, unlike in
        // BimServerQuestion.
        SHHttpMethod httpMethod = createHttpMethod();

        SHRequest httpRequest = runTask(httpMethod);
        if (httpRequest != null && checkResponse(httpRequest)) {
            UpdatePhoneNumberParser parser = new UpdatePhoneNumberParser(httpRequest.getResponseStream());
            // The parser reads the body from the stream passed to its constructor and also takes
            // the response code. A non-null result is a server-level error and leaves mData
            // unchanged.
            bimError = parser.parseData(httpRequest.getResponseCode());
            if (bimError != null) {
                httpRequest.closeResponseStream();
                return bimError;
            } else {
                mData = parser.getData();
                httpRequest.closeResponseStream();
                return null;
            }
        } else {
            if (httpRequest != null && httpRequest.getResponseStream() != null) {
                httpRequest.closeResponseStream();
            }
            // See BimServerQuestion: this returns the rebuilt default communication error.
            return getError();
        }

    }
}
