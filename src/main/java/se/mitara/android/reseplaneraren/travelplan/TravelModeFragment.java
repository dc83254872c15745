/*
 * Runs the journey-planner form. The user picks a from point and a to point through a stop search,
 * a favorite or the current position, then sets a time and traffic-mean options. search() packs
 * all of this into an Intent for TravelAlternatives. Each chosen point is written to the "pref"
 * shared preferences and read back when the view is created. Child-activity results come back in
 * onActivityResult, routed by request code. A search that needs the current position stops in
 * requestLocation and runs again from onLocationChanged once a fix arrives.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import se.mitara.android.reseplaneraren.AppSettings;
import se.mitara.android.reseplaneraren.DateTimePickerDialog;
import se.mitara.android.reseplaneraren.ReseplanerarenApplication;
import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.favorite.AwesomeFavorite;
import se.mitara.android.reseplaneraren.favorite.FavoritesActivity;
import se.mitara.android.reseplaneraren.favorite.NewFavoriteFragment;
import se.mitara.android.reseplaneraren.stops.RefinedSearch;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;
import se.mitara.android.reseplaneraren.util.ErrorDialogs;
import se.mitara.android.reseplaneraren.util.PointParser;
import se.mitara.android.reseplaneraren.util.TravelHistory;
import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;

/**
 * Subclasses reuse this form by changing the protected flags and views after onCreateView.
 * isTravelPlanScreen treats this exact class and NewFavoriteFragment differently from every other
 * subclass.
 */
