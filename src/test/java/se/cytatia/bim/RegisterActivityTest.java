/*
 * Drives RegisterActivity under Robolectric through the welcome screen, the user agreement, the
 * phone number and the SMS code, against the TicketServer that BimTestSupport starts. Each test
 * then checks what PrefUtil holds and which activity is started next. The static helpers chain in
 * a fixed order: entry, then acceptAgreement, enterNumber, sendCode and registerPhone. Each helper
 * waits until the screen it leaves has been replaced, so the next step never acts on a view that
 * is not built yet. registerThroughApp runs the whole chain and is the precondition for tests that
 * need a phone that is already registered.
 */
package se.cytatia.bim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.cytatia.bim.UiTestSupport.positive;
import static se.cytatia.bim.UiTestSupport.text;
import static se.cytatia.bim.UiTestSupport.waitForDialog;
import static se.cytatia.bim.UiTestSupport.waitUntil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.TicketServer;
import se.cytatia.bim.util.PrefUtil;

/**
 * Entering the ticket part, the user agreement and registering the phone, as
 * MainActivity and RouteActivity start it.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

	/**
	 * Entry actions for registration; the tests show that ARCHIVE ends in TicketArchiveActivity
	 * and that PURCHASE ends in TicketPurchaseActivity once the phone is registered.
	 */
	static final String ARCHIVE = "se.cytatia.bim.ticketarchive.START";
	static final String PURCHASE = "se.cytatia.bim.ticketpurchase.START";

	private BimTestSupport bim;
	private TicketServer server;

	@Before
	public void setUp() {
		// Built anew for every test; server is the instance the app sends its requests to, so
		// codes read from it are the ones the app asked for.
		bim = new BimTestSupport();
		server = bim.server;
	}

	@After
	public void tearDown() {
		UiTestSupport.settle();
		bim.stop();
	}

	/**
	 * The action picks the screen reached afterwards, and "lang" is stored as the app language,
	 * which the first test reads back as "sv". The journey key is put in as an explicit null, and
	 * the String cast selects the putExtra overload that the bare null would leave ambiguous.
	 */
	static Intent entry(String action) {
		return new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class).setAction(action)
				.putExtra("lang", "sv").putExtra("JourneyTicketKey", (String) null);
	}

	/** The agreement page as the user sees it: loaded, then accepted with the action-bar item. */
	static void acceptAgreement(RegisterActivity a) throws Exception {
		// Waits until the agreement WebView exists and has been handed its HTML; acting earlier
		// would find no view to drive.
		waitUntil(() -> a.findViewById(R.id.user_agreement_webview) != null
				&& shadowOf((WebView) a.findViewById(R.id.user_agreement_webview)).getLastLoadDataWithBaseURL() != null);
		WebView web = a.findViewById(R.id.user_agreement_webview);
		// Robolectric's WebView loads no pages by itself, so the client's onPageFinished is called
		// by hand, as a real load would call it, before the accept item is tapped.
		shadowOf(web).getWebViewClient().onPageFinished(web, "/");
		waitUntil(() -> true);
		shadowOf(a).clickMenuItem(R.id.ic_register_next);
	}

	/** The number is sent; the screen then asks for the code. */
	static void enterNumber(RegisterActivity a, String phone) throws Exception {
		// The number and, later, the code are typed into this same input view; the wait covers the
		// moment after the agreement when the number screen is still being built.
		waitUntil(() -> a.findViewById(R.id.register_fragment_number_input) != null);
		((EditText) a.findViewById(R.id.register_fragment_number_input)).setText(phone);
		shadowOf(a).clickMenuItem(R.id.ic_register_next);
		// Waiting for the second screen's title makes sure the server has answered the number
		// before the caller sends a code.
		waitUntil(() -> text(a, R.id.register_title).equals(a.getString(R.string.register_screen_2_title)));
	}

	/** The code is sent; the dialog with the server's answer. */
	static AlertDialog sendCode(RegisterActivity a, String code) throws Exception {
		((EditText) a.findViewById(R.id.register_fragment_number_input)).setText(code);
		shadowOf(a).clickMenuItem(R.id.ic_register_next);
		// A refused code and a successful registration both answer with a dialog; the caller reads
		// its message and dismisses it.
		return waitForDialog();
	}

	/** Number, then the code the server "sent by SMS"; the server's message is confirmed. */
	static void registerPhone(RegisterActivity a, TicketServer server, String phone) throws Exception {
		enterNumber(a, phone);
		// activationCode reads the code the server made for this number, the one a user would get
		// by SMS; confirming the resulting dialog completes registration.
		positive(sendCode(a, server.activationCode(phone)));
	}

	/** A registered phone that has accepted the agreement, through the app's own screens. */
	static void registerThroughApp(TicketServer server, String phone) throws Exception {
		RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class, entry(ARCHIVE)).setup().get();
		// The welcome screen's button leads on to the agreement, which this path expects to be
		// shown because nothing has been accepted yet.
		a.findViewById(R.id.register_init_fragment_already_received_send_ok_button).performClick();
		acceptAgreement(a);
		registerPhone(a, server, phone);
	}

	@Test
	public void firstEntryShowsWelcomeAgreementRegistrationThenArchive() throws Exception {
		RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class, entry(ARCHIVE)).setup().get();

		assertEquals(a.getString(R.string.register_init_screen_1_title), text(a, R.id.register_init_fragment_title));
		a.findViewById(R.id.register_init_fragment_already_received_send_ok_button).performClick();
		acceptAgreement(a);
		registerPhone(a, server, "0701234567");

		// After confirmation the activity hands over to the archive with the archive's own action
		// and finishes. The number, the language from the entry intent and the acceptance of the
		// agreement are all stored.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(TicketArchiveActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("se.cytatia.intent.action.ticketarchive", next.getAction());
		assertTrue(a.isFinishing());
		assertEquals("0701234567", PrefUtil.getRegistredPhoneNumber(a));
		assertEquals("sv", PrefUtil.getApplicationLangPref(a));
		assertTrue(PrefUtil.isUserUserAgreementAcepted(a));
	}

	@Test
	public void registeredUserFromTheJourneyGoesStraightToPurchase() throws Exception {
		registerThroughApp(server, "0701111111");
		RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class, entry(PURCHASE)).setup().get();
		// With number and agreement already stored, no screen is shown: the activity starts the
		// purchase and finishes itself, and the test waits for that.
		waitUntil(() -> a.isFinishing());
		assertEquals(TicketPurchaseActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wrongCodeShowsTheServersErrorAndBackReturnsToTheNumber() throws Exception {
		RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class, entry(ARCHIVE)).setup().get();
		a.findViewById(R.id.register_init_fragment_already_received_send_ok_button).performClick();
		acceptAgreement(a);
		enterNumber(a, "0702222222");

		// The wrong code only has to differ from the right one. If the server's code is "0000" the
		// test sends "1111", otherwise it sends "0000", so the check holds whatever code was
		// drawn.
		String wrong = "0000".equals(server.activationCode("0702222222")) ? "1111" : "0000";
		AlertDialog error = sendCode(a, wrong);
		assertEquals("Koden stämmer inte med den som skickades i SMS:et.", shadowOf(error).getMessage().toString());
		positive(error);
		assertFalse(PrefUtil.getIsApplicationRegistredAndConfirmedPref(a));

		// Back from the code screen returns to the number screen instead of leaving the activity.
		a.onBackPressed();
		waitUntil(() -> text(a, R.id.register_title).equals(a.getString(R.string.register_screen_1_title)));
		assertFalse(a.isFinishing());
	}

	@Test
	public void newPhoneNumberIsConfirmedWithItsCode() throws Exception {
		registerThroughApp(server, "0703333333");
		// The first registration's code, kept so the test can show it is refused for the new
		// number.
		String first = server.activationCode("0703333333");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class)
				.setAction(RegisterActivity.REGISTER_NEW_PHONENUMBER_ACTION);
		RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
		// The new number gets a code of its own (the number is sent again should it repeat the first).
		String code = null;
		// Codes can repeat across numbers. While the new code is missing or equals first, the test
		// goes back and sends the number again, for at most three rounds. For example, if round
		// one yields first's code, round two presses back before resending; after three equal
		// rounds, the assertNotEquals below fails.
		for (int tries = 0; tries < 3 && (code == null || code.equals(first)); tries++) {
			if (code != null) {
				a.onBackPressed();
			}
			waitUntil(() -> a.findViewById(R.id.register_title) != null
					&& text(a, R.id.register_title).equals(a.getString(R.string.register_screen_1_title)));
			enterNumber(a, "0704444444");
			code = server.activationCode("0704444444");
		}
		// Checks that the new number itself reached the server in a request with this prefix.
		assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("sw28") && r.contains("0704444444")));
		assertNotEquals(first, code);

		// The first registration's code is refused; the new one registers the new number.
		AlertDialog error = sendCode(a, first);
		assertEquals("Koden stämmer inte med den som skickades i SMS:et.", shadowOf(error).getMessage().toString());
		positive(error);
		// A refused code leaves the first number as the registered one.
		assertEquals("0703333333", PrefUtil.getRegistredPhoneNumber(a));

		AlertDialog registered = sendCode(a, code);
		assertEquals("Telefonen 0704444444 är nu registrerad.", shadowOf(registered).getMessage().toString());
		positive(registered);

		assertEquals("0704444444", PrefUtil.getRegistredPhoneNumber(a));
		// A successful change reports RESULT_OK to the caller and continues to the archive.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(TicketArchiveActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void viewingTheAgreementStoresNothing() throws Exception {
		registerThroughApp(server, "0705555555");
		// Raising the server's agreement version shows that merely viewing the agreement does not
		// adopt the new version: the stored version stays 1 and the old acceptance holds.
		server.setAgreementVersion(2);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class)
				.setAction(RegisterActivity.SHOW_USER_AGREEMENT_ACTION);
		RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
		waitUntil(() -> a.findViewById(R.id.user_agreement_webview) != null
				&& shadowOf((WebView) a.findViewById(R.id.user_agreement_webview)).getLastLoadDataWithBaseURL() != null);
		assertEquals(1, PrefUtil.getCurentUserAgreementVersion(a));
		assertTrue(PrefUtil.isUserUserAgreementAcepted(a));

		a.onBackPressed();
		waitUntil(a::isFinishing);
	}

	@Test
	public void agreementIsShownAgainOnlyForANewerVersion() throws Exception {
		RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class, entry(ARCHIVE)).setup().get();
		a.findViewById(R.id.register_init_fragment_already_received_send_ok_button).performClick();
		acceptAgreement(a);
		waitUntil(() -> a.findViewById(R.id.register_fragment_number_input) != null);
		// Once the agreement is accepted, back from the number screen leaves the activity, so b
		// and c each start a fresh activity on the same stored prefs.
		a.onBackPressed();
		waitUntil(a::isFinishing);

		// Same version: the welcome screen leads straight to the phone number.
		RegisterActivity b = Robolectric.buildActivity(RegisterActivity.class, entry(ARCHIVE)).setup().get();
		b.findViewById(R.id.register_init_fragment_already_received_send_ok_button).performClick();
		waitUntil(() -> b.findViewById(R.id.register_fragment_number_input) != null);
		// With the version unchanged, no agreement view is built at all.
		assertEquals(null, b.findViewById(R.id.user_agreement_webview));

		// A newer version is shown again, and the old acceptance no longer counts.
		server.setAgreementVersion(2);
		// After the server moves to version 2, opening the flow stores the new version and clears
		// the acceptance before the user has accepted again.
		RegisterActivity c = Robolectric.buildActivity(RegisterActivity.class, entry(ARCHIVE)).setup().get();
		c.findViewById(R.id.register_init_fragment_already_received_send_ok_button).performClick();
		waitUntil(() -> c.findViewById(R.id.user_agreement_webview) != null);
		assertFalse(PrefUtil.isUserUserAgreementAcepted(c));
		assertEquals(2, PrefUtil.getCurentUserAgreementVersion(c));
	}

	@Test
	public void backOnTheWelcomeScreenLeavesWithoutAskingTheServer() throws Exception {
		RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class, entry(PURCHASE)).setup().get();
		a.onBackPressed();
		waitUntil(a::isFinishing);
		// Leaving from the welcome screen sends no request to the server and starts nothing.
		assertTrue(server.requests.isEmpty());
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
