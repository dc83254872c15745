package se.cytatia.bim.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class BimOkDialogFragment extends DialogFragment {

	/**
	 * Holds only a title, a body and one button. The keys reuse BimDialogFragment's string values
	 * but hold text rather than resource ids.
	 */
	private static class DialogData {

		/** Title argument key */
		private static final String TITLE_RES = "BimDialogFragment-titiel-resource";

		/** Body argument key */
		private static final String BODY_RES = "BimDialogFragment-boody-resource";

		/** Positive button argument key */
		private static final String POS_BUTTON_RES = "BimDialogFragment-pos-button-resource";

		/** Title text */
		private String titleRes;

		/** Body text */
		private String boodyRes;

		/** Positive button String resource */
		private int positiveRes;

		public DialogData(String titleRes, String boodyRes,
				int positiveRes) {
			this.titleRes = titleRes;
			this.boodyRes = boodyRes;
			this.positiveRes = positiveRes;
		}
	}

	/** Listener */
	private BimDialogFragmentListener listener;

	/**
	 * Creates a new instance of this fragment without an input text field for
	 * the dialog.
	 * 
	 * @param titleResOrText
	 *            title text.
	 * @param bodyRes
	 *            body text.
	 * @param positiveButtonRes
	 *            positive button resource.
	 * @return new BimOkDialogFragment with title, body and one button.
	 */
	public static BimOkDialogFragment newInstance(String titleResOrText, String bodyRes, int positiveButtonRes) {
		BimOkDialogFragment dialog = new BimOkDialogFragment();

		Bundle arguments = new Bundle();
		// Stored with putString, so only text works here. A resource id has to be resolved to a
		// string by the caller first.
		arguments.putString(DialogData.TITLE_RES, titleResOrText);
		arguments.putString(DialogData.BODY_RES, bodyRes);
		arguments.putInt(DialogData.POS_BUTTON_RES, positiveButtonRes);

		dialog.setArguments(arguments);

		return dialog;
	}

	public DialogData getFragmentData() {
		return new DialogData(getArguments().getString(DialogData.TITLE_RES),
				getArguments().getString(DialogData.BODY_RES),
				getArguments().getInt(DialogData.POS_BUTTON_RES));
	}

	/**
	 * Returns the application language passed in the arguments.
	 * 
	 * @return {@link String} language.
	 */
	public String getLanguage() {
		return getArguments().getString("application-language");
	}

	/**
	 * Called from within {@link DialogFragment} when the dialog is created.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		DialogData data = getFragmentData();

		// There is no negative button. The back key still closes the dialog as a cancel, and that
		// path does not reach the listener.
		builder.setTitle(data.titleRes).setMessage(data.boodyRes)
				.setPositiveButton(data.positiveRes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (BimOkDialogFragment.this.listener != null) {
							BimOkDialogFragment.this.listener.onPositiveButton();
						}
					}
				});

		Dialog dialog = builder.create();
		// Touching outside the dialog does not close it, so the positive button or back is the
		// only way out.
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}

	public void setCallback(BimDialogFragmentListener callback) {
		this.listener = callback;
	}
}
