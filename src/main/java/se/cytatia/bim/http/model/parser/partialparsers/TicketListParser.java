/*
 * Reads a counted list of tickets from the shared field array and builds each one through
 * Ticket.Builder. For each ticket it reads a run of fixed fields, then a counted block of language
 * and translation pairs, then a validity block whose length depends on its type code, then two
 * skipped pattern fields and a counted list of zones. Each read advances the shared cursor, so the
 * field order here must match the sender's order exactly.
 */
package se.cytatia.bim.http.model.parser.partialparsers;

import java.util.List;

import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.http.model.parser.BimParserException;
import se.cytatia.bim.language.Localizer;

public class TicketListParser extends PartialBimParser {

    private static final int NON_EXPLICIT_VALIDITY_END_TIME = 0;

    public TicketListParser(int parameterPosition, String[] parameters) {
        super(parameterPosition, parameters);
    }

    /**
     * Reads a count N and then N language and translation pairs, consuming all 2N fields; the last
     * pair whose language is "sv" (ignoring case) wins, and the result is null if none matches.
     * For example, 2, en, Adult, sv, Vuxen yields Vuxen. Any failure, such as a non-numeric count
     * or running out of fields, is rethrown as BimParserException.
     */
    private String parseTypeTranslations() {
        String returner = null;
        try {
            int numberOfTypeTranslations = Integer.parseInt(parseField());
            for (int i = 0; i < numberOfTypeTranslations; i++) {
                String lang = parseField();
                String translation = parseField();
                if (lang.equalsIgnoreCase(Localizer.LANGUAGE_CODE_SWEDISH)) {
                    returner = translation;
                }
            }
        } catch (Exception e) {
            throw sneakyThrow(new BimParserException("Parse error: parse type translations"));
        }
        return returner;
    }

    public int parseTicketsList(List<Ticket> listOfTickets, boolean isReservation) {

        int numberOfTicket = Integer.parseInt(parseField());

        for (int i = 0; i < numberOfTicket; i++) {
            Ticket.Builder builder = new Ticket.Builder();
            builder.setTicketId(parseField());
            // Dashes are stripped from the UUID before it is stored.
            String uuid = parseField().replace("-", "");
            builder.setTicketUUID(uuid);
            builder.setTicketCreateTime(Long.parseLong(parseField()));
            builder.setPrice(parseField());
            builder.setFrom(parseField());
            builder.setFromBigZone(parseField());
            builder.setTo(parseField());
            builder.setToBigZone(parseField());
            builder.setIsFerry(("T".equals(parseField())));
            builder.setTypeName(parseTypeTranslations());
            builder.setTypeIconId(Integer.parseInt(parseField()));

            // Validity
            int validity = Integer.parseInt(parseField());
            // Validity type 0 carries one duration field, and type 1 carries a duration plus an
            // end time; for any other code, no validity field is read.
            if (validity == 0) {
                builder.setMinimumValidityDuration(Long.parseLong(parseField()));
            } else if (validity == 1) {
                builder.setMinimumValidityDuration(Long.parseLong(parseField()));
                builder.setExplicitValidityEndTime(Integer.parseInt(parseField()));
            }
            // We don't use the following:

            parseField(); // ticket pattern id
            parseField(); // ticket pattern version

            // Zones
            int numberOfZones = Integer.parseInt(parseField());
            for (int j = 0; j < numberOfZones; j++) {
                builder.addZone(parseField());
            }

            Ticket ticket = builder.build();
            listOfTickets.add(ticket);
        }
        // The cursor now sits just past the last ticket, so the caller can go on parsing the same
        // array from here.
        return parameterPosition;
    }

    // Throws the given exception without declaring it in the method signature
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
