/*
 * Closes an error dialog and also finishes the hosting activity when asked to, or when the shown
 * message equals the no-journey text.
 */
package se.mitara.android.reseplaneraren.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import se.mitara.android.reseplaneraren.ble.R;

final class FinishActivityClickListener implements DialogInterface.OnClickListener {

	final boolean finishActivity;
	final String journeyMessage;
	final Context context;
	
	FinishActivityClickListener(boolean finishActivity, String journeyMessage, Context context) {
		this.finishActivity = finishActivity;
		this.journeyMessage = journeyMessage;
		this.context = context;
	}
    public void onClick(DialogInterface dialog, int whichButton) {
        dialog.cancel();
        // When finishActivity is false, journeyMessage is dereferenced, so it must not be null.
        // The context is cast to Activity, so it must be one whenever this branch runs.
        if (finishActivity || journeyMessage.equals(context.getString(R.string.no_journey_found))  )
        	((Activity) context).finish();
    }
	
}
