/*
 * Fetches the departures or arrivals for a stop in the background and puts them on the stop list.
 * doInBackground copies the Intent extras into fields of the shared StopsResult, builds a
 * stationresults.asp query from them and parses the XML reply with DepartureArrivalParser. If the
 * reply says the date is outside the database interval, the same reader parses a second request to
 * versioninfo.asp, and the validity range is appended to the message. On the UI thread,
 * onPreExecute starts the loading state. onPostExecute then either merges or replaces
 * StopsResult.lines and hands display to ShowListRunnable, or it shows an error dialog, and after
 * that it calls onLoadFinished.
 */
package se.mitara.android.reseplaneraren.stops;

import android.content.Intent;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import se.mitara.android.reseplaneraren.AppSettings;
import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.stops.xml.DepartureArrivalParser;
import se.mitara.android.reseplaneraren.stops.xml.DepartureArrivalResult;
import se.mitara.android.reseplaneraren.travelplan.xml.VersionInfo;
import se.mitara.android.reseplaneraren.travelplan.xml.VersionInfoHandler;
import se.mitara.android.reseplaneraren.util.ErrorDialogs;
import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;
import debug.log.Logger;

/**
 * Each task instance handles one Intent: doInBackground reads only intents[0], and the StopsResult
 * fields it writes are read back in onPostExecute.
 */
class StopsFetchTask extends AsyncTask<Intent, Void, DepartureArrivalResult> {

    final StopsResult stopsResult;
    final StopsResultAdapter adapter;
    /**
     * Holds the line-name filter passed in by the Intent, which may be null. onPostExecute can add
     * newly seen line names to it, or replace null with an empty list before the list is shown.
     */
    ArrayList<String> filterLines;

    StopsFetchTask(StopsResult stopsResult, StopsResultAdapter adapter) {
        super();
        this.stopsResult = stopsResult;
        this.adapter = adapter;
    }

