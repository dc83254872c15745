/*
 * Exercises CardListActivity and InvoiceActivity with a phone registered in setUp. It reuses the
 * purchase test's static helpers to start activities, feed web pages, enter a PIN and pay. Results
 * between activities are passed by hand: the test takes the intent the list started for result,
 * runs that activity itself, and hands its result code and intent back with receiveResult. Invoice
 * details are saved when InvoiceActivity is left, and are later read both through PrefUtil and
 * from the purchase request sent to the server.
 */
package se.cytatia.bim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.cytatia.bim.TicketPurchaseTest.enterPin;
import static se.cytatia.bim.TicketPurchaseTest.list;
import static se.cytatia.bim.TicketPurchaseTest.menu;
import static se.cytatia.bim.TicketPurchaseTest.nextPsp;
import static se.cytatia.bim.TicketPurchaseTest.pay;
import static se.cytatia.bim.TicketPurchaseTest.start;
import static se.cytatia.bim.TicketPurchaseTest.storeCard;
import static se.cytatia.bim.TicketPurchaseTest.tap;
import static se.cytatia.bim.TicketPurchaseTest.web;
import static se.cytatia.bim.UiTestSupport.positive;
import static se.cytatia.bim.UiTestSupport.waitForDialog;
import static se.cytatia.bim.UiTestSupport.waitUntil;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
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

import java.net.URL;

import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.preferences.RegisterCardWithoutPaymentPSPActivity;
import se.cytatia.bim.util.PrefUtil;

/**
 * The stored cards (from the archive's menu) and the invoice details (from the settings).
 */
@RunWith(RobolectricTestRunner.class)
public class StoredCardsTest {

	private BimTestSupport bim;

	@Before
	public void setUp() {
		bim = new BimTestSupport();
		// Every test starts with this number registered, so the screens open without going through
		// registration.
		bim.register("0707654321");
	}

	@After
	public void tearDown() {
		bim.stop();
	}

	/**
	 * The card list is the activity's standard android.R.id.list view.
	 */
	static ListView cards(CardListActivity c) {
		return (ListView) c.findViewById(android.R.id.list);
	}

