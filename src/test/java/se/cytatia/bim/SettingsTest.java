/*
 * Checks the settings screen's preferences, the e-mail editor, the first-launch guide and the
 * global dialog activity, each built under Robolectric with a new BimTestSupport per test.
 * Preferences are driven by calling their click listeners directly and then idling the main
 * looper. Started activities are read off the shadow one at a time, so each click is checked
 * before the next one is made.
 */
package se.cytatia.bim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.cytatia.bim.UiTestSupport.positive;
import static se.cytatia.bim.UiTestSupport.press;
import static se.cytatia.bim.UiTestSupport.text;
import static se.cytatia.bim.UiTestSupport.waitForDialog;
import static se.cytatia.bim.UiTestSupport.waitUntil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import se.cytatia.bim.bimguide.BimGuide;
import se.cytatia.bim.bimguide.GuidePagerActivity;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.CreditCardInfo;
import se.cytatia.bim.preferences.PrefsActivity;
import se.cytatia.bim.preferences.SetEmailActivity;
import se.cytatia.bim.util.PrefUtil;

/**
 * The ticket settings, the e-mail screen, the guide and the global message.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private BimTestSupport bim;

	@Before
	public void setUp() {
		bim = new BimTestSupport();
	}

	@After
	public void tearDown() {
		UiTestSupport.settle();
		bim.stop();
	}

	/**
	 * Looks the preference up by its key string and calls its listener as a tap would. Idling the
	 * main looper afterwards makes anything the listener posted, such as a dialog, exist before
	 * the caller looks for it.
	 */
	private static void click(PrefsActivity a, int keyRes) {
		Preference p = a.findPreference(a.getString(keyRes));
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so each call sees only what was
	 * started since the previous call, and null if nothing was.
	 */
	private static Intent next(PrefsActivity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** The accept item in the action bar, as the user taps it. */
	private static void accept(SetEmailActivity a) {
		// Passes the item from the created options menu straight to the handler, then idles the
		// looper so a dialog or finish has taken place.
		a.onOptionsItemSelected(shadowOf(a).getOptionsMenu().findItem(R.id.ic_register_next));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void settingsOpenTheirScreens() throws Exception {
		PrefsActivity a = Robolectric.buildActivity(PrefsActivity.class).setup().get();

		click(a, R.string.pref_key_change_email_key);
		assertEquals(SetEmailActivity.class.getName(), next(a).getComponent().getClassName());
		click(a, R.string.pref_key_show_terms);
		assertEquals(RegisterActivity.SHOW_USER_AGREEMENT_ACTION, next(a).getAction());
		click(a, R.string.pref_key_show_guide);
		assertEquals(GuidePagerActivity.class.getName(), next(a).getComponent().getClassName());

		click(a, R.string.pref_key_invoice_form);
		AlertDialog info = waitForDialog();
		assertEquals(a.getString(R.string.preference_no_saved_invoice), shadowOf(info).getMessage().toString());
		positive(info);
		// With no saved invoice the preference only informs the user; dismissing its dialog starts
		// nothing.
		assertNull(next(a));

		click(a, R.string.pref_key_register_new_phone_key);
		assertEquals(RegisterActivity.REGISTER_NEW_PHONENUMBER_ACTION, next(a).getAction());
		// Registering a new number leaves the settings: the screen finishes after starting
		// registration.
		assertTrue(a.isFinishing());
	}

	@Test
	public void deletingTheStoredCardsResetsThePinToNone() throws Exception {
		CreditCardInfo card = new CreditCardInfo();
		card.setPanHash("pan-1");
		card.setName("Mitt kort");
		card.setCreditCardMaskedNumber("4711 XXXX XXXX 0001");
		card.setCreditCardType("VISA");
		DatabaseAdapter.getInstance(bim.context).addPanHash(card);
		PrefUtil.setAutheticationPinCode(bim.context, "1234");
		PrefsActivity a = Robolectric.buildActivity(PrefsActivity.class).setup().get();

		// Confirming deletion of all stored cards also clears the PIN set to 1234 above, which is
		// read back as empty.
		click(a, R.string.pref_key_delete_all_credit_cards);
		positive(waitForDialog());

		assertEquals(0, DatabaseAdapter.getInstance(bim.context).getPanHash().size());
		assertTrue(PrefUtil.getAutheticationPinCode(bim.context).isEmpty());
	}

	@Test
	public void emailIsSavedWhenValidRefusedWhenInvalidAndEmptyAsksFirst() throws Exception {
		SetEmailActivity a = Robolectric.buildActivity(SetEmailActivity.class).setup().get();
		EditText input = a.findViewById(R.id.set_email_input);

		// An address with nothing after "@" is refused with a titled dialog, and the screen stays
		// open.
		input.setText("resenar@");
		accept(a);
		AlertDialog refused = waitForDialog();
		assertEquals(a.getString(R.string.register_email_wrong_format_title_str), shadowOf(refused).getTitle().toString());
		positive(refused);
		assertFalse(a.isFinishing());

		input.setText("resenar@example.se");
		accept(a);
		assertTrue(a.isFinishing());
		assertEquals("resenar@example.se", PrefUtil.getEmailPref(bim.context));

		SetEmailActivity b = Robolectric.buildActivity(SetEmailActivity.class).setup().get();
		((EditText) b.findViewById(R.id.set_email_input)).setText("");
		// An empty address is not refused but asked about. The negative button keeps both the
		// screen and the stored address; the positive one stores an empty address and finishes.
		accept(b);
		AlertDialog ask = waitForDialog();
		press(ask, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(ask.isShowing());
		assertFalse(b.isFinishing());
		assertEquals("resenar@example.se", PrefUtil.getEmailPref(bim.context));

		accept(b);
		positive(waitForDialog());
		assertTrue(b.isFinishing());
		assertEquals("", PrefUtil.getEmailPref(bim.context));
	}

	@Test
	public void guideShowsItselfOnceAndPagesToTheEnd() throws Exception {
		PrefsActivity host = Robolectric.buildActivity(PrefsActivity.class).setup().get();
		// The first call starts the guide; the second starts nothing, because the first launch has
		// already been seen.
		BimGuide.showIfFirstLaunch(host);
		assertEquals(GuidePagerActivity.class.getName(), next(host).getComponent().getClassName());
		BimGuide.showIfFirstLaunch(host);
		assertNull(next(host));

		GuidePagerActivity g = Robolectric.buildActivity(GuidePagerActivity.class).setup().get();
		// Two taps on next reach the page whose button reads as done, and a third tap closes the
		// guide.
		g.findViewById(R.id.guide_next_button).performClick();
		g.findViewById(R.id.guide_next_button).performClick();
		assertEquals(g.getString(R.string.guide_done), text(g, R.id.guide_next_button));
		g.findViewById(R.id.guide_next_button).performClick();
		assertTrue(g.isFinishing());
	}

	@Test
	public void globalMessageShowsOneOkDialogThenCloses() throws Exception {
		// The dialog activity takes its title and message from the extras of an intent with this
		// action.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BimGlobalDialogActivity.class)
				.setAction("se.cytatia.bim.BimGlobalDialogActivity.ACTION_SHOW_DIALOG").putExtra("title", "Biljetten spärrad")
				.putExtra("message", "Biljetten kan inte användas.").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		BimGlobalDialogActivity a = Robolectric.buildActivity(BimGlobalDialogActivity.class, intent).setup().get();

		// The activity shows its dialog during setup, so the latest dialog is the one it made;
		// confirming it finishes the activity.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Biljetten spärrad", shadowOf(d).getTitle().toString());
		assertEquals("Biljetten kan inte användas.", shadowOf(d).getMessage().toString());
		positive(d);
		waitUntil(a::isFinishing);
	}
}
