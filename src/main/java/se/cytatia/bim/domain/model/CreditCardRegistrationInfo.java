/*
 * Carries the outcome of starting a card registration: whether a card is already registered, a
 * transaction id and a PSP URL, all fixed at construction.
 */
package se.cytatia.bim.domain.model;

public class CreditCardRegistrationInfo {

	private boolean isRegistered;
	private String transactionId;
	private String pspUrl;

	public CreditCardRegistrationInfo(boolean isRegistered, String transactionId, String pspUrl) {
		this.isRegistered = isRegistered;
		this.transactionId = transactionId;
		this.pspUrl = pspUrl;
	}

	public String getPspUrl() {
		return pspUrl;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public boolean isRegistered() {
		return isRegistered;
	}

}
