/*
 * Immutable pair of a Swish payment request token and its transaction id, both fixed by the
 * constructor.
 */
package se.cytatia.bim.domain.model;

public class SwishPayment {

	private final String paymentRequestToken;
	private final String transactionId;

	public SwishPayment(String paymentRequestToken, String transactionId) {
		this.paymentRequestToken = paymentRequestToken;
		this.transactionId = transactionId;
	}

	public String getPaymentRequestToken() {
		return paymentRequestToken;
	}

	public String getTransactionId() {
		return transactionId;
	}

}
