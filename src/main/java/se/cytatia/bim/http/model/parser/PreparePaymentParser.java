/*
 * The record after the status is an integer payment status that decides which fields follow: 0
 * gives payment id and URL, 2 gives error title, body and a new user agreement version, and any
 * other value gives title and body.
 */
package se.cytatia.bim.http.model.parser;

import se.cytatia.bim.domain.model.PreparePayment;
import se.cytatia.bim.http.SHError;

public class PreparePaymentParser extends BimParser {

	private PreparePayment preparePayment;

	@Override
	public Object getData() {
		return preparePayment;
	}

	protected SHError parseAfterErrorHandling() throws BimParserException {
		preparePayment = new PreparePayment();
		// A non-numeric status throws NumberFormatException, which parseData reports as a
		// communication error.
		int status = parseInt();
		preparePayment.setStatus(status);
		switch (status) {
		case 0:
			preparePayment.setPaymentId(parseString());
			preparePayment.setUrl(parseString());
			break;

		case 2:
			preparePayment.setErrorTitle(parseString());
			preparePayment.setErrorBody(parseString());
			preparePayment.setNewUserAgreementVersion(parseInt());
			break;
		default:
			preparePayment.setErrorTitle(parseString());
			preparePayment.setErrorBody(parseString());
			break;
		}
		return null;
	}
}
