/*
 * Shows the outcome of a ticket purchase and offers follow-up actions: naming the card for later
 * use, saving invoice details, or asking for a receipt. When the view is created, one server
 * request starts, chosen by payment type, for the transaction id kept in preferences. Replies come
 * back through onData or onError, and mState tells onData whether the reply is a PaymentStatus or
 * a CreditCardInfo. A successful payment is written to the database on a background task, and the
 * UI is set up afterwards. A pending Swish payment is polled again through mHandler until it
 * settles or the retry limit is reached.
 */
package se.cytatia.bim.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.util.ArrayList;

import se.cytatia.bim.R;
import se.cytatia.bim.TicketPurchaseActivity.PaymentType;
import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.constants.FinishMsgId;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.CreditCardInfo;
import se.cytatia.bim.domain.model.PaymentStatus;
import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.fragment.dialog.BimErrorDialogFragment;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.service.CreditCardHandler;
import se.cytatia.bim.service.FetchedTicketsHandler;
import se.cytatia.bim.service.TemplateHandler;
import se.cytatia.bim.service.TicketHandler;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.GUIUtils;
import se.cytatia.bim.util.PrefUtil;

/**
 * Fragment containing the purchased tickets and also access to the ticket list.
 */
public class TicketPurchaseConfirmFragment extends SuperFragment implements OnHttpModelControlListener {

    /**
     * Form handed in by setInvoicePreparePayment; while it is null, saveInvoiceInfo still finishes
     * but stores nothing.
     */
    private String[] invoiceForm;

    /**
     * Drives how onData reads its data: GET_PAYMENT_STATUS_STATE casts to PaymentStatus and
     * GET_PANHASH_STATE casts to CreditCardInfo, while replies in any other state are ignored.
     */
    protected enum ConfirmFragmentState {
        DEFAULT_STATE,
        GET_PAYMENT_STATUS_STATE,
        GET_PANHASH_STATE,
        INVOICE_STATE
    }

    /**
     * The hosting activity must implement this, because onAttach casts the activity to it.
     */
    public interface OnBimTicketPurchaseConfirmFragmentListener {
        public ActionBar getBimActionBar();

        public void requestFinish(int fragmentCode);

        public void enableProgressBar(boolean b);

        void onCurrentCreditCardInfo(CreditCardInfo ccInfo);

        void sendReceiptWithoutKnownEmail(String transactionId);
    }

    /**
     * Together with SWISH_STATUS_WAIT_TIME this bounds polling: the first reply arrives at count
     * 0, and each delayed run raises the count before asking again, so at most 6 re-polls 2000 ms
     * apart (about 12 s) follow the first request.
     */
    private final static int MAX_SWISH_STATUS_TRIES = 6;
    private final static int SWISH_STATUS_WAIT_TIME = 2000;

    private ConfirmFragmentState mState = ConfirmFragmentState.DEFAULT_STATE;
    /**
     * Reset in onCreateView and raised only by PollSwishStatusRunnable, so it counts re-polls, not
     * the first request.
     */
    private int mSwishTryCount;
    private View mRoot;
    /**
     * Created with the fragment and bound to the thread that builds it; pending polls are removed
     * in onDestroy.
     */
    private Handler mHandler = new Handler();

    /**
     * Copied from preferences in onData before success or error handling, and then used by the
     * receipt link and FetchedTicketsHandler.
     */
    private String mTransactionId;
    private TextView mTitleTv;
    private TextView mBoodyTv;
    private TextView mSaveInvoicebody;
    private TextView mSaveInvoiceTitle;

    private EditText mCardName;
    private Button mArchiveBtn;
    private Button mSaveCardBtn;
    private Button mSaveInvoiceBtn;
    private ImageView mConfirmIcon;

    private TextView receiptInformation;
    private TextView receiptEmail;
    private TextView sendReceiptText;

    // Listener
    private OnBimTicketPurchaseConfirmFragmentListener mListener;

    /**
     * Read in paymentSucceeded's onPostExecute, so the host must set it before the payment-status
     * reply is handled.
     */
    private String emailAtPreparePayment;

