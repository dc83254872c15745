/*
 * Collects name/value strings, in append order, into a list of HTTP NameValuePair objects; callers
 * chain append calls on a builder from createBuilder, then read the list with getList.
 */
package se.cytatia.bim.util.datastructure;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class NameValuePairListBuilder {

    private List<NameValuePair> mList = new ArrayList<NameValuePair>();

    private NameValuePairListBuilder() {
    }

    public static NameValuePairListBuilder createBuilder() {
        return new NameValuePairListBuilder();
    }

    public NameValuePairListBuilder append(String name, String value) {
        mList.add(new BasicNameValuePair(name, value));
        return this;
    }

    /**
     * Hands out the builder's own list, so later appends also appear in it.
     */
    public List<NameValuePair> getList() {
        return mList;
    }

}
