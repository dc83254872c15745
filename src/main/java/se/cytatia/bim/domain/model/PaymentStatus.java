/*
 * Mutable result of a payment status query, filled through setters and the two add methods. The
 * add methods append ticket patterns and tickets to lists that start empty.
 */
package se.cytatia.bim.domain.model;

import java.util.ArrayList;

public class PaymentStatus {

	private ArrayList<TicketPattern> templateList = new ArrayList<TicketPattern>();
	/**
	 * Stays 0 until setJustActivatedIndicationSecs is called.
	 */
	private int mJustActivatedIndicationSecs = 0;
	private String status;
	private String title;
	private String boody;
	private String transactionId;
	private boolean isSwish;
	private ArrayList<Ticket> ticketList = new ArrayList<Ticket>();

	public PaymentStatus() {
	}

	/**
	 * Appends without checking for duplicates or null.
	 */
	public void addTempalte(TicketPattern templateList) {
		this.templateList.add(templateList);
	}

	public void addTicket(Ticket ticket) {
		this.ticketList.add(ticket);
	}

	public String getBoody() {
		return boody;
	}

	public int getJustActivatedIndicationSecs() {
		return mJustActivatedIndicationSecs;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Returns the live list, so changes the caller makes show up in this object; the same holds
	 * for getTicketList.
	 */
	public ArrayList<TicketPattern> getTemplateList() {
		return templateList;
	}

	public ArrayList<Ticket> getTicketList() {
		return ticketList;
	}

	public String getTitle() {
		return title;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public boolean isSwish() {
		return isSwish;
	}
	public void setBoody(String boody) {
		this.boody = boody;
	}

	public void setIsSwish(boolean isSwish) {
		this.isSwish = isSwish;
	}

	public void setJustActivatedIndicationSecs(int justActivatedIndicationSecs) {
		mJustActivatedIndicationSecs = justActivatedIndicationSecs;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}
}
