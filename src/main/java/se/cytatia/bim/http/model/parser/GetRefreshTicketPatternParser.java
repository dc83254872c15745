/*
 * Reads a ticket id, then a pattern list through TicketPatternListParser, then two records that
 * are skipped, and finally the activation indication seconds as a long, all into a
 * RefreshPatternResponse returned by getData.
 */
package se.cytatia.bim.http.model.parser;

import java.util.ArrayList;

import se.cytatia.bim.domain.model.RefreshPatternResponse;
import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.parser.partialparsers.TicketPatternListParser;

public class GetRefreshTicketPatternParser extends BimParser {

    RefreshPatternResponse mResponse = new RefreshPatternResponse();

    @Override
    public Object getData() {
        return mResponse;
    }

    @Override
    protected SHError parseAfterErrorHandling() throws BimParserException {
        // A fresh object on every parse keeps the patterns from a previous response out of this
        // one.
        mResponse = new RefreshPatternResponse(); 
        
        mResponse.ticketId = parseString();
        mResponse.templateList = new ArrayList<TicketPattern>();
        
        TicketPatternListParser ticketPatternListParser = new TicketPatternListParser(parameterPosition, parameters);
        parameterPosition = ticketPatternListParser.parseTicketPatternList(mResponse.templateList);
        // The two records between the pattern list and the seconds value are consumed without
        // being stored, so the cursor reaches the right field.
        parseString();
        parseString();
        mResponse.justActivatedIndicationSecs = Long.parseLong(parseString());
        
        return null;
    }
    
    

}
