/*
 * Shows one planned journey's legs in a list and lets the user reload it, open a map, pick a price
 * category, add the trip to the calendar, open leg details or start a ticket purchase. onCreate
 * reads the journey, stop points, names and price data from the launching intent, then updateViews
 * fills the header, ticket area and list adapter. reload restarts loader 0 with the current
 * journey and stop points. The RouteLoader builds a search URL from the journey's departure time,
 * downloads and parses the XML on a background thread, and onLoadFinished takes the first returned
 * journey, swaps in a fresh adapter and refreshes the views. The calendar entry is built from the
 * same journey fields and the on-screen from/to names.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import debug.log.Logger;
import se.mitara.android.reseplaneraren.AppSettings;
import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.util.ErrorDialogs;
import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;
import se.mitara.android.reseplaneraren.travelplan.xml.Deviation;
import se.mitara.android.reseplaneraren.travelplan.xml.JourneyResponseParser;
import se.mitara.android.reseplaneraren.travelplan.xml.JourneyResult;
import se.mitara.android.reseplaneraren.travelplan.xml.Journey;
import se.mitara.android.reseplaneraren.travelplan.xml.PriceInfo;
import se.mitara.android.reseplaneraren.travelplan.xml.RouteLink;
import se.mitara.android.reseplaneraren.travelplan.xml.VersionInfo;
import se.mitara.android.reseplaneraren.travelplan.xml.VersionInfoHandler;
import se.cytatia.bim.RegisterActivity;

public class RouteActivity extends TimedRefreshActivity implements LoaderManager.LoaderCallbacks<JourneyResult>, PriceListDialogFragment.PriceDialogListener,
View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Stop point id sent as selpointfr when the route is reloaded; read from the launching intent
	 * in onCreate, as is toPoint for selpointto.
	 */
	protected String fromPoint;
	protected String toPoint;
	protected TextView priceText;
	protected TextView priceInfoText;
	protected RouteLinkAdapter adapter;
	protected Button buyTicketButton;
	protected TextView ticketNotAvailableText;
	protected Journey journey;
	protected LinearLayout originalTimeLayout;

	private String transportMode;
	/**
	 * Index into journey.prices whose ticket key is sent on purchase; starts at -1 and onCreate
	 * sets it from the categoryIndex extra, defaulting to 0 when that extra is absent.
	 */
	private int categoryIndex = -1;
	/**
	 * Price categories from the launching intent; onCreate and onCreateOptionsMenu check isEmpty
	 * on it to show the not-available text and to drop the price menu item.
	 */
	ArrayList<PriceInfo> priceCategories;
	private TextView fromNameText;
	private TextView toNameText;
	private TextView departureDateText;
	private ListView routeListView;
	private TextView recalculatedText;

	
	private void addToCalendar() {
		// On Honeycomb an information dialog is shown first, and StartActivityClickListener handles
		// the OK button. On other versions the insert intent is started directly, and any failure
		// to start it is only printed.
		if (TravelPlannerUtils.isHoneycomb()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.information)
				.setMessage(R.string.honeycomb_calendar_info_message)
				.setPositiveButton(R.string.ok, new StartActivityClickListener(this));
			builder.create().show();
		} else {
			try {
				startActivity(getCalendarIntent());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The text opens with a summary from the header names and journey times, then each leg adds
	 * its line, departure and arrival, stop points when present, direction, footnotes and
	 * deviations.
	 */
	private String buildEventDescription() {
		String description = getString(R.string.travel_event_message, fromNameText.getText(), journey.getDepartureTime(),
				toNameText.getText(), journey.getArrivalTime());

		if (journey.routeLinks.size() > 0) {
			description += "\n";
			for (RouteLink routeLink : journey.routeLinks) {
				description += routeLink.line.getLineDescription() + "\n";
				description += getString(R.string.travel_event_routelink_from, routeLink.from.name, routeLink.getDepartureTime());
				if (routeLink.hasDepartureStopPoint()) {
					description += getString(R.string.stop_point) + " " + routeLink.getDepartureStopPointString() + "\n";
				}
				description += getString(R.string.travel_event_routelink_to, routeLink.to.name, routeLink.getArrivalTime());
				if (routeLink.hasArrivalStopPoint()) {
					description += getString(R.string.stop_point) + " " + routeLink.getArrivalStopPointString() + "\n";
				}
				if (routeLink.hasTowards()) {
					description += getString(R.string.direction) + " " + routeLink.line.towards + "\n";
				}
                if (routeLink.hasFootNotes()) {
                    description += getString(R.string.deviation) + " " + routeLink.getFootNotesString() + "\n";
                }
                if (routeLink.deviations != null) {
                    for (Deviation deviation : routeLink.deviations) {
                        description += getString(R.string.calendar_info) + " " + deviation.getDescriptionText() + "\n";
                        // Adds a blank separator after each deviation except the one at the last
                        // index, so deviations of one leg are spaced apart without a gap at the
                        // end.
                        if (routeLink.deviations.indexOf(deviation) != routeLink.deviations.size() - 1) { description += "\n"; }
                    }
                }

				// The same rule between legs: a blank line after every leg but the last one.
				if (journey.routeLinks.indexOf(routeLink) != journey.routeLinks.size() -1) {
					description += "\n";
				}
			}
		}

		// trim drops the newline left after the last leg's final appended line.
		return description.trim();
	}

	/**
	 * Builds an insert intent on the calendar events URI; the times are epoch milliseconds, as
	 * produced by Calendar.getTimeInMillis in getCalendarIntent.
	 */
	public Intent buildCalendarIntent(String title, String description, long startTime, long endTime) {
		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setData(CalendarContract.Events.CONTENT_URI);
		intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime);
		intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);
		intent.putExtra(CalendarContract.Events.TITLE, title);
		intent.putExtra(CalendarContract.Events.DESCRIPTION, description);

		return intent;
	}

	/**
	 * Destroying loader 0 first makes initLoader call onCreateLoader again, so the new RouteLoader
	 * gets this fresh bundle instead of the old loader being reused.
	 */
	@Override
	public void reload() {
		showProgress();

		getSupportLoaderManager().destroyLoader(0);
		Bundle bundle = new Bundle();
		// These keys must match the ones read back in onCreateLoader.
		bundle.putSerializable("journey", journey);
		bundle.putString("selpointto", toPoint);
		bundle.putString("selpointfr", fromPoint);
		bundle.putString("transportMode", transportMode);

		// AsyncTaskLoader does not start work on its own here, so forceLoad is what triggers
		// loadInBackground.
		getSupportLoaderManager().initLoader(0, bundle, this).forceLoad();
	}

	/**
	 * Returns null when the departure or arrival time cannot be parsed or a NullPointerException
	 * occurs; onCreateOptionsMenu passes the result to canHandleIntent to decide whether the
	 * calendar item stays.
	 */
	public Intent getCalendarIntent() {
		Intent intent = null;
		try {
			Calendar startTime = journey.getDepartureCalendar();
			Calendar endTime = journey.getArrivalCalendar();
			intent = buildCalendarIntent(getString(R.string.travel_event_title, fromNameText.getText(), toNameText.getText()),
										 buildEventDescription(), startTime.getTimeInMillis(), endTime.getTimeInMillis());
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		return intent;
	}

	/**
	 * The dialog lists priceCategories and reports back to this activity as its
	 * PriceDialogListener.
	 */
	public void showPriceDialog() {
		PriceListDialogFragment dialog = new PriceListDialogFragment(priceCategories);
		dialog.setListener(this);
		dialog.show(getSupportFragmentManager(), "SelectPriceCategoryDialog");
	}
	
	/**
	 * The map activity identifies the route by the journey result key and sequence number, and
	 * gets the displayed names for its title data.
	 */
	public void showMap() {
		Intent mapIntent = new Intent(this, RouteMapActivity.class);
		mapIntent.putExtra("key", journey.journeyResultKey);
		mapIntent.putExtra("seq", journey.sequenceNo);
		mapIntent.putExtra("from", fromNameText.getText());
		mapIntent.putExtra("to", toNameText.getText());
		startActivity(mapIntent);
	}


	// Updates views with  data
	protected void updateViews() {
		// With no journey only the price and ticket visibility rules further down run.
		if (journey != null) {
			// When ticket sale is enabled, either the buy button or the journey's sales
			// restriction text is shown, never both.
			if (AppSettings.isTicketSaleEnabled()) {
				if (journey.isTicketAvailable()) {
					buyTicketButton.setVisibility(View.VISIBLE);
					ticketNotAvailableText.setVisibility(View.GONE);
				} else {
					buyTicketButton.setVisibility(View.GONE);
					ticketNotAvailableText.setText(journey.salesRestriction);
					ticketNotAvailableText.setVisibility(View.VISIBLE);
				}
			}

			if (journey.isOriginJourney) {
				originalTimeLayout.setVisibility(View.VISIBLE);
				recalculatedText.setText(R.string.origin_journey_message);
			} else {
				originalTimeLayout.setVisibility(View.GONE);
			}

			// Names from the launching intent take priority; otherwise the first leg's origin and
			// last leg's destination are used, which requires at least one route link.
			if (getIntent().hasExtra("from_name")) {
				fromNameText.setText(getIntent().getExtras().getString("from_name"));
			} else {
				fromNameText.setText(journey.routeLinks.get(0).from.name);
			}

			if (getIntent().hasExtra("to_name")) {
				toNameText.setText(getIntent().getExtras().getString("to_name"));
			} else {
				toNameText.setText(journey.routeLinks.get(journey.routeLinks.size()-1).to.name);
			}

			departureDateText.setText(journey.getDepartureDateString());

			// Links are appended to the current adapter; onLoadFinished creates a new adapter
			// before calling this, so a reload does not list the old links again.
			for (RouteLink route : journey.routeLinks) {
				adapter.addLink(route);
			}
			adapter.notifyDataSetChanged();
		}

		if (!AppSettings.hasStandardCustomer()) {
			priceInfoText.setVisibility(View.GONE);
			priceText.setVisibility(View.GONE);
		}

		// Same rule as in onCreate; running it last overrides any ticket visibility set by the
		// journey block above.
		if (!AppSettings.ticketsEnabled && AppSettings.isTicketSaleEnabled()) {
			findViewById(R.id.route_ticket_wrapper).setVisibility(View.GONE);
			buyTicketButton.setVisibility(View.GONE);
			ticketNotAvailableText.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Starts the purchase flow with the language code and the ticket key of the price at
		// categoryIndex in journey.prices.
		if (v.getId() == R.id.buy_ticket_button) {
			Intent intent = new Intent(this, RegisterActivity.class);
			intent.setAction("se.cytatia.bim.ticketpurchase.START");
			Bundle b = new Bundle();
			b.putString(AppSettings.languageParam, AppSettings.getLanguageCode());
			b.putString(AppSettings.journeyTicketPreferenceKey, journey.prices.get(categoryIndex).journeyTicketKey);
			intent.putExtras(b);
			startActivity(intent);
		}

	}

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.route);

		// Unchecked cast of the serializable extra; later calls use isEmpty on the result.
		priceCategories = (ArrayList<PriceInfo>)getIntent().getSerializableExtra("priceCategories");
		fromNameText = (TextView)findViewById(R.id.route_name_from_line);
		toNameText = (TextView)findViewById(R.id.route_name_to_line);
		departureDateText = (TextView)findViewById(R.id.route_dep_date_time);
		priceText = (TextView)findViewById(R.id.route_price_text);
		priceInfoText = (TextView)findViewById(R.id.route_price_priceinfo);
		buyTicketButton = (Button)findViewById(R.id.buy_ticket_button);
		buyTicketButton.setOnClickListener(this);
		ticketNotAvailableText = (TextView)findViewById(R.id.route_ticket_not_available_text);
		originalTimeLayout = (LinearLayout)findViewById(R.id.route_original_time);
		recalculatedText = (TextView)findViewById(R.id.route_recalculated);

		Intent intent = getIntent();
		if (intent != null) {
			journey = (Journey) intent.getSerializableExtra("journey");
			// The price text from the intent is shown only when at least one category exists.
			if (priceCategories.isEmpty()) {
				priceInfoText.setText(R.string.not_available);
			} else {
				String priceText = intent.getStringExtra("price");
				priceInfoText.setText(priceText);
			}
			fromPoint = intent.getStringExtra("selpointfr");
			toPoint = intent.getStringExtra("selpointto");
			categoryIndex = intent.getIntExtra("categoryIndex", 0);
			transportMode = intent.getStringExtra("transportMode");
		}

		routeListView = (ListView) findViewById(R.id.route_listview);
		// The adapter gets the optional from/to names from the extras, the same values updateViews
		// prefers for the header.
		adapter = new RouteLinkAdapter(this, getIntent().getExtras().getString("from_name"), getIntent().getExtras().getString("to_name"));
		routeListView.setAdapter(adapter);
		routeListView.setOnItemClickListener(this);

		// Hides the ticket area up front when tickets are off but ticket sale is enabled;
		// updateViews repeats this after its own visibility changes.
		if (!AppSettings.ticketsEnabled && AppSettings.isTicketSaleEnabled()) {
			findViewById(R.id.route_ticket_wrapper).setVisibility(View.GONE);
			buyTicketButton.setVisibility(View.GONE);
			ticketNotAvailableText.setVisibility(View.GONE);
		}

		initActivity();

		// Fills the views from the journey read out of the intent, so the route shows before any
		// reload.
		updateViews();
	}

	/**
	 * Rebuilds the loader from the bundle assembled in reload.
	 */
	@Override
	public Loader<JourneyResult> onCreateLoader(int id, Bundle bundle) {
		return new RouteLoader(this, (Journey) bundle.getSerializable("journey"), bundle.getString("selpointto"),
				bundle.getString("selpointfr"), bundle.getString("transportMode"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.route, menu);
		// Items are dropped when they cannot work: price with no categories, map when disabled,
		// calendar when no app can handle the insert intent.
		if (priceCategories.isEmpty()) {
			menu.removeItem(R.id.menu_price);
		}
		if (!AppSettings.mapEnabled) {
			menu.removeItem(R.id.menu_map);
		}
		if (!TravelPlannerUtils.canHandleIntent(this, getCalendarIntent())) {
			menu.removeItem(R.id.menu_add_to_calendar);
		}
		
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Only legs that report details open the details screen, keyed by the leg's routeLinkKey with
	 * its line description as title.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		RouteLink routeLink = (RouteLink)adapter.getItem(position); 
		if (routeLink.hasDetails()) {
			Intent intent = new Intent(this, RouteLinkDetailsActivity.class);
			intent.putExtra("route_link_key", routeLink.routeLinkKey);
			intent.putExtra("title", routeLink.line.getLineDescription());
			startActivity(intent);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Reload, calendar, map and price are handled here; every item is still passed on to the
		// superclass, whose result is returned.
		switch (item.getItemId()) {
		case R.id.menu_reload:
			reload();
			break;

		case R.id.menu_add_to_calendar:
			addToCalendar();
			break;
		case R.id.menu_map:
			showMap();
			break;
		case R.id.menu_price:
			showPriceDialog();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * A positive error code shows the server message; errorCode is parsed with Integer.parseInt,
	 * so it has to be numeric text. A null result, as returned after a failed load, shows the
	 * default error, and progress is hidden in every case.
	 */
	@Override
	public void onLoadFinished(Loader<JourneyResult> loader, JourneyResult result) {
		if (result != null) {
			if (Integer.parseInt(result.errorCode) > 0) {
                ErrorDialogs.showErrorMessage(this, result.message, Integer.parseInt(result.errorCode));
			} else if (result.journeys != null && result.journeys.size() > 0) {
				// The loop only takes the first journey and stops.
				for (Journey journey : result.journeys) {
					this.journey = journey;
					break;
				}

				// A fresh adapter lets updateViews start from an empty list.
				adapter = new RouteLinkAdapter(this, getIntent().getExtras().getString("from_name"), getIntent().getExtras().getString("to_name"));
				routeListView.setAdapter(adapter);

				updateViews();
			}
		} else {
            ErrorDialogs.showDefaultError(this);
		}
		hideProgress();
	}

	@Override
	public void onLoaderReset(Loader<JourneyResult> loader) { }

	/**
	 * Being a static nested class it keeps no reference to the activity; only the context is
	 * handed to the superclass.
	 */
	private static class RouteLoader extends AsyncTaskLoader<JourneyResult> {
		String selpointTo;
		String selpointFrom;
		String transportMode;
		Journey journey;

		public RouteLoader(Context context, Journey journey, String selpointTo, String selpointFrom, String transportMode) {
			super(context);
			this.journey = journey;
			this.selpointTo = selpointTo;
			this.selpointFrom = selpointFrom;
			this.transportMode = transportMode;
		}

		@Override
		public JourneyResult loadInBackground() {
			JourneyResult result = null;
			try {
				// The journey's departure date-time is split into the request's date as yyMMdd and
				// time as HHmm, so 07:05 becomes "0705".
				Calendar date = TravelPlannerUtils.parseDateTime(journey.depDateTime);

				SimpleDateFormat formatter = TravelPlannerUtils.createDateFormat("yyMMdd");
				String selDate = formatter.format(date.getTime());

				formatter = TravelPlannerUtils.createDateFormat("HHmm");
				String selTime = formatter.format(date.getTime());

				// Asks for a single result (NoOf=1) between the two stop points at that date and
				// time, with the customer query and language code appended.
				String requestUrl = AppSettings.baseUrl + "resultspage.asp?NoOf=1&selDirection=0&selpointto="
						+ selpointTo + "&cmdaction=search&selpointfr=" + selpointFrom +
						"&inpTime=" + selTime + "&inpDate=" + selDate + AppSettings.customerQuery + "&lang=" + AppSettings.getLanguageCode() +"&alt=2";

				// The transport mode is added only when the launching intent supplied one.
				if (transportMode != null) {
					requestUrl += "&transportMode=" + transportMode;
				}
				Logger.log(requestUrl);

				InputStream inputStream = TravelPlannerUtils.openStream(requestUrl);

				BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
				StringBuilder sb = new StringBuilder();
				String input;

				// readLine strips line endings, so the response is joined into one string without
				// separators before the tag rewrite below.
				try {
					while ((input = br.readLine()) != null)
					{
					    sb.append(input);
					}
				} finally {
					br.close();
				}

				/* We need to replace these tags to indicate that the contained data is CDATA */
				String inputCdata = sb.toString().replace("<Details>", "<Details><![CDATA[").replace("</Details>", "]]></Details>");

				// The rewritten text is turned back into bytes so the SAX parser can read it as an
				// input stream.
				ByteArrayInputStream  is = new ByteArrayInputStream(inputCdata.getBytes());

				XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
				JourneyResponseParser handler = new JourneyResponseParser();
				xmlReader.setContentHandler(handler);

				xmlReader.parse(new InputSource(is));

				// JourneyResponseParser collects the parsed elements and buildResult assembles the
				// JourneyResult returned to onLoadFinished.
				result = handler.buildResult();

				// When the message contains this fixed server text, the version info is fetched
				// and its valid-from and valid-to dates are appended, giving "message FROM - TO".
				// The same reader is reused with a new handler.
				if (result != null && result.message != null && result.message.contains("Resedatum utanför databasens intervall")) {
					InputStream versionInfoStream = TravelPlannerUtils.openStream(AppSettings.baseUrl + "versioninfo.asp?" + AppSettings.customerParam);
					VersionInfoHandler versionInfoHandler = new VersionInfoHandler();
					xmlReader.setContentHandler(versionInfoHandler);
					try {
						xmlReader.parse(new InputSource(versionInfoStream));
					} finally {
						versionInfoStream.close();
					}
					VersionInfo versionInfo = versionInfoHandler.getResult();

					result.message += " " + versionInfo.validFromDate + " - " + versionInfo.validToDate;
				}
				return result;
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
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// Reached only after one of the caught exceptions has been printed; null makes
			// onLoadFinished show the default error.
			return null;
		}
	}

}
