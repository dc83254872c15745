/*
 * Lets the user pick a point, for example a stop or a location. With fewer than two trimmed
 * characters in the search field it lists recent points from TravelHistory; otherwise SearchLoader
 * runs the query in the background on loader 0, and handleResults replaces the list and hides the
 * header. A point can come from a list tap, from "my position", or from the activities it starts
 * (RefinedSearchStopsList, Stopmap), whose chosen points are copied over. finish() returns
 * whichever of the from, to and single points are set. resultsShown, set only through
 * setHeaderHidden, governs the menu, long-click removal and the map action.
 */
package se.mitara.android.reseplaneraren.stops;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import se.mitara.android.reseplaneraren.AppSettings;
import se.mitara.android.reseplaneraren.LoadingActivity;
import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;
import se.mitara.android.reseplaneraren.travelplan.xml.PointList;
import se.mitara.android.reseplaneraren.util.TravelHistory;
import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;

public class RefinedSearch extends LoadingActivity implements
		LoaderManager.LoaderCallbacks<PointList>, TextWatcher, View.OnTouchListener,
		AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener,
		View.OnClickListener {

	String searchText;
	EditText searchField;
	ListView listView;
	private Point selectedStop;
	private Point fromStop;
	private Point toStop;
	/**
	 * True while search results replace the recent-points list.
	 */
	private boolean resultsShown = false;
	/**
	 * When set, only STOP_AREA results are listed and "my position" opens the stops list instead
	 * of returning a location.
	 */
	private boolean showGlobes;
	private boolean showPosition = true;
	private boolean onlyShowStops = false;
	private ViewGroup headerView;
	protected PointAdapter adapter;

	/**
	 * Static, so it holds no reference to the activity. Its query and flag are fixed when it is
	 * built, and the negated flag becomes queryTravelPlan's second argument.
	 */
	public static class SearchLoader extends AsyncTaskLoader<PointList> {
		String query;
		boolean showStopsOnly;

		public SearchLoader(Context context, String query, boolean showStopsOnly) {
			super(context);
			this.query = query;
			this.showStopsOnly = showStopsOnly;
		}

		public PointList loadInBackground() {
			return TravelPlannerUtils.queryTravelPlan(query, !showStopsOnly);
		}
	}

	public void afterTextChanged(Editable s) {
		// Returns early while the adapter has not been created.
		if (adapter == null)
			return;
		// Cleared before either branch so stale results never stay visible.
		adapter.clear();
		adapter.notifyDataSetInvalidated();
		// The trimmed length is checked here, so input such as "a " or only spaces shows the
		// recent points.
		if (searchField.getText().toString().trim().length() < 2) {
			// We don't have any search terms, show recent points
			getSupportLoaderManager().destroyLoader(0);
			hideLoading();
			setHeaderHidden(false);
			supportInvalidateOptionsMenu();
			refreshAdapter(adapter);
		} else {
			// For example, "ab " trims to "ab", which is long enough to start a search for "ab".
			searchText = searchField.getText().toString().trim();
			if (searchText.length() >= 2) {
				showLoading();
				setHeaderHidden(false);
				supportInvalidateOptionsMenu();
				// The old loader is destroyed and a new one made with the new bundle. forceLoad is
				// needed because SearchLoader does not override onStartLoading, so nothing else
				// would start the load.
				getSupportLoaderManager().destroyLoader(0);
				Bundle bundle = new Bundle();
				bundle.putString("text", searchText);
				bundle.putBoolean("showStopsOnly", onlyShowStops);
				getSupportLoaderManager().restartLoader(0, bundle, this)
						.forceLoad();
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	public Loader<PointList> onCreateLoader(int id, Bundle args) {
		// The bundle is the one built in afterTextChanged; the loader id is not used.
		return new SearchLoader(this, args.getString("text"),
				args.getBoolean("showStopsOnly"));
	}

	@Override
	public void finish() {
		// Every exit, back included, reports RESULT_OK, so callers must check which extras are
		// present.
		Intent result = new Intent();
		if (fromStop != null)
			result.putExtra("STOP_POINT_FROM", fromStop);
		if (toStop != null)
			result.putExtra("STOP_POINT_TO", toStop);
		if (selectedStop != null)
			result.putExtra("STOP_POINT", selectedStop);
		setResult(RESULT_OK, result);
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK from a started activity copies its points and closes this screen; any
		// other result leaves it open.
		if (resultCode == RESULT_OK) {
			if (data.hasExtra("STOP_POINT_FROM"))
				fromStop = (Point) data.getSerializableExtra("STOP_POINT_FROM");
			if (data.hasExtra("STOP_POINT_TO"))
				toStop = (Point) data.getSerializableExtra("STOP_POINT_TO");
			if (data.hasExtra("STOP_POINT"))
				selectedStop = (Point) data.getSerializableExtra("STOP_POINT");
			finish();
		}
	}

	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.my_position) {
			// Without globes, a LOCATION point with id "-1" and empty coordinates is returned at
			// once. With globes, the stops list opens with request code 1.
			if (!showGlobes) {
				selectedStop = new Point();
				selectedStop.name = getString(R.string.my_position);
				selectedStop.id = "-1";
				selectedStop.type = Point.LOCATION;
				selectedStop.x = "";
				selectedStop.y = "";
				finish();
			} else {
				Intent intent = new Intent(RefinedSearch.this,
						RefinedSearchStopsList.class);
				intent.putExtra("showglobes", showGlobes);
				startActivityForResult(intent, 1);
			}
		} else if (id == R.id.favorites) {
			Intent intent = new Intent(RefinedSearch.this,
					RefinedSearchStopsList.class);
			intent.putExtra("showglobes", showGlobes);
			intent.putExtra("onlyshowstops", onlyShowStops);
			startActivityForResult(intent, 2);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stops_detail);

		Intent intent = getIntent();

		showGlobes = intent.getBooleanExtra("showglobes", false);
		showPosition = intent.getBooleanExtra("showposition", false);
		onlyShowStops = intent.getBooleanExtra("onlyshowstops", false);

		// A code of 0 with globes gives the stop title, 1 gives the "to" title, and anything else
		// the "from" title; a "title" extra overrides all of these.
		int code = intent.getIntExtra("requestCode", 0);
		if (code == 0 && showGlobes) {
			setTitle(R.string.main_stop_button_text);
		} else {
			if (code == 1) {
				setTitle(R.string.refined_position_search_title_to);
			} else {
				setTitle(R.string.refined_position_search_title_from);
			}
		}
		if (intent.hasExtra("title")) {
			setTitle(intent.getStringExtra("title"));
		}
		searchField = (EditText) findViewById(R.id.stops_detail_searchfield);
		searchField.setText(intent.getStringExtra("SEARCH_STRING"));
		searchField.setSelection(searchField.getText().length());			
		if(code == 0 && showGlobes)
			searchField.setHint(R.string.travel_alternatives_from_name);
		listView = (ListView) findViewById(R.id.stops_detail_list);

		// Inflate the list header with the my position and favorites entries
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		headerView = (ViewGroup) inflater.inflate(
				R.layout.refined_stop_adapter_header, listView, false);
		TextView title = ((TextView) headerView.findViewById(android.R.id.text1));
		title.setText(R.string.latest_searches);
		TextView textArrow = ((TextView) headerView.findViewById(R.id.text_arrow));
		textArrow.setText(R.string.favorites);
		
		View pos = headerView.findViewById(R.id.my_position);
		pos.setOnClickListener(this);
		if (!showPosition) {
			pos.setVisibility(View.GONE);
		}

		if (!showGlobes) {
			((ImageView) headerView.findViewById(R.id.my_position_arrow))
					.setVisibility(View.GONE);
		}

		headerView.findViewById(R.id.favorites).setOnClickListener(this);
		// Added as not selectable. It still counts in getHeaderViewsCount, which onItemClick
		// subtracts.
		listView.addHeaderView(headerView, null, false);

		searchField.setOnFocusChangeListener(new SearchFocusListener(this));
		// The watcher is added after setText, so the initial SEARCH_STRING does not start a search
		// and the list opens on recent points.
		searchField.addTextChangedListener(this);

		listView.setOnItemClickListener(this);

		adapter = new PointAdapter(RefinedSearch.this, showGlobes);
		listView.setAdapter(adapter);
		refreshAdapter(adapter);

		listView.setOnItemLongClickListener(this);

		listView.setOnTouchListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// With onlyShowStops the menu appears only while results are shown;
		// supportInvalidateOptionsMenu makes this check run again after each change.
		if (!onlyShowStops || resultsShown) {
			getMenuInflater().inflate(R.menu.refined_search, menu);
		}

		if (!AppSettings.mapEnabled) {
			menu.removeItem(R.id.menu_map);
		}

		super.onCreateOptionsMenu(menu);
		return true;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// With one header, tapping list position 3 selects adapter item 2.
		int realPosition = position - listView.getHeaderViewsCount();
		selectedStop = adapter.getItem(realPosition);
		finish();
	}

	public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
			long id) {
		// Only recent points can be removed. RemoveItemListener receives the raw list position,
		// which includes the header.
		if (!resultsShown) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.remove_journey);
			alert.setMessage(R.string.remove_journey_message);
			alert.setPositiveButton(R.string.ok, new RemoveItemListener(this,
					position));
			alert.setNegativeButton(R.string.cancel, null);
			alert.create().show();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_map) {
			// With results, the map gets the current points; otherwise it opens empty for picking.
			// Both use request code 1, so onActivityResult handles the chosen point.
			if (resultsShown) {
				Intent intent = new Intent();
				intent.setClass(RefinedSearch.this, Stopmap.class);
				intent.putExtra("points", adapter.getPoints());
				startActivityForResult(intent, 1);
			} else {
				Intent intent = new Intent();
				intent.setClass(RefinedSearch.this, Stopmap.class);
				intent.putExtra("title_key", getString(R.string.choose_on_map));
				startActivityForResult(intent, 1);
			}
		}

		return super.onOptionsItemSelected(item);
	}

	public void onLoaderReset(Loader<PointList> loader) {
	}

	public boolean onTouch(View v, MotionEvent event) {
		// Touching the list hides the keyboard. Returning false lets scrolling and clicks go on as
		// usual.
		if (v == listView) {
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
		}
		return false;
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Passes the request code as an extra, so the started activity can read it the way
		// onCreate does here.
		intent.putExtra("requestCode", requestCode);
		super.startActivityForResult(intent, requestCode);
	}

	public void refreshAdapter(PointAdapter adapter) {
		adapter.notifyDataSetChanged();
		// Reloads recent points, limited to stops when onlyShowStops is set.
		adapter.setPoints(TravelHistory.getRecentPoints(
				RefinedSearch.this.getApplicationContext(), onlyShowStops));
	}

	/**
	 * A null result means the query failed and the recent points come back. An empty result also
	 * brings back the recent points and the header. A non-empty result hides the header.
	 */
	protected synchronized void handleResults(PointList result) {
		if (result != null) {
			if (result.getPoints().isEmpty()) {
				// No results
				adapter.clear();
			}
			ArrayList<Point> points = new ArrayList<Point>();

			// For example, 3 stop areas and 2 addresses with showGlobes set leave 3 points in the
			// adapter.
			if (showGlobes) {
				for (Point p : result.getPoints()) {
					if (p.getType().equals(Point.STOP_AREA)) {
						points.add(p);
					}
				}
			} else {
				points.addAll(result.getPoints());
			}
			adapter.setPoints(points);
			adapter.notifyDataSetChanged();
			if (result.getPoints().isEmpty()) {
				setHeaderHidden(false);
				refreshAdapter(adapter);
			} else {
				setHeaderHidden(true);
			}
		} else {
			// Failed query
			setHeaderHidden(false);
			refreshAdapter(adapter);
		}
		supportInvalidateOptionsMenu();
		hideLoading();
	}

	protected void setHeaderHidden(boolean hide) {
		int visibility = hide ? View.GONE : View.VISIBLE;
		for (int i = 0; i < headerView.getChildCount(); i++) {
			View child = headerView.getChildAt(i);
			// When showPosition is false, the my_position entry stays hidden even while the header
			// is revealed.
			if (showPosition || child.getId() != R.id.my_position)
				child.setVisibility(visibility);
			else
				child.setVisibility(View.GONE);
		}
		// resultsShown always mirrors whether the header is hidden.
		resultsShown = hide;
	}

	public void onLoadFinished(Loader<PointList> loader, PointList result) {
		handleResults(result);
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
