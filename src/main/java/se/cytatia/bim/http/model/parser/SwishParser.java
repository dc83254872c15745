/*
 * Builds a SwishPayment from the two records after the status; arguments evaluate left to right,
 * so the first record is the first argument.
 */
package se.cytatia.bim.http.model.parser;

import se.cytatia.bim.domain.model.SwishPayment;
import se.cytatia.bim.http.SHError;

public class SwishParser extends BimParser {

	private SwishPayment swishPayment;

	@Override
	public Object getData() {
		return swishPayment;
	}

	protected SHError parseAfterErrorHandling() throws BimParserException {
		swishPayment = new SwishPayment(parseString(), parseString());
		return null;
	}

}
