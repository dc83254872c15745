package se.cytatia.bim.http.model.parser;

/**
 * A response that does not hold the records its parser reads.
 */
public class BimParserException extends Exception {

    private static final long serialVersionUID = 1L;

    public BimParserException(String message) {
        super(message);
    }
}
