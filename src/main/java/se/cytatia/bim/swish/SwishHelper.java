package se.cytatia.bim.swish;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.Fragment;

import se.cytatia.bim.R;
import se.cytatia.bim.domain.model.CreditCardInfo;

/**
 * This class provides utility methods for using with Swish payment info.
 * 
 */
public class SwishHelper {

	private static final String KEY_WAS_LAST_PAYMENT_SWISH = "keyLastPaymentSwish";
	private static final String SWISH_PACKAGE_NAME = "se.bankgirot.swish";

	/**
	 * 
	 * @return custom scheme used by BiM application to get response from Swish
	 *         application
	 */
	public static String getScheme(Context context) {
		// Gives the swishUri string followed by "://". startSwish encodes it and sends it as
		// callbackurl so Swish can return to this app.
		return context.getString(R.string.swishUri) + "://";
	}

	/**
	 * 
	 * @return {@link CreditCardInfo} data for Swish payment.
	 */
	public static CreditCardInfo getSwishCreditCardInfo(Context context) {
		// Built only from string resources, with an empty transaction id and marked inactive.
		CreditCardInfo tmp = new CreditCardInfo();
		tmp.setTransactionId("");
		tmp.setActive(false);
		tmp.setCreditCardMaskedNumber(context
				.getString(R.string.ticket_purchase_swish_number));
		tmp.setName(context.getString(R.string.ticket_purchase_swish_name));
		tmp.setCreditCardType(context.getString(R.string.swish));
		return tmp;
	}

	/**
	 * 
	 * @return if there is an application in {@link PackageManager} with
	 *         specified package name.
	 */
	public static boolean isSwishAppInstalled(Context context) {
		boolean ableToWork = false;
		try {
			// The returned info is discarded; only whether NameNotFoundException is thrown
			// matters.
			context.getPackageManager().getApplicationInfo(SWISH_PACKAGE_NAME,
					0);
			ableToWork = true;
		} catch (PackageManager.NameNotFoundException e) {
			// Swish application is not installed
			ableToWork = false;
		}
		return ableToWork;
	}

	/**
	 * Redirect using Google play market to install Swish application.
	 * 
	 */
	public static void redirectToGooglePlay(Context context) {
		Intent in = new Intent(Intent.ACTION_VIEW);
		in.setData(Uri.parse("market://details?id=" + SWISH_PACKAGE_NAME));
		context.startActivity(in);
	}

	/**
	 * Start external swish app with specified token and custom scheme.
	 * 
	 */
	public static boolean startSwish(Fragment parent, String code,
			int requestCode) {
		// Nothing is started and false is returned for a null or empty token or a null fragment.
		if (code == null || code.length() == 0 || parent == null) {
			return false;
		}
		Uri swishUri = Uri.parse("swish://paymentrequest?token=" + code
				+ "&callbackurl=" + Uri.encode(getScheme(parent.getActivity())));
		Intent intent = new Intent(Intent.ACTION_VIEW, swishUri);
		// Limited to the Swish package, so no other app receives the token.
		intent.setPackage(SWISH_PACKAGE_NAME);
		boolean appFound = false;
		// Any exception, such as no matching activity, yields false. A result reaches the
		// fragment's onActivityResult with requestCode.
		try {
			parent.startActivityForResult(intent, requestCode);
			appFound = true;
		} catch (Exception ex) {
			appFound = false;
		}
		return appFound;
	}

}
