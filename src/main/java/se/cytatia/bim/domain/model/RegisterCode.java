/*
 * Pairs a short message with a detailed message; both are set in the constructor and can be
 * replaced later through setters.
 */
package se.cytatia.bim.domain.model;

public class RegisterCode {
	private String message;
	private String detailedMessage;

	public RegisterCode(String message, String detailedMessage) {
		this.message = message;
		this.detailedMessage = detailedMessage;
	}

	public String getDetailedMessage() {
		return detailedMessage;
	}

	public String getMessage() {
		return message;
	}

	public void setDetailedMessage(String detailedMessage) {
		this.detailedMessage = detailedMessage;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
