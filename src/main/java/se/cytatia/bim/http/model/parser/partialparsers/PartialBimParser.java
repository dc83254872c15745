/*
 * Keeps a cursor into an array of string fields, which subclasses advance by one with each
 * parseField call; a parser built with the position another one returned picks up exactly where
 * that one stopped.
 */
package se.cytatia.bim.http.model.parser.partialparsers;

import se.cytatia.bim.http.model.parser.BimParserException;

public class PartialBimParser {

    protected int parameterPosition = 0;
    protected String[] parameters;

    public PartialBimParser(int parameterPosition, String[] parameters) {
        this.parameterPosition = parameterPosition;
        this.parameters = parameters;
    }

    protected String parseField() {
        // Reading past the last field throws BimParserException without a throws clause, and the
        // message names the concrete parser class.
        if (parameterPosition >= parameters.length) {
            throw sneakyThrow(new BimParserException("No data to parse: " + this.getClass()));
        }

        return parameters[parameterPosition++];
    }

    // Throws the given exception without declaring it in the method signature
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
