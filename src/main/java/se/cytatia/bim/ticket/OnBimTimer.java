package se.cytatia.bim.ticket;

/**
 * The ticket's countdown ring (TicketValidTimerView) tells its owner when time is up.
 */
public interface OnBimTimer {

	/**
	 * The ticket's validity has run out.
	 */
	public void onElapsedTime();

	/**
	 * The time to keep animating after expiry has run out.
	 */
	public void onElapsedAnimationTime();

}
