/*
 * Multi-choice dialog for picking transport modes. Its names, values, check states and listener
 * live in static fields shared with ModeChoiceClickListener. newInstance fills those fields, and
 * show() copies the saved check states into the working array that the dialog edits. The OK
 * handler reports the sum of the chosen values and makes the working array the new saved state.
 * The listener comes from setListener, or from a host activity implementing ModeSelectionListener,
 * and is published statically only while the fragment is attached.
 */
package se.mitara.android.reseplaneraren.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import se.mitara.android.reseplaneraren.ble.R;

@SuppressLint("NewApi")
public class TransportModeDialogFragment extends DialogFragment implements DialogInterface.OnMultiChoiceClickListener {
	
	static String[] modeNames;
	public static int modeCount;
	static boolean[] savedChecked;
	/**
	 * checked is the working copy toggled in the dialog; savedChecked holds the last confirmed
	 * selection, restored on each show().
	 */
	static boolean[] checked;
	static Integer[] modeValues;
	static ModeSelectionListener listener;
	private ModeSelectionListener ownListener;

	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		// which indexes modeNames, so checked must be at least as long.
		checked[which] = isChecked;	
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (savedInstanceState != null)
        {
            // Restores the arrays that onSaveInstanceState wrote under the same keys.
            modeNames = savedInstanceState.getStringArray("items");
            checked = savedInstanceState.getBooleanArray("checked");
        }
        
        setRetainInstance(true);
        
 		Thread.currentThread().setName("UIThread");

    }
	
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Cancel has no handler, so it only closes the dialog. The edited checked array is then
		// discarded, because the next show() copies savedChecked again.
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.trafic_means_dialog_fragmetn_title_string)
				.setPositiveButton(R.string.ok, new ModeChoiceClickListener(this))
				.setNegativeButton(R.string.cancel, null)
				.setCancelable(false)
				.setMultiChoiceItems(modeNames, checked, this)
				.create();
	}
	//saves state on rotation of the device
    public void onSaveInstanceState(Bundle outState) {
    	// These keys must match the ones onCreate reads back.
    	outState.putStringArray("items", modeNames);
    	outState.putBooleanArray("checked", checked);
        super.onSaveInstanceState(outState);
    }
    
   @Override
	public void show(FragmentManager manager, String tag) {
		super.show(manager, tag);
		// super.show only commits a transaction that runs later, so the dialog is still built from
		// this fresh copy. Cloning keeps toggles from altering savedChecked until OK is pressed.
		checked = savedChecked.clone();

	}
	
	public static TransportModeDialogFragment newInstance(String[] modeNames, boolean[] savedCheckBoxes, Integer[] modeValues) {
		TransportModeDialogFragment.savedChecked = savedCheckBoxes;
		// Both fields start as the caller's own array, so until the first show() the selection
		// array passed in is the working array.
		checked = savedCheckBoxes;
		TransportModeDialogFragment.modeNames = modeNames;
		TransportModeDialogFragment.modeValues = modeValues;

		modeCount = TransportModeDialogFragment.modeNames.length;
		return new TransportModeDialogFragment();
	}

	public void setListener(ModeSelectionListener listener) {
		ownListener = listener;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (ownListener == null && activity instanceof ModeSelectionListener) {
			ownListener = (ModeSelectionListener) activity;
		}
		// ModeChoiceClickListener calls this static field, so only the most recently attached
		// fragment receives results.
		listener = ownListener;
	}

	@Override
	public void onDetach() {
		// A listener taken from the activity is dropped, so the next attach can pick up a new
		// activity; one set through setListener is kept.
		if (ownListener == getActivity()) {
			ownListener = null;
		}
		listener = null;
		super.onDetach();
	}
	
	// Receives the chosen transport modes
    public interface ModeSelectionListener {
        public void onModesSelected(String[] modeNames, int chosenNumber, int modes, String modeNamesString);
    }
}
