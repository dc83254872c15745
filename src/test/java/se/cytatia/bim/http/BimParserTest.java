/*
 * Feeds hand-built reply bodies to the app's reply parsers and checks the result: null plus parsed
 * data for a good reply, or else an SHError. The first record is a status. With 0, data follows.
 * With -1, the next two records are the server's label and detail. Any other status, or too few
 * records after a 0, gives the default communication error title.
 */
package se.cytatia.bim.http;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import se.cytatia.bim.domain.model.PaymentStatus;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.http.model.parser.BimParser;
import se.cytatia.bim.http.model.parser.ClockSynchParser;
import se.cytatia.bim.http.model.parser.GetPaidTicketsIfStatusOkParser;
import se.cytatia.bim.language.Localizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The record format: status first, error records, missing records, and a ticket record. */
@RunWith(RobolectricTestRunner.class)
public class BimParserTest {

    /**
     * Joins the records with U+001E, the separator these bodies use, and passes their UTF-8 bytes;
     * the returned SHError is null when parsing succeeded.
     */
    private static SHError parse(BimParser parser, String... records) {
        String body = String.join("\u001e", records);
        return parser.parseData(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void statusRecordDecidesBetweenDataServerErrorAndCommunicationError() {
        ClockSynchParser clock = new ClockSynchParser();
        assertNull(parse(clock, "0", "1700000000000", "5000"));
        assertEquals(1700000000000L, clock.getData().getCurrentDateTimeUTC());

        SHError server = parse(new ClockSynchParser(), "-1", "Fel", "Något gick fel");
        assertEquals("Fel", server.getLabel());
        assertEquals("Något gick fel", server.getDetailLabel());

        assertEquals(Localizer.getDefaultCommunicationErrorTitle(), parse(new ClockSynchParser(), "7").getLabel());
        // Status 0, but the good clock reply above carries two data records and this one carries
        // only one, so the parser reports a communication error rather than data.
        assertEquals(Localizer.getDefaultCommunicationErrorTitle(), parse(new ClockSynchParser(), "0", "1").getLabel());
    }

    @Test
    public void paidStatusCarriesTicketsWithExplicitEndAndPatterns() {
        GetPaidTicketsIfStatusOkParser parser = new GetPaidTicketsIfStatusOkParser();
        // Status 0 and the transaction id, then one ticket record and one pattern record; the
        // values asserted below come from "ab-cd", "1380", the two zone names, "1000"/"2000" and
        // the final "10".
        assertNull(parse(parser, "0", "T1", "2", "Klart", "Text", "",
                "1", "B1", "ab-cd", "100", "20,00 kr", "A", "Zon A", "B", "Zon B", "T", "1", "sv", "Vuxen", "0",
                "1", "60", "1380", "0", "0", "2", "Zon A", "Zon B",
                "1", "16711680", "255", "2", "1000", "2000", "10"));
        PaymentStatus status = (PaymentStatus) parser.getData();
        Ticket ticket = status.getTicketList().get(0);
        // The GUID "ab-cd" from the record is kept without its dash.
        assertEquals("abcd", ticket.getTicketGUID());
        assertEquals(1380, ticket.getExplicitValidityEndTime());
        assertEquals(2, ticket.getZoneList().size());
        assertEquals(2000, status.getTemplateList().get(0).getValidTime().getEnd());
        assertEquals(10, status.getJustActivatedIndicationSecs());
    }
}