public class TravelModeFragment extends TrafficMeansFragment
		implements View.OnClickListener, DateTimePickerDialog.OnTimeSelectedListener,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
		LocationListener {

	/**
	 * Carried unchanged to TravelAlternatives and TravelOptionsActivity, and refreshed from their
	 * results or from a chosen favorite.
	 */
	protected String transportModeDescription;
	protected EditText fromStopField;
	protected EditText toStopField;
	protected Button timeButton;
	protected TextView timeDescription;
	protected TextView trafficMeansDescription;
	protected Button trafficMeansButton;
	protected Button subscriptionsButton;
	protected Button favoritesButton;
	protected Button optionsButton;
	RadioButton arrivalRadio;
	/**
	 * Checked means selDirection 0 in the search intent; otherwise 1. setupViews seeds it from the
	 * "inDepartureMode" preference.
	 */
	protected RadioButton departureToggle;
	/**
	 * Returned by skipsCars and passed to RefinedSearch as "showglobes".
	 */
	protected boolean showGlobes = false;
	protected boolean showPosition = true;
	protected boolean onlyStops = false;
	/**
	 * Null until picked, loaded from preferences or taken from a favorite; search() does nothing
	 * while either point is null.
	 */
	protected Point fromPoint;
	protected Point toPoint;
	// The same views and values under the names that the subclasses use (see searchAction).
	protected EditText fromField;
	protected EditText toField;
	protected int transportMode;
	// Views that only the subclasses hide; the layout keeps them hidden.
	protected View swapButton, toPositionButton, clearGeolocation, addressLabel, optionsLabel, optionsView;
	// Set by the subclasses: isTravelSearch false makes the search action save a favorite.
	protected boolean isTravelSearch = true;
	protected boolean hideDestination, hideReturn, widgetMode;
	protected boolean triggerDateSet = true, showTripOptions = true, showTimeSelection = true, showOptions = true;
	/**
	 * Null means "just now"; onTimeSelected sets it to null for the "justnu" choice and creates it
	 * on the first real date.
	 */
	protected Calendar calendar;
	protected SharedPreferences preferences;

	/**
	 * The fix used to fill position points; search() and startResult clear it, so each position
	 * search waits for a fresh fix.
	 */
	private Location lastLocation;
	/**
	 * Set only by a favorite result (request code 3), sent with the next search intent, then
	 * cleared.
	 */
	private AwesomeFavorite favorite;
	private LocationRequest locationRequest;
	/**
	 * Shared by the picker round trip and the time label, so the string sent to
	 * DateTimePickerDialog parses back in onTimeSelected.
	 */
	private SimpleDateFormat dateFormat = TravelPlannerUtils.createDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * True when a position was asked for while the client was disconnected; onConnected clears it
	 * and retries.
	 */
	private boolean locationPending;
	private GoogleApiClient apiClient;
	private ProgressDialog progressDialog;

	/**
	 * Option values exchanged with TravelOptionsActivity and favorites; 0 is also the fallback
	 * when an options result lacks an extra.
	 */
	protected int priority = 0;
	protected int changeTime = 0;
	protected int changeStop = 0;
	protected int walkingSpeed = 0;

	@Override
	protected boolean skipsCars() {
		return showGlobes;
	}

	@Override
	public void onSelectorReady() {
		// Republishes the current selection to refresh the label, and re-enables the button that
		// setLoading(true) disabled.
		updateTransportModes(selectionCount, selectionFlag, trafficMeanMask, transportModeDescription);
		trafficMeansButton.setEnabled(true);
	}
	
	/**
	 * Called from onCreateView, so apiClient exists only after the view is built; onStart connects
	 * it and onStop disconnects it.
	 */
	protected synchronized void buildApiClient() {
	       apiClient = new GoogleApiClient.Builder(getActivity())
	               .addConnectionCallbacks(this)
	               .addOnConnectionFailedListener(this)
	               .addApi(LocationServices.API)
	               .build();
		// Built together with the client so that requestLocation always has a request to pass.
		createLocationRequest();
	}
	
	/*
	 * Validates that the from and to points differ, fills in the
	 * current position where needed, stores the non-position points
	 * in the history and initiates the actual journey search
	 */
	public void search() {
		Intent intent = new Intent();
		// A missing point aborts with no message.
		if (fromPoint == null || toPoint == null)
			return;

		// Points are compared by name only, so two distinct points sharing a name are rejected as
		// well.
		if (fromPoint.name.equals(toPoint.name)) {
			ErrorDialogs.showErrorDialogWithCode(getActivity(),
					getString(R.string.observ),
					getString(R.string.error_same_from_to),
					999);
			return;
		}

		// A position point without coordinates needs a fix. With no fix yet, requestLocation
		// starts and this call returns; onLocationChanged stores the fix and calls search() again,
		// and this time the branch fills the point. When both points are position points, this
		// branch fills only the from point.
		if (PointParser.isLocation(fromPoint)
				&& (fromPoint.x == null || fromPoint.x.isEmpty())
				&& (fromPoint.y == null || fromPoint.y.isEmpty())) {
			if (lastLocation == null) {
				requestLocation();
				return;
			}
			// Latitude goes into x and longitude into y, matching the x:y order sent for type 3
			// below.
			fromPoint.x = String.valueOf(lastLocation.getLatitude());
			fromPoint.y = String.valueOf(lastLocation.getLongitude());
		} else if (PointParser.isLocation(toPoint)
				&& (toPoint.x == null || toPoint.x.isEmpty())
				&& (toPoint.y == null || toPoint.y.isEmpty())) {
			if (lastLocation == null) {
				requestLocation();
				return;
			}
			toPoint.x = String.valueOf(lastLocation.getLatitude());
			toPoint.y = String.valueOf(lastLocation.getLongitude());
		}

		// Only named points go into the history; position points are skipped because their
		// coordinates change.
		if (!PointParser.isLocation(toPoint))
			TravelHistory.addToHistory(getActivity().getApplicationContext(), toPoint);
		if (!PointParser.isLocation(fromPoint))
			TravelHistory.addToHistory(getActivity().getApplicationContext(), fromPoint);

		intent.putExtra("from_name", fromPoint.name);
		intent.putExtra("to_name", toPoint.name);

		// Types 0 to 2 are sent by id and type 3 by coordinates; any other type sends no selpoint
		// extra. Example: id "123" with type 1 gives "|123|1", while x "57.7", y "11.9" with type
		// 3 gives "|57.7:11.9|3".
		int type = fromPoint.getPointType();
		if (type < 3 && type >= 0)
			intent.putExtra("selpointfr", "|" + fromPoint.id + "|" + type);
		else if (type == 3)
			intent.putExtra("selpointfr", "|" + fromPoint.x + ":" + fromPoint.y + "|" + type);
		type = toPoint.getPointType();
		if (type < 3 && type >= 0)
			intent.putExtra("selpointto", "|" + toPoint.id + "|" + type);
		else if (type == 3)
			intent.putExtra("selpointto", "|" + toPoint.x + ":" + toPoint.y + "|" + type);

		intent.setClass(getActivity(), TravelAlternatives.class);

		intent.putExtra("selDirection", departureToggle.isChecked() ? 0 : 1);

		// A negative mask is left out, and the mask is sent as a string.
		if (trafficMeanMask > -1)
			intent.putExtra("transportMode", "" + trafficMeanMask);

		intent.putExtra("transport_mode_count", selectionCount);
		intent.putExtra("transport_mode_checked", selectionFlag);
		intent.putExtra("transport_mode_description", transportModeDescription);

		// The favorite and the fix are cleared here, so they apply to this search only.
		intent.putExtra("favorite", favorite);
		favorite = null;
		lastLocation = null;

		intent.putExtra("option_priority", priority);
		intent.putExtra("option_change_stop", changeStop);
		intent.putExtra("option_change_time", changeTime);
		intent.putExtra("option_walking_speed", walkingSpeed);

		//Start the actual search
		startResult(intent);
	}

	/*
	 * Removes the urgent message fragment
	 */
	protected void removeUrgentMessageFragment() {
		// Uses the child fragment manager, and the urgent-message fragment must be present,
		// because its lookup result is passed straight to remove.
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction t = fm.beginTransaction();
		t.remove(fm.findFragmentById(R.id.urgent_message_fragment));
		t.commit();
	}

	/*
	 * Restore from and to stops from the saved preferences
	 */
	public void loadPreferences() {
		// A point is restored only when all five of its keys exist; otherwise the side keeps its
		// current point and field text. SharedPreferences treats a null put as a remove, so a
		// point saved with a null coordinate is never restored.
		if (preferences.contains("fromPointName") && preferences.contains("fromPointId") &&
				preferences.contains("fromPointType") && preferences.contains("fromPointX") &&
				preferences.contains("fromPointY")) {
			fromPoint = new Point();
			fromPoint.name = preferences.getString("fromPointName", "");
			fromPoint.id = preferences.getString("fromPointId", "");
			fromPoint.type = preferences.getString("fromPointType", "");
			fromPoint.x = preferences.getString("fromPointX", "");
			fromPoint.y = preferences.getString("fromPointY", "");

			fromStopField.setText(fromPoint.name);
		}

		if (preferences.contains("toPointName") && preferences.contains("toPointId") &&
				preferences.contains("toPointType") && preferences.contains("toPointX") &&
				preferences.contains("toPointY")) {
			toPoint = new Point();
			toPoint.name = preferences.getString("toPointName", "");
			toPoint.id = preferences.getString("toPointId", "");
			toPoint.type = preferences.getString("toPointType", "");
			toPoint.x = preferences.getString("toPointX", "");
			toPoint.y = preferences.getString("toPointY", "");

			toStopField.setText(toPoint.name);
		}
	}

	public void swapStopPoints() {
		// Swaps both the Point objects and the visible texts, then persists the new order.
		Point temp = fromPoint;
		fromPoint = toPoint;
		toPoint = temp;
		String tempStopName = fromStopField.getText().toString();
		fromStopField.setText(toStopField.getText());
		toStopField.setText(tempStopName);

		saveStopPoints();
	}

	public void saveStopPoints() {
		// Sets up preferences first, so this also works for callers that run before onCreate.
		ensurePreferences();
		SharedPreferences.Editor editor = preferences.edit();

		// A null point writes nothing, so that side keeps whatever keys were stored before.
		if (fromPoint != null) {
			editor.putString("fromPointName", fromPoint.name);
			editor.putString("fromPointId", fromPoint.id);
			editor.putString("fromPointType", fromPoint.type);
			editor.putString("fromPointX", fromPoint.x);
			editor.putString("fromPointY", fromPoint.y);

			// The fields are null before onCreateView, for example when a result arrives early.
			if (fromStopField != null)
				fromStopField.setText(fromPoint.name);
		}

		if (toPoint != null) {
			editor.putString("toPointName", toPoint.name);
			editor.putString("toPointId", toPoint.id);
			editor.putString("toPointType",toPoint.type);
			editor.putString("toPointX", toPoint.x);
			editor.putString("toPointY", toPoint.y);

			if (toStopField != null)
				toStopField.setText(toPoint.name);
		}
		// apply writes in the background; later reads in this process already see the new values.
		editor.apply();
	}

	protected void requestLocation() {
		// If we can access GoogleApi...
		if (apiClient.isConnected()) {
			// When neither fine nor coarse location is granted, both are requested with code 1,
			// and onRequestPermissionsResult calls back here.
			if (ContextCompat.checkSelfPermission(getContext(),
					Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(getContext(),
					Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
			} else {
				//...and location-permissions are given, then go get position!
				LocationServices.FusedLocationApi.requestLocationUpdates(apiClient,
						locationRequest, this);
				if (progressDialog != null)
					progressDialog.dismiss();
				progressDialog = ProgressDialog.show(getActivity(),
						"", getString(R.string.determining_position), true);
			}
		} else {
			locationPending = true;
		}
	}
	
	protected void stopLocationUpdates() {
		// Connected clients stop delivering updates; a client that is not connected is
		// disconnected instead. The progress dialog is closed in both cases.
		if (apiClient.isConnected())
			LocationServices.FusedLocationApi.removeLocationUpdates(
					apiClient, this);
		else
			apiClient.disconnect();
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	protected boolean isTravelPlanScreen() {
		// Exact class match, so subclasses other than NewFavoriteFragment count as other screens.
		return getClass().equals(TravelModeFragment.class) ||
				getClass().equals(NewFavoriteFragment.class);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Cancelled or failed child activities change nothing.
		if (resultCode != Activity.RESULT_OK)
			return;
		
		if (intent.hasExtra("STOP_POINT_FROM")) {
			fromPoint = (Point) intent.getSerializableExtra("STOP_POINT_FROM");
			if (null != fromStopField)
				fromStopField.setText(fromPoint.name);
			saveStopPoints();
		}
		
		if (intent.hasExtra("STOP_POINT_TO")) {
			toPoint = (Point) intent.getSerializableExtra("STOP_POINT_TO");
			if (null != toStopField)
				toStopField.setText(toPoint.name);
			saveStopPoints();
		}

		// The generic STOP_POINT extra goes to the from side for request code 0 and to the to side
		// for any other code. Request codes 3 and 4 are looked at only when this extra is absent.
		if (intent.hasExtra("STOP_POINT")) {
			if (requestCode == 0) {
				fromPoint = (Point) intent.getSerializableExtra("STOP_POINT");
				if (null != fromStopField)
					fromStopField.setText(fromPoint.name);
			} else {
				toPoint = (Point) intent.getSerializableExtra("STOP_POINT");
				if (null != toStopField)
					toStopField.setText(toPoint.name);
			}
			saveStopPoints();

		} else if (requestCode == 3) {
			transportModeDescription = intent.getStringExtra("transport_mode_description");
			favorite = (AwesomeFavorite) intent.getSerializableExtra("favorite");
			fromPoint = favorite.getFromPoint();
			toPoint = favorite.getToPoint();
			trafficMeanMask = favorite.getTrafficSum();
			selectionFlag = favorite.getChecked();
			selectionCount = favorite.getTotal();

			changeStop = favorite.getChangeStop();
			changeTime = favorite.getChangeTime();
			walkingSpeed = favorite.getWalkingSpeed();
			priority = favorite.getPriority();

			if (null != fromStopField)
				fromStopField.setText(fromPoint.name);
			if (null != toStopField)
				toStopField.setText(toPoint.name);

			saveStopPoints();

			selector = null;
			updateTransportModes(selectionCount, selectionFlag, trafficMeanMask, transportModeDescription);
			searchAction();

		} else if (requestCode == 4) {
			trafficMeanMask = intent.getIntExtra("option_traffic_means", 0);
			priority = intent.getIntExtra("option_priority", 0);
			changeTime = intent.getIntExtra("option_change_time", 0);
			changeStop = intent.getIntExtra("option_change_stop", 0);
			walkingSpeed = intent.getIntExtra("option_walking_speed", 0);

			selectionFlag = intent.getIntExtra("option_transport_modes_checked", 0);
			selectionCount = intent.getIntExtra("option_transport_modes_count", 0);

			transportModeDescription = intent.getStringExtra("transport_mode_description");
			updateTransportModes(selectionCount, selectionFlag,
					trafficMeanMask, transportModeDescription);

		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		
		// Request codes are 3 for favorites, 4 for options, and 0 or 1 for the from or to stop
		// search; onActivityResult routes results by these codes.
		switch (v.getId()) {
		case R.id.favorites_button:
			// Opens up the list of favorites
			intent = new Intent(getActivity(), FavoritesActivity.class);
			startActivityForResult(intent, 3);
			break;
			

		case R.id.options:
			intent = new Intent();
			intent.setClass(getActivity(), TravelOptionsActivity.class);
			intent.putExtra("option_traffic_means", trafficMeanMask);

			intent.putExtra("option_priority", priority);
			intent.putExtra("option_change_time", changeTime);
			intent.putExtra("option_change_stop", changeStop);
			intent.putExtra("option_walking_speed", walkingSpeed);

			intent.putExtra("option_transport_modes_checked", selectionFlag);
			intent.putExtra("option_transport_modes_count", selectionCount);
			intent.putExtra("transport_mode_description", transportModeDescription);

			startActivityForResult(intent, 4);
			break;

		case R.id.subscriptions:
			AlertDialog betaDialog = new AlertDialog.Builder(getContext())
					.setTitle(R.string.subscriptions)
					.setMessage(R.string.subscriptions_beta_message)
					.setPositiveButton(R.string.ok, new PushDialogClickListener(this))
					.setNegativeButton(R.string.give_feedback, new FeedbackDialogClickListener(this))
					.create();
			betaDialog.show();
			((TextView)betaDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
			break;

		case R.id.travelplan_stopfieldfrom:
		case R.id.travelplan_stopfieldto:
			intent = new Intent();
			intent.setClass(getActivity(), RefinedSearch.class);
			intent.putExtra("showglobes",showGlobes);
			intent.putExtra("showposition", showPosition);
			intent.putExtra("onlyshowstops", onlyStops);
			// Both field ids share this case; comparing the view decides between code 0 (from) and
			// code 1 (to).
			if (v == fromStopField) {
				startActivityForResult(intent,0);
			} else if (v == toStopField) {
				startActivityForResult(intent,1);
			}
			break;

			// Calendar flow
		case R.id.travelplan_timefield:
			// The picker gets the current choice in dateFormat, or null for "just now".
			String date = calendar != null ? dateFormat.format(calendar.getTime()) : null;
			DateTimePickerDialog.newInstance(date, this).show(getFragmentManager(), null);
			break;
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		// Completes a location request that was put off while the client connected.
		if (locationPending) {
			locationPending = false;
				requestLocation();
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// The next onStart connects again.
		if (apiClient != null)
			apiClient.disconnect();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		if (apiClient != null)
			apiClient.disconnect();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ensurePreferences();

		setHasOptionsMenu(true);
	    // The instance and its fields, such as points, calendar and options, survive configuration
	    // changes; only the views are rebuilt here.
	    setRetainInstance(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.travelplan, menu);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.travelplan, container, false);

		fromStopField = (EditText) view.findViewById(R.id.travelplan_stopfieldfrom);
		toStopField = (EditText) view.findViewById(R.id.travelplan_stopfieldto);
		timeButton = (Button) view.findViewById(R.id.travelplan_timefield);
		timeButton.setOnClickListener(this);
		timeDescription = (TextView) view.findViewById(R.id.travelplan_timefield_description);
		arrivalRadio = (RadioButton) view.findViewById(R.id.travelplan_travel_arrivalsearch_radiobutton);
		departureToggle = (RadioButton) view.findViewById(R.id.travelplan_travel_departuresearch_radiobutton);
		trafficMeansButton = (Button) view.findViewById(R.id.travelplan_traficmenasbutton);
		trafficMeansDescription = (TextView) view.findViewById(R.id.travelplan_traficmeans_description);

		optionsButton = (Button) view.findViewById(R.id.options);
		optionsButton.setOnClickListener(this);
		// The travel-plan screens hide the traffic-means row and keep Options; other subclasses
		// hide the Options button instead.
		if (isTravelPlanScreen())
			view.findViewById(R.id.travelplan_trafficmeans_wrapper).setVisibility(View.GONE);
		else
			optionsButton.setVisibility(View.GONE);
		subscriptionsButton = (Button) view.findViewById(R.id.subscriptions);
		subscriptionsButton.setOnClickListener(this);
		favoritesButton = (Button) view.findViewById(R.id.favorites_button);
		favoritesButton.setOnClickListener(this);

		// Favorites are hidden when favoritesHidden is set.
		if (!AppSettings.favoritesHidden) {
			favoritesButton.setVisibility(View.VISIBLE);
		} else {
			favoritesButton.setVisibility(View.GONE);
		}

		// Subscriptions are shown only when subscriptionsEnabled is set.
		if (!AppSettings.subscriptionsEnabled) {
			subscriptionsButton.setVisibility(View.GONE);
		}

		// Aliases for subclasses; they point at the same views as the fields above.
		fromField = fromStopField;
		toField = toStopField;
		swapButton = view.findViewById(R.id.travelplan_swap_button);
		toPositionButton = view.findViewById(R.id.travelplan_to_position_button);
		clearGeolocation = view.findViewById(R.id.travelplan_clear_geolocation);
		addressLabel = view.findViewById(R.id.travelplan_address_label);
		optionsLabel = view.findViewById(R.id.travelplan_options_label);
		optionsView = optionsButton;

		// Order matters: setupViews and initializeListeners need the views just found,
		// buildApiClient must run before onStart connects, and loadPreferences fills the fields
		// last.
		setupViews();
		initializeListeners();

		buildApiClient();

		loadPreferences();

		return view;
	}

	@Override
	public void onLocationChanged(Location location) {
		// The first fix ends the lookup. It is stored, the pending search runs, then updates stop
		// and the client disconnects, so a later requestLocation is marked pending until onStart
		// connects again.
		progressDialog.cancel();
		if (location != null) {
			lastLocation = location;
			search();
		}
		stopLocationUpdates();
		if (apiClient != null)
			apiClient.disconnect();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_search:
			searchAction();
			break;

		case R.id.menu_retur:
			swapStopPoints();
			break;

		default:
		}
		// The handled items still fall through to the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// No updates are delivered while the screen is paused.
		if (apiClient.isConnected()) {
			stopLocationUpdates();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode == 1) {
			if (grantResults.length > 0) {
				// Rechecks the actual permission state instead of reading grantResults; either
				// fine or coarse is enough.
				if (ContextCompat.checkSelfPermission(getActivity(),
						Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						|| ContextCompat.checkSelfPermission(getActivity(),
								Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					requestLocation();
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		apiClient.connect();
	}

	@Override
	public void onStop() {
		super.onStop();
		apiClient.disconnect();
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Also puts the request code in an extra, so the started activity can read it.
		intent.putExtra("requestCode", requestCode);
		super.startActivityForResult(intent, requestCode);
	}

	protected void startResult(Intent intent) {
		SimpleDateFormat tf = TravelPlannerUtils.createDateFormat("HHmm");
		SimpleDateFormat df = TravelPlannerUtils.createDateFormat("yyMMdd");

		// Both default to the current time. Example: 14:05 formats as "1405" under HHmm, and the
		// date uses yyMMdd.
		intent.putExtra("inpTime", tf.format(TravelPlannerUtils.newStockholmCalendar().getTime()));
		intent.putExtra("inpDate", df.format(TravelPlannerUtils.newStockholmCalendar().getTime()));
		// The label text decides the mode: "just now" sends justnu with the current time, and
		// anything else sends the calendar's time.
		if (getString(R.string.just_now).equals(
				timeDescription.getText().toString())) {
			intent.putExtra("justnu", true);
			startActivity(intent);
			return;
		}

		if (!getString(R.string.just_now).equals(
				timeDescription.getText().toString())) {
			intent.putExtra("inpTime", tf.format(calendar.getTime()));
			intent.putExtra("inpDate", df.format(calendar.getTime()));
		}

		lastLocation = null;
		startActivity(intent);
	}

	@Override
	public void onModesSelected(String[] items, int selected, int notSelected, String description) {
		// The item count is the total, selected is the checked count, and notSelected is stored as
		// trafficMeanMask.
		updateTransportModes(items.length, selected, notSelected, description);
	}

	@Override
	protected void setLoading(boolean isLoading) {
		if (isLoading) {
			trafficMeansDescription.setText(R.string.loading_travel_options);
			// The button stays disabled until loading ends or onSelectorReady runs.
			trafficMeansButton.setEnabled(false);
		} else {
			trafficMeansDescription.setText("");
			trafficMeansButton.setEnabled(true);
		}
	}

	@Override
	protected void hideLoading() {
		setLoading(false);
	}

	public void updateTransportModes(int count, int checked, int unchecked, String description) {
		selectionCount = count;
		selectionFlag = checked;
		trafficMeanMask = unchecked;
		transportModeDescription = description;

		// Zero checked out of zero total clears the label; otherwise d_of_d is filled with checked
		// and total, for example 3 and 5.
		if (selectionFlag == 0 && selectionCount == 0) {
			trafficMeansDescription.setText(null);
		} else {
			String caption = getString(R.string.d_of_d);

			trafficMeansDescription.setText(
					String.format(caption, selectionFlag, selectionCount));
		}
	}

	@Override
	public void onTimeSelected(String date) {
		// "justnu" is the picker's value for "just now", and it clears the calendar.
		if (date.equals("justnu")) {
			timeDescription.setText(R.string.just_now);
			calendar = null;
		} else {
			try {
				// A parse failure keeps the previous time, or the current time if the calendar was
				// just created, and the label is updated anyway.
				if (calendar == null)
					calendar = TravelPlannerUtils.newStockholmCalendar();
				calendar.setTime(dateFormat.parse(date));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			updateTimeLabel();
		}
	}

	/*
	 * Sets the departure/arrival choice from the preferences; subclasses that switch to their own
	 * preferences call it again.
	 */
	protected void setupViews() {
		// Departure is the default when no choice has been stored.
		boolean departureMode = preferences.getBoolean("inDepartureMode", true);
		departureToggle.setChecked(departureMode);
		arrivalRadio.setChecked(!departureMode);
	}

	protected void initializeListeners() {
		arrivalRadio.setOnClickListener(new ArrivalModeClickListener(this));
		departureToggle.setOnClickListener(new DepartureModeClickListener(this));
		trafficMeansButton.setOnClickListener(new TravelModeFragmentClickListener(this));
		toStopField.setOnClickListener(this);
		// The stop fields act as buttons: no long press and no cursor, and a tap opens
		// RefinedSearch.
		toStopField.setLongClickable(false);
		toStopField.setCursorVisible(false);
		fromStopField.setOnClickListener(this);
		fromStopField.setLongClickable(false);
		fromStopField.setCursorVisible(false);
	}

	/*
	 * The search action (menu_search, or a chosen favorite). The subclasses read the traffic means
	 * as transportMode, which is filled here first. A form that is not a travel search
	 * (a new favorite) saves instead.
	 */
	protected void searchAction() {
		// Copied first because subclasses read transportMode in search or saveFavorite.
		transportMode = trafficMeanMask;
		if (isTravelSearch)
			search();
		else
			saveFavorite();
	}

	/* Hooks of the new-favorite form. */
	public void resetForm() {
	}

	public void saveFavorite() {
	}

	private void createLocationRequest() {
		locationRequest = new LocationRequest();
		// 10 s normal and 5 s fastest interval at high accuracy; only the first fix is used,
		// because onLocationChanged stops the updates.
		locationRequest.setInterval(10000);
		locationRequest.setFastestInterval(5000);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	}

	private void ensurePreferences() {
		// Uses the application context, so it works before the fragment is attached.
		if (preferences == null)
			preferences = ReseplanerarenApplication.getAppContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
	}

	private void updateTimeLabel() {
		// The calendar must be non-null here; onTimeSelected calls this only after setting it.
		timeDescription.setText(dateFormat.format(calendar.getTime()));
	}
}
