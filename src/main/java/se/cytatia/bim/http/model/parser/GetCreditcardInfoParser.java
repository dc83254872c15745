/*
 * Reads the same five card records into a CreditCardInfo and stores it for getData only when the
 * object's own sanity check passes.
 */
package se.cytatia.bim.http.model.parser;

import se.cytatia.bim.domain.model.CreditCardInfo;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.language.Localizer;

public class GetCreditcardInfoParser extends BimParser {



    @Override
    public Object getData() {
        return result;
    }

    @Override
    protected SHError parseAfterErrorHandling() throws BimParserException {

        CreditCardInfo creditCardInfo = new CreditCardInfo();

        creditCardInfo.setTransactionId(parseString());
        creditCardInfo.setPanHash(parseString());
        creditCardInfo.setCreditCardMaskedNumber(parseString());
        creditCardInfo.setCreditCardType(parseString());
        creditCardInfo.setCreditCardValidDate(parseString());

        // On a failed check an internal error is returned and result is not assigned, so getData
        // returns null, or whatever an earlier parse on this instance stored.
        if (!creditCardInfo.isSanityCheckOk()) {
            return new SHError("", Localizer.getDefaultInternalErrorTitle(), Localizer.getDefaultErrorBody());
        }
        result = creditCardInfo;

        return null;
    }
}
