/*
 * Drives the ticket purchase screens end to end under Robolectric, from the ticket offer through
 * the payment choice, the payment page, the stored-card PIN, the Swish app and invoice to the
 * confirmation and receipt screens. Each test builds activities with start, acts on their views
 * and dialogs as a user would, and then feeds the intents and result codes of one screen into the
 * next by hand. The shared state is the test server. The tests read its request log and
 * transaction ids, and they change its agreement version, its clock and whether a transaction
 * counts as paid. The phone-side state lives in PrefUtil preferences and the DatabaseAdapter
 * ticket and card tables.
 */
package se.cytatia.bim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.cytatia.bim.UiTestSupport.positive;
import static se.cytatia.bim.UiTestSupport.text;
import static se.cytatia.bim.UiTestSupport.waitForDialog;
import static se.cytatia.bim.UiTestSupport.waitUntil;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;

import host.TicketServer;
import se.cytatia.bim.TicketPurchaseActivity.PaymentType;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.CreditCardInfo;
import se.cytatia.bim.domain.model.CreditCardRegistrationConfirmInfo;
import se.cytatia.bim.domain.model.CreditCardRegistrationInfo;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.util.PrefUtil;

/**
 * Buying tickets, from the ticket offer through the payment choice, the payment page,
 * Swish and invoice to the confirmation, against the ticket server stand-in (which answers unpaid
 * unless the test sets the transaction paid).
 */
@RunWith(RobolectricTestRunner.class)
public class TicketPurchaseTest {

	/**
	 * A harness built fresh for each test. Its context, server and registration are used by every
	 * step.
	 */
	private BimTestSupport bim;
	/**
	 * The same server bim uses. The tests read its requests log and transactionIds and change its
	 * agreement version and clock.
	 */
	private TicketServer server;

	@Before
	public void setUp() {
		bim = new BimTestSupport();
		server = bim.server;
		// Registering before any screen opens means the purchase screens start as they would for a
		// registered user.
		bim.register("0701234567");
		// Saving version 1 as already accepted lets the offer open directly. The agreement test
		// raises the server's version to 2 to get the agreement screen first.
		PrefUtil.saveUserAgreementVersion(bim.context, 1);
		PrefUtil.saveUserAceptedUserAgreementVersion(bim.context, true);
		// The journey's adult price is 30 kr (child 18, senior 24).
		PrefUtil.setJtkToPref(bim.context, "JTK-30");
	}

	@After
	public void tearDown() {
		// Ends what this test's harness started, so the next test's new harness starts on its own.
		bim.stop();
	}

