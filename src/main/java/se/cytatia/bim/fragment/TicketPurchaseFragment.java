/*
 * Shows the ticket types for one journey, lets the user pick how many of each, and pays for them
 * by Swish, invoice, a new card or a stored card. The ticket types come from a serializable
 * container in the fragment arguments. The list adapter calls onIncrease and onDecrease, which
 * recount the totals and refresh the price, the count and the buttons. The buy button opens a
 * dialog of payment options, and choosing one sets the state field and sends an asynchronous
 * server request whose reply comes back in onData or onError. Those callbacks branch on state, so
 * each request path sets it before sending, and FINISH_STATE makes them drop late replies.
 */
package se.cytatia.bim.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;

import se.cytatia.bim.OnBimTicketPurchaseActivityFragmentListener;
import se.cytatia.bim.R;
import se.cytatia.bim.TicketPurchaseActivity;
import se.cytatia.bim.adapter.CreditCardSpinnerAdapter;
import se.cytatia.bim.adapter.TicketPurchaseTypeListAdapter;
import se.cytatia.bim.constants.BimMsgId;
import se.cytatia.bim.constants.FinishMsgId;
import se.cytatia.bim.domain.model.CreditCardInfo;
import se.cytatia.bim.domain.model.PreparePayment;
import se.cytatia.bim.domain.model.SwishPayment;
import se.cytatia.bim.domain.model.TicketType;
import se.cytatia.bim.domain.model.TicketTypesContainer;
import se.cytatia.bim.fragment.dialog.BimDialogFragment;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.fragment.dialog.BimErrorDialogFragment;
import se.cytatia.bim.fragment.dialog.BimOkDialogFragment;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.service.FetchedTicketsHandler;
import se.cytatia.bim.swish.SwishHelper;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.PrefUtil;

/**
 * The host activity must be a TicketPurchaseActivity that also implements
 * OnBimTicketPurchaseActivityFragmentListener. The ticket-type adapter calls back through
 * OnTicketPurchaseListener, and ServerCommunicator replies through OnHttpModelControlListener with
 * this fragment passed as the callback.
 */
