/*
 * Shows a non-cancelable alert dialog titled with the price list string, listing prices through
 * PriceInfoAdapter, with a back button that dismisses it through DialogDismissListener.
 * onCreateDialog reads the list from the arguments under the "prices" key. The fragment must
 * therefore have been created with the list constructor before it is shown.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;

import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.travelplan.xml.PriceInfo;

/**
 * The price list comes in through the constructor and is kept in the fragment arguments, so the
 * framework can recreate the dialog through the empty constructor.
 */
@SuppressLint("ValidFragment")
public class PriceListDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

	/**
	 * The framework calls this on recreation, when the saved arguments still carry the list; a
	 * fragment made here without arguments makes getArguments return null in onCreateDialog.
	 */
	public PriceListDialogFragment() {
	}

	public PriceListDialogFragment(ArrayList<PriceInfo> prices) {
		Bundle args = new Bundle();
		args.putSerializable("prices", prices);
		setArguments(args);
	}
	
	private ArrayList<PriceInfo> prices;
	
	public interface PriceDialogListener {
		
		
	}
	
	private PriceDialogListener listener;

	
	public void setListener(PriceDialogListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.pricelist);
		
		// With cancel turned off, neither the back key nor a touch outside closes the dialog; only
		// the back button does.
		builder.setCancelable(false);
		
		prices = (ArrayList<PriceInfo>) getArguments().getSerializable("prices");
		PriceInfoAdapter adapter = new PriceInfoAdapter(getActivity(), prices);
		
		// No item listener is given, which fits PriceInfoAdapter reporting every row as disabled.
		builder.setAdapter(adapter, null);

		builder.setPositiveButton(R.string.back, new DialogDismissListener(this));

		return builder.create();
	}
	
}
