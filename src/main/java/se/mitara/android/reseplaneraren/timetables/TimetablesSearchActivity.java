/*
 * Searches the server for timetables. On creation it loads line types and municipalities into two
 * spinners. After that, every spinner change or edit of the line field that leaves some criterion
 * set runs a query, and the results are sorted and listed. Loader 0, with the activity as
 * callbacks, fetches the types; loader 1, with TimetableQueryCallbacks, runs queries. Each loader
 * is destroyed before it is started again, so every request loads anew. Tapping a result downloads
 * it when needed, adds it to storage and opens it.
 */
package se.mitara.android.reseplaneraren.timetables;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import debug.log.Logger;
import se.mitara.android.reseplaneraren.AppSettings;
import se.mitara.android.reseplaneraren.EmptyView;
import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.timetables.xml.LineType;
import se.mitara.android.reseplaneraren.timetables.xml.LineTypesParser;
import se.mitara.android.reseplaneraren.timetables.xml.LineTypesResult;
import se.mitara.android.reseplaneraren.timetables.xml.Municipality;
import se.mitara.android.reseplaneraren.timetables.xml.TimetableInfo;
import se.mitara.android.reseplaneraren.timetables.xml.TimetableQueryResult;
import se.mitara.android.reseplaneraren.timetables.xml.TimetableResponseParser;
import se.mitara.android.reseplaneraren.util.ErrorDialogs;
import se.mitara.android.reseplaneraren.util.TimetableInfoComparator;
import se.mitara.android.reseplaneraren.util.TimetableStorage;
import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;

