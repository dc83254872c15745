package se.mitara.android.reseplaneraren.travelplan;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import debug.log.Logger;
import se.mitara.android.reseplaneraren.AppSettings;
import se.mitara.android.reseplaneraren.LoadingActivity;
import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.travelplan.xml.RealTimeInfo;

/**
 * Shows every stop of one route link, read from the "route_link_key" and "title" extras. Loader id
 * 0 is the only loader and carries the key in its args.
 */
public class RouteLinkDetailsActivity extends LoadingActivity implements
		LoaderManager.LoaderCallbacks<se.mitara.android.reseplaneraren.travelplan.xml.LineResult> {

	private String routeKey;
	private ListView stopList;
	private RouteDetailAdapter adapter;
	private String lineTitle;
	private TextView lineView;
	private TextView dateView;

	@Override
	public void onLoadFinished(Loader<se.mitara.android.reseplaneraren.travelplan.xml.LineResult> loader,
			se.mitara.android.reseplaneraren.travelplan.xml.LineResult result) {
		if (result != null) {
			// The code must parse as an integer. A positive code is a server error shown with its
			// message; zero or below counts as success.
			if (Integer.parseInt(result.code) > 0) {
				se.mitara.android.reseplaneraren.util.ErrorDialogs.showErrorMessage(this, result.message, Integer.parseInt(result.code));

			} else if (result.legs != null && result.legs.size() > 0) {
				// Show the line title and the date of the first stop
				lineView.setText(getString(R.string.route_detail_line,
						lineTitle));
				// The date shown is taken from the id of the first stop only.
				dateView.setText(getString(
						R.string.route_detail_date,
						se.mitara.android.reseplaneraren.util.TravelPlannerUtils.getDatePart(result.legs.get(0).timeStamp)));

				adapter = new RouteDetailAdapter(RouteLinkDetailsActivity.this, result.legs);
				stopList.setAdapter(adapter);

				// Scrolls to the last stop whose deviation affect is PASSED_ID, or to the top if there
				// is none.
				stopList.setSelection(adapter.findSelectedPosition());
			}
		} else {
			se.mitara.android.reseplaneraren.util.ErrorDialogs.showDefaultError(this);
		}
		// Runs on every outcome, so the loading view is also hidden after errors and after an
		// empty stop list.
		hideLoading();

	}

	public void ensureLoadingView() {
		showLoading();
		// initLoader reuses an existing loader with id 0 and ignores new args. Destroying it first
		// makes a reload fetch again with the current key. forceLoad is needed because
		// AsyncTaskLoader does not start loading on its own.
		getSupportLoaderManager().destroyLoader(0);

		Bundle args = new Bundle();
		args.putString("route_link_key", routeKey);
		getSupportLoaderManager().initLoader(0, args, this).forceLoad();
	}

	/**
	 * Sets the layout, reads the route link key and the title from the extras
	 * and starts loading the stops.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.routelink_details);

		// These ids come from library R classes, so the routelink_details layout must declare the
		// same ids or the lookups return null.
		stopList = (ListView) findViewById(android.support.v7.preference.R.id.list);
		lineView = (TextView) findViewById(R.id.line);
		dateView = (TextView) findViewById(com.google.android.gms.R.id.date);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Without extras, both values stay null. String concatenation then puts the text
			// "null" into the request as the key.
			routeKey = extras.getString("route_link_key");
			lineTitle = extras.getString("title");
		}

		ensureLoadingView();
	}

	@Override
	public Loader<se.mitara.android.reseplaneraren.travelplan.xml.LineResult> onCreateLoader(int id, Bundle args) {
		// args always come from ensureLoadingView, so the key is present whenever this loader is
		// created.
		return new RouteLinkLoader(RouteLinkDetailsActivity.this, args.getString("route_link_key"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.route_detail, menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Reload restarts the load, and the base handler still runs for every item.
		if (item.getItemId() == R.id.menu_reload) {
			ensureLoadingView();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onLoaderReset(Loader<se.mitara.android.reseplaneraren.travelplan.xml.LineResult> loader) {

	}

	/**
	 * Adapter to connect {@link se.mitara.android.reseplaneraren.travelplan.xml.TravelLeg} items to a
	 * {@link ListView}.
	 */
	public class RouteDetailAdapter extends BaseAdapter {

		// List of stops
		private ArrayList<se.mitara.android.reseplaneraren.travelplan.xml.TravelLeg> items;

		// Used to inflate the view for each item
		private LayoutInflater inflater;
		/**
		 * Kept for the "on time" string.
		 */
		private Context context;

		/**
		 * Create a new adapter
		 * 
		 * @param context
		 *            The context in which this adapter is used
		 * @param items
		 *            The stops to show
		 */
		public RouteDetailAdapter(
				Context context,
				ArrayList<se.mitara.android.reseplaneraren.travelplan.xml.TravelLeg> items) {
			this.items = items;
			inflater = LayoutInflater.from(context);
			this.context = context;
		}

		/**
		 * Finds the position of the last stop whose first real-time info has
		 * a departure deviation affect of PASSED_ID.
		 * 
		 * @return that position, or 0 if there is none
		 */
		int findSelectedPosition() {
			// Later matches overwrite earlier ones, so the last match wins. An empty list or no
			// match gives 0.
			int posToSelect = 0;
			for (int i = 0; i < items.size(); i++) {
				se.mitara.android.reseplaneraren.travelplan.xml.TravelLeg leaf = getItem(i);
				if (leaf.hasRealTimeInfo()
						&& (leaf.realTime.realTimeInfoList.get(0)).depDeviationAffect == RealTimeInfo.PASSED_ID) {
					posToSelect = i;
				}
			}
			return posToSelect;
		}

		// Return the number of stops this adapter provides
		@Override
		public int getCount() {
			return items.size();
		}

		// Note: Uses ViewHolder pattern
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are recycled. Every field set below must be set on each call, or a reused row
			// keeps the previous stop's state.
			final View vi;
			RowViewHolder holder;

			// Should we create a new view or recycle one?
			if (convertView == null) {
				holder = new RowViewHolder();

				// Inflate the view, without attaching it to the ListView
				vi = inflater.inflate(R.layout.route_detail_row, null);
				holder.stopView = (TextView) vi.findViewById(R.id.stop);
				holder.timeView = (TextView) vi.findViewById(R.id.time);
				holder.infoView = (TextView) vi.findViewById(R.id.info);
				holder.triangleView = (ImageView) vi
						.findViewById(R.id.triangle);
				vi.setTag(holder);
			} else {
				vi = convertView;
				holder = (RowViewHolder) vi.getTag();
			}
			// Get the item to display at the current position
			se.mitara.android.reseplaneraren.travelplan.xml.TravelLeg travelLeg = getItem(position);

			holder.stopView.setText(travelLeg.name);
			// Timing points show the plain time; all others are bold, as on the departures board.
			if (!travelLeg.timingPoint)
				holder.timeView.setText(se.mitara.android.reseplaneraren.util.TravelPlannerUtils
						.makeBold(se.mitara.android.reseplaneraren.util.TravelPlannerUtils.formatTime(travelLeg.timeStamp)));
			else
				holder.timeView.setText(se.mitara.android.reseplaneraren.util.TravelPlannerUtils.formatTime(travelLeg.timeStamp));

			// Resets the icon to the (-1, -1) default, so a recycled row never keeps the previous
			// row's icon.
			holder.triangleView.setImageResource(se.mitara.android.reseplaneraren.util.TravelPlannerUtils
					.getDeviationIcon(-1, -1));
			if (!travelLeg.hasRealTimeInfo()) {
				holder.triangleView.setVisibility(View.INVISIBLE);
				holder.infoView.setVisibility(View.INVISIBLE);
				holder.timeView.setPaintFlags(holder.timeView.getPaintFlags()
						& ~Paint.STRIKE_THRU_TEXT_FLAG);
			} else if (travelLeg.realTime.realTimeInfoList.size() > 0) {
				holder.infoView.setVisibility(View.VISIBLE);
				holder.infoView.setText("");
				RealTimeInfo realTimeInfo = (travelLeg.realTime.realTimeInfoList.get(0));
				holder.triangleView.setImageResource(se.mitara.android.reseplaneraren.util.TravelPlannerUtils
						.getDeviationIcon(
								realTimeInfo.depDeviationAffect,
								realTimeInfo.depTimeDeviation));
				// Only one of the affect checks below can match a given value. show stays false
				// for any other value, and for affect NONE_ID with a nonzero deviation.
				boolean show = false;
				if (RealTimeInfo.PASSED_ID == realTimeInfo.depDeviationAffect) {
					if (AppSettings.demoMode) {
						holder.infoView.setText(se.mitara.android.reseplaneraren.util.TravelPlannerUtils
								.formatTimeWithOffset(travelLeg.timeStamp,
										realTimeInfo.depTimeDeviation + ""));
					} else {
						holder.infoView
								.setText(getString(R.string.dep)
										+ " "
										+ se.mitara.android.reseplaneraren.util.TravelPlannerUtils.formatTimeWithOffset(
												travelLeg.timeStamp,
												realTimeInfo.depTimeDeviation
														+ ""));
					}
					show = true;
				}
				// Affect NONE_ID with zero deviation means the timetable time holds. In demo mode
				// the info text is left unchanged.
				if (RealTimeInfo.NONE_ID == realTimeInfo.depDeviationAffect && 0 == realTimeInfo.depTimeDeviation) {
					// there is information, but its the same time as
					// timetables
					if (!AppSettings.demoMode) {
						holder.infoView.setText(se.mitara.android.reseplaneraren.util.TravelPlannerUtils
								.makeBold(context
										.getString(R.string.on_time)));
					}
					show = true;
				}
				if (RealTimeInfo.NON_CRITICAL_ID == realTimeInfo.depDeviationAffect) {
					if (AppSettings.demoMode) {
						holder.infoView
								.setText(se
										.mitara.android.reseplaneraren.util.TravelPlannerUtils
										.makeBold(se.mitara.android.reseplaneraren.util.TravelPlannerUtils
												.formatTimeWithOffset(
														travelLeg.timeStamp,
														realTimeInfo.depTimeDeviation
																+ "")));
					} else {
						holder.infoView
								.setText(se
										.mitara.android.reseplaneraren.util.TravelPlannerUtils
										.makeBold(getString(R.string.new_time)
												+ " "
												+ se.mitara.android.reseplaneraren.util.TravelPlannerUtils.formatTimeWithOffset(
														travelLeg.timeStamp,
														realTimeInfo.depTimeDeviation
																+ "")));
					}
					show = true;
				}

				// Affect CRITICAL_ID shows "canceled" when the info is flagged canceled or has no
				// time deviation. Otherwise it shows the new time.
				if (realTimeInfo.depDeviationAffect == RealTimeInfo.CRITICAL_ID) {
					if (realTimeInfo.canceled || !realTimeInfo.hasDepTimeDeviation()) {
						holder.infoView.setText(R.string.canceled);
					} else {
						if (AppSettings.demoMode) {
							holder.infoView
									.setText(se
											.mitara.android.reseplaneraren.util.TravelPlannerUtils
											.makeBold(se.mitara.android.reseplaneraren.util.TravelPlannerUtils
													.formatTimeWithOffset(
															travelLeg.timeStamp,
															realTimeInfo.depTimeDeviation
																	+ "")));
						} else {
							holder.infoView
									.setText(se
											.mitara.android.reseplaneraren.util.TravelPlannerUtils
											.makeBold(getString(R.string.new_time)
													+ " "
													+ se.mitara.android.reseplaneraren.util.TravelPlannerUtils.formatTimeWithOffset(
															travelLeg.timeStamp,
															realTimeInfo.depTimeDeviation
																	+ "")));
						}
					}
					show = true;
				}
				if (show) {
					holder.triangleView.setVisibility(View.VISIBLE);
				} else {
					holder.triangleView.setVisibility(View.INVISIBLE);
				}
				// In demo mode, the strike-through is set or cleared on every bind so recycled
				// rows match their own deviation. The OR and AND-NOT keep the other paint flags.
				if (AppSettings.demoMode) {
					if (0 != realTimeInfo.depTimeDeviation
							&& travelLeg.hasRealTimeInfo()) {
						holder.infoView.setVisibility(View.VISIBLE);
						holder.timeView.setPaintFlags(holder.timeView
								.getPaintFlags()
								| Paint.STRIKE_THRU_TEXT_FLAG);
					} else {
						holder.infoView.setVisibility(View.GONE);
						holder.timeView.setPaintFlags(holder.timeView
								.getPaintFlags()
								& ~Paint.STRIKE_THRU_TEXT_FLAG);
					}
				}
			}
			// Demo mode forces the triangle visible, overriding every choice made above.
			if (AppSettings.demoMode) {
				holder.triangleView.setVisibility(View.VISIBLE);
			}
			// Return view to be used on ListView
			return vi;
		}

		public class RowViewHolder {
			public TextView stopView;
			public TextView timeView;
			public TextView infoView;
			public ImageView triangleView;
		}

		@Override
		public se.mitara.android.reseplaneraren.travelplan.xml.TravelLeg getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	/**
	 * Loads and parses the stops of a route link in the background.
	 */
	private static class RouteLinkLoader extends AsyncTaskLoader<se.mitara.android.reseplaneraren.travelplan.xml.LineResult> {
		/**
		 * Static, so the background load holds no reference to the activity.
		 */
		String routeKey;

		/**
		 * Create a loader which will fetch and parse the XML for a listing of
		 * all stops on a specific route link.
		 * 
		 * @param routeKey
		 *            Key of the route link
		 */
		public RouteLinkLoader(Context context, String routeKey) {
			super(context);
			this.routeKey = routeKey;
		}

		@Override
		public se.mitara.android.reseplaneraren.travelplan.xml.LineResult loadInBackground() {
			// Any network or parsing failure is caught below and turns into a null result, which
			// onLoadFinished reports with the default error.
			try {
				// customerQuery follows the key directly, so it has to supply its own "&"
				// separator.
				String url = se.mitara.android.reseplaneraren.AppSettings.baseUrl + "LineResults.asp?key=" + routeKey + se.mitara.android.reseplaneraren.AppSettings.customerQuery
						+ "&lang=" + se.mitara.android.reseplaneraren.AppSettings.getLanguageCode();
				// Log for debugging
				Logger.log(url);
				// Fetch XML from the url
				InputStream is = se.mitara.android.reseplaneraren.util.TravelPlannerUtils.openStream(url);
				try {
				SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
				XMLReader xr = parser.getXMLReader();

				// Parse the result using LineStopsHandler
				se.mitara.android.reseplaneraren.travelplan.xml.LineStopsHandler lineHandler = new se.mitara.android.reseplaneraren.travelplan.xml.LineStopsHandler();
				xr.setContentHandler(lineHandler);
				xr.parse(new InputSource(is));
				return lineHandler.getResult();
				} finally {
					is.close();
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (ProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
			// If any errors occured return null
			return null;
		}

	}
}
