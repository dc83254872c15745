/*
 * Reads app id, app GUID and phone number records, in that order, into a new RegisterPhone that
 * getData returns.
 */
package se.cytatia.bim.http.model.parser;

import se.cytatia.bim.domain.model.RegisterPhone;
import se.cytatia.bim.http.SHError;

public class RegisterPhoneParser extends BimParser {

	private RegisterPhone registerPhone;

	@Override
	public Object getData() {
		return registerPhone;
	}

	@Override
	protected SHError parseAfterErrorHandling() throws BimParserException {
		registerPhone = new RegisterPhone();
		registerPhone.setAppId(parseString());
		registerPhone.setAppGuid(parseString());
		registerPhone.setPhoneNumber(parseString());
		return null;
	}
}
