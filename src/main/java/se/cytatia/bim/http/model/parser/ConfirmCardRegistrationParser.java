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
        // Five records in this fixed order follow the status. If fewer arrive, BimParserException
        // is thrown and parseData reports a communication error.
        String userCardGuid = parseString();
        String transactionId = parseString();
        String md = parseString();
        String paReq = parseString();
        String redirectUrl = parseString();

        result = new CreditCardRegistrationConfirmInfo(userCardGuid, transactionId, md, paReq, redirectUrl);

        return null;
    }

}
