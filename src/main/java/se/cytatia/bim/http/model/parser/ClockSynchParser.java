package se.cytatia.bim.http.model.parser;

import se.cytatia.bim.domain.model.ClockSynchResponse;
import se.cytatia.bim.http.SHError;

public class ClockSynchParser extends BimParser {

    private ClockSynchResponse mClockSynchResponse;

    @Override
    protected SHError parseAfterErrorHandling() throws BimParserException {
        // The server's UTC time in ms, then the longest round trip in ms it accepts.
        mClockSynchResponse = new ClockSynchResponse(Long.parseLong(parseString()), Long.parseLong(parseString()));
        return null;
    }

    @Override
    public ClockSynchResponse getData() {
        return mClockSynchResponse;
    }
}
