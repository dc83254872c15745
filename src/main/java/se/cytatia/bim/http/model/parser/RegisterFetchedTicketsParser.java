package se.cytatia.bim.http.model.parser;

import se.cytatia.bim.http.SHError;

public class RegisterFetchedTicketsParser extends BimParser {

    private String mTransactionId = null;

    @Override
    public Object getData() {
        return mTransactionId;
    }

    @Override
    protected SHError parseAfterErrorHandling() throws BimParserException {
        // One record: the transaction id whose tickets the server has marked as fetched.
        mTransactionId = parseString();
        return null;
    }
}