	// ---- the user's steps -------------------------------------------------------------------

	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup() takes the activity through create, start and resume and makes it visible, so its
		// views can be found right away.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	static <T extends Activity> T startNext(Activity from, Class<T> cls) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return start(cls, next);
	}

	TicketPurchaseActivity offer() throws Exception {
		TicketPurchaseActivity a = start(TicketPurchaseActivity.class, new Intent(bim.context, TicketPurchaseActivity.class));
		// The adapter only appears once the offer has loaded, and every caller goes on to tap
		// rows, so it waits for both the list and the adapter.
		waitUntil(() -> list(a) != null && list(a).getAdapter() != null);
		return a;
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.ticket_purchase_ticket_type_list);
	}

	static void tap(Activity a, int row, int button) {
		ListView l = list(a);
		// Asks the adapter for a new view of the row and clicks its button. The tests then read
		// the totals from the activity, so that click must change the counts the activity shows.
		l.getAdapter().getView(row, null, l).findViewById(button).performClick();
	}

	/** Buy, then the payment choice's row. */
	static void pay(Activity a, int row) throws Exception {
		// Buy opens the payment choice dialog. Its rows are 0 Swish, 1 invoice, 2 new card and 3
		// the first stored card, as the payment choice test checks.
		a.findViewById(R.id.ticket_purchase_buy_button).performClick();
		ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogListView);
		// Passes a new view of the row, with the row index as both position and id.
		choices.performItemClick(choices.getAdapter().getView(row, null, choices), row, row);
		waitUntil(() -> true);
	}

	/** The page of the payment provider as the phone's browser shows it; then the page goes to url. */
	static void web(Activity psp, String url) throws Exception {
		// The payment fragment adds its WebView and starts the first load asynchronously, so this
		// waits for both before navigating.
		waitUntil(() -> webView(psp) != null && shadowOf(webView(psp)).getLastLoadedUrl() != null);
		WebView w = webView(psp);
		// When the client overrides the URL, it has handled it itself, as the terms link does by
		// starting another screen. Otherwise the page start and finish are played to the client as
		// for a loaded page, and that is how reaching PaymentProcessed ends the payment page.
		if (!shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url)) {
			shadowOf(w).getWebViewClient().onPageStarted(w, url, null);
			shadowOf(w).getWebViewClient().onPageFinished(w, url);
		}
		waitUntil(() -> true);
	}

	static WebView webView(Activity a) {
		View content = a.findViewById(R.id.ticket_purchase_psp_activity_bim_fragment_content);
		// Returns null until the content view holds a WebView as its first child, so callers can
		// poll on it.
		return content instanceof android.view.ViewGroup && ((android.view.ViewGroup) content).getChildCount() > 0
				&& ((android.view.ViewGroup) content).getChildAt(0) instanceof WebView
						? (WebView) ((android.view.ViewGroup) content).getChildAt(0) : null;
	}

	/** Whether the app sent the message m with the given text among its parameters. */
	boolean sent(String m, String part) {
		for (String r : server.requests) {
			// The added space keeps one message name from matching another that begins with the
			// same letters. With an empty part, any request of m counts, which is how the tests
			// assert that no tr63 or pe72 was sent at all.
			if (r.startsWith(m + " ") && r.contains(part)) {
				return true;
			}
		}
		return false;
	}

	String lastTransaction() {
		// The newest transaction the server created. At least one must exist.
		return server.transactionIds().get(server.transactionIds().size() - 1);
	}

	// ---- the jobs -----------------------------------------------------------------------------

	@Test
	public void offerShowsJourneyTypesTotalReturnTripAndCustomerInformation() throws Exception {
		TicketPurchaseActivity a = offer();
		assertEquals("Start", text(a, R.id.ticket_purchase_from_txt));
		assertEquals("Mål", text(a, R.id.ticket_purchase_to_txt));
		// The three rows are adult, child and senior, at 30, 18 and 24 kr.
		assertEquals(3, list(a).getAdapter().getCount());
		// Buy stays disabled while no ticket is chosen.
		assertFalse(a.findViewById(R.id.ticket_purchase_buy_button).isEnabled());

		tap(a, 0, R.id.ticket_purchase_ticket_increase);
		tap(a, 1, R.id.ticket_purchase_ticket_increase);
		assertEquals("2 biljetter", text(a, R.id.ticket_purchase_number_of_tickets));
		// One adult and one child: 30 + 18 = 48.00 kr.
		assertEquals("48.00 kr", text(a, R.id.ticket_purchase_total_price));
		((CheckBox) a.findViewById(R.id.ticket_purchase_return_ticket_checkbox)).setChecked(true);
		// A return trip doubles both figures: 2 × 2 = 4 tickets and 48 × 2 = 96.00 kr.
		assertEquals("4 biljetter", text(a, R.id.ticket_purchase_number_of_tickets));
		assertEquals("96.00 kr", text(a, R.id.ticket_purchase_total_price));

		shadowOf(a).clickMenuItem(R.id.ic_information);
		waitUntil(() -> ShadowDialog.getLatestDialog() != null);
		TextView body = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textViewSaveCard2);
		assertEquals("Biljetten gäller 90 minuter från aktivering.", body.getText().toString());
	}

	@Test
	public void newerPurchaseAgreementIsShownBeforeTheOffer() throws Exception {
		// Version 2 is newer than the version 1 saved in setUp, so the agreement comes before the
		// offer.
		server.setAgreementVersion(2);
		TicketPurchaseActivity a = start(TicketPurchaseActivity.class, new Intent(bim.context, TicketPurchaseActivity.class));
		waitUntil(() -> a.findViewById(R.id.user_agreement_webview) != null
				&& shadowOf((WebView) a.findViewById(R.id.user_agreement_webview)).getLastLoadDataWithBaseURL() != null);
		// While the agreement is shown there is no offer list, and the stored acceptance is
		// cleared.
		assertNull(list(a));
		assertFalse(PrefUtil.isUserUserAgreementAcepted(a));
		WebView page = (WebView) a.findViewById(R.id.user_agreement_webview);
		// Plays the end of the page load to the client before the accept item is used.
		shadowOf(page).getWebViewClient().onPageFinished(page, "/");
		waitUntil(() -> true);
		menu(a, R.id.ic_user_agreement_accept);
		waitUntil(() -> list(a) != null);
		assertTrue(PrefUtil.isUserUserAgreementAcepted(a));
		// Accepting stores the server's newer version along with the accepted flag.
		assertEquals(2, PrefUtil.getCurentUserAgreementVersion(a));
	}

	@Test
	public void paymentChoiceListsSwishInvoiceNewCardAndStoredCards() throws Exception {
		// The stored card adds a fourth row after the three fixed choices.
		storeCard();
		TicketPurchaseActivity a = offer();
		tap(a, 0, R.id.ticket_purchase_ticket_increase);
		a.findViewById(R.id.ticket_purchase_buy_button).performClick();
		ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogListView);
		assertEquals(4, choices.getAdapter().getCount());
		String[] names = { "Swish", "Faktura", "Nytt kort", "Mitt kort" };
		for (int i = 0; i < names.length; i++) {
			View row = choices.getAdapter().getView(i, null, choices);
			assertEquals(names[i], ((TextView) row.findViewById(R.id.ticket_purchase_credit_card_row_name)).getText().toString());
			// Only row 3, the first stored card, shows its header, which sets the stored cards
			// apart from the fixed choices.
			assertEquals(i == 3, row.findViewById(R.id.header).getVisibility() == View.VISIBLE);
		}
	}

	@Test
	public void newCardPaymentPageThenConfirmationOnlyOncePaid() throws Exception {
		TicketPurchaseActivity a = offer();
		tap(a, 0, R.id.ticket_purchase_ticket_increase);
		// Row 2 is a new card.
		pay(a, 2);
		Intent confirm = throughPaymentPage(a, false);
		assertTrue(sent("pw56", "p10=CC"));
		assertEquals(PaymentType.UnregisteredCard, confirm.getSerializableExtra(a.getString(R.string.pref_key_ticket_purchase_confirm_activity_payment_type)));

		// Marks the transaction paid before the confirmation starts, so its check succeeds.
		TicketServer.setPaid(lastTransaction());
		TicketPurchaseConfirmActivity c = start(TicketPurchaseConfirmActivity.class, confirm);
		waitUntil(() -> text(c, R.id.ticket_purchase_fragment_title).equals("Köpet är klart"));
		// A ticket is written only once the payment counts as paid.
		waitUntil(() -> DatabaseAdapter.getInstance(bim.context).getTickets().size() == 1);
		assertEquals(View.VISIBLE, c.findViewById(R.id.ticket_purchase_confirm_save_card_layout).getVisibility());
		assertEquals(View.VISIBLE, c.findViewById(R.id.ticket_purchase_send_receipt).getVisibility());
	}

	/** From the payment page to the confirm screen's intent, as TicketPurchaseActivity hands it on. */
	static ShadowActivity.IntentForResult nextPsp(TicketPurchaseActivity a) throws Exception {
		// Peeks first so that the get below takes the same intent the wait saw.
		waitUntil(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult psp = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(TicketPurchasePSPActivity.class.getName(), psp.intent.getComponent().getClassName());
		return psp;
	}

	Intent throughPaymentPage(TicketPurchaseActivity a, boolean invoice) throws Exception {
		return throughPaymentPage(a, nextPsp(a), invoice);
	}

	Intent throughPaymentPage(TicketPurchaseActivity a, ShadowActivity.IntentForResult psp, boolean invoice) throws Exception {
		TicketPurchasePSPActivity p = start(TicketPurchasePSPActivity.class, psp.intent);
		// The transaction was created when the purchase began, before the payment page started, so
		// the newest id is this purchase's.
		String tx = lastTransaction();
		waitUntil(() -> webView(p) != null && shadowOf(webView(p)).getLastLoadedUrl() != null);
		// The page first loads the server's payment page for exactly this transaction.
		assertEquals(server.url() + "Payment.aspx?t=" + tx, shadowOfWeb(p).getLastLoadedUrl());
		// Reaching PaymentProcessed ends a card payment. An invoice payment also needs the form
		// handed over below.
		web(p, server.url() + "PaymentProcessed.aspx?t=" + tx);
		if (invoice) {
			// The page's script hands the filled-in invoice form to the app's JavaScript bridge.
			Object bridge = shadowOfWeb(p).getJavascriptInterface("INTERFACE");
			// getDeclaredMethod finds the method on the bridge's own class whatever its access,
			// and setAccessible lets the test call it even if the method or its class is not
			// public.
			java.lang.reflect.Method m = bridge.getClass().getDeclaredMethod("processContent", String[].class);
			m.setAccessible(true);
			// The array order matters: index 0 is the first name and index 5 the city, the two
			// entries the invoice test reads back.
			m.invoke(bridge, (Object) new String[] { "Anna", "Svensson", "198001011234", "Gatan 1", "21100", "Malmö", "" });
			waitUntil(() -> p.isFinishing());
		}
		assertTrue(p.isFinishing());
		// Result code 80 is what the payment page ends with. The same code and result intent are
		// handed to the purchase screen as if the page had returned.
		assertEquals(80, shadowOf(p).getResultCode());
		shadowOf(a).receiveResult(psp.intent, 80, shadowOf(p).getResultIntent());
		// In answer, the purchase screen starts the confirm screen for a result, and its intent is
		// what callers start next.
		ShadowActivity.IntentForResult confirm = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(TicketPurchaseConfirmActivity.class.getName(), confirm.intent.getComponent().getClassName());
		return confirm.intent;
	}

	static org.robolectric.shadows.ShadowWebView shadowOfWeb(Activity psp) {
		return shadowOf(webView(psp));
	}

	@Test
	public void storedCardAsksForThePinThenPaysWithThePanHash() throws Exception {
		CreditCardInfo card = storeCard();
		// With a PIN set, paying with the stored card first asks for it.
		PrefUtil.setAutheticationPinCode(bim.context, "1234");
		TicketPurchaseActivity a = offer();
		tap(a, 0, R.id.ticket_purchase_ticket_increase);
		// Row 3 is the card saved by storeCard under the name "Mitt kort".
		pay(a, 3);
		enterPin(a, "1234");
		waitUntil(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		// The pe72 request carries the stored card's pan hash.
		assertTrue(sent("pe72", card.getPanHash()));
		Intent confirm = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(PaymentType.RegisteredCard, confirm.getSerializableExtra(a.getString(R.string.pref_key_ticket_purchase_confirm_activity_payment_type)));

		TicketPurchaseConfirmActivity c = start(TicketPurchaseConfirmActivity.class, confirm);
		// The confirmation sends bt19 for this purchase's transaction.
		waitUntil(() -> sent("bt19", lastTransaction()));
		// The stored card is charged at once: unpaid, the confirmation shows the failed payment.
		waitUntil(() -> text(c, R.id.ticket_purchase_fragment_title).equals("Betalningen misslyckades"));
		// An unpaid charge stores no ticket.
		assertEquals(0, DatabaseAdapter.getInstance(bim.context).getTickets().size());
	}

	static void enterPin(Activity a, String pin) throws Exception {
		// The PIN view comes up asynchronously after the choice, so this waits for its field.
		waitUntil(() -> a.findViewById(R.id.card_manager_security_pin_view_enter_pin) != null);
		((EditText) a.findViewById(R.id.card_manager_security_pin_view_enter_pin)).setText(pin);
		a.findViewById(R.id.card_manager_security_confirm_button).performClick();
		waitUntil(() -> true);
	}

	CreditCardInfo storeCard() throws Exception {
		return storeCard(bim);
	}

	/** A card the server knows (registered through its card page) kept in the phone's card table. */
	static CreditCardInfo storeCard(BimTestSupport bim) throws Exception {
		BimTestSupport.Result r = new BimTestSupport.Result();
		// Registration starts on the server and returns a transaction id for the card page.
		ServerCommunicator.getInstance().registerCardWithoutPurchase(bim.appId(), bim.guid(), bim.keystore(), r);
		String id = ((CreditCardRegistrationInfo) r.await().data.get()).getTransactionId();
		// Opening the CardRegistered URL with responseCode=OK completes the registration on the
		// server. It must happen before the confirm call below, which returns the card's details.
		new URL(bim.server.url() + "CardRegistered.aspx?t=" + id + "&responseCode=OK").openStream().close();
		BimTestSupport.Result c = new BimTestSupport.Result();
		ServerCommunicator.getInstance().confirmCardRegistration(id, bim.keystore(), c);
		CreditCardInfo card = ((CreditCardRegistrationConfirmInfo) c.await().data.get()).convertToCreditCardInfo();
		// The name matches the payment choice row the tests expect, and only an active card is
		// expected to appear there.
		card.setName("Mitt kort");
		card.setActive(true);
		// Puts the card into the phone's card table, where the payment choice and the PIN rules
		// read it.
		DatabaseAdapter.getInstance(bim.context).addPanHash(card);
		return card;
	}

	/** The options menu item as the user taps it (the activity's and its fragments' menu). */
	static void menu(Activity a, int id) throws Exception {
		android.support.v7.view.menu.MenuBuilder m = new android.support.v7.view.menu.MenuBuilder(a);
		// Creating and then preparing the panel fills m with the items the activity and its
		// fragments add, so findItem(id) can find fragment items too.
		a.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, m);
		a.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, m);
		// Selects the item as a tap on the options menu would.
		a.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, m.findItem(id));
		waitUntil(() -> true);
	}

	/** One adult ticket paid with a new card: the confirmation screen as the payment page opens it. */
	private TicketPurchaseConfirmActivity paidNewCardConfirmation() throws Exception {
		TicketPurchaseActivity a = offer();
		tap(a, 0, R.id.ticket_purchase_ticket_increase);
		pay(a, 2);
		Intent confirm = throughPaymentPage(a, false);
		// Set paid before the confirm screen starts, so its first check already finds the payment
		// made.
		TicketServer.setPaid(lastTransaction());
		return start(TicketPurchaseConfirmActivity.class, confirm);
	}

	@Test
	public void afterAPaidCardPaymentTheCardIsSavedBehindANewPinAndAReceiptIsSent() throws Exception {
		TicketPurchaseConfirmActivity c = paidNewCardConfirmation();
		// The save-card layout appears only after the confirmation has seen the payment.
		waitUntil(() -> c.findViewById(R.id.ticket_purchase_confirm_save_card_layout).getVisibility() == View.VISIBLE);
		((EditText) c.findViewById(R.id.ticket_purchase_save_card_name)).setText("Jobbkortet");
		c.findViewById(R.id.ticket_purchase_confirm_save_card_button).performClick();
		waitUntil(() -> shadowOf(c).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult auth = shadowOf(c).getNextStartedActivityForResult();
		TicketPurchaseCardAuthActivity p = start(TicketPurchaseCardAuthActivity.class, auth.intent);
		((EditText) p.findViewById(R.id.card_manager_security_pin_view_confirm_entered_pin)).setText("4321");
		enterPin(p, "4321");
		assertEquals("4321", PrefUtil.getAutheticationPinCode(p));
		assertEquals("Jobbkortet", DatabaseAdapter.getInstance(bim.context).getPanHash().get(0).getName());
		// 555 is the code the PIN screen ends with. It is handed back so the confirmation can show
		// the card as saved.
		assertEquals(555, shadowOf(p).getResultCode());
		shadowOf(c).receiveResult(auth.intent, 555, null);
		assertEquals(View.VISIBLE, c.findViewById(R.id.ticket_purchase_confirm_save_card_done).getVisibility());

		c.findViewById(R.id.ticket_purchase_send_receipt).performClick();
		ShadowActivity.IntentForResult receipt = shadowOf(c).getNextStartedActivityForResult();
		// The receipt screen gets the transaction id under the transaction_id extra.
		assertEquals(lastTransaction(), receipt.intent.getStringExtra("transaction_id"));
		SendReceiptActivity s = start(SendReceiptActivity.class, receipt.intent);
		((EditText) s.findViewById(R.id.set_email_input)).setText("anna@");
		menu(s, R.id.ic_register_next);
		positive(waitForDialog());
		// The incomplete address only brings up a dialog, and no tr63 request of any kind is sent.
		assertFalse(sent("tr63", ""));
		((EditText) s.findViewById(R.id.set_email_input)).setText("anna@example.se");
		menu(s, R.id.ic_register_next);
		// A complete address is sent in tr63, saved as the e-mail preference, and the screen ends
		// with RESULT_OK.
		positive(waitForDialog());
		assertTrue(sent("tr63", "anna@example.se"));
		assertEquals("anna@example.se", PrefUtil.getEmailPref(s));
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		shadowOf(c).receiveResult(receipt.intent, Activity.RESULT_OK, shadowOf(s).getResultIntent());
		// The confirmation shows the address taken from the receipt screen's result intent.
		assertEquals("anna@example.se", text(c, R.id.ticket_purchase_receipt_email));
	}

	@Test
	public void receiptSentThenSaveQuestionDismissedAndBackStillReportsTheAddress() throws Exception {
		TicketPurchaseConfirmActivity c = paidNewCardConfirmation();
		waitUntil(() -> c.findViewById(R.id.ticket_purchase_send_receipt).getVisibility() == View.VISIBLE);
		c.findViewById(R.id.ticket_purchase_send_receipt).performClick();
		ShadowActivity.IntentForResult receipt = shadowOf(c).getNextStartedActivityForResult();
		SendReceiptActivity s = start(SendReceiptActivity.class, receipt.intent);
		((EditText) s.findViewById(R.id.set_email_input)).setText("anna@example.se");
		menu(s, R.id.ic_register_next);
		// Cancels the question that follows sending, instead of answering it.
		waitForDialog().cancel();
		waitUntil(() -> true);
		// Going back after cancelling still ends the screen with RESULT_OK and the address,
		// because the receipt was already sent.
		s.onBackPressed();
		assertTrue(sent("tr63", "anna@example.se"));
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		shadowOf(c).receiveResult(receipt.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		assertEquals("anna@example.se", text(c, R.id.ticket_purchase_receipt_email));
	}

	@Test
	public void invoicePaymentPageHandsOnTheFormAndItsTermsLink() throws Exception {
		TicketPurchaseActivity a = offer();
		tap(a, 0, R.id.ticket_purchase_ticket_increase);
		// Row 1 is invoice. The started payment page carries the invoice flag.
		pay(a, 1);
		ShadowActivity.IntentForResult psp = nextPsp(a);
		assertTrue(sent("pw56", "p10=I"));
		assertTrue(psp.intent.getBooleanExtra(a.getString(R.string.bundle_psp_invoice_key), false));
		// A separate payment page instance is used only to follow the terms link.
		TicketPurchasePSPActivity terms = start(TicketPurchasePSPActivity.class, psp.intent);
		// The page client overrides the terms URL and starts the terms screen instead of loading
		// it.
		web(terms, server.url() + "terms");
		Intent t = shadowOf(terms).getNextStartedActivity();
		assertEquals(InvoiceTermsActivity.class.getName(), t.getComponent().getClassName());
		InvoiceTermsActivity shown = start(InvoiceTermsActivity.class, t);
		assertTrue(shadowOf((WebView) shown.findViewById(R.id.invoice_terms_webview)).getLastLoadedUrl().contains("klarna.com"));

		// A fresh payment page is started from the same intent for the actual payment.
		Intent confirm = throughPaymentPage(a, psp, true);
		assertEquals(PaymentType.Invoice, confirm.getSerializableExtra(a.getString(R.string.pref_key_ticket_purchase_confirm_activity_payment_type)));
		// The confirm intent carries the filled-in form under invoice_form, with the first name at
		// index 0.
		assertEquals("Anna", confirm.getStringArrayExtra("invoice_form")[0]);
		TicketServer.setPaid(lastTransaction());
		TicketPurchaseConfirmActivity c = start(TicketPurchaseConfirmActivity.class, confirm);
		waitUntil(() -> c.findViewById(R.id.ticket_purchase_confirm_save_invoice_layout).getVisibility() == View.VISIBLE);
		c.findViewById(R.id.ticket_purchase_confirm_save_invoice_button).performClick();
		// Saving keeps the form in the preferences, with the city at index 5.
		assertEquals("Malmö", PrefUtil.getInvoiceForm(c)[5]);
		// No PIN yet: the PIN is set before the invoice details count as stored.
		assertEquals(TicketPurchaseCardAuthActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void swishOpensTheSwishAppAndItsCallbackOpensOneConfirmation() throws Exception {
		// Installing a package with this name makes the app see the payment app as present.
		PackageInfo swish = new PackageInfo();
		swish.packageName = "se.bankgirot.swish";
		swish.applicationInfo = new android.content.pm.ApplicationInfo();
		swish.applicationInfo.packageName = swish.packageName;
		shadowOf(bim.context.getPackageManager()).installPackage(swish);
		// The controller is kept so the callback can be delivered through newIntent.
		ActivityController<TicketPurchaseActivity> ac = Robolectric.buildActivity(TicketPurchaseActivity.class,
				new Intent(bim.context, TicketPurchaseActivity.class)).setup();
		TicketPurchaseActivity a = ac.get();
		waitUntil(() -> list(a) != null && list(a).getAdapter() != null);
		tap(a, 0, R.id.ticket_purchase_ticket_increase);
		pay(a, 0);
		waitUntil(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult app = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("se.bankgirot.swish", app.intent.getPackage());
		// The token is "SWISH" followed by the transaction id, and the callback URL is the app's
		// scheme with ":" and "/" encoded as %3A and %2F.
		assertEquals("swish://paymentrequest?token=SWISH" + lastTransaction() + "&callbackurl=reseplanerarenbim%3A%2F%2F",
				app.intent.getData().toString());

		// The Swish app calls back through the manifest's scheme, and also returns its result.
		Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse("reseplanerarenbim://?result=paid"));
		// The callback's scheme resolves to the purchase screen, so it arrives there as a new
		// intent.
		assertEquals(TicketPurchaseActivity.class.getName(), bim.context.getPackageManager().resolveActivity(callback, 0).activityInfo.name);
		ac.newIntent(callback);
		// The callback and the activity result both arrive for the same payment.
		shadowOf(a).receiveResult(app.intent, Activity.RESULT_OK, null);
		waitUntil(() -> true);
		Intent confirm = shadowOf(a).getNextStartedActivityForResult().intent;
		// Of the two deliveries, only one confirm screen is started.
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		assertEquals(PaymentType.Swish, confirm.getSerializableExtra(a.getString(R.string.pref_key_ticket_purchase_confirm_activity_payment_type)));

		// Pending while unpaid: the confirmation keeps asking until the test sets it paid.
		TicketPurchaseConfirmActivity c = start(TicketPurchaseConfirmActivity.class, confirm);
		// While unpaid, the confirmation title stays on the waiting text.
		waitUntil(() -> c.getString(R.string.ticket_purchase_confirm_title_waiting_str).equals(c.getSupportActionBar().getTitle()));
		TicketServer.setPaid(lastTransaction());
		// Moving the main looper 2 seconds ahead lets the confirmation's next delayed check run
		// and find the payment paid.
		org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		waitUntil(() -> DatabaseAdapter.getInstance(bim.context).getTickets().size() == 1);
	}

	@Test
	public void swishWithoutTheAppOpensItsStorePage() throws Exception {
		TicketPurchaseActivity a = offer();
		tap(a, 0, R.id.ticket_purchase_ticket_increase);
		pay(a, 0);
		// Without the package, the app opens its store page.
		assertEquals("market://details?id=se.bankgirot.swish", shadowOf(a).getNextStartedActivity().getData().toString());
		// No transaction exists, so no purchase is started on the server when the app is missing.
		assertEquals(0, server.transactionIds().size());
	}

	// ---- the rules ----------------------------------------------------------------------------

	@Test
	public void ticketLimitIsTenOrFiveWithReturnTrips() throws Exception {
		TicketPurchaseActivity a = offer();
		// Five adults are chosen. With the return checkbox ticked they count as 10, so increasing
		// is disabled.
		for (int i = 0; i < 5; i++) {
			tap(a, 0, R.id.ticket_purchase_ticket_increase);
		}
		((CheckBox) a.findViewById(R.id.ticket_purchase_return_ticket_checkbox)).setChecked(true);
		assertFalse(increaseEnabled(a));
		((CheckBox) a.findViewById(R.id.ticket_purchase_return_ticket_checkbox)).setChecked(false);
		// Five seniors are added to the five adults: 5 × 30 + 5 × 24 = 150 + 120 = 270 kr for 10
		// tickets.
		for (int i = 0; i < 5; i++) {
			tap(a, 2, R.id.ticket_purchase_ticket_increase);
		}
		assertEquals("10 biljetter", text(a, R.id.ticket_purchase_number_of_tickets));
		assertEquals("270.00 kr", text(a, R.id.ticket_purchase_total_price));
		assertFalse(increaseEnabled(a));
		// At 10 tickets a return trip would double the count past the limit, so the checkbox is
		// disabled.
		assertFalse(a.findViewById(R.id.ticket_purchase_return_ticket_checkbox).isEnabled());
	}

	static boolean increaseEnabled(Activity a) {
		ListView l = list(a);
		// Reads row 1's increase button, the child row, which no limit test taps.
		return l.getAdapter().getView(1, null, l).findViewById(R.id.ticket_purchase_ticket_increase).isEnabled();
	}

	@Test
	public void unpaidCardPaymentFailsAndStoresNoTicket() throws Exception {
		TicketPurchaseActivity a = offer();
		tap(a, 0, R.id.ticket_purchase_ticket_increase);
		pay(a, 2);
		Intent confirm = throughPaymentPage(a, false);
		// Moves the server's clock 660,000 ms (11 minutes) ahead before the unpaid confirmation
		// asks.
		server.setClockOffset(11 * 60 * 1000);
		TicketPurchaseConfirmActivity c = start(TicketPurchaseConfirmActivity.class, confirm);
		waitUntil(() -> text(c, R.id.ticket_purchase_fragment_title).equals("Betalningen misslyckades"));
		assertEquals(0, DatabaseAdapter.getInstance(bim.context).getTickets().size());
		// A failed payment still offers the list button but never the save-card layout.
		assertNotNull(c.findViewById(R.id.ticket_purchase_confirm_list_button));
		assertFalse(c.findViewById(R.id.ticket_purchase_confirm_save_card_layout).getVisibility() == View.VISIBLE);
	}

	@Test
	public void threeWrongPinsWipeThePinAndTheStoredCards() throws Exception {
		storeCard();
		PrefUtil.setAutheticationPinCode(bim.context, "1234");
		TicketPurchaseActivity a = offer();
		tap(a, 0, R.id.ticket_purchase_ticket_increase);
		pay(a, 3);
		enterPin(a, "1111");
		// The first two wrong PINs each bring up a dialog, and the card is still kept after them.
		positive(waitForDialog());
		enterPin(a, "2222");
		positive(waitForDialog());
		assertEquals(1, DatabaseAdapter.getInstance(bim.context).getPanHash().size());
		// The third wrong PIN clears the PIN to "" and deletes every stored card before its dialog
		// is answered.
		enterPin(a, "3333");
		assertEquals("", PrefUtil.getAutheticationPinCode(a));
		assertEquals(0, DatabaseAdapter.getInstance(bim.context).getPanHash().size());
		positive(waitForDialog());
		waitUntil(() -> list(a) != null);
		// The card payment was never sent, and the screen returns to the offer list.
		assertFalse(sent("pe72", ""));
	}
}
