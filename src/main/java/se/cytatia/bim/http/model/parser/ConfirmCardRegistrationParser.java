/*
 * Reads five records after the success status (transaction id, PAN hash, masked PAN, issuer and
 * expiry date) in that order into a CreditCardRegistrationConfirmInfo kept in result and returned
 * by getData.
 */
package se.cytatia.bim.http.model.parser;

import se.cytatia.bim.domain.model.CreditCardRegistrationConfirmInfo;
import se.cytatia.bim.http.SHError;

public class ConfirmCardRegistrationParser extends BimParser {

    @Override
    public Object getData() {
        return result;
    }

    @Override
    protected SHError parseAfterErrorHandling() throws BimParserException {
        String transactionId = parseString();
        String panHash = parseString();
        String maskedPan = parseString();
        String issuer = parseString();
        String expiryDate = parseString();

        result = new CreditCardRegistrationConfirmInfo(transactionId, panHash, maskedPan, issuer, expiryDate);

        return null;
    }

}
