package se.cytatia.bim.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import se.cytatia.bim.R;

public class BimDialogFragment extends DialogFragment {

	/**
	 * Snapshot of the fragment arguments. Unset int keys read back as 0 and unset string keys as
	 * null, and onCreateDialog treats both as "not given".
	 */
	private static class DialogData {

		/** Title String resource */
		public static final String TITLE_RES = "BimDialogFragment-titiel-resource";

		/** Body String resource */
		public static final String BODY_RES = "BimDialogFragment-boody-resource";

		/** Title text */
		public static final String TITLE_STRING = "BimDialogFragment-title-string";

		/** Body text */
		public static final String BODY_STRING = "BimDialogFragment-boody-string";

		/** Positive button String resource */
		public static final String POS_BUTTON_RES = "BimDialogFragment-pos-button-resource";

		/** Negative button String resource */
		public static final String NEG_BUTTON_RES = "BimDialogFragment-neg-button-resource";

		/** Edit text hint String resource */
		public static final String HINT_RES = "BimDialogFragment-hint-resource";

		/** Title String resource */
		private int titleRes;

		/** Body String resource */
		private int boodyRes;

		/** Title text */
		private String titleText;

		/** Body text */
		private String bodyText;

		/** Positive button String resource */
		private int positiveRes;

		/** Negative button String resource */
		private int negativeRes;

		/** Edit text hint String resource */
		private int hintRes;

		public DialogData(int titleRes, int boodyRes, int positiveRes,
				int negativeRes, int hintRes, String titleText, String bodyText) {
			this.titleRes = titleRes;
			this.boodyRes = boodyRes;
			this.positiveRes = positiveRes;
			this.negativeRes = negativeRes;
			this.hintRes = hintRes;
			this.titleText = titleText;
			this.bodyText = bodyText;
		}
	}

	/** Default positive button clicked behavior */
	private class PositiveButtonOnClick implements DialogInterface.OnClickListener {
		/**
		 * Does nothing. onStart replaces the button's own click handler, so this never runs for a
		 * click and the button does not close the dialog by itself.
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {

		}
	}

	/** Default negative button clicked behavior */
	private class NegativeButtonOnClick implements DialogInterface.OnClickListener {
		/**
		 * Does nothing. onStart replaces this handler whenever a negative button exists.
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {

		}
	}

	/** Listener */
	private BimDialogFragmentListener listener;

	/** Input text field */
	private EditText editText;

	/** Sets if edit text box should be shown or not */
	private boolean showEditText;

	/**
	 * Creates a new instance of this fragment with an input text field for the
	 * dialog.
	 * 
	 * @param titlTextRes
	 *            title resource.
	 * @param bodyRes
	 *            body text resource.
	 * @param posButtonRes
	 *            positive button resource.
	 * @param negButtonRes
	 *            negative button resource.
	 * @return new BimDialogFragment with title, body and two buttons.
	 */
	public static BimDialogFragment newInstance(int titlTextRes, int bodyRes, int posButtonRes,
			int negButtonRes) {
		BimDialogFragment dialog = new BimDialogFragment();

		// Only ids and strings are stored, so the dialog can be rebuilt from these arguments when
		// the fragment is recreated.
		Bundle arguments = new Bundle();
		arguments.putInt(DialogData.TITLE_RES, titlTextRes);
		arguments.putInt(DialogData.BODY_RES, bodyRes);
		arguments.putInt(DialogData.POS_BUTTON_RES, posButtonRes);
		arguments.putInt(DialogData.NEG_BUTTON_RES, negButtonRes);

		dialog.setArguments(arguments);

		return dialog;
	}

	/**
	 * Creates a new instance of this fragment with an input text field for the
	 * dialog.
	 * 
	 * @param title
	 *            title resource.
	 * @param bodyText
	 *            body text as string.
	 * @param posButtonRes
	 *            positive button resource.
	 * @param negButtonRes
	 *            negative button resource.
	 * @return new BimDialogFragment with title, body and two buttons.
	 */
	public static BimDialogFragment newInstance(int title, String bodyText, int posButtonRes,
			int negButtonRes) {
		BimDialogFragment dialog = new BimDialogFragment();

		Bundle arguments = new Bundle();
		arguments.putInt(DialogData.TITLE_RES, title);
		// A body string set here wins over any body resource in onCreateDialog.
		arguments.putString(DialogData.BODY_STRING, bodyText);
		arguments.putInt(DialogData.POS_BUTTON_RES, posButtonRes);
		arguments.putInt(DialogData.NEG_BUTTON_RES, negButtonRes);

		dialog.setArguments(arguments);

		return dialog;
	}

	/**
	 * Creates a new instance of this fragment with an input text field for the
	 * dialog.
	 * 
	 * @param titleText
	 *            title as string.
	 * @param bodyText
	 *            body text as string.
	 * @param posButtonRes
	 *            positive button resource.
	 * @param negButtonRes
	 *            negative button resource.
	 * @return new BimDialogFragment with title, body and two buttons.
	 */
	public static BimDialogFragment newInstance(String titleText, String bodyText, int posButtonRes,
			int negButtonRes) {
		BimDialogFragment dialog = new BimDialogFragment();

		Bundle arguments = new Bundle();
		arguments.putString(DialogData.TITLE_STRING, titleText);
		arguments.putString(DialogData.BODY_STRING, bodyText);
		arguments.putInt(DialogData.POS_BUTTON_RES, posButtonRes);
		arguments.putInt(DialogData.NEG_BUTTON_RES, negButtonRes);

		dialog.setArguments(arguments);

		return dialog;
	}