public class TicketPurchaseFragment extends SuperFragment implements OnTicketPurchaseListener,
        OnHttpModelControlListener {

    /**
     * Fragment-manager tag under which showInfoDialog adds the customer information dialog.
     */
    private static final String CUSTOMER_INFORMATION_FRAGMENT = "info";

    /**
     * positions of the payment options (swish, invoice, new credit card) in the credit card list
     */
    protected static final int SWISH_POSITION = 0;
    /**
     * These indexes must match the insertion order in fillCreditCardSpinner, which inserts at 0, 1
     * and 2 in turn. Cards from the activity end up at 3 and up, which buyTickets treats as
     * registered cards.
     */
    protected static final int INVOICE_POSITION = 1;
    protected static final int NEW_CREDIT_CARD_POSITION = 2;

    protected static final int OUTH_OK = 0x101;
    /**
     * Ticket cap given to the adapter while the return box is unchecked. With the return box
     * checked, the cap is getMaxTicketsWithReturn.
     */
    private static final int MAX_SINGLE_TICKETS = 10;

    /**
     * Request code passed to SwishHelper.startSwish and matched again in onActivityResult.
     */
    private static final int START_SWISH_ACTIVITY = 10;

    /**
     * Handler() with no arguments binds to the Looper of the thread that builds the fragment, and
     * onMessage posts here. Message OUTH_OK_STORED_CARD pays with the active preregistered card.
     * Message OUTH_OK_STORED_INVOICE starts an invoice payment. Other values are ignored.
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @Override public void handleMessage(Message msg) {
            // OUTH_OK_STORED_CARD: pay with the active preregistered card,
            // OUTH_OK_STORED_INVOICE: invoice payment
            switch ( msg.what )
            {
                case BimMsgId.OUTH_OK_STORED_CARD:
                    // Unlike OUTH_OK_STORED_INVOICE, listener is used here without a null check.
                    preparePaymentWithPreregisteredCreditCardExe(listener.getActiveCardhash());
                    break;
                case BimMsgId.OUTH_OK_STORED_INVOICE:
                    if(listener != null)
                        prepareInvoicePayment();
                    else if(getActivity() != null)
                        Toast.makeText(getActivity(),getString(R.string.default_internal_error_message), Toast.LENGTH_SHORT).show();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Records which server request is outstanding so that onData knows how to read the reply.
     * FINISH_STATE is set in onDestroy, and onData and onError then ignore anything that still
     * arrives.
     */
    protected enum TicketPurchaseFragmentState {
        DEFAULT_STATE,
        PAYMENT_IN_PROGRESS_STATE,
        PAYMENT_IN_PROGRESS_WITH_PREREGISTERED_CARD_STATE,
        PREPARE_PURCHASE_IN_PROGRESS_STATE_SWISH,
        START_PURCHASE_IN_PROGRESS_STATE_SWISH,
        PREPARE_PURCHASE_IN_PROGRESS_STATE_INVOICE,
        FINISH_STATE,
    }

    /**
     * Snapshot of the request parameters, read from preferences and the ticket list just before a
     * payment request is sent. Its fields are only filled after compute, so each caller chains new
     * TicketsToBuy().compute() before reading them.
     */
    private class TicketsToBuy {
        private String appId;
        private String guid;
        private String[] ticketCount;
        private String stringSum;
        private int userAgreementVersion;
		
        /**
         * Also writes the outer fields mEmailSetAtPreparePayment and invoiceForm and turns the
         * progress bar on. The sum is the sum of one-way prices, because the return flag is sent
         * to the server separately. Example: three types with totals 40.0, 0.0 and 25.5 and counts
         * 2, 0 and 1 give ticketCount {"2","0","1"} and stringSum "65.50".
         */
        public TicketsToBuy compute() {
            listener.enableProgressBar(true);
            int ticketTypeListSize = ticketTypeList.size();
            appId = PrefUtil.getApplicationAppidPref(getActivity());
            guid = PrefUtil.getApplicationGuidPref(getActivity());
			mEmailSetAtPreparePayment = PrefUtil.getEmailPref(getActivity());
            userAgreementVersion = PrefUtil.getCurentUserAgreementVersion(getActivity());
            invoiceForm = PrefUtil.getInvoiceForm(getActivity());
            ticketCount = new String[ticketTypeListSize];
            double sum = 0;
            TicketType tmpTicketType;

            // ticketCount gets one entry per ticket type in list order, including types with zero
            // tickets, so the server can match counts to types by index.
            for (int i = 0; i < ticketTypeListSize; i++) {
                tmpTicketType = ticketTypeList.get(i);
                sum += tmpTicketType.getTotalPrice();
                ticketCount[i] = Integer.toString(tmpTicketType.getNumberOfTickets());
            }

            // DecimalFormat follows the device locale, so on a comma locale 65.5 is formatted as
            // "65,50". The replace turns it into "65.50" in every locale.
            stringSum = df.format(sum).replace(',', '.');
            return this;
        }
    }

    /**
     * Email address read by the most recent compute, meaning the one sent with the last payment
     * request. getEmailAtPreparePayment returns it.
     */
    private String mEmailSetAtPreparePayment;
	
    private TextView fromTextView;
    private TextView toTextView;
    private TextView nbrTicketView;
    private TextView totalPriceView;

    private Button buyTicketBtn;
    private ListView ticketTypeListView;
    /**
     * Set in onCreateView from the arguments. The return checkbox writes its flag into this
     * object, and setPriceText and every payment request read it back.
     */
    private TicketTypesContainer ttContainer;
    /**
     * Shared with the adapter. onIncrease and onDecrease change the TicketType objects in this
     * list by position, and updateTicketStatus and compute sum them.
     */
    private ArrayList<TicketType> ticketTypeList = null;
    
    private TicketPurchaseTypeListAdapter adapter;
    /**
     * The host activity, set in onAttach. Used for progress bars, for finish messages and for the
     * stored card list.
     */
    private OnBimTicketPurchaseActivityFragmentListener listener;

    /**
     * Always two decimals and at least one integer digit. For example, 7.5 becomes "7.50" and 0
     * becomes "0.00".
     */
    DecimalFormat df = new DecimalFormat("#####0.00");
    /**
     * Last prepare-payment reply, set in onData and returned by getData.
     */
    private PreparePayment preparePayment;

    private TicketPurchaseFragmentState state = TicketPurchaseFragmentState.DEFAULT_STATE;

    private ArrayList<CreditCardInfo> creditCardInfos;
    private TicketPurchaseActivity mActivity;
    /**
     * nbrOfTickets and sum are one-way totals recomputed by updateTicketStatus. setPriceText
     * doubles them for display when a return ticket is chosen.
     */
    private int nbrOfTickets = 0;
    private double sum = 0;

    private CheckBox returnTicketCheckBox;

    private TextView returnTicketText;

    private View returnTicketLayout;

    private View mRoot;

    private String[] invoiceForm;

    /**
     * creates a new instance of this fragment.
     */
    public static TicketPurchaseFragment newInstance(TicketTypesContainer ttc, boolean registredCard,
            String journeyTicketKey) {
        // The arguments go into a Bundle so that they are restored when the system recreates the
        // fragment. The keys must match those read in getJtk and getTicketTypeContainer.
        TicketPurchaseFragment ticketPurchaseFragment = new TicketPurchaseFragment();
        Bundle b = new Bundle();
        b.putSerializable("TicketPurchaseFragment-TicketTypesContainer", ttc);
        b.putBoolean("TicketPurchaseFragment-registred-card", registredCard);
        b.putString("TicketPurchaseFragment-journey-ticket-key", journeyTicketKey);
        ticketPurchaseFragment.setArguments(b);
        return ticketPurchaseFragment;
    }

    /**
     * returns the journey ticket key, or an empty string if not available.
     */
    private String getJtk() {
        // The key is sent with every prepare-payment request. A missing argument is sent as an
        // empty string instead of null.
        String jtk = getArguments().getString("TicketPurchaseFragment-journey-ticket-key");
        if (jtk == null) {
            return "";
        } else {
            return jtk;
        }
    }

    @Override
    public Object getData() {
        // Null until the first prepare-payment reply reaches onData.
        return preparePayment;
    }

    public String getEmailAtPreparePayment()
    {
        return mEmailSetAtPreparePayment;
    }

    private int getMaxTicketsWithReturn() {
        // Cap on tickets while a return ticket is chosen. setButtonStatus disables the return
        // checkbox above this count, and the checkbox listener gives this cap to the adapter.
        return 5;
    }

    private TicketTypesContainer getTicketTypeContainer() {
        // Read in both onCreateView and onActivityCreated.
        return (TicketTypesContainer) getArguments().getSerializable(
                "TicketPurchaseFragment-TicketTypesContainer");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs after onCreateView, so ticketTypeListView already exists here. A
        // null list is replaced with an empty one, so the summing loops still run and give zero
        // totals.
        ticketTypeList = getTicketTypeContainer().getTicketTypeList();
        if (ticketTypeList == null) {
            ticketTypeList = new ArrayList<TicketType>();
        }
        // this is passed as the OnTicketPurchaseListener, so the rows' + and - buttons call
        // onIncrease and onDecrease with the row position.
        adapter = new TicketPurchaseTypeListAdapter(getActivity(),
                R.layout.ticket_purchase_ticket_type_row,
                ticketTypeList, this);
        ticketTypeListView.setAdapter(adapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK reports completion (TICKET_PURCHASE_PREPARE_PAYMENT_WITH_SWISH_OK). A
        // cancelled or failed Swish result leaves the screen as it is.
        if (requestCode == START_SWISH_ACTIVITY) {
            if (resultCode == Activity.RESULT_OK) {
                listener.onFinish(FinishMsgId.TICKET_PURCHASE_PREPARE_PAYMENT_WITH_SWISH_OK);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // mActivity and listener hold the same activity. mActivity builds the payment dialog, and
        // listener receives the callbacks.
        mActivity = (TicketPurchaseActivity) activity;
        try {
            listener = (OnBimTicketPurchaseActivityFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnBimActivityFragmentListener");
        }
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onPrepareOptionsMenu to be called, and that is where the information item is
        // added.
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.ticket_purchase_fragment, container, false);
        // Each view is found in mRoot before onCreateView returns, because setButtonStatus and
        // setPriceText later write to these fields.
        ttContainer = getTicketTypeContainer();
        fromTextView = (TextView) mRoot.findViewById(R.id.ticket_purchase_from_txt);
        fromTextView.setText(ttContainer.getTicketInfo().getFrom());
        toTextView = (TextView) mRoot.findViewById(R.id.ticket_purchase_to_txt);
        toTextView.setText(ttContainer.getTicketInfo().getTo());
        nbrTicketView = (TextView) mRoot.findViewById(R.id.ticket_purchase_number_of_tickets);
        totalPriceView = (TextView) mRoot.findViewById(R.id.ticket_purchase_total_price);
        ticketTypeListView = (ListView) mRoot.findViewById(R.id.ticket_purchase_ticket_type_list);

        buyTicketBtn = (Button) mRoot.findViewById(R.id.ticket_purchase_buy_button);
        buyTicketBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The button's enabled state comes from setButtonStatus, so normally it can be
            	// pressed only when at least one ticket is chosen.
            	showCreditCardDialog();
            }
        });

        returnTicketLayout = mRoot
                .findViewById(R.id.ticket_purchase_return_ticket_layout);
        returnTicketCheckBox = (CheckBox) mRoot
                .findViewById(R.id.ticket_purchase_return_ticket_checkbox);
        returnTicketText = (TextView) mRoot.findViewById(R.id.ticket_purchase_return_ticket_checkbox_text);
        // The return option is hidden, and its listeners are never attached, when the container
        // does not allow return tickets.
        returnTicketLayout.setVisibility(ttContainer.getReturnTicketEnabled() ? View.VISIBLE
                : View.GONE);
        
        if (ttContainer.getReturnTicketEnabled()) {
            // The saved choice is applied before the listener is attached, so restoring it does
            // not change the cap or redraw the price.
            returnTicketCheckBox.setChecked(ttContainer.getBuyReturnTicket());
            returnTicketCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ttContainer.setBuyReturnTicket(isChecked);
                    setPriceText();
                    // Switching the return box changes the adapter cap between 5 and
                    // MAX_SINGLE_TICKETS (10). The price is redrawn from the current sum, and the
                    // box is doubled when checked.
                    adapter.setMaxAmountOfTickets(isChecked ? getMaxTicketsWithReturn() : MAX_SINGLE_TICKETS);
                }
            });
            returnTicketText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the text toggles the checkbox, which fires the change listener above
                    // just as a tap on the box would.
                    returnTicketCheckBox.toggle();
                }
            });
        }
        
        // The payment option list must be filled before the buy button can open
        // showCreditCardDialog, which reads creditCardInfos.
        fillCreditCardSpinner();
        return mRoot;
    }

    /**
     * Handles the server responses of the payment requests.
     */
    @Override
    public void onData(Object data, Object status) {
        // Any exception from reading the reply or from the callbacks is reported to
        // AnalyticsTracker and not rethrown.
        try {

            // The progress bar is turned off before any check, so it also goes away for null or
            // ignored replies.
            listener.enableProgressBarWithDelay(false);
            if (state != TicketPurchaseFragmentState.FINISH_STATE) {

                // A null reply ends here with no finish callback and no state change.
                if(data == null)
                {
                    return;
                }

                if (state == TicketPurchaseFragmentState.PAYMENT_IN_PROGRESS_STATE ||
                        state ==  TicketPurchaseFragmentState.PAYMENT_IN_PROGRESS_WITH_PREREGISTERED_CARD_STATE ||
                        state ==  TicketPurchaseFragmentState.PREPARE_PURCHASE_IN_PROGRESS_STATE_SWISH ||
                        state ==  TicketPurchaseFragmentState.PREPARE_PURCHASE_IN_PROGRESS_STATE_INVOICE) {
                    /*
                     * 
                     * PREPARE PAYMENT AND PAYMENT SUCCESFUL
                     * 
                     */
                    preparePayment = (PreparePayment) data;
                    // The status code decides what happens. 0 means success, 1 means an
                    // unregistered user, 2 means a new user agreement, 3 means the prices have
                    // changed, and any other value goes to onPurchaseError with that code.
                    if (preparePayment.getStatus() == 0) {
                        // On success, the transaction id is stored in preferences and in the
                        // fetched-tickets database before the branch, so all four payment paths
                        // record it.
                        PrefUtil.setTransactionId(getActivity(), ((PreparePayment)data).getTransactionId());
                        FetchedTicketsHandler.getInstance(getActivity()).addTransactionIdToDB(((PreparePayment) data).getTransactionId());

                        if(state == TicketPurchaseFragmentState.PREPARE_PURCHASE_IN_PROGRESS_STATE_SWISH)
                        {
                            // Swish needs a second request. startSwishPayment switches state to
                            // START_PURCHASE_IN_PROGRESS_STATE_SWISH, so the next reply takes the
                            // last branch below and not this one.
                            startSwishPayment (((PreparePayment)data).getTransactionId());
                        }
                        else if(state ==  TicketPurchaseFragmentState.PREPARE_PURCHASE_IN_PROGRESS_STATE_INVOICE)
                        {
                            // The invoice flag is set on the stored reply before onFinish, so
                            // anyone who reads getData after the finish sees it marked as an
                            // invoice.
                            preparePayment.setIsInvoice(true);
                            listener.onFinish(FinishMsgId.TICKET_PURCHASE_PREPARE_PAYMENT_OK);
                        }
                        else if( state == TicketPurchaseFragmentState.PAYMENT_IN_PROGRESS_STATE)
                        {
                            listener.onFinish(FinishMsgId.TICKET_PURCHASE_PREPARE_PAYMENT_OK);
                        }
                        else
                        {
                            // Only the preregistered-card path finishes with
                            // TICKET_PURCHASE_PREPARE_PAYMENT_WITH_PREREGISTERED_CARD_OK. The new-card
                            // and invoice paths use TICKET_PURCHASE_PREPARE_PAYMENT_OK.
                            listener.onFinish(FinishMsgId.TICKET_PURCHASE_PREPARE_PAYMENT_WITH_PREREGISTERED_CARD_OK);
                        }
                    } else if (preparePayment.getStatus() == 1) {
                        listener.onPurchaseWithUnregisteredUser(preparePayment.getErrorTitle(),
                                preparePayment.getErrorBody());
                    } else if (preparePayment.getStatus() == 2) {
                        listener.onPurchaseNewCurrentAgreement(preparePayment.getErrorTitle(),
                                preparePayment.getErrorBody(),
                                preparePayment.getNewUserAgreementVersion());
                    }
                    else if (preparePayment.getStatus() == 3) {
                        listener.onPurchasePricesHaveChanged(preparePayment.getErrorTitle(),
                                preparePayment.getErrorBody());
                    } else {
                        listener.onPurchaseError(preparePayment.getStatus(),
                                preparePayment.getErrorTitle(),
                                preparePayment.getErrorBody());
                    }
                } else if (state == TicketPurchaseFragmentState.START_PURCHASE_IN_PROGRESS_STATE_SWISH) {
                    // Reply to payWithSwish. Its payment request token starts the Swish app with
                    // request code START_SWISH_ACTIVITY, and the outcome comes back in
                    // onActivityResult. A reply of another type throws ClassCastException, which
                    // the catch reports.
                    SwishHelper.startSwish(this,
                            ((SwishPayment)data).getPaymentRequestToken(),
                            START_SWISH_ACTIVITY);
                }
            }

        }catch(Exception ex)
        {
           AnalyticsTracker.getInstance().reportException(ex);
        }

    }

    /**
     * This method is executed when one of the - buttons are pressed
     */
    @Override
    public void onDecrease(int position) {
        // The TicketType itself changes its reserved count. The totals are then recomputed from
        // the whole list and the rows are redrawn.
        TicketType ticketType = ticketTypeList.get(position);
        ticketType.removeReservedTicket();
        updateTicketStatus();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Server replies that arrive after the fragment is destroyed then fall into the
        // FINISH_STATE checks in onData and onError and are ignored.
        state = TicketPurchaseFragmentState.FINISH_STATE;
    }

    @Override
    public void onError(SHError e) {
        try {
	        // Unlike onData, this turns off the plain progress bar, not the delayed one.
	        listener.enableProgressBar(false);
	        if (state != TicketPurchaseFragmentState.FINISH_STATE) {
	            // Either button closes the dialog and finishes with ON_ERROR.
	            final BimErrorDialogFragment f = BimErrorDialogFragment.newInstance(
	                    e.getLabel(),
	                    e.getDetailLabel(),
	                    R.string.dialog_default_ok,
	                    0);
	            f.setCallback(new BimDialogFragmentListener() {
	    
	                @Override
	                public void onDismiss() {
	                }
	    
	                @Override
	                public void onNegativeButton() {
	                	f.dismiss();
	                	listener.onFinish(FinishMsgId.ON_ERROR);
	                }
	    
	                @Override
	                public void onPositiveButton() {
	                	f.dismiss();
	                	listener.onFinish(FinishMsgId.ON_ERROR);
	                }
	            });
	            // The dialog has no tag, and either of its buttons ends the purchase flow with
	            // ON_ERROR.
	            f.show(getActivity().getSupportFragmentManager(), "");
	        }
        } catch(Exception ex)
        {
           AnalyticsTracker.getInstance().reportException(ex);
        }
    }

    /** This method is executed when one of the + buttons are pressed
     */
    @Override
    public void onIncrease(int position) {
    	// The TicketType decides whether another ticket can be reserved, and the same recount and
    	// redraw follow as in onDecrease.
    	ticketTypeList.get(position).reservTicketForPurchase();
        updateTicketStatus();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onMessage(int message) {
        // Messages are passed to mHandler, so the payment request they trigger runs on the
        // handler's thread and not inside the caller.
        mHandler.sendEmptyMessage(message);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The information item shows the customer information text from the container in a
        // one-button dialog.
        if (item.getItemId() == R.id.ic_information) {
            showInfoDialog(ttContainer.getCustomerInformation());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared first, because this runs each time the menu is prepared and
        // inflating again would otherwise duplicate the items.
        menu.clear();
        MenuInflater inflater = new MenuInflater(getActivity());
        inflater.inflate(R.menu.purchase_ticket_types_menu, menu);
        // Only the first item of the inflated menu is set to show in the action bar when there is
        // room.
        MenuItemCompat.setShowAsAction(menu.getItem(0), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Totals, price text and button states are recomputed each time the fragment resumes.
        updateTicketStatus();
    }

    /**
     * Retries a Swish or new-card prepare if that was the last attempt.
     */
    public void onUserReregistered() {
        // Only a Swish or new-card prepare is sent again. In any other state, including a stored
        // card or an invoice, the activity is told to reset the saved card authentication.
        if (state == TicketPurchaseFragmentState.PREPARE_PURCHASE_IN_PROGRESS_STATE_SWISH) {
            prepareSwishPayment();
        } else {
            if (state == TicketPurchaseFragmentState.PAYMENT_IN_PROGRESS_STATE) {
                preparePaymentNewCardExe();
            } else {
                listener.onFinish(FinishMsgId.TICKET_PURCHASE_RESET_SAVED_CREDITCARD_AUTHENTICATION);
            }
        }
    }

    public void setBuyBtnEnabled(boolean value) {
        buyTicketBtn.setEnabled(value);
    }

    private void buyTickets(int position) {
        // Zero tickets shows the "no tickets" dialog, although setButtonStatus normally keeps the
        // buy button disabled in that case.
        if(nbrOfTickets < 1) {
            showDialog();
        }
        else {
            CreditCardInfo cci = creditCardInfos.get(position);
            // The chosen entry is marked active and handed to the activity before the payment path
            // is picked, and this happens for every position, including Swish and invoice.
            cci.setActive(true);
            listener.setActiveCreditCardInfo(cci);

            if (position == NEW_CREDIT_CARD_POSITION) {
                preparePaymentNewCardExe();
            } else if (position == INVOICE_POSITION){
                // Pays by invoice directly when no invoice form is stored or the PIN is empty.
                // Otherwise finishes with TICKET_PURCHASE_WITH_STORED_INVOICE.
                if(PrefUtil.getInvoiceForm(getActivity()) == null || PrefUtil.getAutheticationPinCode(getActivity()).isEmpty()) {
                    prepareInvoicePayment();
                } else {
                    listener.onFinish(FinishMsgId.TICKET_PURCHASE_WITH_STORED_INVOICE);
                }
            } else if (position == SWISH_POSITION){
                prepareSwishPayment();
            } else {
                // Positions 3 and up are registered cards. These are handed back with
                // TICKET_PURCHASE_WITH_REGISTRED_CARD and not paid here.
                listener.onFinish(FinishMsgId.TICKET_PURCHASE_WITH_REGISTRED_CARD);
            }
        }
    }

    protected void getSum() {

    }

    private void fillCreditCardSpinner() {
        // The three fixed entries are inserted into the list returned by getPanHash, which moves
        // the activity's cards to index 3 and up. With stored cards A and B, the list becomes
        // Swish, invoice, new card, A, B.
        creditCardInfos = listener.getPanHash();
        
		creditCardInfos.add(SWISH_POSITION, SwishHelper.getSwishCreditCardInfo(getActivity()));

        creditCardInfos.add(INVOICE_POSITION,
                createCreditCardInfo(getString(R.string.ticket_purchase_invoice_name),
                        getString(R.string.ticket_purchase_invoice_number)));

        creditCardInfos.add(NEW_CREDIT_CARD_POSITION,
                createCreditCardInfo(getString(R.string.ticket_purchase_new_credit_card_name),
                        getString(R.string.ticket_purchase_new_credit_card_number)));
    }
    
	protected void showCreditCardDialog()
	{
		// A plain Dialog without a title lists the payment options. A tap on an option starts
		// buyTickets for its position and then closes the dialog.
		final Dialog dialog = new Dialog(mActivity);
		View dialogView = mActivity.getLayoutInflater().inflate(R.layout.ticket_purchase_dialog_layout, null);
		ListView listView = (ListView)dialogView.findViewById(R.id.dialogListView);
		CreditCardSpinnerAdapter creditCardSpinnerAdapter = new CreditCardSpinnerAdapter(mActivity, R.layout.ticket_purchase_credit_card_view, R.id.ticket_purchase_credit_card_row_name, creditCardInfos);
		listView.setAdapter(creditCardSpinnerAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				buyTickets(position);
				dialog.dismiss();
			}

		});
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(dialogView);
		dialog.show();
	}

    /**
     * Builds an entry for the fixed options. Only the name and the masked number are meaningful,
     * and the transaction id and the card type are empty strings.
     */
    private CreditCardInfo createCreditCardInfo(String name, String ccNr) {
        CreditCardInfo cci = new CreditCardInfo();
        cci.setTransactionId("");
        cci.setName(name);
        cci.setCreditCardMaskedNumber(ccNr);
        cci.setCreditCardType("");
        return cci;
    }

    /**
     * Starts payment with a new credit card
     */
    private void preparePaymentNewCardExe() {
        // state is set before the request so that its reply reaches the new-card branch in onData.
        // "CC" selects card payment, and the three trailing nulls are the invoice-only arguments.
        state = TicketPurchaseFragmentState.PAYMENT_IN_PROGRESS_STATE;
        TicketsToBuy ttb = new TicketsToBuy().compute();
        
        ServerCommunicator.getInstance().preparePaymentAsync(
                        ttb.appId,
                        ttb.guid,
						mEmailSetAtPreparePayment,
                        getJtk(),
                        ttb.stringSum,
                        ttb.ticketCount,
                        ttContainer.getBuyReturnTicket(),
                        ttb.userAgreementVersion,
                        "CC",
                        this,
                        getActivity().getResources().openRawResource(R.raw.keystore),
                        null,
                        null,
                        null);
        
    }

    /**
     * Starts payment with a preregistered credit card
     * 
     * @param hash : PAN-hash, used when buying tickets with a previously used credit card.
     */
    private void preparePaymentWithPreregisteredCreditCardExe(String hash) {
        // The reply finishes with TICKET_PURCHASE_PREPARE_PAYMENT_WITH_PREREGISTERED_CARD_OK. The
        // hash comes from listener.getActiveCardhash via the OUTH_OK_STORED_CARD message.
        state = TicketPurchaseFragmentState.PAYMENT_IN_PROGRESS_WITH_PREREGISTERED_CARD_STATE;
        TicketsToBuy ttb = new TicketsToBuy().compute();

        ServerCommunicator.getInstance().preparePaymentWithPreRegisteredCreditcard(ttb.appId,
                ttb.guid,
				mEmailSetAtPreparePayment,
                getJtk(), ttb.stringSum, ttb.ticketCount, hash,
                ttContainer.getBuyReturnTicket(),
                ttb.userAgreementVersion, this,
                getActivity().getResources().openRawResource(R.raw.keystore));
    }

    /**
     * Prepares an invoice payment
     */
    private void prepareInvoicePayment() {
        // The invoice form is read from preferences here and sent with the request together with
        // the email preference and the sendByEmail flag.
        String[] invoiceForm = PrefUtil.getInvoiceForm(getActivity());
        state = TicketPurchaseFragmentState.PREPARE_PURCHASE_IN_PROGRESS_STATE_INVOICE;

        Boolean invoiceByMail = PrefUtil.getInvoiceByMail(getActivity());
        String emailPref = PrefUtil.getEmailPref(getActivity());
        // The initial "F" is always overwritten. invoiceByMail true sends "F" and false (or unset) sends "T".
        String sendByEmail = "F";

        if (Boolean.TRUE.equals(invoiceByMail))
        	sendByEmail = "F";
        else
        	sendByEmail = "T";


        TicketsToBuy ttb = new TicketsToBuy().compute();
        ServerCommunicator.getInstance().preparePaymentAsync(
                ttb.appId,
                ttb.guid,
                mEmailSetAtPreparePayment,
                getJtk(),
                ttb.stringSum,
                ttb.ticketCount,
                ttContainer.getBuyReturnTicket(),
                ttb.userAgreementVersion,
                "I",
                this,
                getActivity().getResources().openRawResource(R.raw.keystore),
                sendByEmail,
                invoiceForm,
                emailPref);
        
    }

    /**
     * Starts payment towards SWISH
     */
    private void prepareSwishPayment() {
        // state is set before the install check. If Swish is missing, the user is sent to the
        // store, no request is sent, and state stays SWISH, so onUserReregistered would try Swish
        // again.
        state = TicketPurchaseFragmentState.PREPARE_PURCHASE_IN_PROGRESS_STATE_SWISH;
        if (SwishHelper.isSwishAppInstalled(getActivity())) {
            TicketsToBuy ttb = new TicketsToBuy().compute();

            ServerCommunicator.getInstance().preparePaymentAsync(
                ttb.appId,
                ttb.guid,
				mEmailSetAtPreparePayment,
	            getJtk(),
                ttb.stringSum,
                ttb.ticketCount,
                ttContainer.getBuyReturnTicket(),
                ttb.userAgreementVersion,
                "SW",
                this,
                getActivity().getResources().openRawResource(R.raw.keystore),
                null,
                null,
                null);

        } else {
            SwishHelper.redirectToGooglePlay(getActivity());
        }
    }

    /**
     * Sets button status depending on number of tickets, since return ticket only allows up to 5 tickets.
     */
    private void setButtonStatus(int nbrOfTickets) {
        // Examples: 0 tickets disables buy, 3 tickets enables buy and return, and 6 tickets
        // enables buy but disables the return checkbox and its text. Disabling does not uncheck a
        // box that is already checked.
        boolean allowPurchase = nbrOfTickets > 0;
        buyTicketBtn.setEnabled(allowPurchase);

        boolean returnEnabled = nbrOfTickets > getMaxTicketsWithReturn() ? false : true;
        returnTicketCheckBox.setEnabled(returnEnabled);
        returnTicketText.setEnabled(returnEnabled);
        // The label is plural for more than one ticket and singular for zero or one.
        String returnTicketString = (nbrOfTickets > 1)
                ? getString(R.string.ticket_purchase_return_trip_text_plural)
                : getString(R.string.ticket_purchase_return_trip_text_singular);
        returnTicketText.setText(returnTicketString);
    }

    private void setPriceText() {
        // Example: 3 tickets, a sum of 120.0 and the return box checked show "6" with the plural
        // label and "240.00" with the currency. Unchecked, the same values show "3" and "120.00".
        int multiplier = (ttContainer.getBuyReturnTicket()) ? 2 : 1;
        int shownTickets = nbrOfTickets * multiplier;

        nbrTicketView.setText(shownTickets + " "
                + getString((shownTickets == 1) ? R.string.number_of_singular : R.string.number_of_plural));

        double tempSum = sum;
        tempSum *= (ttContainer.getBuyReturnTicket()) ? 2 : 1;

        String sumWithCurency = String.valueOf(df.format(tempSum)).replace(",", ".") + " " + getString(R.string.swedish_curency);
        totalPriceView.setText(sumWithCurency);
    }

    private void showDialog() {
        // Shown when a payment option is chosen with no tickets. Either button only closes it.
        final BimOkDialogFragment dialog = BimOkDialogFragment.newInstance(
                getString(R.string.ticket_purchase_dialog_title_str),
                getString(R.string.ticket_purchase_dialog_boody_str),
                R.string.dialog_ok_label);
        dialog.setCallback(new BimDialogFragmentListener() {
            @Override
            public void onDismiss() {
            }

            @Override
            public void onNegativeButton() {
                dialog.dismiss();
            }

            @Override
            public void onPositiveButton() {
                dialog.dismiss();
            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), "fire Tickets");
    }

    private void showInfoDialog(String customerInfo) {
        final BimDialogFragment dialogFragment = BimDialogFragment.newInstance(
                R.string.ticket_purchase_info_dialog_title,
                customerInfo,
                android.R.string.ok,
                0);

        // Only the positive button closes the dialog, and the negative one does nothing.
        dialogFragment.setCallback(new BimDialogFragmentListener() {
            @Override
            public void onNegativeButton() {}

            @Override
            public void onPositiveButton() {
                dialogFragment.dismiss();
            }

            @Override
            public void onDismiss() {}
        });
        dialogFragment.show(getFragmentManager(), CUSTOMER_INFORMATION_FRAGMENT);
    }

    private void startSwishPayment(String transactionId) {
        // Second Swish step. The new state makes onData read the reply as a SwishPayment and not
        // as a PreparePayment. The delayed progress bar turned on here is turned off again in
        // onData.
        state = TicketPurchaseFragmentState.START_PURCHASE_IN_PROGRESS_STATE_SWISH;
        listener.enableProgressBarWithDelay(true);
        ServerCommunicator.getInstance().payWithSwish(PrefUtil.getApplicationAppidPref(getActivity()),
                PrefUtil.getApplicationGuidPref(getActivity()), transactionId, this, getActivity()
                        .getResources().openRawResource(R.raw.keystore));

    }

    private void updateTicketStatus() {
        // Recomputes both totals from scratch, so repeated calls give the same result. Example:
        // types with 2 and 1 tickets and totals 50.0 and 20.0 give nbrOfTickets 3 and sum 70.0.
        // The views from onCreateView and the list from onActivityCreated must both exist first.
        sum = 0;
        nbrOfTickets = 0;
        for (int i = 0; i < ticketTypeList.size(); i++) {
            sum += ticketTypeList.get(i).getTotalPrice();
            nbrOfTickets += ticketTypeList.get(i).getNumberOfTickets();
        }
        setPriceText();
        setButtonStatus(nbrOfTickets);
    }
}
