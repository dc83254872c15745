/*
 * Shows the lines of one push subscription, chosen by the seq extra, and lets the user remove
 * lines. onCreate stores seq and calls reloadLines, which starts a SubscriptionLoader. The loader
 * fetches the getsingleprenumeration XML for the device id and seq and parses it with
 * LineListHandler. onLoadFinished then shows an error or passes the lines to showLines. removeLine
 * runs RemoveLineTask, which calls removeLine.aspx for each line and drops the lines from the
 * adapter's list on success. Of the shared push menu, only the reload item is acted on here.
 */
package se.mitara.android.reseplaneraren.push;

import android.app.ProgressDialog;
import android.content.Context;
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

import debug.log.Logger;
import se.mitara.android.reseplaneraren.AppSettings;
import se.mitara.android.reseplaneraren.EmptyView;
import se.mitara.android.reseplaneraren.ReseplanerarenApplication;
import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.push.soap.LineListHandler;
import se.mitara.android.reseplaneraren.push.soap.LineSubscription;
import se.mitara.android.reseplaneraren.push.soap.LinesResult;
import se.mitara.android.reseplaneraren.timetables.TimetablesBaseActivity;
import se.mitara.android.reseplaneraren.util.ErrorDialogs;
import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;

public class PushDetailActivity extends TimetablesBaseActivity implements
        OnItemClickListener, LoaderCallbacks<LinesResult> {

    private PushDetailListAdapter adapter;
    private ListView listView;
    private EmptyView emptyView;
    /**
     * Set once in onCreate, before reloadLines, because onCreateLoader passes it to the loader.
     * RemoveLineTask also reads it when building each URL.
     */
    protected String subscriptionSeq;

    /**
     * Accepts a list of any PushEntry subtype. It resets the empty text that a failed load may
     * have replaced, then refreshes the menu.
     */
    private void showLines(ArrayList<? extends PushEntry> lines) {
        emptyView.setText(R.string.no_lines_in_subscription);
        adapter = new PushDetailListAdapter(this, lines);
        listView.setAdapter(adapter);

        supportInvalidateOptionsMenu();
    }

    /**
     * Destroying the loader before initLoader forces a new SubscriptionLoader with the current
     * seq. forceLoad then starts the fetch.
     */
    private void reloadLines() {
        getSupportLoaderManager().destroyLoader(0);
        getSupportLoaderManager().initLoader(0, null, this).forceLoad();
        showLoadingIndicator();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.timetable_list);

        emptyView = (EmptyView) findViewById(android.R.id.empty);
        emptyView.setText(R.string.no_lines_in_subscription);

        listView = (ListView) findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        listView.setEmptyView(emptyView);

        // The activity must be started with a String "seq" extra; getExtras() is used without a
        // null check. Reading seq must happen before reloadLines.
        subscriptionSeq = getIntent().getExtras().getString("seq");
        reloadLines();
    }

    @Override
    public Loader<LinesResult> onCreateLoader(int id, Bundle args) {
        return new SubscriptionLoader(this, subscriptionSeq);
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
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_reload:
                reloadLines();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The menu resource is shared with PushActivity, so its search and settings items are hidden
     * here and only the remaining items, such as reload, are shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_search).setVisible(false);
        menu.findItem(R.id.menu_settings).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // Unlike PushActivity, there is no reload on resume. Lines load only in onCreate and from
        // the reload item.
        super.onResume();
    }

    @Override
    protected void onTimetableDownloaded(Boolean result) {
    }

    public void removeLine(LineSubscription line) {
        LineSubscription[] param = new LineSubscription[] {
            line
        };
        new RemoveLineTask().execute(param);
    }

    /**
     * Captures seq at construction; reloadLines creates a new instance each time because it
     * destroys the old loader first.
     */
    public static class SubscriptionLoader extends AsyncTaskLoader<LinesResult> {

        private String seq;

        public SubscriptionLoader(Context context, String seq) {
            super(context);
            this.seq = seq;
        }

        @Override
        public LinesResult loadInBackground() {
            try {
                String url = AppSettings.baseUrl
                        + "1/getsingleprenumeration.aspx?dev="
                        + ReseplanerarenApplication.getCachedRegistrationId()
                        + "&seq=" + seq;
                // Logs the full request URL, which includes the registration id and seq.
                Logger.log("url: " + url);
                InputStream stream = TravelPlannerUtils.openStream(url);
                LineListHandler handler = new LineListHandler();
                try {
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    SAXParser sp = spf.newSAXParser();
                    XMLReader xr = sp.getXMLReader();

                    xr.setContentHandler(handler);
                    xr.parse(new InputSource(stream));
                } finally {
                    // Closing in finally releases the stream even when parsing throws; the
                    // exception is then handled by the catch blocks.
                    stream.close();
                }
                LinesResult refreshedResponse = handler.getResponse();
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

            // Returns null on any caught exception or missing response, which onLoadFinished
            // reports as a default error.
            return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<LinesResult> loader,
            LinesResult result) {
        hideLoadingIndicator();

        // A code above 0 is shown as a server error; a code of 0 or below shows the lines. A null
        // result shows the failure text in the empty view.
        if (result != null) {
            if (result.code > 0) {
                ErrorDialogs.showErrorMessage(PushDetailActivity.this, result.message, result.code);
            } else {
                showLines(result.lines);
            }
        } else {
            ErrorDialogs.showDefaultError(PushDetailActivity.this);
            emptyView.setText(R.string.could_not_load_information_from_server_error_message);
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onLoaderReset(Loader<LinesResult> loader) {
    }

    /**
     * Inner class, so it uses the activity's subscriptionSeq in its URLs and its adapter when
     * updating the list.
     */
    private class RemoveLineTask extends
            AsyncTask<LineSubscription, Void, LinesResult> {

        private ProgressDialog progressDialog;
        private ArrayList<LineSubscription> lines;

        @Override
        protected LinesResult doInBackground(LineSubscription... params) {
            try {
                lines = new ArrayList<LineSubscription>(
                        Arrays.asList(params));
                LinesResult refreshedResponse = null;
                // Sends one removeLine request per line, identified by seq and line id. It stops
                // at the first response that parses to null, and only the last response is
                // returned.
                for (LineSubscription param : lines) {
                    String url = AppSettings.baseUrl
                            + "1/removeLine.aspx?dev="
                            + ReseplanerarenApplication.getCachedRegistrationId()
                            + "&Seq=" + subscriptionSeq + "&Id=" + param.id;
                    InputStream stream = TravelPlannerUtils.openStream(url);
                    LineListHandler handler = new LineListHandler();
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
            progressDialog = ProgressDialog.show(PushDetailActivity.this, getString(R.string.unregistering_subscription), getString(R.string.loading), true, false);
        }

        @Override
        protected void onPostExecute(LinesResult result) {
            progressDialog.dismiss();
            if (result != null) {
                // Any non-zero code is an error here. On 0, the removed lines are taken out of the
                // current list locally through List.remove, without a new fetch.
                if (result.code != 0) {
                    ErrorDialogs.showErrorIfCode(PushDetailActivity.this, result.code, result.message);
                } else {
                    ArrayList<LineSubscription> currentList = new ArrayList<LineSubscription>();
                    if (adapter != null) {
                        currentList = adapter.getItems();
                    }
                    for (LineSubscription info : lines) {
                        currentList.remove(info);
                    }
                    showLines(currentList);
                }
            } else {
                ErrorDialogs.showDefaultError(PushDetailActivity.this);
            }
        }
    }
}
