package se.cytatia.bim;

import se.cytatia.bim.domain.model.Ticket;

/**
 * The ticket archive as its list fragments see it.
 */
public interface OnBimArchiveActivityFragmentListener extends OnBimActivityFragmentListener {

	public void onStartTicket(int pos, boolean justActivated);

	public void onStartTicketNoValidPattern(int pos, Ticket ticket);

	public void onStartConsumedTicket(int pos);

}
