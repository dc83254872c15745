package se.cytatia.bim.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class BimErrorDialogFragment extends DialogFragment {

	private static final String				TAG				= BimErrorDialogFragment.class
																.getSimpleName();

	private static final boolean			DEBUG			= false;

	/** Listener */
	private BimDialogFragmentListener		listener;
	
	/**
	 * Keys share their string values with BimDialogFragment, but here the title and body are
	 * stored as text, not resource ids.
	 */
	private static class DialogData {

		/** Title argument key */
		private static final String			TITLE_RES			= "BimDialogFragment-titiel-resource";

		/** Body argument key */
		private static final String			BODY_RES			= "BimDialogFragment-boody-resource";

		/** Positive button String resource */
		private static final String			POS_BUTTON_RES		= "BimDialogFragment-pos-button-resource";

		/** Negative button String resource */
		private static final String			NEG_BUTTON_RES		= "BimDialogFragment-neg-button-resource";

		/** Title text */
		private String title;

		/** Body text */
		private String boody;

		/** Positive button String resource */
		private int positiveRes;

		/** Negative button String resource */
		private int negativeRes;

		public DialogData(String titleRes, String boodyRes, int positiveRes, int negativeRes) {
			this.title = titleRes;
			this.boody = boodyRes;
			this.positiveRes = positiveRes;
			this.negativeRes = negativeRes;
		}
	}

	/**
	 * Creates a new instance of this fragment without an input text field for
	 * the dialog.
	 * 
	 * @param titleRes
	 *            title text.
	 * @param bodyRes
	 *            body text.
	 * @param positiveButtonRes
	 *            positive button resource.
	 * @param negativeButtonRes
	 *            negative button resource.
	 * @return new BimErrorDialogFragment with title, body and two buttons.
	 */
	public static BimErrorDialogFragment newInstance(String titleRes, String bodyRes, int positiveButtonRes,
			int negativeButtonRes) {
		BimErrorDialogFragment dialog = new BimErrorDialogFragment();

		Bundle arguments = new Bundle();
		arguments.putString(DialogData.TITLE_RES, titleRes);
		arguments.putString(DialogData.BODY_RES, bodyRes);
		arguments.putInt(DialogData.POS_BUTTON_RES, positiveButtonRes);
		arguments.putInt(DialogData.NEG_BUTTON_RES, negativeButtonRes);

		dialog.setArguments(arguments);

		return dialog;
	}

	/**
	 * A missing button key reads as 0, which leaves that button out.
	 */
	public DialogData getFragmentData() {
		return new DialogData(getArguments().getString(DialogData.TITLE_RES), getArguments()
				.getString(DialogData.BODY_RES), getArguments().getInt(
				DialogData.POS_BUTTON_RES), getArguments().getInt(
				DialogData.NEG_BUTTON_RES));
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
	
	    builder.setTitle(data.title)
	    		.setMessage(data.boody)
	    		.setPositiveButton( data.positiveRes, new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    				if( BimErrorDialogFragment.this.listener != null ) {
	    					BimErrorDialogFragment.this.listener.onPositiveButton();
	    				}
	    			}
	    		});
		
	    // 0 means no negative button was requested.
	    if (data.negativeRes != 0) {
	        builder.setNegativeButton(data.negativeRes, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int id) {
	        		if( BimErrorDialogFragment.this.listener != null ) {
		        		BimErrorDialogFragment.this.listener.onNegativeButton();
	        		}
	        	}
	        });
	    }

	    Dialog dialog = builder.create();
	    dialog.setCanceledOnTouchOutside(false);
	    
	    return dialog;
	}
	
	/**
	 * Fires on every close, whether after either button or on cancel. A button click therefore
	 * reaches the listener twice: first the button callback, then onDismiss.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (listener != null) {
			listener.onDismiss();
		}
	}
	
	/**
	 * Not kept across recreation of the fragment. The callbacks check for null.
	 */
	public void setCallback(BimDialogFragmentListener callback) {
		this.listener = callback;
	}
}
