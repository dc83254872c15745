/*
 * Drives registering a payment card without a purchase from the card list screen.
 * prepareRegisterCard asks the server for a registration, and the reply opens a PSP screen with
 * its URL and transaction id. That screen's result comes back through onActivityResult, which asks
 * the user to name the card, confirms the registration with the server and then stores the card.
 * One ongoingServerRequest flag, set together with the view's progress bar, blocks a second
 * registration while a request is pending.
 */
package se.cytatia.bim.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.InputStream;
import java.util.ArrayList;

import se.cytatia.bim.CardListActivity;
import se.cytatia.bim.R;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.CreditCardInfo;
import se.cytatia.bim.domain.model.CreditCardRegistrationConfirmInfo;
import se.cytatia.bim.domain.model.CreditCardRegistrationInfo;
import se.cytatia.bim.fragment.dialog.BimDialogFragment;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.service.CreditCardHandler;
import se.cytatia.bim.util.PrefUtil;

public class CardListController {
    private final CardListActivity view;
    private final Context context;
    /**
     * Kept in step with the progress bar by setServerRequestActive; only prepareRegisterCard reads
     * it.
     */
    private boolean ongoingServerRequest;
    public static final int PSP_REGISTERED_CARD = 10;
    /**
     * Extra key for the transaction id: it is put into the PSP intent and read back from the
     * result intent, so both sides must use this constant.
     */
    public static final String bundle_transaction_id = "transactionidfromrc00";
    /**
     * Name typed into the input dialog, read later by storeCard when the confirmation reply
     * arrives.
     */
    private String cardName;
    public static final int REQUEST_CODE_CARD_AUTH_CODE = 20;

    public CardListController(CardListActivity view) {
        this.view = view;
        this.context = view;
    }

    /**
     * Handles the reply to the registration request; every outcome clears the busy state, and on
     * data it opens the PSP screen with the returned URL and transaction id.
     */
    private OnHttpModelControlListener registerListener = new OnHttpModelControlListener() {

        @Override
        public void onError(SHError error) {
            setServerRequestActive(false);
            view.showErrorDialog(error);
        }

        @Override
        public void onData(Object data, Object orderObject) {
            setServerRequestActive(false);
            CreditCardRegistrationInfo creditCard = (CreditCardRegistrationInfo) data;
            startTicketPurchasePSPActivity(creditCard.getPspUrl(), creditCard.getTransactionId());
        }

        @Override
        public void onCancel() {
            setServerRequestActive(false);
        }
    };

    /**
     * Handles the confirmation reply; on success the confirmed card is passed to storeCard.
     */
    private OnHttpModelControlListener onConfirmCardSavedListener = new OnHttpModelControlListener() {

        @Override
        public void onError(SHError error) {
            view.showErrorDialog(error);
            setServerRequestActive(false);
        }

        @Override
        public void onData(Object data, Object orderObject) {
            setServerRequestActive(false);
            CreditCardRegistrationConfirmInfo confirmInfo = (CreditCardRegistrationConfirmInfo) data;
            storeCard(confirmInfo);
        }

        @Override
        public void onCancel() {
            setServerRequestActive(false);
        }
    };

    private void saveCard(final String transactionId) {
        // A transaction id of "0" skips confirmation entirely and leaves the busy state as it was.
        if (!transactionId.equals("0")) {
            setServerRequestActive(true);
            ServerCommunicator.getInstance().confirmCardRegistration(transactionId,
                    context.getResources().openRawResource(R.raw.keystore), onConfirmCardSavedListener);
        }
    }

    private void setServerRequestActive(boolean active) {
        this.view.enableProgressBar(active);
        ongoingServerRequest = active;
    }

