package se.cytatia.bim.http.model.parser;

import se.cytatia.bim.http.SHError;

public class RegisterFetchedDistributedTicketsParser extends BimParser {

    @Override
    protected SHError parseAfterErrorHandling() throws BimParserException {
        // Only the status counts; nothing after it is read.
        parameterPosition = Math.max(0, parameters.length);
        return super.parseAfterErrorHandling();
    }

    @Override
    public Object getData() {
        return null;
    }
}
