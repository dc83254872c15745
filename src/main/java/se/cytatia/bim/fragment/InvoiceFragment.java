/*
 * Shows an invoice details form of seven text fields, fills it from the stored invoice form, and
 * writes it back when the fragment detaches. A global layout listener on the root view compares
 * the screen height with the visible window frame to tell whether the soft keyboard is open; when
 * it looks closed, focus moves off the fields to the container. clearFields empties the fields
 * without touching the stored copy.
 */
package se.cytatia.bim.fragment;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import se.cytatia.bim.R;
import se.cytatia.bim.util.PrefUtil;

public class InvoiceFragment extends SuperFragment {

	/**
	 * The order of this list fixes the index of each value in invoiceForm and in the saved
	 * preference array.
	 */
	private ArrayList<TextView>	textViews	= new ArrayList<TextView>();
	private String[]			invoiceForm;
	private View				mRoot;

	public static InvoiceFragment newInstance() {
		InvoiceFragment fragment = new InvoiceFragment();

		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Clearing focus from each field and handing it to the container leaves no field focused once
	 * the keyboard is gone.
	 */
	private void onHideKeyboard() {

		for (TextView tView : textViews) {
			tView.clearFocus();
		}

		mRoot.findViewById(R.id.container).requestFocus();
	}

	private void onShowKeyboard() {

	}

	private ViewTreeObserver.OnGlobalLayoutListener	keyboardListener	=
																		new ViewTreeObserver.OnGlobalLayoutListener() {
																			@Override
																			public void onGlobalLayout() {
																				// Layout callbacks may arrive while the fragment is
																				// not attached, so getActivity and getResources are
																				// only used after this check.
																				if (getActivity() != null &&
																					isAdded()) {
																					int navBarHeight = 0;

																					// getIdentifier returns 0 when the platform has no
																					// such dimension, which leaves the height at 0.
																					int resourceIdBottom =
																										getResources()
																														.getIdentifier(	"navigation_bar_height",
																																		"dimen",
																																		"android");

																					if (resourceIdBottom >
																						0) {
																						navBarHeight =
																										getResources()
																														.getDimensionPixelSize(resourceIdBottom);
																					}

																					int statusBarHeight = 0;
																					int resourceIdTop =
																										getResources()
																														.getIdentifier(	"status_bar_height",
																																		"dimen",
																																		"android");

																					if (resourceIdTop >
																						0) {
																						statusBarHeight =
																											getResources()
																															.getDimensionPixelSize(resourceIdTop);
																					}

																					Rect r =
																								new Rect();

																					View view =
																								getActivity().getWindow()
																												.getDecorView();

																					view.getWindowVisibleDisplayFrame(r);

																					// Worked example: root 1920 px, status bar 72, nav
																					// bar 144, visible frame 1704 gives 0, so the
																					// keyboard counts as hidden; with the keyboard up
																					// the frame might be 900, giving 804 and the shown
																					// branch.
																					int heightDiff =
																									mRoot.getRootView()
																													.getHeight() -
																										(statusBarHeight +
																											navBarHeight +
																											r.height());

																					if (heightDiff <=
																						0) {
																						onHideKeyboard();
																					} else {
																						onShowKeyboard();
																					}
																				}
																			}
																		};
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Registered here and removed in onDestroyView.
		mRoot.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
	}

	/**
	 * textViews is cleared before the seven fields are added, so recreating the view does not
	 * leave stale views in the list.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.fragment_invoice, container, false);

		setHasOptionsMenu(true);

		// Get the text views to save input when the fragment detaches
		textViews.clear();
		textViews.add((TextView) mRoot.findViewById(R.id.input_first_name));
		textViews.add((TextView) mRoot.findViewById(R.id.input_last_name));
		textViews.add((TextView) mRoot.findViewById(R.id.input_ssg));
		textViews.add((TextView) mRoot.findViewById(R.id.input_address));
		textViews.add((TextView) mRoot.findViewById(R.id.input_zip_code));
		textViews.add((TextView) mRoot.findViewById(R.id.input_city));
		textViews.add((TextView) mRoot.findViewById(R.id.input_email));

		// No stored form, or a shorter one, is padded to one entry per field.
		String[] storedForm = PrefUtil.getInvoiceForm(getActivity());
		invoiceForm = Arrays.copyOf(storedForm == null ? new String[0] : storedForm, textViews.size());
		
		for (int index = 0; index < textViews.size(); index++) {

			// invoiceForm is indexed in the same order as textViews.
			textViews.get(index).setText(invoiceForm[index]);

		}

		mRoot.findViewById(R.id.container).requestFocus();

		return mRoot;
	}

	@Override
	public void onDestroyView() {
		mRoot.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardListener);
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// onDestroyView has already removed the layout listener, so no layout callback runs
		// against a detaching fragment.
		saveForm();

	}

	/**
	 * Add all the written info in the EditText fields to pref-file and
	 * global invoiceForm-list
	 */
	private void saveForm() {

		try {
			// allEmpty tests the untrimmed text, so a field holding only spaces counts as filled
			// but is saved as an empty string. If every field is empty nothing is written and the
			// stored form stays as it was.
			boolean allEmpty = true;

			for (int index = 0; index < textViews.size(); index++) {
				String info = textViews.get(index).getText().toString();

				if (!info.isEmpty()) allEmpty = false;

				invoiceForm[index] = info.trim();
			}

			if (!allEmpty) PrefUtil.saveInvoiceForm(getActivity(), invoiceForm);
		} catch (Exception e) {
			// Exceptions are printed and swallowed, so detaching always carries on.
			e.printStackTrace();
		}
	}
	
	/**
	 * method to clear all the fill text in the invoice form
	 */
	public void clearFields(){
		// Only the views are emptied; a later saveForm then sees every field empty and leaves the
		// stored form unchanged.
		for(TextView tView : textViews){
			tView.setText("");
		}
	}

}
