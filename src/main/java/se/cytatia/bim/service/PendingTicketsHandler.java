/*
 * Checks each stored transaction id with the server and acts on the payment status returned.
 * checkIfThereIsPenndingTicketsToGet reads the ids from FetchedTicketsHandler and sends one
 * request per id, each with its own PaidTicketsResultHandler. On status "2" the handler saves the
 * tickets, plus any new templates, in one database transaction and then reports the id as fetched.
 * Statuses 1, 3, 4 and unknown values drop the id. Status 0 keeps it for a later check.
 */
package se.cytatia.bim.service;

import android.content.Context;

import java.util.ArrayList;

import se.cytatia.bim.R;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.PaymentStatus;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.PrefUtil;

/**
 * Checks for paid tickets, stores them into the database and registers them
 * as fetched through FetchedTicketsHandler.
 * 
 */

public class PendingTicketsHandler {
	private static final String TAG = "PendingTicketsHandler";
	private static final boolean DEBUG = false;

	private static PendingTicketsHandler mInstance;

	private Context mContext;

	/**
	 * Holds the id its request was made for, so the response is tied to that id without reading it
	 * from the response data.
	 */
	private class PaidTicketsResultHandler implements OnHttpModelControlListener {

		private String mTransactionId;

		public PaidTicketsResultHandler(String transactionId) {
			mTransactionId = transactionId;
		}

		/**
		 * Tickets and templates are written in one transaction, and any throwable rolls all of it
		 * back. The fetched registration is sent only when the writes committed, so the server
		 * keeps the tickets of a failed write for the next check.
		 */
		private void ticketPaymentConfirmed(PaymentStatus status) {
			DatabaseAdapter dbOpen = DatabaseAdapter.getInstance(mContext);
			boolean committed = false;
			dbOpen.beginTransaction();
			try {
				TicketHandler ticketHanlder = TicketHandler.getInstance(mContext);
				ArrayList<Ticket> ticketList = status.getTicketList();
				// Assumes the status has a ticket list; a null list throws, and the catch below
				// turns that into a rollback.
				int numberOfTickets = ticketList.size();
				for (int i = 0; i < numberOfTickets; i++) {
					ticketHanlder.addTicketToDb(ticketList.get(i), false);
				}

				TemplateHandler templateHandler = TemplateHandler.getInstance(mContext);
				ArrayList<TicketPattern> tl = status.getTemplateList();
				// Clear templates if needed.
				if (tl != null && tl.size() > 0) {
					templateHandler.flushTemplatesCache();
					dbOpen.deleteAllRowsTicketTemplateTable();
				}

				if (tl != null && tl.size() > 0) {
					templateHandler.addToTemplatesCache(tl);
					dbOpen.bulkInsertTicketTemplate(tl);
				}

				dbOpen.setTransactionSuccessful();
				committed = true;
			} catch (Throwable t) {
				// Not marked successful, so endTransaction below rolls it back.
				AnalyticsTracker.getInstance().reportException(t);
			}

			finally {
				dbOpen.endTransaction();
				try {
					// After a rollback the id stays in FetchedTicketsHandler's table, so the next
					// check asks for it again.
					if (committed) {
						FetchedTicketsHandler.getInstance(mContext).registerFetchedTickets(mTransactionId);
					}
				} catch (Exception e) {
					AnalyticsTracker.getInstance().reportException(e);
				}
			}
		}

		@Override
		public void onError(SHError error) {
		}

		@Override
		public void onData(Object data, Object extra) {
			final PaymentStatus paymentStatus = ((PaymentStatus) data);
			try {
				String status = paymentStatus.getStatus();
				if (status.equals("2")) {
					ticketPaymentConfirmed(paymentStatus);
				} else if (status.equals("1")) {
					// Statuses 1, 3 and 4 end tracking of the id without saving anything, the same
					// as an unknown value.
					FetchedTicketsHandler.getInstance(mContext).removeTransactionIdFromDB(mTransactionId);
				} else if (status.equals("0")) {
					// Nothing to do for status 0.
				} else if (status.equals("3")) {
					FetchedTicketsHandler.getInstance(mContext).removeTransactionIdFromDB(mTransactionId);
				} else if (status.equals("4")) {
					FetchedTicketsHandler.getInstance(mContext).removeTransactionIdFromDB(mTransactionId);
				} else {
					// Unknown status: stop tracking this transaction.
					FetchedTicketsHandler.getInstance(mContext).removeTransactionIdFromDB(mTransactionId);
				}
			} catch (Exception e) {
				// A null status throws here and is only reported, so the id stays stored.
				AnalyticsTracker.getInstance().reportException(e);
			}
		}

		@Override
		public void onCancel() {
		}
	}

	private PendingTicketsHandler(Context context) {
		mContext = context;
	}

	public static PendingTicketsHandler getInstance(Context context) {
		if (mInstance == null) {
			// The first caller's context is kept for all later database and resource access.
			mInstance = new PendingTicketsHandler(context);
		}
		return mInstance;
	}

	private void getPaidTicketsIfStatusOkExe(String transactionId) {
		String applicationAppid = PrefUtil.getApplicationAppidPref(mContext);
		String applicationGuid = PrefUtil.getApplicationGuidPref(mContext);
		ServerCommunicator.getInstance().sendGetPaidTicketsIfStatusOkAsync(applicationAppid, applicationGuid,
				transactionId, new PaidTicketsResultHandler(transactionId),
				mContext.getResources().openRawResource(R.raw.keystore));
	}

	/**
	 * The lock covers only sending the requests; each result is handled later in its own response
	 * callback.
	 */
	public synchronized void checkIfThereIsPenndingTicketsToGet() {
		ArrayList<String> list = FetchedTicketsHandler.getInstance(mContext).getTransactionIdListFromDB();
		if (list != null && list.size() > 0) {
			// For the ids ["A", "B"], two requests go out, each answered through its own handler.
			for (String item : list) {
				getPaidTicketsIfStatusOkExe(item);
			}
		}
	}

}