    /**
     * Asks for a card name before confirming; an empty name shows a toast and keeps the dialog
     * open, so confirmation starts only once a name is given.
     */
    private void showInputDialog(final String transactionId) {

        final BimDialogFragment dialog = BimDialogFragment.newInstance(R.string.ticket_purchase_confirm_save_card_name_str,
                R.string.ticket_purchase_save_card_boody_str, R.string.dialog_default_ok, R.string.ticket_list_active_dialog_negative_button_str,
                R.string.ticket_purchase_confirmed_save_creditcard_dialog_hint_text);

        dialog.setShowEditText(true);

        dialog.setCallback(new BimDialogFragmentListener() {

            @Override
            public void onPositiveButton() {
                String input = dialog.getEditTextInput();
                if (input.length() > 0) {
                    cardName = input;
                    saveCard(transactionId);
                    dialog.dismiss();
                } else {
                    view.showToast(context.getString(R.string.ticket_purchase_confirmed_save_creditcard_dialog_no_text));
                }

            }

            @Override
            public void onNegativeButton() {
                dialog.dismiss();
            }

            @Override
            public void onDismiss() {
                view.hideKeyboard();
            }

        });

        this.view.showSaveCardDialog(dialog);

    }

    private void storeCard(final CreditCardRegistrationConfirmInfo confirmInfo) {
        CreditCardInfo creditCard = confirmInfo.convertToCreditCardInfo();
        creditCard.setActive(true);
        creditCard.setName(cardName);

        ArrayList<CreditCardInfo> panHashList = DatabaseAdapter.getInstance(context).getPanHash();
        // Because && binds tighter than ||, this reads as (PAN hash list non-empty) or (PIN code
        // not empty). When it holds, the card is added directly and the view is told a new card
        // was stored; otherwise the card is passed to the card-auth screen instead.
        if (panHashList != null && panHashList.size() > 0 || !PrefUtil.getAutheticationPinCode(context).isEmpty()) {
            if (creditCard != null) {
                CreditCardHandler.getInstance(context).addPanHash(creditCard);
            }
            this.view.newCardStored();
        } else {
            this.view.startCardAuthActivity(creditCard);
        }
    }

    /**
     * The transaction id is read from the result extras first, whatever the request. For the PSP
     * request, a RESULT_OK without an id, or any result other than OK or cancel, shows an
     * internal-error toast, while a cancel does nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String transactionId = null;
        if (data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                transactionId = extras.getString(bundle_transaction_id);
            }
        }

        if (requestCode == PSP_REGISTERED_CARD) {
            if (resultCode == Activity.RESULT_OK) {
                if (transactionId != null) {
                    showInputDialog(transactionId);
                } else {
                    view.showToast(context.getString(R.string.default_internal_error_message));
                }

            } else if (resultCode != Activity.RESULT_CANCELED) {
                view.showToast(context.getString(R.string.default_internal_error_message));
            }
        } else if (requestCode == REQUEST_CODE_CARD_AUTH_CODE) {
            // Only the card-auth screen's OK result (555) means the card was stored; back gives
            // TicketPurchaseActivity.EXIT_REQ_CODE.
            if (resultCode == 555) {
                this.view.newCardStored();
            }
        }

    }

    /**
     * Returns at once while a request is pending, so repeated taps start at most one registration.
     */
    public void prepareRegisterCard() {
        if (ongoingServerRequest) {
            return;
        }

        setServerRequestActive(true);
        String UUID = PrefUtil.getApplicationAppidPref(context);
        String serviceNumber = PrefUtil.getApplicationGuidPref(context);
        InputStream inputStream = context.getResources().openRawResource(R.raw.keystore);

        ServerCommunicator.getInstance().registerCardWithoutPurchase(UUID, serviceNumber, inputStream, registerListener);
    }

    /**
     * Puts the PSP URL under a string-resource key and the transaction id under
     * bundle_transaction_id, then has the view launch the screen.
     */
    public void startTicketPurchasePSPActivity(String url, String transactionId) {
        final Intent intent = new Intent(context, RegisterCardWithoutPaymentPSPActivity.class);

        final Bundle bundle = new Bundle();
        bundle.putString(context.getString(R.string.bundle_psp_url_key), url);
        bundle.putString(bundle_transaction_id, transactionId);
        intent.putExtras(bundle);

        view.startTicketPurchasePSPActivity(intent);

    }

}
