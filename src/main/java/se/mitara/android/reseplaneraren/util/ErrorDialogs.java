/*
 * Shows modal error and message dialogs that replace known numeric server return codes with
 * localized texts. Every public entry point funnels into showErrorDialog, which resolves the text
 * through getErrorMessage and gives the single OK button a FinishActivityClickListener that may
 * close the activity. The same context builds the dialog and, when the dialog is to finish it, is
 * cast to an Activity on the button press, so in that case it must be one.
 */
package se.mitara.android.reseplaneraren.util;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;

import se.mitara.android.reseplaneraren.ble.R;

public class ErrorDialogs {
	public static void showErrorDialog(Context appContext, String title, String message, int returnCode, boolean finishActivity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
		builder.setTitle(title);
        builder.setMessage(getErrorMessage(appContext, returnCode, message))
               .setCancelable(false)
               .setPositiveButton(R.string.ok, new FinishActivityClickListener(finishActivity, message, appContext));
        Dialog alert = builder.create();
        try {
        	// Any exception from show() is printed and swallowed, so the caller carries on with no
        	// dialog shown.
        	alert.show();
        } catch(Exception ex) {
        	ex.printStackTrace();
        }
	}
	
	/**
	 * The listed codes map to fixed string resources and ignore defaultMessage. Any other code,
	 * including the 999 used by the helpers here, returns defaultMessage unchanged, which may be
	 * null.
	 */
	public static String getErrorMessage(Context appContext, int returnCode, String defaultMessage) {
		switch (returnCode) {
		case 500:
			return appContext.getString(R.string.no_stop_within_walking_distance_of_departure_point);
		case 501:
			return appContext.getString(R.string.no_stop_within_walking_distance_of_destination_point);
		case 502:
			return appContext.getString(R.string.no_stop_within_walking_distance_of_departure_or_destination_point);
		case 550:
			return appContext.getString(R.string.no_journey_found);
		case 300:
			return appContext.getString(R.string.departure_and_destination_are_the_same);
		case 320:
			return appContext.getString(R.string.incorrect_departure_destination_point_id);
		case 260:
			// The server text is split on the fixed phrase, and whatever follows its first
			// occurrence is appended to the localized sentence. For example, "<phrase> ABC" gives
			// the localized text plus " ABC". With the phrase absent, a null message or nothing
			// after the phrase (split drops trailing empty strings), only the localized text is
			// returned.
			String[] parts = defaultMessage == null ? new String[0] : defaultMessage.split("Resedatum utanför databasens intervall");
			return appContext.getString(R.string.date_of_travel_is_outside_the_database_s_period) + (parts.length > 1 ? parts[1] : "");
		}
		
		return defaultMessage;
	}

	public static void showErrorDialogWithCode(Context appContext, String title, String message, int returnCode) {
		showErrorDialog(appContext, title, message, returnCode, false);
	}
	 
	public static void showMessageDialog(Context appContext, String title, String message) {
		// 999 matches no case in getErrorMessage, so the message is shown exactly as given.
		showErrorDialogWithCode(appContext, title, message, 999);
	}

	public static void showErrorMessage(Context appContext, String string, int returnCode) {
		showErrorDialogWithCode(appContext, appContext.getString(R.string.error_title), string, returnCode);		
	}
	public static void showErrorMessageWithFlag(Context appContext, String string, int returnCode, boolean flag) {
		showErrorDialog(appContext, appContext.getString(R.string.error_title), string, returnCode, flag);		
	}

	public static void showErrorIfCode(Context appContext, int returnCode, String errorString) {
		// Only positive codes are treated as errors; zero or a negative code shows nothing.
		if (returnCode > 0) {
			showErrorMessage(appContext, errorString, returnCode);
		}		
	}

	public static void showNoInformationError(Context appContext, boolean finishActivity) {
		showErrorMessageWithFlag(appContext, appContext.getString(R.string.no_information_could_be_loaded_from_server), 999, finishActivity);
	}
	
	public static void showDefaultError(Context context) {
		showNoInformationError(context, false);
	}

	
}
