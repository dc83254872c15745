/*
 * Shows a multi-choice dialog for filtering departures by line, with an extra first row that
 * toggles every line. create fills the static labels and checkedItems arrays, and onCreateDialog
 * and the click handlers read them. So create must run before the dialog is shown, and every
 * instance shares the latest state. Each row click keeps row 0 in step with the others, and OK
 * passes the names of the checked lines to the listener.
 */
package se.mitara.android.reseplaneraren.stops;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;

import se.mitara.android.reseplaneraren.ble.R;

public class LineFilterDialog extends DialogFragment implements
		DialogInterface.OnClickListener, DialogInterface.OnMultiChoiceClickListener {

	public static interface LineFilterListener {
		public void onLinesSelected(ArrayList<String> selectedLineNames);
	}
	
	private LineFilterListener listener;
	/**
	 * Index 0 is the all-lines row; index i+1 holds line i from create.
	 */
	static String[] labels = new String[1];
	static boolean[] checkedItems = new boolean[1];
	
	public void setListener(LineFilterListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		// The first item toggles all lines at once
		if(which == 0) {
			for(int i = 0; i < checkedItems.length; i++) {
				updateChecked(dialog, i, isChecked);
			}
		}
		updateChecked(dialog, which, isChecked);
		updateChecked(dialog, 0, allItemsChecked());
	}
	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog alert = new AlertDialog.Builder(getActivity())
								.setTitle(R.string.filter_lines)
								.setPositiveButton(R.string.ok, this)
								.setNegativeButton(R.string.cancel, this)
								.setMultiChoiceItems(labels, checkedItems, this)
								.create();
		
		return alert;
	}
	
	static LineFilterDialog create(Context c, String[] lineNameList, boolean[] checked) {
		
		labels = new String[lineNameList.length + 1];
		
		labels[0] = c.getString(R.string.all_lines);
		boolean isAllChecked = true;
		for(int i = 0; i < lineNameList.length; i++) {
			labels[i + 1] = lineNameList[i]; 
			if(!checked[i])
				isAllChecked = false;
		}
		checkedItems = checked;
		checkedItems = new boolean[checked.length + 1];
		checkedItems[0] = isAllChecked;
		for(int i = 0; i < checked.length; i++) {
			checkedItems[i + 1] = checked[i];
		}
		return new LineFilterDialog();
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which==AlertDialog.BUTTON_POSITIVE) {
			ArrayList<String> lines = new ArrayList<String>();
			// Starts at 1 so the all-lines label is never passed on; setListener must have been
			// called before OK is pressed.
			for (int i = 1; i < labels.length; i++) {
				if(checkedItems[i]) {
					lines.add(labels[i]);
				}
			}
			listener.onLinesSelected(lines);
		}
		else {
			dismiss();
		}
	}
	
	private boolean allItemsChecked() {
		for(int i = 1; i < checkedItems.length; i++) {
			if(!checkedItems[i])
				return false;
		}
		return true;
	}

	public void updateChecked(DialogInterface dialog, int which, boolean isChecked) {
		this.checkedItems[which] = isChecked;
		((AlertDialog) dialog).getListView().setItemChecked(which, isChecked);
	}

}
