/*
 * Reads a validation flag plus a title and body; a true flag stores a CreditCardRegistrationInfo,
 * and a false flag returns the title and body as the error.
 */
package se.cytatia.bim.http.model.parser;

import se.cytatia.bim.domain.model.CreditCardRegistrationInfo;
import se.cytatia.bim.http.SHError;

public class RegisterCardWithoutPurchaseParser extends BimParser {

    @Override
    public Object getData() {
        return result;
    }

    @Override
    protected SHError parseAfterErrorHandling() throws BimParserException {
        // All three records are read before branching, so both paths have the title and body
        // available.
        boolean validationOk = parseBoolean();
        String title =parseString();
        String body =parseString();
        
        if (validationOk) {
            result = new CreditCardRegistrationInfo(validationOk, title, body);
        } else {
            return new SHError("",title, body);
        }

        return null;
    }

}