	@Test
	public void cardListDeletesACardThenRegistersANewOneBehindANewPin() throws Exception {
		storeCard(bim);
		PrefUtil.setAutheticationPinCode(bim.context, "1234");
		CardListActivity c = start(CardListActivity.class, new Intent(bim.context, CardListActivity.class));
		ListView list = cards(c);
		assertEquals(1, list.getAdapter().getCount());
		// getView builds row 0 straight from the adapter, which works before the list has been
		// laid out.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Mitt kort", ((TextView) row.findViewById(R.id.ticket_purchase_credit_card_row_name)).getText().toString());

		// Long press, "delete": the last card goes and with it the PIN.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		list.showContextMenuForChild(list.getChildAt(0));
		ListView items = waitForDialog().getListView();
		// Item 0 of the context-menu dialog is delete; removing the only card also clears the PIN.
		items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
		waitUntil(() -> true);
		assertEquals(0, cards(c).getAdapter().getCount());
		assertEquals("", PrefUtil.getAutheticationPinCode(c));

		// Add a card without buying: the card page, its name, then the PIN since none is set.
		menu(c, R.id.action_add_credit_card_id);
		// The add action starts its card page for result, so the test waits for that intent and
		// runs the activity itself.
		waitUntil(() -> shadowOf(c).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult psp = shadowOf(c).getNextStartedActivityForResult();
		assertEquals(RegisterCardWithoutPaymentPSPActivity.class.getName(), psp.intent.getComponent().getClassName());
		RegisterCardWithoutPaymentPSPActivity p = start(RegisterCardWithoutPaymentPSPActivity.class, psp.intent);
		// The success URL carries the transaction id that the list put in the intent. Fetching it
		// first lets the server record the card form; web then hands the same URL to the page
		// activity, which ends with RESULT_OK.
		String ok = bim.server.url() + "CardRegistered.aspx?t=" + psp.intent.getStringExtra("transactionidfromrc00") + "&responseCode=OK";
		new URL(ok).openStream().close(); // the browser sends the card form
		web(p, ok);
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(p).getResultCode());
		shadowOf(c).receiveResult(psp.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());

		// A registered card is named first. Then, since the deletion left no PIN stored, a PIN
		// screen is started for result.
		AlertDialog name = waitForDialog();
		((EditText) name.findViewById(R.id.editTextSaveCard)).setText("Nya kortet");
		positive(name);
		waitUntil(() -> shadowOf(c).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult auth = shadowOf(c).getNextStartedActivityForResult();
		TicketPurchaseCardAuthActivity pin = start(TicketPurchaseCardAuthActivity.class, auth.intent);

		// Back from the PIN stores nothing; the PIN set the second time stores the card.
		pin.onBackPressed();
		// Back from the PIN screen returns no data and stores no card. A second PIN screen, with
		// entry and confirmation matching, stores the card under its new name.
		shadowOf(c).receiveResult(auth.intent, shadowOf(pin).getResultCode(), null);
		assertEquals(0, cards(c).getAdapter().getCount());
		pin = start(TicketPurchaseCardAuthActivity.class, auth.intent);
		((EditText) pin.findViewById(R.id.card_manager_security_pin_view_confirm_entered_pin)).setText("9876");
		enterPin(pin, "9876");
		shadowOf(c).receiveResult(auth.intent, shadowOf(pin).getResultCode(), null);
		assertEquals(1, cards(c).getAdapter().getCount());
		assertEquals("Nya kortet", DatabaseAdapter.getInstance(c).getPanHash().get(0).getName());
	}

	@Test
	public void aCardPageReturningNoTransactionStillLetsANewCardBeAdded() throws Exception {
		CardListActivity c = start(CardListActivity.class, new Intent(bim.context, CardListActivity.class));
		menu(c, R.id.action_add_credit_card_id);
		waitUntil(() -> shadowOf(c).peekNextStartedActivityForResult() != null);
		// The card page is answered directly with transaction id "0". The name dialog still
		// appears, and afterwards the add action must start the card page again, which the final
		// wait checks.
		ShadowActivity.IntentForResult psp = shadowOf(c).getNextStartedActivityForResult();
		shadowOf(c).receiveResult(psp.intent, android.app.Activity.RESULT_OK,
				new Intent().putExtra("transactionidfromrc00", "0"));
		AlertDialog name = waitForDialog();
		((EditText) name.findViewById(R.id.editTextSaveCard)).setText("Nya kortet");
		positive(name);

		menu(c, R.id.action_add_credit_card_id);
		waitUntil(() -> shadowOf(c).peekNextStartedActivityForResult() != null);
	}

	@Test
	public void invoiceDetailsStartEmptyAndAreSavedWhenLeft() throws Exception {
		// The controller is kept so the activity can be paused, stopped and destroyed, which is
		// when the fields are saved.
		ActivityController<InvoiceActivity> ac = Robolectric.buildActivity(InvoiceActivity.class).setup();
		EditText first = (EditText) ac.get().findViewById(R.id.input_first_name);
		assertEquals("", first.getText().toString());
		first.setText("Anna");
		((EditText) ac.get().findViewById(R.id.input_city)).setText("Lund");
		ac.pause().stop().destroy();
		// The saved form is an array in field order: index 0 holds the first name and index 5 the
		// city.
		String[] form = PrefUtil.getInvoiceForm(bim.context);
		assertEquals("Anna", form[0]);
		assertEquals("Lund", form[5]);

		// A stored form whose last fields are empty opens with every field in its place.
		InvoiceActivity again = Robolectric.buildActivity(InvoiceActivity.class).setup().get();
		// A second activity restores the city, and the e-mail field after it comes back empty
		// rather than out of place.
		assertEquals("Lund", ((TextView) again.findViewById(R.id.input_city)).getText().toString());
		assertEquals("", ((TextView) again.findViewById(R.id.input_email)).getText().toString());
	}

	@Test
	public void invoiceDetailsLeftWithoutCityAndEmailAreSentWhenPayingByInvoice() throws Exception {
		ActivityController<InvoiceActivity> ac = Robolectric.buildActivity(InvoiceActivity.class).setup();
		((EditText) ac.get().findViewById(R.id.input_first_name)).setText("Anna");
		((EditText) ac.get().findViewById(R.id.input_last_name)).setText("Svensson");
		((EditText) ac.get().findViewById(R.id.input_ssg)).setText("198001011234");
		((EditText) ac.get().findViewById(R.id.input_address)).setText("Gatan 1");
		((EditText) ac.get().findViewById(R.id.input_zip_code)).setText("21100");
		// Left with the city and e-mail fields never filled in.
		ac.pause().stop().destroy();

		// No PIN is set, so choosing invoice pays at once with the stored details.
		PrefUtil.saveUserAgreementVersion(bim.context, 1);
		// With agreement version 1 accepted and the key stored, TicketPurchaseActivity opens
		// straight onto its ticket list.
		PrefUtil.saveUserAceptedUserAgreementVersion(bim.context, true);
		PrefUtil.setJtkToPref(bim.context, "JTK-30");
		TicketPurchaseActivity a = start(TicketPurchaseActivity.class, new Intent(bim.context, TicketPurchaseActivity.class));
		waitUntil(() -> list(a) != null && list(a).getAdapter() != null);
		// One ticket is added on row 0, then payment option 1 is chosen and the next step sends
		// the purchase with the stored details.
		tap(a, 0, R.id.ticket_purchase_ticket_increase);
		pay(a, 1);
		nextPsp(a);
		// The request with this prefix carries the first name and the zip code, and the parameter
		// after the zip is present but empty.
		assertTrue(bim.server.requests.stream().anyMatch(r -> r.startsWith("pw56 ") && r.contains(" p12=Anna ")
				&& r.contains(" p16=21100 p17= ")));
	}
}
