/*
 * Reads a five-record payment status header and, only when the status is "2", the purchased
 * tickets, their patterns and an activation indication value that follow it. The ticket and
 * pattern sub-parsers start at the current cursor over the shared parameters array and return the
 * new position. That position must be written back to parameterPosition before the next read.
 */
package se.cytatia.bim.http.model.parser;

import java.util.ArrayList;
import java.util.List;

import se.cytatia.bim.domain.model.PaymentStatus;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.parser.partialparsers.TicketListParser;
import se.cytatia.bim.http.model.parser.partialparsers.TicketPatternListParser;

public class GetPaidTicketsIfStatusOkParser extends BimParser {

    private PaymentStatus ps = null;
    
    public Object getData() {
        return ps;
    }
    
    protected SHError parseAfterErrorHandling() throws BimParserException {
        ps = new PaymentStatus();
        
        ps.setTransactionId(parseString());
        ps.setStatus(parseString());
        ps.setTitle(parseString());
        ps.setBoody(parseString());
        // Only the exact record "W" sets the Swish flag; any other value sets it false.
        ps.setIsSwish("W".equals(parseString()));
        result = ps;
        // Any other status ends parsing after the header and leaves the remaining records unread.
        if (ps.getStatus().equals("2")) {
        	
        	List<Ticket> ticketsList = new ArrayList<Ticket>();
        	TicketListParser ticketListParser = new TicketListParser(parameterPosition, parameters);
            // Writing the returned position back is what makes the pattern parser start after the
            // ticket records instead of rereading them.
            this.parameterPosition = ticketListParser.parseTicketsList(ticketsList ,false);
            
            for (Ticket ticket : ticketsList) {
            	ps.addTicket(ticket);
			}
        	
			List<TicketPattern> templateList = new ArrayList<TicketPattern>();
			TicketPatternListParser parser = new TicketPatternListParser(parameterPosition,parameters);
			
			parameterPosition = parser.parseTicketPatternList(templateList);
			
			for (TicketPattern ticketTemplate : templateList) {
				ps.addTempalte(ticketTemplate);
			}
			
			// The final record must be an integer string; otherwise the NumberFormatException
			// reaches parseData and becomes a communication error.
			ps.setJustActivatedIndicationSecs(Integer.parseInt(parseString()));
        }
        return null;
	}


}
