/*
 * Settings screen that loads its entries from the preferences XML and sends clicks on seven keyed
 * entries through one listener. Each click compares the preference key with string resources and
 * either starts another screen or shows a dialog built by showDialog. Deleting cards clears the
 * card table and resets the stored PIN code, and deleting consumed tickets removes them one by
 * one. Reflection handles for header loading are looked up in onCreate, before the superclass
 * runs, and are used by onBuildHeaders.
 */
package se.cytatia.bim.preferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import se.cytatia.bim.InvoiceActivity;
import se.cytatia.bim.LocalizableSherlockPrefsActivity;
import se.cytatia.bim.R;
import se.cytatia.bim.RegisterActivity;
import se.cytatia.bim.bimguide.GuidePagerActivity;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.util.PrefUtil;

public class PrefsActivity extends LocalizableSherlockPrefsActivity implements Preference.OnPreferenceClickListener {

    /**
     * Found by name in onCreate; it stays null if no such method exists.
     */
    protected Method mLoadHeaders = null;
    protected Method mHasHeaders = null;
    /**
     * Recomputed on each invoice-form click from whether a saved invoice form exists.
     */
    private boolean invoiceSettingsEnabled;

    /**
     * Loads headers from the same preferences XML through the reflected loadHeadersFromResource;
     * the three reflection exceptions are caught and nothing more is done, so target keeps
     * whatever it already held.
     */
    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        try {
            mLoadHeaders.invoke(this, R.xml.preferences, target);
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // PreferenceActivity calls onBuildHeaders during its own onCreate, so these lookups have
        // to happen before super.onCreate.
        try {
            mLoadHeaders = getClass().getMethod("loadHeadersFromResource", new Class[] {int.class, List.class});
            mHasHeaders = getClass().getMethod("hasHeaders");
        } catch (NoSuchMethodException nsme) {
        }
        super.onCreate(savedInstanceState);
        Log.i("INVOICEBOOL", PrefUtil.getInvoiceByMail(this).toString());

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        // Each key below must name a preference in this XML, because the result of findPreference
        // is used without a null check.
        addPreferencesFromResource(R.xml.preferences);

        String registerNewPhone = getString(R.string.pref_key_register_new_phone_key);
        String changeEmail = getString(R.string.pref_key_change_email_key);
        String deleteCreditCards = getString(R.string.pref_key_delete_all_credit_cards);
        String deleteConsumedTickets = getString(R.string.pref_key_delete_consumed_tickets);
        String showTerms = getString(R.string.pref_key_show_terms);
        String showGuide = getString(R.string.pref_key_show_guide);
        String invoiceForm = getString(R.string.pref_key_invoice_form);

        findPreference(registerNewPhone).setOnPreferenceClickListener(this);
        findPreference(changeEmail).setOnPreferenceClickListener(this);
        findPreference(deleteCreditCards).setOnPreferenceClickListener(this);
        findPreference(deleteConsumedTickets).setOnPreferenceClickListener(this);
        findPreference(showTerms).setOnPreferenceClickListener(this);
        findPreference(showGuide).setOnPreferenceClickListener(this);
        findPreference(invoiceForm).setOnPreferenceClickListener(this);
    }

    /**
     * Returns true for the phone, email and delete actions, and false for terms, guide, invoice
     * and any unknown key; the return value only tells the framework whether the click was
     * handled.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        String registerNewPhone = getString(R.string.pref_key_register_new_phone_key);
        String preferenceKey = preference.getKey();

        if (preferenceKey.equals(registerNewPhone)) {
            registerNewPhoneNumber();
            return true;
        } else if (preferenceKey.equals(getString(R.string.pref_key_change_email_key))) {
            changeEmail();
            return true;
        } else if (preferenceKey.equals(getString(R.string.pref_key_delete_all_credit_cards))) {
            deleteAllCreditCards();
            return true;
        } else if (preferenceKey.equals(getString(R.string.pref_key_delete_consumed_tickets))) {
            deleteConsumedTickets();
            return true;
        } else if (preferenceKey.equals(getString(R.string.pref_key_show_terms))) {
            showTerms();
            return false;
        } else if (preferenceKey.equals(getString(R.string.pref_key_show_guide))) {
            startActivity(new Intent(getApplicationContext(), GuidePagerActivity.class));
            return false;
        } else if (preferenceKey.equals(getString(R.string.pref_key_invoice_form))) {
            // A null invoice form means nothing is saved, so an info dialog with only an OK button
            // is shown instead of the invoice screen.
            invoiceSettingsEnabled = PrefUtil.getInvoiceForm(this) == null ? false : true;

            if (invoiceSettingsEnabled) {
                startActivity(new Intent(getApplicationContext(), InvoiceActivity.class));
                return false;
            } else {
                String invoiceTitle = getString(R.string.preference_invoice);
                String invoiceMessage = getString(R.string.preference_no_saved_invoice);
                // This no-op listener still gives the dialog its positive button, which simply
                // closes it.
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                };

                showDialog(invoiceTitle, invoiceMessage, positiveListener, null);
            }

        }
        return false;
    }

    /**
     * Starts registration with the new-phone-number action and finishes this screen, so it is not
     * left on the back stack.
     */
    public void registerNewPhoneNumber() {
        Intent registerIntent = new Intent(this, RegisterActivity.class);
        registerIntent.setAction("se.cytatia.bim.register_new_phonenumber");
        startActivity(registerIntent);
        finish();
    }

