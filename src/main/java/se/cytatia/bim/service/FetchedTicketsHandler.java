/*
 * Stores transaction ids in a database table through DatabaseAdapter and reports them to the
 * server as fetched. registerFetchedTickets sends that report on a new thread. An id is deleted
 * only when the server answers with data; errors and cancels leave it stored.
 * PendingTicketsHandler reads these ids and also removes them itself for final payment statuses.
 */
package se.cytatia.bim.service;

import android.content.Context;

import java.util.ArrayList;

import se.cytatia.bim.R;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.PrefUtil;

/**
 * Handles fetched ticket when back online
 * 
 */
public class FetchedTicketsHandler {
	private DatabaseAdapter dbAdapter = null;
	private static FetchedTicketsHandler mInstance = null;
	private Context context;

	public FetchedTicketsHandler(Context context) {
		this.context = context;
		dbAdapter = DatabaseAdapter.getInstance(context);
	}

	/**
	 * Later calls return the first instance, which keeps the first context.
	 */
	public static FetchedTicketsHandler getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new FetchedTicketsHandler(context);
		}
		return mInstance;
	}

	public void addTransactionIdToDB(String transactionId) {
		dbAdapter = DatabaseAdapter.getInstance(context);
		dbAdapter.addFetchedTicketStatus(transactionId);
	}

	public ArrayList<String> getTransactionIdListFromDB() {
		dbAdapter = DatabaseAdapter.getInstance(context);
		return dbAdapter.getFetchedTickets();
	}

	public void registerFetchedTickets(String transactionId) {
		final String id = transactionId;

		// A new thread for each call, so the caller returns at once.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				registerFetchedTicketsExe(id);
			}
		});
		thread.start();
	}

	public void registerFetchedTicketsExe(String transactionId) {
		try {

			String applicationAppid = PrefUtil.getApplicationAppidPref(context);
			String applicationGuid = PrefUtil.getApplicationGuidPref(context);

			String[] cmdIDList = { applicationAppid, applicationGuid, transactionId };

			// The keystore is opened from the raw resource for each request; a failure there or
			// while reading preferences is reported, and the id stays stored.
			ServerCommunicator.getInstance()
					.registerFetchedTicketsAsync(applicationAppid, applicationGuid, transactionId,
							new OnHttpModelControlListener() {

								@Override
								public void onError(SHError error) {

								}

								@Override
								public void onData(Object data, Object extra) {

									// The id deleted is the one the response carries as data, not
									// the transactionId argument.
									removeTransactionIdFromDB((String) data);
								}

								@Override
								public void onCancel() {
								}
							}, context.getResources().openRawResource(R.raw.keystore));

		} catch (Exception e) {
			AnalyticsTracker.getInstance().reportException(e);
		}
	}

	public void removeTransactionIdFromDB(String transactionID) {
		dbAdapter = DatabaseAdapter.getInstance(context);
		dbAdapter.deleteFetchedTicket(transactionID);
	}

}
