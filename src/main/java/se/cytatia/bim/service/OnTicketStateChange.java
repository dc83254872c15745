package se.cytatia.bim.service;

/**
 * Told when the state of a ticket has changed.
 */
public interface OnTicketStateChange {
	void OnTicketStateChanged();
}
