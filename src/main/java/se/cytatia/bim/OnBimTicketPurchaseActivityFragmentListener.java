package se.cytatia.bim;

import se.cytatia.bim.domain.model.CreditCardInfo;

/**
 * The purchase hosts (TicketPurchaseActivity, TicketPurchaseCardAuthActivity) as their fragments see them.
 */
public interface OnBimTicketPurchaseActivityFragmentListener extends OnBimActivityFragmentListener {

	public void enableProgressBarWithDelay(boolean enable);

	public void onPurchaseError(int errorCode, String title, String msg);

	public void onPurchasePricesHaveChanged(String title, String msg);

	public void onPurchaseWithUnregisteredUser(String title, String msg);

	public void onPurchaseNewCurrentAgreement(String title, String msg, int newUserAgreementVersion);

	public void onCurrentCreditCardInfo(CreditCardInfo creditCardInfo);

}