	/**
	 * Creates a new instance of this fragment with an input text field for the
	 * dialog.
	 * 
	 * @param titlTextRes
	 *            title resource.
	 * @param bodyRes
	 *            body text resource.
	 * @param posButtonRes
	 *            positive button resource.
	 * @param negButtonRes
	 *            negative button resource.
	 * @param hintRes
	 *            hint string resource for inptu text field.
	 * @return new BimDialogFragment with title, body and two buttons.
	 */
	public static BimDialogFragment newInstance(int titlTextRes, int bodyRes, int posButtonRes,
			int negButtonRes, int hintRes) {
		BimDialogFragment dialog = new BimDialogFragment();

		Bundle arguments = new Bundle();
		arguments.putInt(DialogData.TITLE_RES, titlTextRes);
		arguments.putInt(DialogData.BODY_RES, bodyRes);
		arguments.putInt(DialogData.POS_BUTTON_RES, posButtonRes);
		arguments.putInt(DialogData.NEG_BUTTON_RES, negButtonRes);
		// Only this factory sets a hint. The others leave it at 0, which means no hint.
		arguments.putInt(DialogData.HINT_RES, hintRes);

		dialog.setArguments(arguments);

		return dialog;
	}

	/**
	 * Reads every key, including ones the chosen factory never set. Needs arguments to be present,
	 * so instances must come from newInstance.
	 */
	public DialogData getFragmentData() {
		return new DialogData(getArguments().getInt(DialogData.TITLE_RES), getArguments().getInt(
				DialogData.BODY_RES), getArguments().getInt(DialogData.POS_BUTTON_RES),
				getArguments().getInt(DialogData.NEG_BUTTON_RES), getArguments().getInt(
						DialogData.HINT_RES), getArguments().getString(DialogData.TITLE_STRING),
				getArguments().getString(DialogData.BODY_STRING));
	}

	/**
	 * Sets whether edit text field will be shown in dialog.
	 * 
	 * @param show
	 *            true if edittext is to be shown.
	 */
	public void setShowEditText(boolean show) {
		// Kept only in a field, not in the arguments. It must be set before the dialog is created,
		// and it reverts to false when the system recreates the fragment.
		showEditText = show;
	}

	/**
	 * Returns edit text input value as a {@link String}.
	 * 
	 * @return {@link String} input value.
	 */
	public String getEditTextInput() {
		// Only valid after onCreateDialog has assigned editText. Before that this throws a
		// NullPointerException.
		return editText.getText().toString();
	}

	/**
	 * Returns the application language passed in the arguments.
	 * 
	 * @return {@link String} language.
	 */
	public String getLanguage() {
		// No factory here sets this key, so this returns null unless it was added to the arguments
		// some other way.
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

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_custom_layout, null);

		TextView textViewTitle = ((TextView) view.findViewById(R.id.textViewSaveCard));
		TextView textViewBody = ((TextView) view.findViewById(R.id.textViewSaveCard2));

		editText = ((EditText) view.findViewById(R.id.editTextSaveCard));
		editText.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES);
		if (data.hintRes != 0) {
			editText.setHint(data.hintRes);
		}

		// Focus is requested only when the field is visible. A GONE view cannot take focus.
		if (showEditText) {
			editText.setVisibility(View.VISIBLE);
			editText.requestFocus();
		} else {
			editText.setVisibility(View.GONE);
		}

		// Set title
		if (!TextUtils.isEmpty(data.titleText)) {
			textViewTitle.setText(data.titleText);
		} else if (data.titleRes != 0) {
			textViewTitle.setText(data.titleRes);
		}

		// Set body text
		if (!TextUtils.isEmpty(data.bodyText)) {
			textViewBody.setText(data.bodyText);
		} else if (data.boodyRes != 0) {
			textViewBody.setText(data.boodyRes);
		}

		builder.setPositiveButton(data.positiveRes, new PositiveButtonOnClick());

		// Resource ids are positive, so an unset value of 0 leaves out the negative button.
		// onStart checks the same condition and must stay in step with this one, or getButton
		// returns null there.
		if (data.negativeRes > 0) {
			builder.setNegativeButton(data.negativeRes, new NegativeButtonOnClick());
		}

		builder.setView(view);

		Dialog dialog = builder.create();
		// Only outside touches are ignored. The back key still cancels the dialog.
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		// AlertDialog buttons exist only once the dialog is shown, which super.onStart() does, so
		// the lookups must come after it. getDialog() is null when the fragment is not shown as a
		// dialog.
		AlertDialog d = (AlertDialog) getDialog();
		if (d != null) {

			Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
			// Replacing the button's click handler means a click no longer dismisses the dialog.
			// Closing it is left to the listener.
			positiveButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onPositiveButton();
					}
				}
			});

			if (getFragmentData().negativeRes > 0) {
				Button negativeButton = d.getButton(Dialog.BUTTON_NEGATIVE);
				negativeButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onNegativeButton();
						}
					}
				});
			}
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Runs on cancel only, such as the back key, not on dismiss(). So buttons never trigger
		// onDismiss here.
		super.onCancel(dialog);
		if (listener != null) {
			listener.onDismiss();
		}
	}

	/**
	 * Not saved with the fragment. After recreation the listener stays null until set again, and
	 * every call site checks for that.
	 */
	public void setCallback(BimDialogFragmentListener listener) {
		this.listener = listener;
	}

}
