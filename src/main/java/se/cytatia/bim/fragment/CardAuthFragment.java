/*
 * Lets the user create a four-digit card PIN or, once one is stored, enter it before card
 * purchases. onCreateView picks the mode from the stored PIN length and wires the confirm button
 * to the matching check; both text fields route their Done key action to that same button. Results
 * leave through the host activity's listener as onFinish messages, while the retry count and the
 * PIN itself live in PrefUtil, so they persist between visits. Three wrong entries in a row clear
 * the PIN and all stored card data.
 */
package se.cytatia.bim.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import se.cytatia.bim.OnBimActivityFragmentListener;
import se.cytatia.bim.R;
import se.cytatia.bim.constants.FinishMsgId;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.fragment.dialog.BimOkDialogFragment;
import se.cytatia.bim.service.CreditCardHandler;
import se.cytatia.bim.util.PrefUtil;

/**
 * Fragment used to enter PIN code when first using cards, to be able to buy tickets
 * with cards account.
 * 
 */
public class CardAuthFragment extends SuperFragment {

	private EditText	pswEdit;
	private EditText	pswCnfEdit;
	private Button		confirmPinButton;
	private View		pinCnfLabel;

	private View		mRoot;

	/**
	 * Host activity cast in onAttach; used for onFinish, the progress bar and the action bar
	 * title.
	 */
	private OnBimActivityFragmentListener	listener;

	/**
	 * Uses pswEdit's window token, so it needs onCreateView to have set pswEdit first.
	 */
	private void hideSoftKeyboard() {
		((InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
				pswEdit.getWindowToken(), 0);
	}

	public static CardAuthFragment newInstance() {
		CardAuthFragment fragment = new CardAuthFragment();

		return fragment;
	}

	/**
	 * Simple helper to not write the same code all the time
	 * 
	 * @param titleResId
	 * @param bodyResId
	 */
	private void showDialog(int titleResId, int bodyResId, final boolean finish) {

		// With finish true, OK dismisses, reports onFinish(OUTH_CARD_SECURITY_NO_RETRIES) and hides
		// the keyboard. Otherwise both buttons only dismiss.
		final BimOkDialogFragment dialog = BimOkDialogFragment.newInstance(
				getString(titleResId), getString(bodyResId),
				R.string.dialog_ok_label);

		dialog.setCallback(new BimDialogFragmentListener() {
			@Override
			public void onNegativeButton() {
				dialog.dismiss();
			}
			@Override
			public void onPositiveButton() {
				dialog.dismiss();
				if (finish) {
					listener.onFinish(FinishMsgId.OUTH_CARD_SECURITY_NO_RETRIES);
					hideSoftKeyboard();
				}
			}
			@Override
			public void onDismiss() {
			}
		});
		dialog.show(getActivity().getSupportFragmentManager(), "fire Tickets");

	}

	/**
	 * Called from onResume right after pswEdit takes focus; SHOW_FORCED opens the keyboard even
	 * without an explicit request from the field.
	 */
	private void showSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);

		if (null != imm) {

			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
									InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}

