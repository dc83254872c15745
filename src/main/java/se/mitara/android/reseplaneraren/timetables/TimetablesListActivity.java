/*
 * Searches the server for timetables and shows the matches in a list. onCreate reads an optional
 * municipality, line type and line text from the intent and calls reloadTimetables. That method
 * shows the loading indicator and starts TimetableListLoader with those values in a Bundle. The
 * loader builds a timetableQuery.asp request and parses the reply with TimetableResponseParser on
 * a background thread. onLoadFinished then shows either an error or a TimetableListAdapter over
 * the returned timetables, and hides the indicator.
 */
package se.mitara.android.reseplaneraren.timetables;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URLEncoder;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import se.mitara.android.reseplaneraren.AppSettings;
import se.mitara.android.reseplaneraren.LoadingActivity;
import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.timetables.xml.LineType;
import se.mitara.android.reseplaneraren.timetables.xml.Municipality;
import se.mitara.android.reseplaneraren.timetables.xml.TimetableQueryResult;
import se.mitara.android.reseplaneraren.timetables.xml.TimetableResponseParser;
import se.mitara.android.reseplaneraren.util.ErrorDialogs;
import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;

public class TimetablesListActivity extends LoadingActivity implements
        LoaderManager.LoaderCallbacks<TimetableQueryResult> {

    /**
     * Holds one query's filters; a null municipality or line type, or an empty search string,
     * leaves that filter out of the request.
     */
    public static class TimetableListLoader extends AsyncTaskLoader<TimetableQueryResult> {

        String lineTypeKey;
        String searchString;
        String municipalityId;

        public TimetableListLoader(Context context, String lineTypeKey, String searchString,
                String municipalityId) {
            super(context);
            this.municipalityId = municipalityId;
            this.lineTypeKey = lineTypeKey;
            this.searchString = searchString;
        }

        @Override
        public TimetableQueryResult loadInBackground() {
            try {
                String url = AppSettings.baseUrl + "timetableQuery.asp?"
                        + AppSettings.customerParam;
                // searchString must not be null. It is the only value URL-encoded here; the
                // municipality id and line-type key are appended as given. With search text ab,
                // municipality 5 and no line type, the query ends in
                // &searchstring=ab&municipalityid=5.
                if (!searchString.equals(""))
                    url += "&searchstring=" + URLEncoder.encode(searchString, "UTF-8");
                if (municipalityId != null)
                    url += "&municipalityid=" + municipalityId;
                if (lineTypeKey != null)
                    url += "&linetypekey=" + lineTypeKey;

                InputStream responseStream = TravelPlannerUtils.openStream(url);
                try {
                    /* Do query */
                    SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
                    XMLReader xr = sp.getXMLReader();
                    TimetableResponseParser response = new TimetableResponseParser();
                    xr.setContentHandler(response);
                    xr.parse(new InputSource(responseStream));

                    return response.getResult();
                } finally {
                    // Closing inside its own try keeps a close failure from discarding a result
                    // that was already parsed.
                    try {
                        responseStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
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
            // Any of the caught exceptions is printed and becomes null, which onLoadFinished shows
            // as the default error.
            return null;
        }
    }

    private ListView listView;
    private Municipality municipality;
    private LineType lineType;
    private String line;

    /**
     * Used both as intent extra names and as Bundle keys between reloadTimetables and
     * onCreateLoader.
     */
    public static String LINE_TYPE_KEY = "linetype";
    public static String MUNICIPALITY_KEY = "municipality";
    public static String LINE_KEY = "line";

    private void reloadTimetables() {
        showLoading();
        // initLoader would otherwise reuse an existing loader with id 0 and ignore the new args.
        getSupportLoaderManager().destroyLoader(0);
        Bundle args = new Bundle();
        args.putString(LINE_KEY, line);
        if (lineType != null)
            args.putString(LINE_TYPE_KEY, lineType.getLineTypeKey());
        else
            args.putString(LINE_TYPE_KEY, null);
        if (municipality != null)
            args.putString(MUNICIPALITY_KEY, municipality.getId() + "");
        else
            args.putString(MUNICIPALITY_KEY, null);

        // TimetableListLoader does not override onStartLoading, so forceLoad starts the background
        // load.
        getSupportLoaderManager().initLoader(0, args, this).forceLoad();
    }

    @Override
    public void onLoadFinished(Loader<TimetableQueryResult> loader, TimetableQueryResult result) {
        if (result != null) {
            // A positive numeric code is a server error shown with its message, and the list is
            // left unchanged in that case.
            if (Integer.parseInt(result.code) > 0) {
                ErrorDialogs.showErrorMessage(this, result.message,
                        Integer.parseInt(result.code));
            } else {
                TimetableListAdapter adapter = new TimetableListAdapter(this, result.timetables);
                listView.setAdapter(adapter);
            }
        } else {
            ErrorDialogs.showDefaultError(this);
        }
        // Runs on every branch above, so the loading indicator comes down whatever the outcome.
        hideLoading();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.timetable_list);

        listView = (ListView) findViewById(android.R.id.list);

        if (getIntent().hasExtra(MUNICIPALITY_KEY))
            municipality = (Municipality) getIntent().getSerializableExtra(MUNICIPALITY_KEY);
        if (getIntent().hasExtra(LINE_TYPE_KEY))
            lineType = (LineType) getIntent().getSerializableExtra(LINE_TYPE_KEY);
        // This line text becomes the loader's search string.
        line = getIntent().getStringExtra(LINE_KEY);

        reloadTimetables();

    }

    @Override
    public Loader<TimetableQueryResult> onCreateLoader(int id, Bundle args) {
        // Argument order matters here: the value stored under LINE_KEY is passed as the search
        // string.
        return new TimetableListLoader(this, args.getString(LINE_TYPE_KEY),
                args.getString(LINE_KEY), args.getString(MUNICIPALITY_KEY));
    }

    /**
     * Nothing to release, since the activity keeps no reference to loader results beyond the
     * adapter.
     */
    @Override
    public void onLoaderReset(Loader<TimetableQueryResult> loader) {
    }

}
