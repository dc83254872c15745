/*
 * Reads three records into one response object: "T" for permission to activate, then a message
 * title and body.
 */
package se.cytatia.bim.http.model.parser;

import se.cytatia.bim.domain.model.OkToActivateTicketResponse;
import se.cytatia.bim.http.SHError;

public class OkToActivateTicketParser extends BimParser {

    /**
     * Created once per parser and never replaced, so a second parse overwrites the fields of the
     * same object that getData already returned.
     */
    private OkToActivateTicketResponse mOkToActivateTicket = new OkToActivateTicketResponse();

    @Override
    protected SHError parseAfterErrorHandling() throws BimParserException {
		mOkToActivateTicket.setIsOkToActivate(parseString().equals("T"));
		mOkToActivateTicket.setMessageTitle(parseString());
		mOkToActivateTicket.setMessageBody(parseString());
        return null;
    }
    
    @Override
    public OkToActivateTicketResponse getData() {
        return mOkToActivateTicket;
    }
}
