package se.cytatia.bim.domain.model;

/**
 * The server's answer to whether a ticket may be activated, with a message to show if not.
 */
public class OkToActivateTicketResponse {

	private boolean isOkToActivate;
	private String messageTitle;
	private String messageBody;

	public boolean getIsOkToActivate() {
		return isOkToActivate;
	}

	public void setIsOkToActivate(boolean isOkToActivate) {
		this.isOkToActivate = isOkToActivate;
	}

	public String getMessageTitle() {
		return messageTitle;
	}

	public void setMessageTitle(String messageTitle) {
		this.messageTitle = messageTitle;
	}

	public String getMessageBody() {
		return messageBody;
	}

	public void setMessageBody(String messageBody) {
		this.messageBody = messageBody;
	}
}
