/*
 * Reads a count of ticket status updates, then that many pairs of ticket id and status. Each pair
 * becomes a TicketToRemove appended to a new TicketSynchResponse, after which one more record is
 * read and discarded. This parser fills only the ticketsToRemove list.
 */
package se.cytatia.bim.http.model.parser;

import java.util.ArrayList;
import java.util.List;

import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.http.SHError;

public class TicketSynchParser extends BimParser {

    private TicketSynchResponse mResponse;

    @Override
    public Object getData() {
        return mResponse;
    }

    @Override
    public SHError parseAfterErrorHandling() throws BimParserException {

        mResponse = new TicketSynchResponse();
        // For example the records "2", "a", "x", "b", "y", "z" give removals (a, x) and (b, y) and
        // then consume "z". A count of 0 skips the loop, a non-numeric count throws
        // NumberFormatException, and a count larger than the remaining pairs ends in
        // BimParserException; parseData reports either failure as a communication error.
        int nbrOfTicketStatusUpdates = Integer.parseInt(parseString());
        for (int i = 0; i < nbrOfTicketStatusUpdates; i++) {
            TicketToRemove ticketToRemove = new TicketToRemove();
            ticketToRemove.setTicketId(parseString());
            ticketToRemove.setStatus(parseString());
            mResponse.ticketsToRemove.add(ticketToRemove);
        }
        // The following field is not used by the client.
        parseString();

        return null;
    }

    /**
     * One ticket status update; this parser sets only the id and the status, so the message
     * getters return null unless something else sets them.
     */
    public static class TicketToRemove {

        private String mStatus;
        private String mTicketId;
        private String mMessageBody;
        private String mMessageTitle;

        public String getMessageBody() {
            return mMessageBody;
        }

        public String getMessageTitle() {
            return mMessageTitle;
        }

        public String getStatus() {
            return mStatus;
        }

        public String getTicketId() {
            return mTicketId;
        }

        public void setMessageBody(String messageBody) {
            this.mMessageBody = messageBody;
        }

        public void setMessageTitle(String messageTitle) {
            this.mMessageTitle = messageTitle;
        }

        public void setStatus(String status) {
            this.mStatus = status;
        }

        public void setTicketId(String ticketId) {
            this.mTicketId = ticketId;
        }
    }

    /**
     * All three lists start empty, so callers can iterate over them without null checks.
     */
    public static class TicketSynchResponse {

        public List<TicketToRemove> ticketsToRemove = new ArrayList<TicketToRemove>();
        public List<Ticket> newTickets = new ArrayList<Ticket>();
        public List<TicketPattern> ticketPatterns = new ArrayList<TicketPattern>();

    }
}
