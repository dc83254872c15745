/*
 * Mutable answer to a payment preparation request: an integer status taken from the STATUS_
 * constants, error texts, a URL, an invoice flag and a user agreement version, all filled in by
 * setters.
 */
package se.cytatia.bim.domain.model;

import java.io.Serializable;

public class PreparePayment implements Serializable {

	/**
	 * Values for status. A new instance reads as STATUS_OK until setStatus is called, because int
	 * fields default to 0.
	 */
	public static final int STATUS_OK = 0;
	public static final int STATUS_REREGISTRATION = 1;
	public static final int STATUS_NEW_AGREEMENT = 2;
	public static final int STATUS_PRICE_CHANGES = 3;
	public static final int STATUS_CAMPAIGN_NOT_ACTIVE = 4;
	public static final int STATUS_CAMPAIGN_ALREADY_USED = 5;

	private int newUserAgreementVersion;
	private String paymentId;
	private int status;
	private String errorTitle;
	private String errorBody;
	private String url;
	private boolean invoice;

	public PreparePayment() {
	}

	public String getErrorBody() {
		return errorBody;
	}

	public String getErrorTitle() {
		return errorTitle;
	}

	public int getNewUserAgreementVersion() {
		return newUserAgreementVersion;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Returns the value stored by setPaymentId, so payment id and transaction id are one field
	 * here.
	 */
	public String getTransactionId() {
		return paymentId;
	}

	public String getUrl() {
		return url;
	}

	public boolean isInvoice() {
		return invoice;
	}

	public void setErrorBody(String errorBody) {
		this.errorBody = errorBody;
	}

	public void setErrorTitle(String errorTitle) {
		this.errorTitle = errorTitle;
	}

	public void setIsInvoice(boolean invoice) {
		this.invoice = invoice;
	}

	public void setNewUserAgreementVersion(int newUserAgreementVersion) {
		this.newUserAgreementVersion = newUserAgreementVersion;
	}

	public void setPaymentId(String paymentId) {
		this.paymentId = paymentId;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
