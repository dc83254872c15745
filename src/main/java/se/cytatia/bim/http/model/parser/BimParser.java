/*
 * Turns a byte stream of records separated by the U+001E control character into an error result
 * and, through subclasses, a parsed data object. parseData reads the whole stream, decodes it as
 * UTF-8 and splits it into the parameters array. It then reads the first record as a status code:
 * "-1" yields an error built from the next two records, any value other than "0" yields a generic
 * communication error, and "0" hands over to parseAfterErrorHandling. Subclasses read records in
 * order through parseString, parseInt and parseBoolean, which share the parameterPosition cursor,
 * and expose their output through getData. A null return from parseData means success.
 */
package se.cytatia.bim.http.model.parser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import se.cytatia.bim.http.SHError;
import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.util.AnalyticsTracker;

public abstract class BimParser {

    private static final String TAG = BimParser.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Splits the decoded response text into fields, one record per field.
     */
    protected static final char RECORD_SEPARATOR = '\u001e';

    /**
     * A first record of "-1" marks a server-reported error; its title and body follow as the next
     * two records.
     */
    protected static final String ERROR_CODE = Integer.toString(-1);

    /**
     * A first record of "0" marks success; any other status becomes a generic communication error.
     */
    protected static final String SUCCESS_CODE = Integer.toString(0);
    /**
     * parseBoolean treats exactly this record as true and every other value as false.
     */
    protected static final String TRUE = "T";

    /**
     * Records from the last setParserString call; parameterPosition indexes the next one to read
     * and only moves forward through parseString.
     */
    protected String[] parameters;
    protected int parameterPosition = 0;
    protected Object result;
    /**
     * Stream given to the deprecated constructor; parseData(InputStream) reads its argument
     * instead, while UpdatePhoneNumberParser reads this field.
     */
    protected InputStream is;

    @Deprecated
    public BimParser(InputStream is) {
        this.is = is;

    }

    public BimParser() {
    }

    private SHError getCommunicationError(Exception e) {
        return new SHError("", Localizer.getDefaultCommunicationErrorTitle(), Localizer.getDefaultErrorBody());
    }

    /**
     * Reads the whole stream. Returns null if reading fails.
     */
    protected byte[] parse(InputStream input) {

        byte[] buffer = null;

        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();

            // Reads one byte at a time until read returns -1 at end of stream, so the whole
            // response is buffered in memory before decoding.
            int b = input.read();

            while (b > -1) {
                byteOut.write(b);
                b = input.read();
            }

            byteOut.flush();

            buffer = byteOut.toByteArray();
        } catch (IOException e) {
        }

        // Stays null when an IOException interrupts reading, which parseData turns into a
        // communication error.
        return buffer;
    }

    protected boolean parseBoolean() throws BimParserException {
        return parseString().equals(TRUE);
    }

    public SHError parseData(InputStream inputStream) {
        byte[] response = null;
        // Resets the cursor so a reused parser starts at the first record of the new response.
        parameterPosition = 0;

        // A missing stream is reported as an internal error, not a communication error.
        if (inputStream == null) {
            return new SHError("", Localizer.getDefaultInternalErrorTitle(), Localizer.getDefaultErrorBody());
        }

        response = parse(inputStream);

        if (response == null) {
            return getCommunicationError(null);
        }

        try {
            setParserString(new String(response, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            AnalyticsTracker.getInstance().reportException(e);
            return new SHError("", Localizer.getDefaultInternalErrorTitle(), Localizer.getDefaultErrorBody());
        }

        // The first record is the status code of the response.
        String errorCode;
        try {
            // For example "-1␞Title␞Body" returns SHError("", "Title", "Body"), while "0␞…" falls
            // through to subclass parsing.
            errorCode = parseString();

            if (ERROR_CODE.equals(errorCode)) {

                String title = parseString();
                String body = parseString();
                return new SHError("", title, body);
            } else if (!SUCCESS_CODE.equals(errorCode)) {
                return new SHError("", Localizer.getDefaultCommunicationErrorTitle(), Localizer.getDefaultErrorBody());
            }
        } catch (BimParserException e1) {
            AnalyticsTracker.getInstance().reportException(e1);
            return getCommunicationError(e1);
        }

        // Subclass parsing starts at the second record; running out of records, or any other
        // exception such as a NumberFormatException from parseInt, becomes a reported
        // communication error.
        try {
            return parseAfterErrorHandling();
        } catch (BimParserException bimParserException) {
            AnalyticsTracker.getInstance().reportException(bimParserException);
            return getCommunicationError(bimParserException);
        } catch (Exception e) {
            AnalyticsTracker.getInstance().reportException(e);
            return getCommunicationError(e);
        }
    }

    protected int parseInt() throws BimParserException {
        return Integer.parseInt(parseString());
    }

    protected String parseString() throws BimParserException {
        // Reading past the last record throws instead of indexing out of bounds, so a short
        // response becomes a parse error.
        if (parameterPosition >= parameters.length) {
            throw new BimParserException("No data to parse: " + this.getClass());
        }
        return parameters[parameterPosition++];
    }

    protected void setParserString(String newValue) {
        // The -1 limit keeps trailing empty fields, so "0␞a␞" gives the three records "0", "a" and
        // "" and field counts stay aligned.
        parameters = newValue.split(String.valueOf(RECORD_SEPARATOR), -1);
    }

    /**
     * The default reads nothing and reports success; subclasses override it to read the fields
     * after the status record.
     */
    protected SHError parseAfterErrorHandling() throws BimParserException {
        return null;
    }

    public Object getData() {
        return null;
    }
}
