/*
 * Parses a phone-number response from the stream given to its constructor rather than from a
 * parseData argument. parseData(int) reads and splits that stream, returns the server's error when
 * the status is "-1", and otherwise stores the next record as the phone number in the
 * RegisterPhone that getData returns.
 */
package se.cytatia.bim.http.model.parser;

import java.io.InputStream;

import se.cytatia.bim.domain.model.RegisterPhone;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.util.AnalyticsTracker;

public class UpdatePhoneNumberParser extends BimParser {
    static final int MAX_HTTP_HEADER_SIZE = 1000;

    private RegisterPhone registerPhone;

    public UpdatePhoneNumberParser(InputStream is) {
        super(is);
        this.registerPhone = new RegisterPhone();
    }

    @Override
    public Object getData() {
        return registerPhone;
    }

    @SuppressWarnings("unused")
    public SHError parseData(int resLength) {
        byte[] response = null;
        // If reading fails, parse returns null and the String constructor throws, which the catch
        // below turns into an internal error.
        response = parse(is);

        try {
            setParserString(new String(response, "UTF-8"));

            // Unlike BimParser.parseData, any status other than "-1" counts as success, and the
            // cursor is not reset here, so it starts at 0 only on the first call.
            String errorCode = parseString();

            if (ERROR_CODE.equals(errorCode)) {
                return new SHError("", parseString(), parseString());
            }
            registerPhone.setPhoneNumber(parseString());

            return null;
        } catch (Exception e) {
            AnalyticsTracker.getInstance().reportException(e);
            return new SHError("", Localizer.getDefaultInternalErrorTitle(), Localizer.getDefaultErrorBody());
        }
    }
}
