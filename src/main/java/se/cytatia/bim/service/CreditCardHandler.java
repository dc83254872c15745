/*
 * Manages the credit card records, the PAN hashes and the active card, by passing each call on to
 * DatabaseAdapter. One shared instance is created by the first getInstance call and keeps that
 * call's context.
 */
package se.cytatia.bim.service;

import android.content.Context;

import java.util.ArrayList;

import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.CreditCardInfo;

public class CreditCardHandler {
	private DatabaseAdapter dbAdapter = null;
	private static CreditCardHandler mInstance = null;
	private Context context;

	public CreditCardHandler(Context context) {
		this.context = context;
		dbAdapter = DatabaseAdapter.getInstance(context);
	}

	/**
	 * Later calls ignore their context argument and return the first instance.
	 */
	public static CreditCardHandler getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new CreditCardHandler(context);
		}
		return mInstance;
	}

	public void addPanHash(CreditCardInfo panHashInst) {
		// Each method fetches the adapter again from the stored context instead of relying on the
		// one taken in the constructor.
		dbAdapter = DatabaseAdapter.getInstance(context);
		dbAdapter.addPanHash(panHashInst);
	}

	public void deleteAllCreditCardInfoTable() {
		dbAdapter = DatabaseAdapter.getInstance(context);
		dbAdapter.deleteAllCreditCardInfoTable();
	}

	public void deletePanHash(String panhash) {
		dbAdapter = DatabaseAdapter.getInstance(context);
		dbAdapter.deletePanHash(panhash);
	}

	public CreditCardInfo getActiveCreditCardInfo() {
		dbAdapter = DatabaseAdapter.getInstance(context);
		return dbAdapter.getActiveCreditCardInfo();
	}

	public ArrayList<CreditCardInfo> getPanHash() {
		dbAdapter = DatabaseAdapter.getInstance(context);
		return dbAdapter.getPanHash();
	}

	public void setActiveCreditCardInfo(CreditCardInfo panHash) {
		dbAdapter = DatabaseAdapter.getInstance(context);
		dbAdapter.setActiveCreditCardInfo(panHash);
	}

}
