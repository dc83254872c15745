/*
 * Multi-choice dialog for picking traffic means, whose data lives in static fields read by
 * DaySelectionConfirmListener. newInstance stores the names, the values and the starting checks,
 * and show() copies the starting checks into checked. Each tap then updates checked, and the OK
 * press is checked by the listener installed through DaySelectionShowListener. While the fragment
 * is attached, the static listener holds either the listener given to setListener or the activity.
 */
package se.mitara.android.reseplaneraren.push;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import se.mitara.android.reseplaneraren.ble.R;

@SuppressLint("NewApi")
public class TrafficMeansDialogFragment extends DialogFragment implements
		DialogInterface.OnClickListener, DialogInterface.OnMultiChoiceClickListener {
	
	/**
	 * All instances share these static arrays, so opening a second dialog replaces the data of the
	 * first.
	 */
	static boolean[] initialChecked;
	static String[] items;
	static Integer[] values;
	static boolean[] checked;
	static TrafficMeansSelectionListener listener;
	private TrafficMeansSelectionListener ownListener;
	
	public static interface TrafficMeansSelectionListener {
		void onTrafficMeansSelected(String[] items, boolean[] checked, int trafficMeansNum);
		
	}
	@Override
	public void onAttach (Activity activity) {
		super.onAttach(activity);
		// A listener set before attach is kept; otherwise the activity is used when it implements
		// the interface.
		if (ownListener == null && activity instanceof TrafficMeansSelectionListener) {
			ownListener = (TrafficMeansSelectionListener) activity;
		}
		listener = ownListener;
	}

	@Override
	public void onDetach() {
		if (ownListener == getActivity()) {
			ownListener = null;
		}
		listener = null;
		super.onDetach();
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		checked[which] = isChecked;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			items = savedInstanceState.getStringArray("items");
			checked = savedInstanceState.getBooleanArray("checked");
		}
		setRetainInstance(true);
		
		Thread.currentThread().setName("UIThread");

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.trafic_means_dialog_fragmetn_title_string)
				.setPositiveButton(R.string.ok, this)
				.setNegativeButton(R.string.cancel, this)
				.setCancelable(false)
				.setMultiChoiceItems(items, checked,
						this).create();
		
		// The show listener puts a validating handler on OK; Cancel still goes to the empty
		// onClick and closes through the default dismissal.
		dialog.setOnShowListener(new DaySelectionShowListener(this, dialog));
		
		return dialog;

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putStringArray("items", items);
		outState.putBooleanArray("checked", checked);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		super.show(manager, tag);
		// Taps change the clone, not initialChecked, until OK copies them back. The clone is ready
		// before onCreateDialog runs, because show commits its transaction later.
		checked = initialChecked.clone();
	}
	
	public static TrafficMeansDialogFragment newInstance(FragmentActivity context, int codedTargetAsInt, 
			String[] itemList, boolean[] checkedList, Integer[] valueList) {
		initialChecked = checkedList;
		checked = checkedList;
		items = itemList;
		values = valueList;
		return new TrafficMeansDialogFragment();
	}
	
	public void setListener(TrafficMeansSelectionListener listener) {
		ownListener = listener;
	}
	
}
