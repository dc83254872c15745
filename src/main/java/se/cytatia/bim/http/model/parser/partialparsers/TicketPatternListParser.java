/*
 * Reads a count and then that many ticket patterns from the shared field array, five fields each:
 * two colors, an animation direction, and a validity start and end. Each pattern is appended to
 * the caller's list.
 */
package se.cytatia.bim.http.model.parser.partialparsers;

import java.util.List;

import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.domain.model.ValidTime;

public class TicketPatternListParser extends PartialBimParser {

    public TicketPatternListParser(int parameterPosition, String[] parameters) {
        super(parameterPosition, parameters);
    }

    public int parseTicketPatternList(List<TicketPattern> listOfTicketPatterns) {

        int numberOfPatterns = Integer.parseInt(parseField());

        // No ticket pattern received, keep old list
        for (int i = 0; i < numberOfPatterns; i++) {
            TicketPattern holder = new TicketPattern();
            // index 0
            holder.addColor(Integer.parseInt(parseField()));
            // index 1
            holder.addColor(Integer.parseInt(parseField()));
            // index 2
            holder.setAnimationDirection(Integer.parseInt(parseField()));
            // Ticket Pattern valid time
            ValidTime validTime = new ValidTime();
            // index 3
            validTime.setStart(Long.parseLong(parseField()));
            // index 4
            validTime.setEnd(Long.parseLong(parseField()));
            holder.setValidTime(validTime);
            listOfTicketPatterns.add(holder);
        }
        // The returned cursor lets the caller resume at the field after the last pattern.
        return parameterPosition;
    }
}
