/*
 * Lets the user pick a point from a list and returns it to the calling activity. With requestCode
 * 1 it lists stops near the device, with 2 it lists saved favorite points, and any other value
 * leaves the list empty. For nearby stops, onCreate builds a fused-location client. The request
 * waits in pendingLocationRequest until onConnected, and again across pause and resume. The first
 * fix starts NearestStopsTask and ends updates. A tapped row, or a point chosen in Stopmap, is
 * kept in selectedPoint, and finish returns it as STOP_POINT; other RESULT_OK map results are
 * handed back unchanged.
 */
package se.mitara.android.reseplaneraren.stops;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

import se.mitara.android.reseplaneraren.EmptyView;
import se.mitara.android.reseplaneraren.LoadingActivity;
import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.favorite.AwesomeFavorite;
import se.mitara.android.reseplaneraren.favorite.FavoriteStore;
import se.mitara.android.reseplaneraren.stops.xml.NearestStopArea;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;

public class RefinedSearchStopsList extends LoadingActivity implements
        AdapterView.OnItemClickListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    StopAdapter adapter;
    Location lastLocation;
    private LocationRequest locationRequest;
    private GoogleApiClient apiClient;
    private ListView listView;
    /**
     * Read from the requestCode extra; 1 also makes openMap send nearby=true, and 2 fills the list
     * from favorites.
     */
    private int requestMode;
    /**
     * Handed to the adapter in onCreate before the mode switch overwrites it. So with requestCode
     * 2 and showglobes=true, rows still show globes while the map menu is hidden; the menu and
     * openMap use the later value.
     */
    private boolean showGlobes;
    /**
     * When true, favorites are added only if getPointType() returns 0, and the empty text names
     * stops instead of places.
     */
    private boolean onlyShowStops;
	private EmptyView emptyView;
    private Point selectedPoint;
    /**
     * Set when updates are wanted but the client isn't connected, or when onPause stops active
     * updates; onConnected and onResume clear it and ask again.
     */
    private boolean pendingLocationRequest;
    /**
     * True only between a successful requestLocationUpdates and stopLocationUpdates; onPause uses
     * it to decide whether updates must resume later.
     */
    private boolean updatesRequested;

    public class StopAdapter extends BaseAdapter {
        ArrayList<Point> points = new ArrayList<>();
        Context context;
        boolean showGlobeButtons;
        private LayoutInflater inflater;

        public StopAdapter(Context c, boolean showGlobeButtons) {
            this.context = c;
            this.showGlobeButtons = showGlobeButtons;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public ArrayList<Point> getPoints() {
            return points;
        }

		/**
		 * Opens Stopmap with a one-point list through the outer activity's startActivityForResult,
		 * so its answer reaches RefinedSearchStopsList.onActivityResult.
		 */
		protected void openStopOnMap(Point point) {
            Intent intent = new Intent(RefinedSearchStopsList.this, Stopmap.class);
			ArrayList<Point> points = new ArrayList<>();
			points.add(point);
            intent.putExtra("points", points);
            startActivityForResult(intent, 0);
        }

        @Override
        public int getCount() {
            return points.size();
        }

        @Override
        public Point getItem(int position) {
            return points.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, which is why onItemClick works from the position and ignores
            // id.
            return 0;
        }

        @Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
                view = inflater.inflate(R.layout.refined_stop_adapter_grouprow, parent, false);
			}

			Point point = getItem(position);

			TextView t = (TextView) view.findViewById(R.id.kalle);
			TextView subtitle = (TextView) view.findViewById(R.id.subtitle);

			// Nearest-stop rows add a distance line; for example, distance 250 shows as "250 m".
			if (point instanceof NearestStopArea) {
				t.setText(point.name);
				subtitle.setText(((NearestStopArea) point).distance + " m");
				subtitle.setVisibility(View.VISIBLE);
			} else {
				t.setText(point.name);
			}

			ImageView globeView = (ImageView) view.findViewById(R.id.glob);
			// The tag carries the row's point to PointSelectListener, whose click callback
			// receives only the tapped view.
			globeView.setTag(point);
			globeView.setOnClickListener(new PointSelectListener(this));

			if (!showGlobeButtons)
				globeView.setVisibility(View.GONE);

			return view;
		}

		public void addPoint(Point point) {
            points.add(point);
            notifyDataSetChanged();
        }
    }
    
    /**
     * Adds each favorite's from point and then its to point, skipping any already in the list as
     * judged by contains. For example, favorites A→B and B→C yield A, B, C. With onlyShowStops,
     * points whose getPointType() is not 0 are left out.
     */
    private void addFavoritePoints() {
        for (AwesomeFavorite fav : FavoriteStore.loadFavorites()) {
            if (!adapter.getPoints().contains(fav.getFromPoint())) {
                if (onlyShowStops) {
                    if (fav.getFromPoint().getPointType() == 0) {
                        adapter.addPoint(fav.getFromPoint());
                    }
                } else {
                    adapter.addPoint(fav.getFromPoint());
                }
            }
            if (!adapter.getPoints().contains(fav.getToPoint())) {
                if (onlyShowStops) {
                    if (fav.getToPoint().getPointType() == 0) {
                        adapter.addPoint(fav.getToPoint());
                    }
                } else {
                    adapter.addPoint(fav.getToPoint());
                }
            }
        }
    }

    /**
     * Sends every listed point to Stopmap; its result comes back through onActivityResult like a
     * row choice.
     */
    public void openMap() {
        Intent intent = new Intent();
        intent.setClass(this, Stopmap.class);
        intent.putExtra("points", adapter.getPoints());
        // The nearby list's map finds the stops around the device itself.
        intent.putExtra("nearby", requestMode == 1);
        startActivityForResult(intent, 0);
    }

	/**
	 * Must run before onStart, whose connect call, like the other lifecycle methods, uses
	 * apiClient without a null check; onCreate calls it before anything else touches the client.
	 */
	protected synchronized void ensureLoadingView() {
		apiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
		createLocationRequest();
	}


	private void createLocationRequest() {
		// Only one fix is ever used, because onLocationChanged stops updates after the first one.
		locationRequest = new LocationRequest();
		// Set the interval for active location updates to 10 seconds
		locationRequest.setInterval(10000);
		// Set the fastest update interval to 5 seconds
		locationRequest.setFastestInterval(5000);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	}

	public void loadNearbyStops() {
        new NearestStopsTask(this).execute();
    }

	/**
	 * With a connected client, updates start only if fine or coarse location permission is
	 * granted. With neither, fine permission is requested under code 1, and
	 * onRequestPermissionsResult calls back here after a grant. With no connection yet, the
	 * request is parked in pendingLocationRequest for onConnected.
	 */
	protected void requestLocationUpdates() {
		if (apiClient.isConnected()) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                        1);
                return;
            }
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            updatesRequested = true;
		} else {
			pendingLocationRequest = true;
		}
	}

    /**
     * Always reports RESULT_OK, also when leaving without a choice; callers tell the two apart by
     * whether STOP_POINT is present.
     */
    @Override
    public void finish() {
        Intent result = new Intent();
        if (selectedPoint != null)
            result.putExtra("STOP_POINT", selectedPoint);

        setResult(RESULT_OK, result);

        super.finish();
    }

	protected void stopLocationUpdates() {
		if (apiClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
			updatesRequested = false;
		} else {
			apiClient.disconnect();
		}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data.hasExtra("STOP_POINT")) {
            selectedPoint = (Point) data.getSerializableExtra("STOP_POINT");
            finish();
        } else if (resultCode == RESULT_OK) {
            // The map returns STOP_POINT_FROM/STOP_POINT_TO; they are passed on as they are.
            setResult(RESULT_OK, data);
            super.finish();
        }
    }

	@Override
	public void onConnected(Bundle connectionHint) {
		if (pendingLocationRequest) {
			pendingLocationRequest = false;
			requestLocationUpdates();
		}
	}

	/**
	 * Dropping the client on failure or suspension keeps pendingLocationRequest, so the next
	 * onStart connect retries through onConnected.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		if (apiClient != null)
			apiClient.disconnect();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		if (apiClient != null)
			apiClient.disconnect();
	}

	/**
	 * For requestCode 1, requestLocationUpdates runs here before onStart has connected the client,
	 * so it only sets pendingLocationRequest and the real request follows in onConnected.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stops_list);
		emptyView = (EmptyView) findViewById(android.R.id.empty);
        listView = (ListView) findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
		listView.setEmptyView(emptyView);
        Intent intent = getIntent();
        showGlobes = intent.getBooleanExtra("showglobes", false);
        onlyShowStops = intent.getBooleanExtra("onlyshowstops", false);
		requestMode = intent.getIntExtra("requestCode", 0);
		adapter = new StopAdapter(this, showGlobes);
		listView.setAdapter(adapter);

		ensureLoadingView();

        switch (requestMode) {
            case 1:
                setTitle(R.string.my_position);
                emptyView.setText(R.string.unable_to_find_nearby_stops);
                showLoading();
				requestLocationUpdates();
                showGlobes = true;
                break;
            case 2:
                setTitle(R.string.favorites);
				if (onlyShowStops) {
					emptyView.setText(R.string.no_saved_stops);
				} else {
					emptyView.setText(R.string.no_saved_places);
				}
				addFavoritePoints();
                showGlobes = false;
                break;
            default:
                break;
        }
    }

    /**
     * onResume invalidates the menu, so this runs again and the map item follows the showGlobes
     * value set by the mode switch.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (showGlobes)
            getMenuInflater().inflate(R.menu.refined_search, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Both branches store the tapped point and finish, so any row, nearby stop or favorite, is
     * returned as STOP_POINT.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        Point point = adapter.getItem(position);

        if (point instanceof NearestStopArea) {
            selectedPoint = point;
            finish();
        } else if (point instanceof Point) {
            selectedPoint = point;
            finish();
        }
    }

	/**
	 * Handles the first fix only: it stores the fix, starts the nearby-stop lookup, then stops
	 * updates and disconnects. A null location just ends updates.
	 */
	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			lastLocation = location;
			loadNearbyStops();
		}
		stopLocationUpdates();
		if (apiClient != null)
			apiClient.disconnect();
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_map:
            // The map opens only for a non-empty list in a mode that enabled globes; otherwise the
            // tap falls through to the superclass.
            if (adapter != null && adapter.getPoints() != null && !adapter.isEmpty() && showGlobes)
                openMap();
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Active updates are stopped while paused and recorded as pending, so onResume, or onConnected
     * after a reconnect, asks for them again.
     */
    @Override
    public void onPause() {
        super.onPause();
		if (apiClient.isConnected()) {
            if (updatesRequested)
                pendingLocationRequest = true;
            stopLocationUpdates();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        supportInvalidateOptionsMenu();
        // If the client is still unconnected, the flag stays set and onConnected makes the request
        // instead.
        if (pendingLocationRequest && apiClient.isConnected()) {
            pendingLocationRequest = false;
            requestLocationUpdates();
        }
    }

	/**
	 * The client is connected only while the activity is started; onStop disconnects it.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		apiClient.connect();
	}

	@Override
	protected void onStop() {
		super.onStop();
		apiClient.disconnect();
	}

	/**
	 * Code 1 matches the request made in requestLocationUpdates. After a grant of the first entry,
	 * either location permission must be held before retrying; a denial does nothing further.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
							return;
						}
					}
					requestLocationUpdates();
				}
				break;
		}
	}

}
