/*
 * Lists the device's push subscriptions held on a server and lets the user open, add or remove
 * them. On every resume, reloadSubscriptions restarts loader 0. Its SubscriptionsLoader first
 * updates the device registration, then fetches and parses the subscription list XML for the
 * cached registration id on a background thread. onLoadFinished either shows an error dialog or
 * passes the items to showSubscriptions. New entries come back from NewPrenumerationActivity and
 * are appended locally, while RemoveSubscriptionTask drops removed entries after the server
 * confirms. The adapter is rebuilt on each change, and the add menu item stays hidden until one is
 * set.
 */
package se.mitara.android.reseplaneraren.push;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import se.mitara.android.reseplaneraren.AppSettings;
import se.mitara.android.reseplaneraren.EmptyView;
import se.mitara.android.reseplaneraren.ReseplanerarenApplication;
import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.push.soap.SubscriptionListHandler;
import se.mitara.android.reseplaneraren.push.soap.SubscriptionResponse;
import se.mitara.android.reseplaneraren.timetables.TimetablesBaseActivity;
import se.mitara.android.reseplaneraren.util.ErrorDialogs;
import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;

public class PushActivity extends TimetablesBaseActivity implements
        OnItemClickListener, LoaderCallbacks<SubscriptionResponse> {

    /**
     * Stays null until the first successful load or added entry, which is why the other methods
     * check it before use.
     */
    private PushListAdapter adapter;
    private ListView listView;
    private EmptyView emptyView;

    /**
     * Resets the empty text because a failed load may have replaced it with an error message.
     * Invalidating the menu makes onPrepareOptionsMenu run again so the add item becomes visible
     * now that an adapter exists.
     */
    private void showSubscriptions(ArrayList<SubscriptionInfo> subscriptions) {
        emptyView.setText(R.string.no_saved_subscriptions);
        adapter = new PushListAdapter(this, subscriptions);
        listView.setAdapter(adapter);

        supportInvalidateOptionsMenu();
    }

    /**
     * Destroying the loader first makes initLoader build a new SubscriptionsLoader instead of
     * handing back the old one with its cached result. forceLoad is needed because an
     * AsyncTaskLoader does not start loading on its own when started.
     */
    private void reloadSubscriptions() {
        getSupportLoaderManager().destroyLoader(0);
        getSupportLoaderManager().initLoader(0, null, this).forceLoad();
        showLoadingIndicator();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled, and the request code is not checked. Any other result, such
        // as a cancel, leaves the list as it is.
        switch (resultCode) {
            case RESULT_OK:
                SubscriptionInfo added = (SubscriptionInfo) data
                        .getSerializableExtra("extra_prenumeration_added");
                // With no adapter yet, the new entry starts a one-item list; otherwise it is
                // appended to the list the adapter returns before the adapter is rebuilt.
                ArrayList<SubscriptionInfo> items = new ArrayList<SubscriptionInfo>();
                if (adapter != null) {
                    items = adapter.getItems();
                }
                items.add(added);
                showSubscriptions(items);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.timetable_list);

        emptyView = (EmptyView) findViewById(android.R.id.empty);
        emptyView.setText(R.string.no_saved_subscriptions);

        listView = (ListView) findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        // The list view shows emptyView by itself whenever the adapter has no items or no adapter
        // is set.
        listView.setEmptyView(emptyView);
    }

    @Override
    public Loader<SubscriptionResponse> onCreateLoader(int id, Bundle args) {
        return new SubscriptionsLoader(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.push_menu, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SubscriptionInfo subscriptionInfo = (SubscriptionInfo) adapter.getItem(position);
        Intent intent = new Intent(this, PushDetailActivity.class);
        // The seq goes as a String extra because PushDetailActivity reads it with getString("seq")
        // and puts it straight into its URLs.
        intent.putExtra("seq", "" + subscriptionInfo.seq);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_search:
                // Adding needs the cached registration id, the same value sent as dev in every
                // server URL here. Without it, an error dialog with code 999 is shown and the
                // event is consumed.
                if (ReseplanerarenApplication.getCachedRegistrationId()==null) {
                    ErrorDialogs.showErrorMessage(
                            PushActivity.this,
                            getString(R.string.subscription_no_google_account_error_msg),
                            999);
                    return true;
                }

                if (adapter != null) {
                    Intent intent = new Intent(this, NewPrenumerationActivity.class);
                    // The next seq is the highest existing seq, counting from at least 1, plus
                    // one. For example, seqs 3 and 7 give 8, and an empty list gives 2. The result
                    // arrives in onActivityResult.
                    int highestSeq = 1;
                    for (SubscriptionInfo subscriptionInfo : adapter.<SubscriptionInfo>getItems()) {
                        if (subscriptionInfo.seq > highestSeq) {
                            highestSeq = subscriptionInfo.seq;
                        }
                    }
                    intent.putExtra("extra_seq", highestSeq + 1);
                    startActivityForResult(intent, 1);
                }
                // The search and settings cases break rather than return, so
                // super.onOptionsItemSelected still runs for them.
                break;
            case R.id.menu_settings:
                Intent intent = new Intent(this, PushPreferencesActivity.class);
                startActivity(intent);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The add item is visible only once an adapter is set, that is after a successful load or
        // an added entry.
        if (listView.getAdapter() == null) {
            menu.findItem(R.id.menu_search).setVisible(false);
        } else {
            menu.findItem(R.id.menu_search).setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the list after returning from the detail or add
        // screens. Because onActivityResult runs before onResume, the entry appended there is soon
        // replaced by the server's list.
        reloadSubscriptions();
    }

    @Override
    protected void onTimetableDownloaded(Boolean result) {
    }

    public void removeSubscription(SubscriptionInfo subscriptionInfo) {
        SubscriptionInfo[] param = new SubscriptionInfo[] {
            subscriptionInfo
        };
        // The entry is wrapped in a one-element array because the task takes varargs.
        new RemoveSubscriptionTask().execute(param);
    }

    /**
     * Static nested class, so it keeps no reference to the activity and only passes the context to
     * its superclass.
     */
    public static class SubscriptionsLoader extends
            AsyncTaskLoader<SubscriptionResponse> {

        public SubscriptionsLoader(Context context) {
            super(context);
        }

        @Override
        public SubscriptionResponse loadInBackground() {
            try {
                // The device update runs on the same background thread before the list request, so
                // the list is fetched only after it returns.
                PushDeviceUpdateHelper.updateDevice();
                String url = AppSettings.baseUrl
                        + "1/getprenumerations.aspx?dev="
                        + ReseplanerarenApplication.getCachedRegistrationId();
                InputStream stream = TravelPlannerUtils.openStream(url);
                SubscriptionListHandler handler = new SubscriptionListHandler();
                try {
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    SAXParser sp = spf.newSAXParser();
                    XMLReader xr = sp.getXMLReader();

                    xr.setContentHandler(handler);
                    xr.parse(new InputSource(stream));
                } finally {
                    // Closing in finally releases the stream even when parser setup or parsing
                    // throws; the exception still reaches the catch blocks below.
                    stream.close();
                }
                SubscriptionResponse refreshedResponse = handler.getResponse();
                if (refreshedResponse == null) {
                    return null;
                }
                return refreshedResponse;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<SubscriptionResponse> loader,
            SubscriptionResponse response) {
        hideLoadingIndicator();

        // A code above 0 is shown as a server error; a code of 0 or below shows the items. On
        // null, a default error appears, the empty view switches to the load-failure text and the
        // menu is re-evaluated.
        if (response != null) {
            if (response.code > 0) {
                ErrorDialogs.showErrorMessage(PushActivity.this, response.message, response.code);
            } else {
                showSubscriptions(response.items);
            }
        } else {
            ErrorDialogs.showDefaultError(PushActivity.this);
            emptyView.setText(R.string.could_not_load_information_from_server_error_message);
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onLoaderReset(Loader<SubscriptionResponse> loader) {
    }

    /**
     * Inner class, so it reads and replaces the activity's adapter on the UI thread in
     * onPostExecute.
     */
    private class RemoveSubscriptionTask extends
            AsyncTask<SubscriptionInfo, Void, SubscriptionResponse> {

        private ProgressDialog progressDialog;
        /**
         * Keeps the requested entries so onPostExecute knows which ones to take out of the
         * displayed list.
         */
        private ArrayList<SubscriptionInfo> subscriptions;

        @Override
        protected SubscriptionResponse doInBackground(SubscriptionInfo... params) {
            try {
                subscriptions = new ArrayList<SubscriptionInfo>(
                        Arrays.asList(params));
                SubscriptionResponse refreshedResponse = null;
                // Sends one removePush request per entry and stops at the first response that
                // parses to null. Only the last parsed response reaches onPostExecute, so its code
                // decides the outcome for all the entries.
                for (SubscriptionInfo param : subscriptions) {
                    String url = AppSettings.baseUrl
                            + "1/removePush.aspx?dev="
                            + ReseplanerarenApplication.getCachedRegistrationId()
                            + "&Seq=" + param.seq;
                    InputStream stream = TravelPlannerUtils.openStream(url);
                    SubscriptionListHandler handler = new SubscriptionListHandler();
                    try {
                        SAXParserFactory spf = SAXParserFactory.newInstance();
                        SAXParser sp = spf.newSAXParser();
                        XMLReader xr = sp.getXMLReader();

                        xr.setContentHandler(handler);
                        xr.parse(new InputSource(stream));
                    } finally {
                        stream.close();
                    }
                    refreshedResponse = handler.getResponse();
                    if (refreshedResponse == null) {
                        return null;
                    }
                }
                return refreshedResponse;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is indeterminate and cannot be cancelled, so it blocks the screen until
            // onPostExecute dismisses it.
            progressDialog = ProgressDialog.show(PushActivity.this, getString(R.string.unregistering_subscription), getString(R.string.loading), true, false);
        }

        @Override
        protected void onPostExecute(SubscriptionResponse result) {
            progressDialog.dismiss();
            if (result != null) {
                // Here any non-zero code counts as an error, while onLoadFinished treats only
                // codes above 0 as errors.
                if (result.code != 0) {
                    ErrorDialogs.showErrorIfCode(PushActivity.this, result.code, result.message);
                } else {
                    ArrayList<SubscriptionInfo> currentList = new ArrayList<SubscriptionInfo>();
                    if (adapter != null) {
                        currentList = adapter.getItems();
                    }
                    // Removal relies on List.remove and so on the entries' equals method. The list
                    // is rebuilt locally rather than fetched again from the server.
                    for (SubscriptionInfo info : subscriptions) {
                        currentList.remove(info);
                    }
                    showSubscriptions(currentList);
                }
            } else {
                ErrorDialogs.showDefaultError(PushActivity.this);
            }
        }
    }
}
