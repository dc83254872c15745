/*
 * Handles a dialog button press by opening the push screen and then an in-app web page for
 * feedback on traffic information, with the page address chosen by app language.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.content.DialogInterface;
import android.content.Intent;

import se.mitara.android.reseplaneraren.AppSettings;
import se.mitara.android.reseplaneraren.WebActivity;
import se.mitara.android.reseplaneraren.push.PushActivity;

class FeedbackDialogClickListener  implements DialogInterface.OnClickListener {
	final TravelModeFragment owner;
	
	FeedbackDialogClickListener(TravelModeFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(final DialogInterface dialog, final int id) {
		Intent intent = new Intent(owner.getActivity(), WebActivity.class);

		// Any language code other than "sv" gets the same page with a translation fragment
		// appended to the address.
		if (!AppSettings.getLanguageCode().equals("sv")) {
			intent.putExtra(WebActivity.URL_EXTRA, "https://www.transit-operator.example/kundservice/synpunkter-pa-trafikinformation/#googtrans(en)");
		} else {
			intent.putExtra(WebActivity.URL_EXTRA, "https://www.transit-operator.example/kundservice/synpunkter-pa-trafikinformation/");
		}
		
		// PushActivity is started before the web activity, so the feedback page is the last screen
		// launched.
		owner.startActivity(new Intent(owner.getActivity(), PushActivity.class));
		owner.startActivity(intent);
	}
}
