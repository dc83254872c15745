/*
 * Runs the card registration flow that has no purchase. It reuses the ticket purchase payment
 * activity but shows RegisterCardWithoutPurchaseWebViewFragment, and it reports back to its caller
 * only through the activity result. onFinish turns the finish code into RESULT_OK carrying the
 * transaction id from the launching intent. For ON_ERROR it goes through onBackPressed, which
 * gives RESULT_CANCELED.
 */
package se.cytatia.bim.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import se.cytatia.bim.R;
import se.cytatia.bim.TicketPurchasePSPActivity;
import se.cytatia.bim.constants.FinishMsgId;
import se.cytatia.bim.fragment.TicketPurchaseWebViewFragment;

public class RegisterCardWithoutPaymentPSPActivity extends TicketPurchasePSPActivity {

	private static String TAG = "RegisterCardPSPActivity";
	private static final boolean DEBUG = false;

	@Override
	public void onBackPressed() {
		// Back always ends the whole flow as cancelled with no result data, rather than popping
		// the web view fragment off the back stack.
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onFinish(int responseCode) {

		Intent data = new Intent();

		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// The id passed in under "transactionidfromrc00" is handed back to the caller
				// under the same key; a missing intent or extras still gives RESULT_OK, just
				// without the id.
				String transactionid = extras.getString("transactionidfromrc00");
				data.putExtra("transactionidfromrc00", transactionid);
			}
		}

		// ON_ERROR means the registration was cancelled.
		if (responseCode == FinishMsgId.ON_ERROR) {
			onBackPressed();
		} else {
			setResult(RESULT_OK, data);
			finish();
			// Zero for both animations closes the activity without a transition.
			overridePendingTransition(0, 0);
		}
	}

	@Override
	public void startPSPWebView(String url) {

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		TicketPurchaseWebViewFragment ticketPurchaseWebViewFragment = RegisterCardWithoutPurchaseWebViewFragment
				.newInstance(url);
		this.setWebViewFragment(ticketPurchaseWebViewFragment);

		fragmentTransaction.replace(R.id.ticket_purchase_psp_activity_bim_fragment_content,
				ticketPurchaseWebViewFragment, "TicketPurchaseWebViewFragment");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();

	}

}