public class TimetablesSearchActivity extends TimetablesBaseActivity implements
        LoaderManager.LoaderCallbacks<LineTypesResult>, AdapterView.OnItemSelectedListener,
        AdapterView.OnItemClickListener, TextWatcher, View.OnTouchListener {
    private Spinner trafficSpinner, municipalitySpinner;
    private ListView timetableList;
    private EditText et;
    /**
     * Kept separate because the activity itself already serves as the callbacks for the line-type
     * loader.
     */
    private TimetableQueryCallbacks queryCallbacks;
    /**
     * Set when a result is tapped, and read by onTimetableDownloaded, which clears it.
     */
    private TimetableInfo selectedTimetable;
    /**
     * Full municipality list from the types response; a line type with no municipalities of its
     * own shows this list.
     */
    private ArrayList<Municipality> municipalities = new ArrayList<Municipality>();
    private EmptyView emptyView;

    /**
     * Loading indicator for timetable queries, kept apart from the base activity's loading view
     * used for line types; loading2 says whether it is showing.
     */
    View loadingView2;
    protected boolean loading2;

    /**
     * Looks the view up on first use and caches it.
     */
    private void ensureLoadingView2() {
        if (loadingView2 == null) {
            loadingView2 = findViewById(R.id.secondary_loading);
        }
    }

    /**
     * Runs one timetable query: it builds the URL from the optional filters, fetches it and parses
     * the XML with TimetableResponseParser. It returns null on any network or parse failure, and
     * the callbacks report that with the default error.
     */
    public static class TimetableQueryLoader extends
            AsyncTaskLoader<TimetableQueryResult> {
        String searchString;
        String lineTypeKey;
        String municipalityId;

        public TimetableQueryLoader(Context context, String lineTypeKey,
                String searchString, String municipalityId) {
            super(context);
            this.municipalityId = municipalityId;
            this.lineTypeKey = lineTypeKey;
            this.searchString = searchString;
        }

        @Override
        public TimetableQueryResult loadInBackground() {
            InputStream in = null;
            try {
                String queryString = AppSettings.baseUrl
                        + "timetableQuery.asp?" + AppSettings.customerParam;
                // searchString must not be null, and an empty one adds no parameter. Only the text
                // is URL-encoded, so "A B" becomes searchstring=A+B, while the ids are appended as
                // they are.
                if (!searchString.equals("")) {
                    queryString += "&searchstring="
                            + URLEncoder.encode(searchString, "UTF-8");
                }
                // A null id or key leaves that filter out, which is how searchTimetables sends the
                // "all" choices.
                if (municipalityId != null) {
                    queryString += "&municipalityid=" + municipalityId;
                }
                if (lineTypeKey != null) {
                    queryString += "&linetypekey=" + lineTypeKey;
                }
                Logger.log(queryString);

                in = TravelPlannerUtils.openStream(queryString);
                // Create XML parser
                SAXParserFactory parserFactory = SAXParserFactory
                        .newInstance();
                SAXParser parser = parserFactory.newSAXParser();
                XMLReader xr = parser.getXMLReader();
                // Do not resolve external entities in the response
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                // The handler collects the result during parsing, and getResult is read once parse
                // returns.
                TimetableResponseParser parser2 = new TimetableResponseParser();
                xr.setContentHandler(parser2);

                xr.parse(new InputSource(in));
                return parser2.getResult();

            } catch (MalformedURLException e) {
                // Each failure is printed and falls through to return null after the stream is
                // closed.
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }
    }

    /**
     * Fetches the line types and municipalities for the current language, with the same parser
     * setup and the same null-on-failure rule as the query loader.
     */
    public static class TypesLoader extends
            AsyncTaskLoader<LineTypesResult> {
        public TypesLoader(Context context) {
            super(context);
        }

        @Override
        public LineTypesResult loadInBackground() {
            InputStream in = null;
            try {
                String queryString = AppSettings.baseUrl
                        + "timetableTypes.asp?" + AppSettings.customerParam
                        + "&lang=" + AppSettings.getLanguageCode();
                in = TravelPlannerUtils.openStream(queryString);

                // Create XML parser
                SAXParserFactory parserFactory = SAXParserFactory
                        .newInstance();
                SAXParser parser = parserFactory.newSAXParser();
                XMLReader xr = parser.getXMLReader();
                // Do not resolve external entities in the response
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                LineTypesParser parser2 = new LineTypesParser(
                        getContext());
                xr.setContentHandler(parser2);

                xr.parse(new InputSource(in));
                return parser2.getResult();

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
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }
    }

    /**
     * Destroying loader 0 first makes initLoader build a new TypesLoader instead of reusing the
     * old one. forceLoad starts it, because this loader does not begin loading by itself.
     */
    private void reloadLineTypes() {
        showLoading();
        getSupportLoaderManager().destroyLoader(0);
        getSupportLoaderManager().initLoader(0, null, this).forceLoad();
    }

    /**
     * Packs the spinners and the text into a Bundle and restarts loader 1 with the query
     * callbacks. Placeholder choices (key "-1", id -1) and missing selections become null, so no
     * filter is sent for them; a municipality with id 12 is sent as the string "12".
     */
    private void searchTimetables() {
        LineType lt = (LineType) trafficSpinner.getSelectedItem();
        Municipality mun = (Municipality) municipalitySpinner.getSelectedItem();
        showLoading2();

        getSupportLoaderManager().destroyLoader(1);
        Bundle b = new Bundle();
        // Trimmed so that surrounding spaces do not change the query, matching the check in
        // hasSearchCriteria.
        b.putString(EXTRA_LINE, et.getText().toString().trim());
        if (lt == null || lt.getLineTypeKey().equals("-1")) {
            b.putString(EXTRA_LINE_TYPE, null);
        } else {
            b.putString(EXTRA_LINE_TYPE, lt.getLineTypeKey());
        }
        if (mun == null || mun.getId() == -1) {
            b.putString(EXTRA_MUNICIPALITY, null);
        } else {
            b.putString(EXTRA_MUNICIPALITY, "" + mun.getId());
        }
        getSupportLoaderManager().initLoader(1, b, queryCallbacks).forceLoad();
    }

    /**
     * Every edit reruns the search when a criterion is set. The previous query loader is destroyed
     * each time, so only the latest text is loaded.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (hasSearchCriteria()) searchTimetables();
    }

    /**
     * Hides the query loading view and clears loading2; the query callbacks call it after every
     * outcome.
     */
    protected void ensureLoadingView() {
        ensureLoadingView2();
        loadingView2.setVisibility(View.GONE);
        loading2 = false;
    }

    protected void showLoading2() {
        ensureLoadingView2();
        loadingView2.setVisibility(View.VISIBLE);
        loading2 = true;
    }

    /**
     * True when any of municipality, line type or trimmed text is set. "All" for both spinners
     * with text "  " gives false, while any real choice or non-blank text gives true. Before the
     * spinners have adapters their selection is null, so the NullPointerException is caught and
     * false is returned.
     */
    public boolean hasSearchCriteria() {
        try {
            Municipality mun = (Municipality) municipalitySpinner.getSelectedItem();
            LineType lt = (LineType) trafficSpinner.getSelectedItem();
            // The text is trimmed here, as searchTimetables sends it, so only spaces is no criterion.
            return !(mun.getId() == -1 && lt.getLineTypeKey().equals("-1") && et
                    .getText().toString().trim().length() <= 0);
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Listeners are attached before the line types load. The spinners stay empty until the types
     * response arrives, so no search can run before then.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timetable_search);

        trafficSpinner = (Spinner) findViewById(R.id.traffic_spinner);
        trafficSpinner.setOnItemSelectedListener(this);

        municipalitySpinner = (Spinner) findViewById(R.id.municipality_spinner);
        municipalitySpinner.setOnItemSelectedListener(this);

        et = (EditText) findViewById(R.id.line_field);
        et.addTextChangedListener(this);

        emptyView = (EmptyView) findViewById(android.R.id.empty);
        emptyView.setText(R.string.no_results);

        timetableList = (ListView) findViewById(android.R.id.list);
        timetableList.setOnItemClickListener(this);
        timetableList.setEmptyView(emptyView);
        timetableList.setOnTouchListener(this);

        // Created here so that it exists before any spinner or text event can call
        // searchTimetables.
        queryCallbacks = new TimetableQueryCallbacks();

        reloadLineTypes();
    }

    @Override
    public Loader<LineTypesResult> onCreateLoader(int id,
            Bundle args) {
        return new TypesLoader(this);
    }

    /**
     * A timetable already on disk is added to storage and handled as a finished download. Both
     * paths therefore end in onTimetableDownloaded, which opens the timetable on success.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        selectedTimetable = (TimetableInfo) parent.getAdapter().getItem(
                position);
        if (!selectedTimetable.isDownloaded(this)) {
            new TimetableDownloadTask(this).execute(selectedTimetable);
        } else {
            TimetableStorage.addTimetable(this, selectedTimetable);
            onTimetableDownloaded(true);
        }
    }

    /**
     * For the traffic spinner, the municipality spinner is rebuilt from the chosen type's own
     * municipalities, or from the full list when it has none. The previous municipality is
     * selected again when the new list holds it.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position,
            long id) {
        if (parent.getId() == R.id.traffic_spinner) {
            LineType lt = (LineType) trafficSpinner.getAdapter().getItem(position);
            ArrayList<Municipality> newMunicipalities;
            if (lt.getMunicipalities().isEmpty()) {
                // use all municipalities
                newMunicipalities = municipalities;
            } else {
                newMunicipalities = lt.getMunicipalities();
            }
            // The "all" entry is inserted at index 0 of the list itself, so the line type's list
            // or the shared list changes in place. The insert is skipped when contains finds an
            // equal entry, as it can in the shared list prepared in onLoadFinished.
            Municipality all = new Municipality(this);
            if (!newMunicipalities.contains(all)) {
                newMunicipalities.add(0, all);
            }
            Municipality selected = (Municipality) municipalitySpinner.getSelectedItem();
            // indexOf is -1 when the old choice is missing from the new list; the new adapter's
            // default selection then stands.
            int index = newMunicipalities.indexOf(selected);
            Logger.log("Index: " + index);
            ArrayAdapter<Municipality> municipalityAdapter = new ArrayAdapter<Municipality>(
                    this, android.R.layout.simple_spinner_item,
                    android.R.id.text1, newMunicipalities);
            municipalityAdapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            municipalitySpinner.setAdapter(municipalityAdapter);
            if (index != -1) {
                municipalitySpinner.setSelection(index, true);
            }
        }

        // Both spinners reach this point, so a municipality change also reruns the search.
        if (hasSearchCriteria()) searchTimetables();
    }

    /**
     * Touching the result list hides the keyboard; returning false leaves the touch to the list's
     * normal handling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v == timetableList) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
        }

        return false;
    }

    /**
     * Bundle keys shared by searchTimetables and the query loader's callbacks.
     */
    public static String EXTRA_LINE_TYPE = "linetype";
    public static String EXTRA_MUNICIPALITY = "municipality";
    public static String EXTRA_LINE = "line";

    private class TimetableQueryCallbacks implements
            LoaderManager.LoaderCallbacks<TimetableQueryResult> {
        /**
         * Arguments go in constructor order: line type, search text, municipality.
         */
        @Override
        public Loader<TimetableQueryResult> onCreateLoader(int id,
                Bundle data) {
            return new TimetableQueryLoader(TimetablesSearchActivity.this,
                    data.getString(EXTRA_LINE_TYPE),
                    data.getString(EXTRA_LINE),
                    data.getString(EXTRA_MUNICIPALITY));
        }

        @Override
        public void onLoaderReset(Loader<TimetableQueryResult> loader) {

        }

        /**
         * A positive server code shows the server's message. Otherwise the results are sorted with
         * TimetableInfoComparator and listed in a new adapter. The query loading view is hidden in
         * every case.
         */
        @Override
        public void onLoadFinished(Loader<TimetableQueryResult> loader,
                TimetableQueryResult data) {
            if (data != null) {
                // code must hold an integer here, or parseInt throws. The line-type handler
                // below also accepts null.
                if (Integer.parseInt(data.code) > 0) {
                    // An error occurred on the server
                    ErrorDialogs.showErrorMessage(
                            TimetablesSearchActivity.this, data.message,
                            Integer.parseInt(data.code));
                } else {
                    Collections.sort(data.timetables, new TimetableInfoComparator());

                    TimetableListAdapter adapter = new TimetableListAdapter(
                            TimetablesSearchActivity.this, data.timetables);
                    timetableList.setAdapter(adapter);
                }
            } else {
                // An error occurred
                ErrorDialogs.showDefaultError(TimetablesSearchActivity.this);
            }
            ensureLoadingView();
        }
    }

    /**
     * On success, placeholder entries are put first in both spinners, and the municipality list is
     * kept for onItemSelected.
     */
    @Override
    public void onLoadFinished(Loader<LineTypesResult> loader,
            final LineTypesResult data) {
        if (data != null) {
            // A null code, or a value of 0 or less, counts as success.
            if (data.code != null && Integer.parseInt(data.code) > 0) {
                // An error occurred on the server
                ErrorDialogs.showErrorMessageWithFlag(this, data.message,
                        Integer.parseInt(data.code), true);
            } else {
                ArrayList<LineType> types = data.lineTypes;
                // The same list object gets the "all" entry below and is later shown for line
                // types without municipalities.
                this.municipalities = data.municipalities;

                // Set up traffic spinner
                types.add(0, new LineType(this));
                // types and data.lineTypes are the same list, so the placeholder added above is
                // the adapter's first item.
                ArrayAdapter<LineType> lineTypeAdapter = new ArrayAdapter<LineType>(
                        this, android.R.layout.simple_spinner_item,
                        android.R.id.text1, data.lineTypes);
                lineTypeAdapter
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                trafficSpinner.setAdapter(lineTypeAdapter);

                // Set up municipality spinner
                municipalities.add(0, new Municipality(this));
                ArrayAdapter<Municipality> municipalityAdapter = new ArrayAdapter<Municipality>(
                        this, android.R.layout.simple_spinner_item,
                        android.R.id.text1, municipalities);
                municipalityAdapter
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                municipalitySpinner.setAdapter(municipalityAdapter);
            }
        } else {
            // An error occurred
            ErrorDialogs.showNoInformationError(this, true);
        }
        // Hides the loading view shown by reloadLineTypes, whatever the outcome.
        hideLoading();
    }

    @Override
    public void onLoaderReset(Loader<LineTypesResult> loader) {

    }

    /**
     * Opens the tapped timetable only on success; the selection is cleared either way.
     */
    @Override
    protected void onTimetableDownloaded(Boolean succeeded) {
        if (succeeded) {
            TimetableStorage.openTimetable(this, selectedTimetable);
        }
        selectedTimetable = null;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Searching happens in afterTextChanged, so the other TextWatcher callbacks are empty.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
