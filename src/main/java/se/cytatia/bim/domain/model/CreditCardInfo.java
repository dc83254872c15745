package se.cytatia.bim.domain.model;

import java.io.Serializable;

/**
 * A stored payment card: its PAN hash and the masked number, type and valid date shown to the
 * user. The card number itself is never held.
 */
public class CreditCardInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String transactionId;
	private String panHash;
	private String creditCardMaskedNumber;
	private String creditCardType;
	private String creditCardValidDate;
	private String panHashCreateDate;
	private String name;
	private boolean active;

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getPanHash() {
		return panHash;
	}

	public void setPanHash(String panHash) {
		this.panHash = panHash;
	}

	public String getCreditCardMaskedNumber() {
		return creditCardMaskedNumber;
	}

	public void setCreditCardMaskedNumber(String creditCardMaskedNumber) {
		this.creditCardMaskedNumber = creditCardMaskedNumber;
	}

	public String getCreditCardType() {
		return creditCardType;
	}

	public void setCreditCardType(String creditCardType) {
		this.creditCardType = creditCardType;
	}

	public String getCreditCardValidDate() {
		return creditCardValidDate;
	}

	public void setCreditCardValidDate(String creditCardValidDate) {
		this.creditCardValidDate = creditCardValidDate;
	}

	public String getPanHashCreateDate() {
		return panHashCreateDate;
	}

	public void setPanHashCreateDate(String panHashCreateDate) {
		this.panHashCreateDate = panHashCreateDate;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * A card can be stored only with a PAN hash and a masked number to show.
	 */
	public boolean isSanityCheckOk() {
		return panHash != null && panHash.length() > 0 && creditCardMaskedNumber != null
				&& creditCardMaskedNumber.length() > 0;
	}
}
