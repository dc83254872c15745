package se.cytatia.bim;

import java.util.ArrayList;

import android.support.v7.app.ActionBar;
import se.cytatia.bim.domain.model.CreditCardInfo;

/**
 * The archive, purchase and card hosts as their fragments see them.
 */
public interface OnBimActivityFragmentListener extends OnFragmentActivityListener {

	public ActionBar getBimActionBar();

	/**
	 * A message code of constants/BimMsgId.
	 */
	public void onMessage(int msg);

	public ArrayList<CreditCardInfo> getPanHash();

	public String getActiveCardhash();

	public void setActiveCreditCardInfo(CreditCardInfo cardInfo);

}