    @Override
    protected DepartureArrivalResult doInBackground(Intent... intents) {
        Intent intent = intents[0];
        // Each extra is stored on StopsResult and later sent back under the same query key it was
        // read from. A missing int extra gives 0 and a missing string extra gives null.
        stopsResult.pageIndex = intent.getIntExtra("selPointFrkey", 0);
        stopsResult.direction = intent.getIntExtra("selDirection", 0);
        stopsResult.fromStation = intent.getStringExtra("inpDate");
        stopsResult.stationName = intent.getStringExtra("inpTime");
        stopsResult.stopAreaId = intent.getStringExtra("inpLast");

        // The transport mode arrives as a string and must be numeric to parse. If it is absent,
        // the value becomes -1, which keeps the parameter out of the query further down.
        String ti = intent.getStringExtra("transportMode");
        if (ti != null)
            stopsResult.stopAreaIndex = Integer.parseInt(ti);
        else
            stopsResult.stopAreaIndex = -1;

        filterLines = intent.getStringArrayListExtra("filterLines");

        // Browsing to specific station
        String query_str = AppSettings.baseUrl + "stationresults.asp?"
                + AppSettings.customerQuery;

        // A zero page index or direction counts as unset, so the parameter is left out of the
        // query.
        if (stopsResult.pageIndex > 0) {
            query_str += "&selPointFrkey=" + stopsResult.pageIndex;
        }
        if (stopsResult.direction > 0)
            query_str += "&selDirection=" + stopsResult.direction;

        // Date and time are sent only on a first search without stopAreaId. A continuation request
        // sends LastStart with cmdaction=next instead.
        if (stopsResult.stopAreaId == null) {
            if (stopsResult.fromStation != null) {
                query_str += "&inpDate=" + stopsResult.fromStation;
                query_str += "&inpTime=" + stopsResult.stationName;

                try {
                    SimpleDateFormat inputFormat = TravelPlannerUtils
                            .createDateFormat("yyMMdd");
                    SimpleDateFormat outputFormat = TravelPlannerUtils
                            .createDateFormat("yyyy-MM-dd");
                    // Turns the yyMMdd request date into a yyyy-MM-dd prefix ending in "T", which
                    // the adapter uses as its reference date for same-day checks. If parsing
                    // fails, selectedPoint keeps whatever value it had before.
                    Date date = inputFormat.parse(stopsResult.fromStation);
                    stopsResult.selectedPoint = outputFormat.format(date) + "T";
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        String stationresultsxml = null;
        // Only stopAreaId is URL-encoded as UTF-8; the other values are appended as they are.
        if (stopsResult.stopAreaId != null) {
            try {
                query_str += "&LastStart="
                        + URLEncoder.encode(stopsResult.stopAreaId, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            query_str += "&cmdaction=next";
        }

        if (stopsResult.stopAreaIndex > -1)
            query_str += "&transportMode=" + stopsResult.stopAreaIndex;

        InputStream is = null;
        try {
            Logger.log(query_str);
            is = TravelPlannerUtils.openStream(query_str);
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // external entities are never resolved
            xr.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    // Returning an empty reader rather than null stops the parser from opening the
                    // systemId itself, so any declared external entity reads as empty.
                    return new InputSource(new StringReader(""));
                }
            });
            DepartureArrivalParser handler = new DepartureArrivalParser();
            xr.setContentHandler(handler);

            InputSource inputSource = new InputSource(is); // source is an
            // InputStream
            // or Reader
            xr.parse(inputSource);
            DepartureArrivalResult result = handler.getResult();

            if (result != null && result.message != null
                    && result.message.contains("Resedatum utanför databasens intervall")) {
                // Lets show version information
                stationresultsxml = AppSettings.baseUrl + "versioninfo.asp?"
                        + AppSettings.customerQuery;

                // The first stream is closed before `is` is reassigned; the finally block then
                // closes only the version-info stream.
                is.close();
                is = TravelPlannerUtils.openStream(stationresultsxml);
                VersionInfoHandler vhandler = new VersionInfoHandler();
                xr.setContentHandler(vhandler);
                InputSource vinputSource = new InputSource(is);
                xr.parse(vinputSource);
                VersionInfo versionInfo = vhandler.getResult();

                // Appends the database validity range, as "from - to", after the server's message
                // so the error dialog can show it.
                result.message += " " + versionInfo.validFromDate + " - " + versionInfo.validToDate;
            }

            // A null result makes onPostExecute show the default error.
            if (result == null) {
                is.close();
                return null;
            }

            return result;
        } catch (IOException | SAXException | ParserConfigurationException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    @Override
    protected void onPreExecute() {
        stopsResult.resultList.setFooterDividersEnabled(false);
        // Runs on the UI thread before doInBackground starts.
        stopsResult.onLoadStarted();
    }

    @Override
    protected void onPostExecute(DepartureArrivalResult result) {
        // The reference date is set even when the fetch failed, using whatever selectedPoint was
        // left by this run or an earlier one.
        adapter.setReferenceDate(stopsResult.selectedPoint);

        if (result != null) {
            // Success needs result.code to parse as an integer no greater than zero and at least
            // one line. Any other result leads to the error branch below.
            if (Integer.parseInt(result.code) <= 0
                    && result.lines != null && result.lines.size() != 0) {
                if (result.stopAreaData != null) {
                    stopsResult.stopName = result.stopAreaData.first;
                    stopsResult.stopX = result.stopAreaData.second;
                    stopsResult.stopY = result.stopAreaData.third;
                }

                // With stopAreaId set, this page continues an earlier one, so its lines are
                // appended; without it, the list is replaced.
                if (stopsResult.stopAreaId != null) {
                    if (filterLines != null) {
                        // filter may not necessarily have been set
                        // already but in case it has now
                        // would be a good time to limit it to these
                        // stops
                        ArrayList<String> statusquo = stopsResult
                                .distinctLineNames(result.lines),
                                old = stopsResult.distinctLineNames(stopsResult.lines);
                        // statusquo keeps only the line names that are new on this page. For
                        // example, old {1, 2} and new {2, 3} leave {3}, which is added when the
                        // filter is empty or has as many entries as old, that is, when it covers
                        // all lines.
                        statusquo.removeAll(old);
                        // if filtering on all, the results will contain more
                        // lines needing a filter
                        if (filterLines.isEmpty()
                                || old.size() == filterLines.size())
                            filterLines.addAll(statusquo);
                    }

                    stopsResult.lines.addAll(result.lines);
                } else {
                    stopsResult.lines = result.lines;
                }

                // Lines are re-sorted with LineTimeComparator only when live traffic is on;
                // otherwise they keep server order plus appended order.
                if (AppSettings.liveTrafficEnabled)
                    Collections.sort(stopsResult.lines,
                            new LineTimeComparator(this));

                // Replaces a null filter with an empty list before the task is handed to
                // ShowListRunnable.
                if (filterLines == null)
                    filterLines = new ArrayList<>();

                // onPostExecute already runs on the UI thread, so runOnUiThread runs
                // ShowListRunnable right away.
                stopsResult.runOnUiThread(new ShowListRunnable(this));

                super.onPostExecute(result);
            } else {
                // With a failure code, the server message is shown with its code; the out-of-range
                // message uses the flagged dialog. Otherwise (no lines), a local message is shown
                // with code 999.
                if (Integer.parseInt(result.code) > 0) {
                    if (result.message.startsWith("Resedatum utanför databasens intervall")) {
                        ErrorDialogs.showErrorMessageWithFlag(stopsResult,
                                result.message, Integer.parseInt(result.code),
                                true);
                    } else {
                        ErrorDialogs.showErrorMessage(stopsResult,
                                result.message, Integer.parseInt(result.code));
                    }
                } else {
                    // In this branch the code is zero or less but there are no lines, so the
                    // server's message is replaced by a local one sent with code 999.
                    result.message = stopsResult.getString(R.string.could_not_find_information_for_stop);
                    ErrorDialogs.showErrorMessageWithFlag(stopsResult,
                            result.message, 999, true);
                }
            }
        } else {
            // A null result, from a parse failure or a network failure, gets the generic error
            // dialog.
            ErrorDialogs.showDefaultError(stopsResult);
        }

        stopsResult.onLoadFinished();
    }
}