	/**
	 * Callback when attached to an activity
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// A host that does not implement the listener fails here with a message naming it,
			// rather than later at the first callback.
			listener = ((OnBimActivityFragmentListener) activity);
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnBimActivityFragmentListener");
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.card_manager_security_pin_view,
				container, false);

		pswEdit = (EditText) mRoot
				.findViewById(R.id.card_manager_security_pin_view_enter_pin);

		pswCnfEdit = (EditText) mRoot
				.findViewById(R.id.card_manager_security_pin_view_confirm_entered_pin);

		pswEdit.setRawInputType(0x03);
		pswCnfEdit.setRawInputType(0x03);

		pinCnfLabel = mRoot
				.findViewById(R.id.card_manager_security_pin_pin_confirm_label);

		confirmPinButton = (Button) mRoot
				.findViewById(R.id.card_manager_security_confirm_button);
		// Check if pin code is set
		if (PrefUtil.getAutheticationPinCode(getActivity()).length() == 4) {

			// A stored PIN of exactly four characters means enter mode: only the first field is
			// shown and it takes the Done action.
			confirmPinButton.setText(getString(R.string.dialog_default_ok));

			pswCnfEdit.setVisibility(View.GONE);
			pinCnfLabel.setVisibility(View.GONE);
			pswEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
			
			((TextView) mRoot.findViewById(R.id.card_manager_security_pin_view_enter_pin_label))
							.setText(getString(R.string.card_manager_fragment_enter_pin_label));

			confirmPinButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					String correctPin = PrefUtil.getAutheticationPinCode(getActivity());
					String pin = pswEdit.getText().toString();

					// The retry count comes from preferences, so failed attempts add up across
					// visits to this screen.
					int pinRetries = PrefUtil.getAutheticationPinCodeRetries(getActivity());

					// Entries shorter than four characters never count as a failed attempt; a
					// longer entry is compared in full and so cannot match a four-character PIN.
					if (pin.length() < 4) {
						showDialog(	R.string.card_outh_dialog_phone_error_title_str,
											R.string.card_outh_dialog_phone_error_boody_str,
											false);
					} else {
						if (pin.compareTo(correctPin) == 0) {
							// On a match the retry count is reset before PIN_OK is reported, so a
							// later wrong entry starts counting again from one.
							listener.enableProgressBar(true);
							PrefUtil.setAutheticationPinCodeRetries(getActivity(), 0);
							hideSoftKeyboard();
							listener.onFinish(FinishMsgId.OUTH_CARD_SECURITY_PIN_OK);
						} else {
							pinRetries++;

							// Worked example: with 2 stored retries, one more wrong entry makes 3,
							// so the count is reset, the PIN is cleared and all card info is
							// deleted; the next visit opens in setup mode. The dialog is
							// asynchronous, so this clearing runs before the user presses OK,
							// which then reports NO_RETRIES.
							if (pinRetries >= 3) {
								PrefUtil.setAutheticationPinCodeRetries(getActivity(), 0);
								showDialog(	R.string.card_outh_dialog_phone_error_title_str,
													R.string.card_outh_dialog_phone_no_retries_left_str,
													true);
								PrefUtil.clearAutheticationPinCode(getActivity());
								CreditCardHandler.getInstance(getActivity())
												.deleteAllCreditCardInfoTable();
							} else {
								// Below the limit the incremented count is saved, for example 0
								// becomes 1, leaving two more tries.
								PrefUtil.setAutheticationPinCodeRetries(getActivity(),
																pinRetries);
								showDialog(	R.string.card_outh_dialog_phone_error_title_str,
													R.string.card_outh_dialog_phone_wrong_boody_str,
													false);
							}
						}
					}
				}
			});

		} else {

			// Setup mode: both fields are shown, the confirm field takes Done, and the action bar
			// gets the enter-PIN title.
			pswCnfEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
			listener.getBimActionBar().setTitle(
												getString(R.string.card_manager_fragment_enter_pin_title));

			confirmPinButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String pin = pswEdit.getText().toString();

					if (pin.length() < 4) {
						showDialog(	R.string.card_outh_dialog_phone_error_title_str,
											R.string.card_outh_dialog_phone_error_boody_str,
											false);
					} else {
						String cpin = pswCnfEdit.getText().toString();
						// Only the first field's length is checked; the confirmation must then
						// equal it exactly, and only then is the PIN stored, which switches later
						// visits into enter mode.
						if (pin.compareTo(cpin) == 0) {
							PrefUtil.setAutheticationPinCode(getActivity(), pin);
							hideSoftKeyboard();
							listener.onFinish(FinishMsgId.OUTH_CARD_SECURITY_PIN_OK);
						} else {
							showDialog(	R.string.card_outh_dialog_phone_error_title_str,
												R.string.card_outh_dialog_phone_not_identical_str,
												false);
						}
					}
				}
			});
		}

		// set custom enter action on edit fields
		TextView.OnEditorActionListener enterAction = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				// Only Done triggers the confirm button; returning false for any other action
				// leaves it to the default handling.
				switch (actionId) {
					case (EditorInfo.IME_ACTION_DONE):
						confirmPinButton.performClick();
						return true;
				}
				return false;
			}
		};

		pswEdit.setOnEditorActionListener(enterAction);
		pswCnfEdit.setOnEditorActionListener(enterAction);

		return mRoot;
	}

	@Override
	public void onPause() {
		super.onPause();
		hideSoftKeyboard();
	}

	@Override
	public void onResume() {
		// Focus goes to the first PIN field before the keyboard is shown, so typed digits land
		// there.
		super.onResume();

		pswEdit.requestFocus();
		showSoftKeyboard();

	}

}
