/*
 * Shows departures or arrivals for one stop, reloading every 30 seconds while resumed and
 * filtering rows by line. onCreate builds a sectioned list with a pinned header and a footer
 * button wired to LaterJourneyClickListener. It then hands the launching intent to loadStopData,
 * which runs StopsFetchTask. reload and onLinesSelected change that intent's extras, so each later
 * fetch repeats the same query with current settings. LineFilterDialog gets the distinct short
 * line names and their checked state, and onLinesSelected stores the choice and refills the
 * adapter through filterLines.
 */
package se.mitara.android.reseplaneraren.stops;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;

import oak.widget.SectionListView;

import se.mitara.android.reseplaneraren.AppSettings;
import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.stops.xml.DepartureArrivalResult;
import se.mitara.android.reseplaneraren.travelplan.RouteLinkDetailsActivity;
import se.mitara.android.reseplaneraren.travelplan.TimedRefreshActivity;
import se.mitara.android.reseplaneraren.travelplan.xml.Line;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;
import se.mitara.android.reseplaneraren.util.ErrorDialogs;
import se.mitara.android.reseplaneraren.util.NaturalOrderComparator;
import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;

public class StopsResult extends TimedRefreshActivity implements LineFilterDialog.LineFilterListener {

    /**
     * One flag per name from getLineNames, in that sorted order. It stays null until
     * onLinesSelected first runs and is passed to the filter dialog as its checked state.
     */
    private boolean[] selectedLines;
    /**
     * Used as the adapter's reference date in filterLines and in showNoJourneyError's
     * section-prefix check.
     */
    String selectedPoint;
    ArrayList<Line> lines;
	String stopName, stopX, stopY;
	String stopAreaId;
	int direction;
	int pageIndex;
    private Timer refreshTimer;
    /**
     * The first onLinesSelected call ignores the names it receives and selects every line.
     */
    private boolean firstLoad = true;
	String stationName;
	String fromStation;
	int stopAreaIndex;
	SectionListView resultList;
    StopsResultAdapter lineAdapter;
	private AsyncTask<Intent, Void, DepartureArrivalResult> lookupTask;
	private boolean noJourneyShown;
    private boolean justNow = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// Stored in a static field, so the width is shared with any other code reading
		// TravelPlannerUtils.screenWidth.
		TravelPlannerUtils.screenWidth = displaymetrics.widthPixels;
		
		setContentView(R.layout.stops_result);
        
        resultList = (SectionListView) findViewById(R.id.stops_result_list);
		resultList.setEmptyView(new LinearLayout(this));
        TextView stopNameLabel = (TextView) findViewById(R.id.stops_result_stop_name);
        TextView stopLabel = (TextView) findViewById(R.id.stops_result_stop_label);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View loadLaterButton = inflater.inflate(R.layout.travel_alternatives_footer, resultList, false);
		resultList.addFooterView(loadLaterButton);
		LayoutInflater sectionInflater = LayoutInflater.from(this);
		View head = sectionInflater.inflate(R.layout.list_section_item, resultList, false);
		resultList.setPinnedHeaderView(head);
        lineAdapter = new StopsResultAdapter(this);
		resultList.setAdapter(lineAdapter);
		resultList.setOnItemClickListener(new LineItemClickListener(this));
		loadLaterButton.setOnClickListener(new LaterJourneyClickListener(this));

        Intent intent = getIntent();
		
        direction = intent.getIntExtra("selDirection", 0);
		
        // 0 means departures; any other value shows the arrivals label and title.
        if (direction == 0) {
			stopLabel.setText(getString(R.string.stops_result_stop_label_string) + " " + intent.getStringExtra("station"));
			setTitle(R.string.stops_result_title_string);
        } else {
			stopLabel.setText(getString(R.string.arrival_to) + intent.getStringExtra("station"));
			setTitle(R.string.arrivals);
		}

        // When set, each reload stamps the request with the current Stockholm time and date.
        justNow = intent.getBooleanExtra("justnu", false);

