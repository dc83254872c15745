/*
 * Holds the card details returned when a card registration is confirmed and maps them onto a new
 * CreditCardInfo. The fields are set once in the constructor and are only read afterwards.
 */
package se.cytatia.bim.domain.model;

public class CreditCardRegistrationConfirmInfo {
	private String transactionId;
	private String panHash;
	private String maskedPan;
	private String issuer;
	private String expiryDate;

	public CreditCardRegistrationConfirmInfo(String transactionId,
			String panHash, String maskedPan, String issuer, String expiryDate) {
		this.transactionId = transactionId;
		this.panHash = panHash;
		this.maskedPan = maskedPan;
		this.issuer = issuer;
		this.expiryDate = expiryDate;
	}

	/**
	 * Each call builds a fresh CreditCardInfo. The issuer becomes the card type and the expiry
	 * date becomes the valid date; the other values are copied under matching names.
	 */
	public CreditCardInfo convertToCreditCardInfo() {
		CreditCardInfo creditCardInfo = new CreditCardInfo();
		creditCardInfo.setCreditCardMaskedNumber(maskedPan);
		creditCardInfo.setCreditCardType(issuer);
		creditCardInfo.setCreditCardValidDate(expiryDate);
		creditCardInfo.setPanHash(panHash);
		creditCardInfo.setTransactionId(transactionId);

		return creditCardInfo;
	}

	public String getExpiryDate() {
		return expiryDate;
	}

	public String getIssuer() {
		return issuer;
	}

	public String getMaskedPan() {
		return maskedPan;
	}

	public String getPanHash() {
		return panHash;
	}

	public String getTransactionId() {
		return transactionId;
	}

}