    /**
     * Runs on mHandler's thread after the wait; it raises the try count before sending the next
     * status request, which getTitleText and onData rely on.
     */
    private static class PollSwishStatusRunnable implements Runnable {

        private final TicketPurchaseConfirmFragment fragment;

        private PollSwishStatusRunnable(TicketPurchaseConfirmFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void run() {
            fragment.mSwishTryCount++;
            fragment.getPaidTicketsIfStatusOkExe();
        }
    }

    /**
     * The payment type is stored in the arguments under the same key that getPaymentType reads, so
     * both keys must stay identical.
     */
    public static TicketPurchaseConfirmFragment newInstance(PaymentType registeredCard) {
        TicketPurchaseConfirmFragment tpcf = new TicketPurchaseConfirmFragment();
        Bundle args = new Bundle();
        args.putSerializable("ticket-purchase-confirm-registred-card", registeredCard);
        tpcf.setArguments(args);
        return tpcf;
    }

    public PaymentType getPaymentType() {
        return (PaymentType) getArguments().getSerializable(
                "ticket-purchase-confirm-registred-card");
    }

    @Override
    public void onCancel() {
        // Does nothing
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnBimTicketPurchaseConfirmFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnBimActivityFragmentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each new view starts a fresh polling sequence.
        mSwishTryCount = 0;
        mRoot = inflater.inflate(R.layout.ticket_purchase_confirm_fragment, container, false);
        mTitleTv = (TextView) mRoot.findViewById(R.id.ticket_purchase_fragment_title);
        mBoodyTv = (TextView) mRoot.findViewById(R.id.ticket_purchase_fragment_boody);

        mSaveInvoiceTitle = (TextView) mRoot.findViewById(R.id.ticket_purchase_save_invoice_title);
        mSaveInvoicebody = (TextView) mRoot.findViewById(R.id.ticket_purchase_save_invoice_boody);

        receiptInformation = (TextView) mRoot.findViewById(R.id.ticket_purchase_receipt_information);
        // The receipt views stay hidden until updateReceiptInformation or
        // showCouldntSendReceiptError decides what to show.
        receiptInformation.setVisibility(View.GONE);

        receiptEmail = (TextView) mRoot.findViewById(R.id.ticket_purchase_receipt_email);
        receiptEmail.setVisibility(View.GONE);

        sendReceiptText = (TextView) mRoot.findViewById(R.id.ticket_purchase_send_receipt);
        sendReceiptText.setVisibility(View.GONE);
        sendReceiptText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.sendReceiptWithoutKnownEmail(mTransactionId);
            }
        });

        mConfirmIcon = (ImageView) mRoot.findViewById(R.id.ticket_purchase_confirm_icon);
        mCardName = (EditText) mRoot.findViewById(R.id.ticket_purchase_save_card_name);
        mArchiveBtn = (Button) mRoot.findViewById(R.id.ticket_purchase_confirm_list_button);
        // INVISIBLE rather than GONE keeps its layout space; it is shown after success or after
        // the first Swish re-poll.
        mArchiveBtn.setVisibility(View.INVISIBLE);
        mArchiveBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.requestFinish(FinishMsgId.TICKET_PURCHASE_CONFIRM_OK);
            }
        });

        // Both save sections stay hidden until paymentSucceeded picks at most one of them for the
        // payment type.
        mRoot.findViewById(R.id.ticket_purchase_confirm_save_card_layout).setVisibility(View.INVISIBLE);
        mRoot.findViewById(R.id.ticket_purchase_confirm_save_invoice_layout).setVisibility(View.INVISIBLE);
        mSaveCardBtn = (Button) mRoot.findViewById(R.id.ticket_purchase_confirm_save_card_button);
        mSaveCardBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCardName();
            }
        });

        mSaveInvoiceBtn = (Button) mRoot.findViewById(R.id.ticket_purchase_confirm_save_invoice_button);
        mSaveInvoiceBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                saveInvoiceInfo();
            }
        });

        mCardName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The save button is usable only while the name field has text.
                setButtonStatus(!s.toString().equals(""));
            }
        });

        mCardName.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action goes through the same checks as the save button.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveCardName();
                    return true;
                }
                return false;
            }
        });

        // Only a registered-card purchase is sent as a new buy request; every other type just asks
        // for the status of the existing transaction.
        if (getPaymentType() == PaymentType.RegisteredCard) {
            buyTicketWithReregisteredCardControlExe();
        } else {
            getPaidTicketsIfStatusOkExe();
        }

        return mRoot;
    }

    /**
     * Attempts to save name for Credit Card.
     */
    private void saveCardName() {
        // Guards against Done being pressed while the button is disabled, or while the field is
        // empty, which would otherwise start a request with no name.
        if (!mSaveCardBtn.isEnabled()) {
            return;
        }
        if (mCardName.getText().toString().equals("")) {
            return;
        }
        mListener.enableProgressBar(true);
        // Hiding the keyboard and disabling the field and button stops a second request before the
        // card info reply arrives.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mCardName.getWindowToken(), 0);
        mCardName.setEnabled(false);
        setButtonStatus(false);
        getPanhashExe();
    }

    /**
     * Saves the form that setInvoicePreparePayment supplied; without one nothing is saved.
     */
    private void saveInvoiceInfo() {
        // The finish request is sent first; saving the form does not depend on what the host does
        // with it.
        mListener.requestFinish(FinishMsgId.TICKET_PURCHASE_SAVE_INVOICE);
        if (invoiceForm != null)
            PrefUtil.saveInvoiceForm(getActivity(), invoiceForm);

    }

    private void buyTicketWithReregisteredCardControlExe() {
        mListener.enableProgressBar(true);
        mState = ConfirmFragmentState.GET_PAYMENT_STATUS_STATE;
        String appid = PrefUtil.getApplicationAppidPref(getActivity());
        String guid = PrefUtil.getApplicationGuidPref(getActivity());
        String transactionId = PrefUtil.getTransactionId(getActivity());
        // A stored id of "0" means there is no transaction, so no request is sent.
        if (!transactionId.equals("0")) {
            ServerCommunicator.getInstance().sendBuyTicketWithPreregisteredCardAsync(appid, guid, transactionId, this,
                    getResources().openRawResource(R.raw.keystore));
        }
    }

    /**
     * Call server to get the latest PaymentStatus.
     */
    private void getPaidTicketsIfStatusOkExe() {
        mListener.enableProgressBar(true);
        // The state is set before sending so that onData casts the reply as a PaymentStatus.
        mState = ConfirmFragmentState.GET_PAYMENT_STATUS_STATE;
        String appid = PrefUtil.getApplicationAppidPref(getActivity());
        String guid = PrefUtil.getApplicationGuidPref(getActivity());
        String transactionId = PrefUtil.getTransactionId(getActivity());
        if (!transactionId.equals("0")) {
            ServerCommunicator.getInstance().sendGetPaidTicketsIfStatusOkAsync(appid, guid, transactionId, this,
                    getResources().openRawResource(R.raw.keystore));
        }
    }

    /**
     * Call server to getPanhash which is connected to a CreditCard.
     */
    private void getPanhashExe() {
        // The state switches before the request so that onData casts this reply as a
        // CreditCardInfo and ends the flow.
        mState = ConfirmFragmentState.GET_PANHASH_STATE;
        String appid = PrefUtil.getApplicationAppidPref(getActivity());
        String guid = PrefUtil.getApplicationGuidPref(getActivity());
        // Uses the transaction id stored for card registration, not the purchase transaction id.
        String certificateTransactionId = PrefUtil.getTransactionIdForStoringCreditCard(getActivity());
        if (!certificateTransactionId.equals("0")) {
            ServerCommunicator.getInstance().getCreditCardInfoAsync(appid, guid,
                    certificateTransactionId, this,
                    getActivity().getResources().openRawResource(
                            R.raw.keystore));
        }
    }

    /**
     * Enables or disables the save card button.
     */
    private void setButtonStatus(boolean status) {
        mSaveCardBtn.setEnabled(status);
    }

    /**
     * Handles a successful Payment Status.
     * 
     * @param ps PaymentStatus
     */
    @SuppressLint("StaticFieldLeak")
    private void paymentSucceeded(final PaymentStatus ps) {
        // Database work runs in doInBackground and view changes run in onPostExecute, so the
        // archive button and texts appear only after the tickets are stored.
        AsyncTask<Void, Void, Void> saveToDbAsyncTask;
        saveToDbAsyncTask = new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                DatabaseAdapter db = DatabaseAdapter.getInstance(getActivity());
                // Tickets, template replacement and clearing the transaction id share one
                // transaction; setTransactionSuccessful is reached only if none of them throws,
                // and any Throwable is reported instead of thrown.
                db.beginTransaction();
                try {
                    TicketHandler th = TicketHandler.getInstance(getActivity().getApplicationContext());
                    th.addTicketListToDb(ps.getTicketList());

                    TemplateHandler ttHandler = TemplateHandler.getInstance(getActivity().getApplicationContext());

                    ArrayList<TicketPattern> templateList = ps.getTemplateList();

                    // Templates are replaced only when the reply carries some; a null or empty
                    // list keeps the cached and stored templates as they are.
                    if (templateList != null && templateList.size() > 0) {

                        ttHandler.flushTemplatesCache();
                        db.deleteAllRowsTicketTemplateTable();
                    }

                    if (templateList != null && templateList.size() > 0) {
                        ttHandler.addToTemplatesCache(templateList);
                        db.bulkInsertTicketTemplate(templateList);
                    }

                    // Clearing the id inside the transaction means a failure in an earlier step
                    // leaves it stored.
                    PrefUtil.clearTransactionId(getActivity().getApplicationContext());
                    db.setTransactionSuccessful();
                } catch (Throwable t) {
                    AnalyticsTracker.getInstance().reportException(t);
                } finally {
                    db.endTransaction();
                }

                // Kept outside the transaction and its own try, so a failure here is reported but
                // still lets onPostExecute update the UI.
                try {
                    FetchedTicketsHandler fetchedTicketsHandler = FetchedTicketsHandler
                            .getInstance(getActivity());
                    fetchedTicketsHandler.registerFetchedTickets(mTransactionId);
                } catch (Exception e) {
                    AnalyticsTracker.getInstance().reportException(e);
                }
                return null;
            }

            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                mArchiveBtn.setVisibility(View.VISIBLE);
                // The title goes through getTitleText, but the body is taken directly from the
                // status.
                mTitleTv.setText(getTitleText(ps));
                mBoodyTv.setText(ps.getBoody());

                // Only ask to save credit card info for first time payments
                // with credit card
                int resourceId = R.drawable.payment_confirmation_succeeded;

                CreditCardHandler creditCardHandler = CreditCardHandler.getInstance(getActivity());
                CreditCardInfo activeSavedCreditCard = creditCardHandler.getActiveCreditCardInfo();

                // Order matters: Swish, or an active saved card, hides both save sections first.
                // Invoice shows the invoice section only when no form is saved yet. Anything else
                // counts as a card and shows the card-name section.
                if (getPaymentType() == PaymentType.Swish ||
                        ((activeSavedCreditCard != null) && activeSavedCreditCard.isActive())) {
                    mRoot.findViewById(R.id.ticket_purchase_confirm_save_card_layout).setVisibility(View.GONE);
                    mRoot.findViewById(R.id.ticket_purchase_confirm_save_invoice_layout).setVisibility(View.GONE);
                } else if (getPaymentType() == PaymentType.Invoice) {
                    if (PrefUtil.getInvoiceForm(getActivity()) == null) {
                        mRoot.findViewById(R.id.ticket_purchase_confirm_save_card_layout).setVisibility(View.GONE);
                        mRoot.findViewById(R.id.ticket_purchase_confirm_save_invoice_layout).setVisibility(
                                View.VISIBLE);
                    } else {
                        // Invoice
                        mRoot.findViewById(R.id.ticket_purchase_confirm_save_card_layout).setVisibility(View.GONE);
                        mRoot.findViewById(R.id.ticket_purchase_confirm_save_invoice_layout).setVisibility(View.GONE);
                    }

                } else { // credit card
                    mRoot.findViewById(R.id.ticket_purchase_confirm_save_invoice_layout).setVisibility(View.GONE);
                    mRoot.findViewById(R.id.ticket_purchase_confirm_save_card_layout).setVisibility(View.VISIBLE);
                    // On a phone with density 1.0 the check 1.0 < 1.5 picks the mini icon; tablets
                    // and densities of 1.5 or more keep the normal icon.
                    if (!GUIUtils.isTablet(getActivity())) {
                        float density = getActivity().getResources().getDisplayMetrics().density;
                        if (density < 1.5f) {
                            resourceId = R.drawable.payment_confirmation_succeeded_mini;
                        }
                    }
                }

                mConfirmIcon.setImageResource(resourceId);

                // With no known email the send-receipt link is shown; otherwise the email is
                // displayed.
                updateReceiptInformation(emailAtPreparePayment);
            }
        };

        saveToDbAsyncTask.execute();
    }

    /**
     * Decides which title to present depending on if Swish is used or not.
     * 
     * @param ps The PaymentStatus
     * @return The title
     */
    private String getTitleText(final PaymentStatus ps) {
        // For a pending Swish payment the title is empty on the first request and the first
        // re-poll; from count 2 on, the long-wait text is shown.
        if (isPendingSwishPayment(ps)) {
            // We should show note that it is normal to take longer than usual
            // time
            if (mSwishTryCount > 1) {
                return getString(R.string.ticket_purchase_confirm_long_time_swish_str);
            }
            return "";
        }

        return ps.getTitle();
    }

    /**
     * Decides which body text to present depending on if Swish is used or not.
     * 
     * @param ps The PaymentStatus
     * @return The body text
     */
    private String getBodyText(final PaymentStatus ps) {
        // Blanks the body for a pending Swish payment; otherwise the server's body text is used.
        if (isPendingSwishPayment(ps)) {
            return "";
        }

        return ps.getBoody();
    }

    /**
     * Is this status a result of a pending Swish payment?
     * 
     * @param ps The PaymentStatus
     * @return True if pending Swish payment, otherwise false
     */
    private boolean isPendingSwishPayment(final PaymentStatus ps) {
        // Status "0" alone is not enough; the payment must also be Swish to count as pending.
        return ps.getStatus().equals("0") && ps.isSwish();
    }

    @Override
    public void onData(final Object data, final Object extraParam) {
        try {
            // Set on every reply; the pending Swish branch then overrides it with the waiting
            // title.
            mListener.getBimActionBar().setTitle(getString(R.string.ticket_purchase_confirm_title_str));
            if (mState == ConfirmFragmentState.GET_PANHASH_STATE) {
                // Card flow: the reply is marked active, given the typed name and passed to the
                // host before finishing.
                mListener.enableProgressBar(false);

                CreditCardInfo ccInfo = (CreditCardInfo) data;
                ccInfo.setActive(true);
                ccInfo.setName(mCardName.getText().toString());

                mListener.onCurrentCreditCardInfo(ccInfo);

                mListener.requestFinish(FinishMsgId.TICKET_PURCHASE_SAVE_REGISTER_CARD);
            } else if (mState == ConfirmFragmentState.GET_PAYMENT_STATUS_STATE) {
                // Get the payment status
                PaymentStatus ps = (PaymentStatus) data;

                // Stored for every status reply, before the outcome is known.
                BimConstants.getInstance().setTimeToShowJustActivatedIndicationSecs(
                        getActivity(), ps.getJustActivatedIndicationSecs());

                String status = ps.getStatus();
                // While Swish is pending the progress bar stays on, so polling looks ongoing; it
                // is switched off once the try limit is hit.
                if (!isPendingSwishPayment(ps)) {
                    mListener.enableProgressBar(false);
                }
                mTransactionId = PrefUtil.getTransactionId(getActivity());
                // Status "2" is success; a non-Swish "0" matches none of the branches and leaves
                // the screen unchanged.
                if (status.equals("2")) {
                    // STATUS:success
                    paymentSucceeded(ps);
                } else if (isPendingSwishPayment(ps)) {
                    // Waiting, set statusString and try again
                    mListener.getBimActionBar().setTitle(
                            getString(R.string.ticket_purchase_confirm_title_waiting_str));

                    // Example: the reply at count 5 posts another poll, which raises the count to
                    // 6; the reply at count 6 stops polling.
                    if (mSwishTryCount < MAX_SWISH_STATUS_TRIES) {
                        mHandler.postDelayed(new PollSwishStatusRunnable(this), SWISH_STATUS_WAIT_TIME);
                    } else {
                        mListener.enableProgressBar(false);
                    }
                    // From the first re-poll on, the archive button lets the user leave without
                    // waiting for the result.
                    if (mSwishTryCount >= 1) {
                        mArchiveBtn.setVisibility(View.VISIBLE);
                    }
                } else if (!status.equals("0")) {
                    // STATUS: error
                    mTitleTv.setText(getTitleText(ps));
                    // An error status shows the server's texts, drops the transaction from the
                    // fetched-ticket records and shows the failed icon.
                    mBoodyTv.setText(getBodyText(ps));

                    FetchedTicketsHandler fetchedTicketsHandler = FetchedTicketsHandler.getInstance(getActivity());
                    fetchedTicketsHandler.removeTransactionIdFromDB(mTransactionId);

                    mConfirmIcon.setImageResource(R.drawable.payment_confirmation_failed);
                    mListener.requestFinish(5);
                }
            }
        } catch (Exception e) {
            // Any failure while handling a reply, including a wrong cast, is reported and not
            // rethrown.
            AnalyticsTracker.getInstance().reportException(e);
        }
    }

    @Override
    public void onDestroy() {
        // Removing all callbacks cancels a pending PollSwishStatusRunnable, which would otherwise
        // call into this fragment after it is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onError(SHError error) {
        try {
            // The progress bar is turned off and a one-button dialog shows the error labels; both
            // buttons only dismiss it.
            mListener.enableProgressBar(false);
            final BimErrorDialogFragment dialog = BimErrorDialogFragment.newInstance(
                    error.getLabel(),
                    error.getDetailLabel(),
                    R.string.dialog_default_ok,
                    0);
            dialog.setCallback(new BimDialogFragmentListener() {
                @Override
                public void onNegativeButton() {
                    dialog.dismiss();
                }

                @Override
                public void onPositiveButton() {
                    dialog.dismiss();
                }

                @Override
                public void onDismiss() {
                    // Nothing
                }
            });
            dialog.show(getActivity().getSupportFragmentManager(), "");
        } catch (Exception e) {
            AnalyticsTracker.getInstance().reportException(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-syncs the save button with the field, since the field may hold text when the fragment
        // resumes.
        setButtonStatus(!mCardName.getText().toString().equals(""));
    }

    public void setEmailAtPreparePayment(String emailNotification) {
        this.emailAtPreparePayment = emailNotification;
    }

    /**
     * The array is kept as given and is read only when the save-invoice button is pressed.
     */
    public void setInvoicePreparePayment(String[] invoiceForm) {
        this.invoiceForm = invoiceForm;
    }

    /**
     * Shows the link together with the failed address, so the user can retry with another email.
     */
    public void showCouldntSendReceiptError(String failedEmailToSendReceiptTo) {
        sendReceiptText.setVisibility(View.VISIBLE);
        receiptInformation.setVisibility(View.VISIBLE);
        receiptEmail.setVisibility(View.VISIBLE);
        receiptInformation.setText(R.string.send_receipt_couldnt_send_to);
        receiptEmail.setText(failedEmailToSendReceiptTo);

    }

    /**
     * An empty or null email shows only the send-receipt link; any other value hides the link and
     * shows the address.
     */
    public void updateReceiptInformation(String email) {
        if (TextUtils.isEmpty(email)) {
            // sent receipt without known email has priority
            sendReceiptText.setVisibility(View.VISIBLE);
            receiptEmail.setVisibility(View.GONE);
            receiptInformation.setVisibility(View.GONE);
        } else {
            sendReceiptText.setVisibility(View.GONE);
            receiptEmail.setVisibility(View.VISIBLE);
            receiptInformation.setVisibility(View.VISIBLE);
            receiptEmail.setText(email);
        }
    }
}