        loadStopData(lineAdapter, intent);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.stopdetails, menu);
		
        if (!AppSettings.mapEnabled) {
			menu.removeItem(R.id.menu_map);
		}

		super.onCreateOptionsMenu(menu);
		return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu actions run only when stopName, stopX or stopY is set; otherwise every item goes
		// straight to the superclass.
		if (stopName != null || stopX != null || stopY != null) {
			switch (item.getItemId()) {
			case R.id.menu_reload:
				reload();
				break;
			case R.id.menu_map:
				openStopMap();
				break;
			case R.id.menu_lines:
				LineFilterDialog dialog = LineFilterDialog.create(this, getLineNames(),
						selectedLines);
				dialog.setListener(this);
				dialog.show(getSupportFragmentManager(), "FilterDialog");
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

    @Override
    public void onPause() {
        // A cancelled Timer can't schedule again, so onResume creates a fresh one each time.
        refreshTimer.cancel();
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        refreshTimer = new Timer();
        // The first refresh comes 30 seconds after resuming, then one every 30 seconds.
        refreshTimer.schedule(new RefreshTimerTask(this), 30000, 30000);
    }

/**
 * Builds a single STOP_AREA point from the stop's name and coordinates; Stopmap's
 * isPickingLocation returns false for a list like this. No result is expected back.
 */
public void openStopMap() {
		Point point = new Point();
		point.name = stopName;
		point.type = Point.STOP_AREA;
		point.x = stopX;
		point.y = stopY;
        Intent intent = new Intent(this, Stopmap.class);
		ArrayList<Point> points = new ArrayList<>();
		points.add(point);
		intent.putExtra("points", points);
        startActivity(intent);
    }

	protected void showNoJourneyError() {
		// Shown at most once per activity instance, guarded by noJourneyShown. Without a requested
		// date (no inpDate) there is nothing to compare.
		if (selectedPoint != null && !lineAdapter.startsWithSectionPrefix(selectedPoint)
				&& !noJourneyShown) {
			ErrorDialogs.showMessageDialog(this, getString(R.string.error_title),
					getString(R.string.no_journey_found_on_date));
			noJourneyShown = true;
		}
    }

    @Override
    public void reload() {
        // For example, at 14:05 Stockholm time inpTime becomes "1405", and inpDate becomes the
        // current date as yyMMdd.
        if (justNow) {
            SimpleDateFormat formatter = TravelPlannerUtils.createDateFormat("HHmm");

            SimpleDateFormat formatter2 = TravelPlannerUtils.createDateFormat("yyMMdd");

            getIntent().putExtra("inpTime",
                    formatter.format(TravelPlannerUtils.newStockholmCalendar().getTime()));
            getIntent().putExtra("inpDate",
                    formatter2.format(TravelPlannerUtils.newStockholmCalendar().getTime()));
        }
        // The cleared adapter is refilled by the new fetch, which uses the updated intent.
        getIntent().removeExtra("inpLast");
        lineAdapter.clear();
        lineAdapter.notifyDataSetChanged();
        loadStopData(lineAdapter, getIntent());
    }

    protected String[] getLineNames() {
        return getLineNameArray(lines);
    }
    
    /**
     * Collapses train services to one filter name each, using case-insensitive substring tests in
     * order. "pågatåg express" is tested before "pågatåg" because the shorter text also matches
     * express descriptions; "Pågatåg Express 1080" becomes "Pågatåg Express". Other descriptions
     * are returned unchanged.
     */
    private String shortLineName(Line line) {
		String desc = line.getLineDescription();
		if (desc.toLowerCase().contains("pågatåg express"))
			desc = "Pågatåg Express";
		else if (desc.toLowerCase().contains("pågatåg"))
			desc = "Pågatåg";
		else if (desc.toLowerCase().contains("öresundståg"))
			desc = "Öresundståg";
		else if (desc.toLowerCase().contains("tågbuss"))
			desc = "Tågbuss";
		else if (desc.toLowerCase().contains("krösatåg"))
			desc = "Krösatåg";
		return desc;
	}
    
    /**
     * Keeps each short name once, in first-seen order, then sorts with NaturalOrderComparator so
     * getLineNames and selectedLines share one order.
     */
    protected ArrayList<String> distinctLineNames(ArrayList<Line> lines) {
        ArrayList<String> distinct = new ArrayList<>();
		for (int i = 0; i < lines.size(); i++) {
			String lineDesc = shortLineName(lines.get(i));
            if (!distinct.contains(lineDesc)) {
                distinct.add(lineDesc);
            }
        }

		Collections.sort(distinct, new NaturalOrderComparator());

        return distinct;
    }
	
	public void loadStopData(StopsResultAdapter adapter, Intent intent) {
        // Cancels any running lookup, so only the new fetch fills the adapter. The refresh timer
        // keeps running; onPause stops it.
        if (lookupTask != null)
            lookupTask.cancel(true);

		lookupTask = new StopsFetchTask(this, adapter);
		lookupTask.execute(intent);
    }

    protected String[] getLineNameArray(ArrayList<Line> lines) {
        ArrayList<String> distinctList = distinctLineNames(lines);

        return distinctList.toArray(new String[distinctList.size()]);
    }

	/**
	 * Synchronized on the activity like filterLines, so one filter pass can't interleave with
	 * another. For example, names [2, 5, Pågatåg] with the choice [5] give selectedLines [false,
	 * true, false].
	 */
	@Override
	public synchronized void onLinesSelected(ArrayList<String> lines) {
		if (firstLoad || lines == null || lines.isEmpty())
			lines = distinctLineNames(this.lines);
		// Saved in the activity's intent, which reload passes to the next fetch.
		getIntent().putStringArrayListExtra("filterLines", lines);
        String[] arr = getLineNames();
        selectedLines = new boolean[arr.length];

        for (int i = 0; i < selectedLines.length; i++) {
            selectedLines[i] = false;
        }

        firstLoad = false;

		for (String line : lines) {
            for (int i = 0; i < arr.length; i++) {
				// This is an exact match, the same rule filterLines uses.
				if (arr[i].equals(line)) selectedLines[i] = true;
            }
        }

        filterLines(lines);
		showNoJourneyError();
    }

    /**
     * With no names, the loop appends all lines to the current adapter on its first pass and
     * stops. Otherwise it collects lines whose short name is listed. When nothing matches, the
     * adapter keeps its rows.
     */
    private synchronized void filterLines(ArrayList<String> lineNames) {
		ArrayList<Line> shownLines = new ArrayList<>();
		for (Line line : this.lines) {
			if (lineNames == null || lineNames.size() == 0) {
                lineAdapter.addLines(this.lines);
                break;
            } else if (lineNames.contains(shortLineName(line))) {
                shownLines.add(line);
            }
        }

        if (!shownLines.isEmpty()) {
            // With fewer than 6 matches a fresh adapter replaces the current one; otherwise the
            // existing adapter is emptied and refilled.
            if (shownLines.size() < 6) {
                lineAdapter = new StopsResultAdapter(this);
                resultList.setAdapter(lineAdapter);
            }

            lineAdapter.clear();
            lineAdapter.addLines(shownLines);
        }

		// Runs on whichever adapter is now current, including a freshly created one.
		lineAdapter.setReferenceDate(selectedPoint);
		lineAdapter.notifyDataSetInvalidated();
    }

	/**
	 * Lines without details open nothing.
	 */
	public void openLineDetails(Line line) {
		if (line.hasDetails()) {
			Intent intent = new Intent(this, RouteLinkDetailsActivity.class);
			intent.putExtra("route_link_key", line.routeLinkKey);
			intent.putExtra("title", line.getLineDescription());
			startActivity(intent);
		}
	}
}
