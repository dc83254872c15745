package se.cytatia.bim.service;

import se.cytatia.bim.domain.model.TicketPattern;

/**
 * Told which colour pattern is valid now; null when none is.
 */
public interface OnTemplateStateChange {
	void OnTemplateStateChanged(TicketPattern pattern);
}
