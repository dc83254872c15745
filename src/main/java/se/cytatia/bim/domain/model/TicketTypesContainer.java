/*
 * Serializable holder for one ticket purchase view: ticket information, free-text customer
 * information, the list of ticket types, two agreement version numbers and two return-ticket
 * flags, each exposed through a plain getter and setter with no checks.
 */
package se.cytatia.bim.domain.model;

import java.io.Serializable;
import java.util.ArrayList;

public class TicketTypesContainer implements Serializable {

	private static final long	serialVersionUID	= 1L;

	private TicketInformation	ticketInfo;
	private String				customerInformation;
	/**
	 * The getter hands back this same list object and the setter stores the caller's list, so both
	 * sides share one list; it stays null until set.
	 */
	private ArrayList<TicketType>	ticketTypeList;
	private int					userAgreementVersion;
	private int					purchaseAgreementVersion;
	/**
	 * buyReturnTicket and returnTicketEnabled are separate fields; nothing here ties one to the
	 * other.
	 */
	private boolean				buyReturnTicket;
	private boolean				returnTicketEnabled;

	public boolean getBuyReturnTicket() {
		return buyReturnTicket;
	}

	public String getCustomerInformation() {
		return customerInformation;
	}

	public int getPurchaseAgreementVersion() {
		return purchaseAgreementVersion;
	}

	public boolean getReturnTicketEnabled() {
		return returnTicketEnabled;
	}

	public TicketInformation getTicketInfo() {
		return ticketInfo;
	}

	public ArrayList<TicketType> getTicketTypeList() {
		return ticketTypeList;
	}

	public int getUserAgreementVersion() {
		return userAgreementVersion;
	}

	public void setBuyReturnTicket(boolean buyReturnTicket) {
		this.buyReturnTicket = buyReturnTicket;
	}

	public void setCustomerInformation(String customerInformation) {
		this.customerInformation = customerInformation;
	}

	public void setPurchaseAgreementVersion(int purchaseAgreementVersion) {
		this.purchaseAgreementVersion = purchaseAgreementVersion;
	}

	public void setReturnTicketEnabled(boolean returnTicketEnabled) {
		this.returnTicketEnabled = returnTicketEnabled;
	}

	public void setTicketInfo(TicketInformation ticketInfo) {
		this.ticketInfo = ticketInfo;
	}

	public void setTicketTypeList(ArrayList<TicketType> ticketTypeList) {
		this.ticketTypeList = ticketTypeList;
	}

	public void setUserAgreementVersion(int userAgreementVersion) {
		this.userAgreementVersion = userAgreementVersion;
	}

}
