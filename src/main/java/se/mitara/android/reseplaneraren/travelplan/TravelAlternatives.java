/*
 * Shows travel alternatives for a search described by the starting intent. onCreate builds the
 * first results-page URL from the intent extras, and startLoad runs a JourneyLoadTask on the
 * thread pool, cancelling any earlier task; results come back through showJourneys, which posts an
 * AlternativesUpdateTask to the UI thread. The list header and footer page to earlier or later
 * departures through loadAdjacent, and reload, also called by the parent timer, returns to the
 * first page. The adapter and list view are static so other classes can reach them; onDestroy
 * clears them only while they still belong to this instance.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import oak.widget.SectionListView;

import se.mitara.android.reseplaneraren.AppSettings;
import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.favorite.AwesomeFavorite;
import se.mitara.android.reseplaneraren.favorite.FavoriteStore;
import se.mitara.android.reseplaneraren.travelplan.xml.Journey;
import se.mitara.android.reseplaneraren.travelplan.xml.JourneyResult;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;
import se.mitara.android.reseplaneraren.travelplan.xml.PriceInfo;
import se.mitara.android.reseplaneraren.util.ErrorDialogs;
import se.mitara.android.reseplaneraren.util.PointParser;
import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;
import debug.log.Logger;

@SuppressLint("NewApi")
public class TravelAlternatives extends TimedRefreshActivity implements View.OnClickListener
{
    /**
     * Sent as selDirection in both first-page and paging URLs; defaults to 0.
     */
    private int direction;

    /**
     * Holds the URL-encoded point id from the intent, not the raw value.
     */
    private String toPointId;

    private String fromPointId;

    /**
     * Number of alternatives requested per page (NoOf), default 8.
     */
    private int alternativeCount;

    private String date, time;

    private String transportMode;

    private int transportModeCount;

    /**
     * Requested date as yyyy-MM-dd followed by "T", or null when there is no date extra or it
     * fails to parse; used as the adapter's reference date and by showNoJourneyError.
     */
    String departureDate;

    private int transportModeChecked;

    private int selPriority, selChangeTime, chkWalkToOtherStop, selWalkSpeed;

    private String transportDescription;

    /**
     * At most one task is kept: startLoad and onPause cancel the previous one.
     */
    AsyncTask<Void, Void, JourneyResult> loadTask;

    private TextView fromNameView;

    private TextView toNameView;

    /**
     * Static so listeners and update tasks can reach it; replaced by each onCreate.
     */
    static TravelAlternativesAdapter adapter;

    /**
     * While true, onOptionsItemSelected ignores reload and favorite actions.
     */
    boolean loading;

    /**
     * URL of the page currently being requested; loadAdjacent rebuilds it and reload resets it to
     * firstPageUrl.
     */
    String currentUrl;

    /**
     * Snapshot of the complete first-page URL, including date, time, mode and extra params.
     */
    private String firstPageUrl;

    private HashMap<String, String> extraParams;

    /**
     * Set to true by reload before the new load starts.
     */
    boolean forceReload = false;

    /**
     * Favorite passed in the intent or created from the menu; non-null means buildFavorite returns
     * this object unchanged.
     */
    private AwesomeFavorite favorite;

    /**
     * Ensures the no-journey dialog appears at most once per activity instance.
     */
    private boolean noJourneyShown;

    static SectionListView listView;

    private boolean hasFavorite()
    {
        return favorite != null;
    }

    private void load()
    {

        startLoad(true);

    }

    /**
     * The point ids are parsed in their URL-encoded form and given the names currently shown. Both
     * points and the mode number are computed even when an existing favorite is returned.
     * transportMode is defaulted to "0" in onCreate, so parseInt gets a number unless the intent
     * supplied something non-numeric.
     */
    protected AwesomeFavorite buildFavorite() {
        Point selectedFrom = PointParser.parsePoint(fromPointId);
        selectedFrom.name = fromNameView.getText().toString();
        Point selectedTo = PointParser.parsePoint(toPointId);
        selectedTo.name = toNameView.getText().toString();

        int transportModes = 0;

        if (this.transportMode != null)
            transportModes = Integer.parseInt(transportMode);

        if (hasFavorite())
        {
            return favorite;
        }
        else
        {
            return new AwesomeFavorite(selectedFrom, selectedTo, transportModes,
                    transportModeChecked, transportModeCount,
                    transportDescription, selPriority, selChangeTime,
                    chkWalkToOtherStop, selWalkSpeed);
        }
    }

    protected void showNoJourneyError()
    {

        // The dialog is shown only when the adapter's first section title does not start with the
        // requested date, meaning the results begin on another day.
        if (!adapter.startsWithSectionTitle(departureDate)
                && noJourneyShown == false)
        {

            ErrorDialogs.showMessageDialog(this, getString(R.string.error_title),
                    getString(R.string.no_journey_found_on_date));
            noJourneyShown = true;
        }
    }

    @Override
    public void onClick(View view)
    {

        // The header and footer both route here, and their clicks are told apart by view id.
        switch (view.getId())
        {
            case R.id.later_travels:
                loadAdjacent(true);
                break;
            case R.id.earlier_travels:
                loadAdjacent(false);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.travel_alternatives);

        fromNameView = (TextView) findViewById(R.id.travel_alternatives_from_name);
        toNameView = (TextView) findViewById(R.id.travel_alternatives_to_name);

        listView = (SectionListView) findViewById(R.id.travel_alternatives_listview);

        // An empty view that is never added to the layout: while the adapter has no rows the list
        // hides itself, header and footer included, and nothing visible takes its place.
        View emptyView = new LinearLayout(this);
        listView.setEmptyView(emptyView);

        Intent i = getIntent();

        fromNameView.setText(i.getStringExtra("from_name"));
        toNameView.setText(i.getStringExtra("to_name"));

        LayoutInflater inflater = getLayoutInflater();

        ViewGroup header = (ViewGroup) inflater.inflate(
                R.layout.travel_alternatives_header, listView, false);
        header.setOnClickListener(this);
        // Header and footer are added before setAdapter and passed as not selectable, so item
        // clicks only reach journey rows.
        listView.addHeaderView(header, null, false);

        ViewGroup footer = (ViewGroup) inflater.inflate(
                R.layout.travel_alternatives_footer, listView, false);
        footer.setOnClickListener(this);
        listView.addFooterView(footer, null, false);

        adapter = new TravelAlternativesAdapter(this);

        listView.setAdapter(adapter);
        listView.setHeaderDividersEnabled(true);
        listView.setFooterDividersEnabled(true);
        // Row clicks go to JourneyClickListener2, which receives this activity directly.
        listView.setOnItemClickListener(new JourneyClickListener2(this));

        try
        {
            // Point ids are encoded once here and inserted as they are into every URL, favorite
            // and RouteActivity intent built later.
            fromPointId = URLEncoder.encode(
                    i.getStringExtra("selpointfr"), "UTF-8");
            toPointId = URLEncoder.encode(
                    i.getStringExtra("selpointto"), "UTF-8");
        }
        catch (UnsupportedEncodingException e1)
        {
            e1.printStackTrace();
        }

        direction = i.getIntExtra("selDirection", 0);

        alternativeCount = i.getIntExtra("NoOf", 8);

        date = i.getStringExtra("inpDate");
        time = i.getStringExtra("inpTime");
        transportMode = i.getStringExtra("transportMode");
        // Defaulting to "0" makes the later transportMode null checks always pass, so every URL
        // carries a transportMode parameter.
        if(transportMode == null)
            transportMode = "0";

        transportModeCount = i.getIntExtra("transport_mode_count", 0);
        transportModeChecked = i.getIntExtra("transport_mode_checked", 0);
        selPriority = i.getIntExtra("option_priority", 0);
        selChangeTime = i.getIntExtra("option_change_time", 0);
        chkWalkToOtherStop = i.getIntExtra("option_change_stop", 0);
        selWalkSpeed = i.getIntExtra("option_walking_speed", 0);
        transportDescription = i
                .getStringExtra("transport_mode_description");

        favorite = (AwesomeFavorite) i.getSerializableExtra("favorite");


        // Constant parameters shared by every first-page request; AppSettings.customerQuery is
        // appended with no separator of its own between it and selWalkSpeed.
        currentUrl = AppSettings.baseUrl + "resultspage.asp?" + "NoOf="
                + alternativeCount + "&" + "selDirection=" + direction + "&" +
                "selpointto=" + toPointId + "&" +
                "cmdaction=search&" + "selpointfr=" + fromPointId + "&"
                + "selPriority=" + selPriority + "&" + "selChangeTime="
                + selChangeTime + "&" + "chkWalkToOtherStop="
                + chkWalkToOtherStop + "&" + "selWalkSpeed=" + selWalkSpeed
                + AppSettings.customerQuery + "&lang=" + AppSettings.getLanguageCode()
                + "&" + "alt=2";

        Logger.log(currentUrl);

        if (date != null)
        {
            currentUrl += "&inpDate=" + date;
            try
            {
                Logger.log(date);
                SimpleDateFormat format = TravelPlannerUtils
                        .createDateFormat("yyMMdd");
                SimpleDateFormat apiFormat = TravelPlannerUtils
                        .createDateFormat("yyyy-MM-dd");
                // Converts the two-digit-year yyMMdd text to yyyy-MM-dd; on a parse failure the
                // raw date still goes into the URL but departureDate stays null and no reference
                // date is set.
                String formattedDate = apiFormat.format(format.parse(date));
                departureDate = formattedDate + "T";

                adapter.setReferenceDateTime(departureDate);

            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }

        }
        if (time != null)
        {
            currentUrl += "&inpTime=" + time;
        }
        if (transportMode != null)
        {
            currentUrl += "&transportMode=" + transportMode;
        }

        // Unchecked cast of a serializable map; HashMap iteration order is unspecified, so the
        // order of these parameters in the URL is not fixed.
        extraParams = (HashMap<String, String>) i
                .getSerializableExtra("params");
        if (extraParams != null)
        {

            for (String key : extraParams.keySet())
            {

                currentUrl += "&"
                        + key + "=" + extraParams.get(key);
            }

        }

        // Kept so reload can return to this exact page after paging has replaced currentUrl.
        firstPageUrl = currentUrl;

        Logger.log(firstPageUrl);

        load();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.travel_alternatives, menu);
        super.onCreateOptionsMenu(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        // Menu actions are dropped during a load, but the superclass is still called for every
        // item.
        if (!loading)
        {
            switch (item.getItemId())
            {

                case R.id.menu_reload:
                    reload();
                    break;
                case R.id.menu_favorite:
                    // With no favorite yet, a new one is built, saved to the store and kept in the
                    // field and in the activity's intent, so hasFavorite becomes true and later
                    // buildFavorite calls return this same object.
                    if (!hasFavorite())
                    {
                        FavoriteStore.addFavorite(
                                        getApplicationContext(),
                                        buildFavorite());
                        favorite = buildFavorite();
                        Intent intent = getIntent();
                        intent.putExtra("favorite", favorite);
                        FavoriteStore.addFavorite(
                                getApplicationContext(),
                                buildFavorite());
                    }
                    else
                    {
                        AwesomeFavorite favorite = buildFavorite();
                        // The checked state set by onPrepareOptionsMenu decides the toggle:
                        // checked means stored, so it is removed; unchecked means it is added.
                        if (item.isChecked())
                        {
                            FavoriteStore.removeFavorite(
                                    this, favorite);
                        }
                        else
                        {
                            FavoriteStore.addFavorite(
                                            getApplicationContext(),
                                            buildFavorite());
                        }
                    }
                    // Re-runs onPrepareOptionsMenu so the star icon reflects the new store state.
                    supportInvalidateOptionsMenu();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // cancel(true) may interrupt the background thread; a resumed activity reloads only
        // through the timer in TimedRefreshActivity.
        if (loadTask != null)
            loadTask.cancel(true);
    }

    @Override
    protected void onDestroy()
    {
        // Releases the static fields unless a newer instance has already replaced them.
        if (listView == findViewById(R.id.travel_alternatives_listview))
        {
            listView = null;
            adapter = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem favoriteItem = menu.findItem(R.id.menu_favorite);

        // Looked up by value with a freshly built favorite, so the icon follows the store's
        // contents.
        final boolean isFavorite = FavoriteStore.containsFavorite(
                this, buildFavorite());
        if (isFavorite)
        {
            favoriteItem.setIcon(R.drawable.ic_star);
            favoriteItem.setChecked(true);
        }
        else
        {
            favoriteItem.setIcon(R.drawable.ic_star_outline);
            favoriteItem.setChecked(false);
        }

        // Without a favorite object the star is always shown empty and unchecked, even if the
        // store holds a matching entry, so the next tap takes the add branch.
        if (!hasFavorite())
        {

            favoriteItem.setIcon(R.drawable.ic_star_outline);
            favoriteItem.setChecked(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume()
    {

        // TimedRefreshActivity.onResume reloads when an update is due.
        super.onResume();

    }

    @Override
    public void reload()
    {

        // Paging state is discarded: the reload always fetches the first page with the original
        // parameters.
        currentUrl = firstPageUrl;

        forceReload = true;

        load();
    }

    private void loadAdjacent(boolean forward)
    {


        String theFirst = null, theLast = null;
        try
        {
            // An empty or cleared adapter makes these lookups throw, and the method then returns
            // without loading anything.
            Journey first = adapter.getItem(0);
            // Every "T" is replaced, so a yyyy-MM-ddTHH:mm value becomes yyyy-MM-dd%20HH:mm, and
            // its colons are encoded further down.
            theFirst = first.depDateTime.replace("T", "%20");
            Journey last = adapter.getItem(adapter.getCount() - 1);
            theLast = last.depDateTime.replace("T", "%20");
        }
        catch (Exception e)
        {
            return;
        }

        // Both FirstStart and LastStart are always sent; only cmdaction tells the server which
        // direction to page.
        String dir = forward ? "next" : "previous";
        // The base URL is added after the replacements below, so its scheme, port and path stay
        // as they are.
        currentUrl = "resultspage.asp?" +
                "LastStart=" + theLast + "&" + "FirstStart=" + theFirst + "&"
                + "selDirection=" + direction + "&" + "selpointto="
                + toPointId + "&" + "selpointfr=" + fromPointId + "&" + "NoOf="
                + alternativeCount + "&" + "cmdaction=" + dir + AppSettings.customerQuery +
                "&alt=2";

        if (extraParams != null)
        {

            for (String key : extraParams.keySet())
            {
                currentUrl += "&" + key + "=" + extraParams.get(key);
            }
        }

        // Encode the date-time separators of the departure times
        currentUrl = currentUrl.replace(":", "%3A");
        // Pipes in ids or extra parameters are percent-encoded the same way as the colons.
        currentUrl = currentUrl.replace("|", "%7C");

        currentUrl = AppSettings.baseUrl + currentUrl;

        // Added after the encoding pass, so the mode value is sent unencoded.
        if (transportMode != null)
            currentUrl += "&transportMode=" + transportMode;

        // The flag passed down is false only for earlier pages; first loads, reloads and later
        // pages pass true.
        startLoad(forward);

    }


    /**
     * Cancelling first keeps a single load in flight, and the thread pool executor lets it run
     * without queuing behind other AsyncTasks on the default serial executor.
     */
    private void startLoad(boolean sequential)
    {
        if (loadTask != null)
            loadTask.cancel(true);

        loadTask = new JourneyLoadTask(this, sequential);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Safe to call from the load task's background thread because the list update is posted to the
     * UI thread.
     */
    final void showJourneys(List<Journey> journeys, final boolean refresh, boolean sequential)
    {

        runOnUiThread(new AlternativesUpdateTask(this, refresh, sequential,
                journeys));

    }

    public void openJourney(Journey journey)
    {
        // The instanceof test only rejects null, since the parameter is already a Journey.
        if (journey instanceof Journey)
        {
            Journey data = journey;
            Intent intent = new Intent();
            intent.setClass(this, RouteActivity.class);
            intent.putExtra("journey", data);

            intent.putExtra("from_name", fromNameView.getText());
            intent.putExtra("to_name", toNameView.getText());

            intent.putExtra("categoryIndex", 0);
            // Long price lists are trimmed to the first seven entries plus, when the last price is
            // non-zero, the last three. With 12 prices and a non-zero last one, entries 0 to 6 and
            // 9 to 11 are sent (10 in all); with a zero last price only the first 7 are sent.
            // Lists of 8 or fewer are passed whole.
            if (data.prices.size() > 8)
            {
                ArrayList<PriceInfo> subList = new ArrayList<>(
                        data.prices.subList(0, 7));
                if (data.prices.get(data.prices.size() - 1).getPriceInt() != 0)
                {
                    subList.add(data.prices.get(data.prices.size() - 3));
                    subList.add(data.prices.get(data.prices.size() - 2));
                    subList.add(data.prices.get(data.prices.size() - 1));
                }
                intent.putExtra("priceCategories", subList);
            }
            else
            {
                intent.putExtra("priceCategories", data.prices);
            }

            // The summary uses the first price only, formatted as price, " kr - ", and its type.
            if (!data.prices.isEmpty())
            {
                intent.putExtra("price",
                        data.prices.get(0).getPrice()
                                + " kr - " + data.prices.get(0).priceType);
            }
            intent.putExtra("depDateTime", data.depDateTime);
            intent.putExtra("selpointfr", fromPointId);
            intent.putExtra("selpointto", toPointId);
            if (transportMode != null)
                intent.putExtra("transportMode", transportMode);
            startActivity(intent);
        }
    }


}
