/*
 * Builds a RegisterCode from the two records after the status; arguments evaluate left to right,
 * so the first record becomes the first constructor argument.
 */
package se.cytatia.bim.http.model.parser;

import se.cytatia.bim.domain.model.RegisterCode;
import se.cytatia.bim.http.SHError;

public class RegisterCodeParser extends BimParser {

    RegisterCode result = null;

    @Override
    public Object getData() {
        return result;
    }

    @Override
    public SHError parseAfterErrorHandling() throws BimParserException  {
        result = new RegisterCode(parseString(),parseString());
        return null;
    }

}
