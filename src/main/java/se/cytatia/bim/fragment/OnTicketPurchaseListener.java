package se.cytatia.bim.fragment;

/**
 * The +/- buttons of a ticket type row.
 */
public interface OnTicketPurchaseListener {

	public void onIncrease(int position);

	public void onDecrease(int position);

}
