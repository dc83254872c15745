package se.cytatia.bim.domain.model;

import java.util.ArrayList;

/**
 * Result model from the "Refresh pattern" call.
 */
public class RefreshPatternResponse {
	
	/**
	 * This is a long here, while PaymentStatus keeps the same setting as an int.
	 */
	public long justActivatedIndicationSecs;
	
	/**
	 * Ticket ID
	 */
	public String ticketId;
	
	/**
	 * Template list
	 */
	public ArrayList<TicketPattern> templateList;
}
