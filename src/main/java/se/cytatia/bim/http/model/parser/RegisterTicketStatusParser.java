/*
 * Accepts any successful response without reading its payload and provides no data.
 */
package se.cytatia.bim.http.model.parser;

import se.cytatia.bim.http.SHError;

public class RegisterTicketStatusParser extends BimParser {

    @Override
    protected SHError parseAfterErrorHandling() throws BimParserException {
        // Moves the cursor to the end, so every record after the status counts as consumed.
        parameterPosition = Math.max(0, parameters.length);
        return super.parseAfterErrorHandling();
    }
    @Override
    public Object getData() {
        return null;
    }
}