    private void changeEmail() {
        startActivity(new Intent(this, SetEmailActivity.class));
    }

    /**
     * Confirmation is asked only when at least one PAN hash is stored; otherwise an info dialog
     * says there are no cards.
     */
    private void deleteAllCreditCards() {
        final DatabaseAdapter adapter = DatabaseAdapter.getInstance(getApplicationContext());

        if (adapter.getPanHash().size() > 0) {
            String title = getString(R.string.preference_delete_credit_cards);
            String body = getString(R.string.preference_delete_credit_card_confirmation);
            DialogInterface.OnClickListener onPositiveListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Once the table is cleared, the PIN code preference is set back to the
                    // default string resource.
                    adapter.deleteAllCreditCardInfoTable();
                    PreferenceActivity activity = PrefsActivity.this;
                    PrefUtil.setAutheticationPinCode(activity, activity.getString(R.string.default_pref_string));
                }
            };
            // An empty listener, so that showDialog adds a No button that just closes the dialog.
            DialogInterface.OnClickListener onCancelListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            };
            showDialog(title, body, onPositiveListener, onCancelListener);
        } else {
            String title = getString(R.string.preference_delete_credit_cards);
            String body = getString(R.string.preference_delete_credit_card_no_cards);
            DialogInterface.OnClickListener onPositiveListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            };
            showDialog(title, body, onPositiveListener, null);
        }

    }

    /**
     * The consumed list is fetched once, when the dialog is set up, and captured by the listener,
     * so confirming deletes exactly those tickets by get_Id.
     */
    private void deleteConsumedTickets() {
        final DatabaseAdapter adapter = DatabaseAdapter.getInstance(getApplicationContext());
        final List<Ticket> consumedTickets = adapter.getTicketsByStatus(Ticket.TicketStatus.CONSUMED);

        if (consumedTickets.size() > 0) {
            String title = getString(R.string.preference_delete_consumed_tickets);
            String body = getString(R.string.preference_delete_consumed_tickets_confirmation);
            DialogInterface.OnClickListener onPositiveListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    for (Ticket ticket : consumedTickets) {
                        adapter.deleteTicket(ticket.get_Id());
                    }
                }
            };
            DialogInterface.OnClickListener onCancelListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            };
            showDialog(title, body, onPositiveListener, onCancelListener);
        } else {
            String title = getString(R.string.preference_delete_consumed_tickets);
            String body = getString(R.string.preference_delete_consumed_tickets_no_tickets);
            DialogInterface.OnClickListener onPositiveListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            };
            showDialog(title, body, onPositiveListener, null);
        }
    }

    /**
     * Shows an alert with a Yes button bound to onPositiveListener; a No button is added only when
     * onCancelListener is not null, so passing null gives a one-button info dialog.
     */
    private void showDialog(String title, String body, DialogInterface.OnClickListener onPositiveListener, DialogInterface.OnClickListener onCancelListener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title);
        alert.setMessage(body);

        alert.setPositiveButton(android.R.string.yes, onPositiveListener);

        if (onCancelListener != null) {
            alert.setNegativeButton(android.R.string.no, onCancelListener);
        }

        alert.show();
    }

    /**
     * Reuses the registration screen with the show-user-agreement action; unlike
     * registerNewPhoneNumber, it does not finish this screen.
     */
    private void showTerms() {
        Intent intent = new Intent(this, RegisterActivity.class);
        intent.setAction("se.cytatia.bim.show_user_agreement");
        startActivity(intent);
    }

}
