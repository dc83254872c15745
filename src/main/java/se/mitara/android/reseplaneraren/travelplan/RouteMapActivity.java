/*
 * Shows a journey's route on a map. findLoadingView reads the "key" and "seq" extras and starts a
 * JourneyPathTask. In the background the task fetches the journey path response and pulls an
 * escaped ResultXML block out of it. It parses the rest of the response for the status code and
 * message and the block for the route legs, then fetches line colors and gives them to the legs.
 * On the UI thread the result either opens an error dialog or is handed to drawRoute, which fills
 * the inherited stopPoints, map markers and polylines and then zooms to fit the markers.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import geo.CoordinateTransformer;
import se.mitara.android.reseplaneraren.AppSettings;
import se.mitara.android.reseplaneraren.StopMapActivity;
import se.mitara.android.reseplaneraren.ble.R;

@SuppressLint("NewApi")
public class RouteMapActivity extends StopMapActivity implements
		GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener {

	/**
	 * The task last started by findLoadingView, kept so onPause can cancel it; each call replaces
	 * it with a new task.
	 */
	JourneyPathTask journeyTask;
	/**
	 * Used as the title of the first marker and as the origin name in the substituted car part.
	 */
	String originName;
	/**
	 * Used as the title of the destination marker and as the destination name in the substituted
	 * car part.
	 */
	String destinationName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map's view is kept so drawRoute can pass it to the zoom step, which needs the
        // laid-out width and height.
        mapView = mapFragment.getView();
        mapFragment.getMapAsync(new RouteMapReadyCallback(this));
	}

	@Override
	protected void onPause() {
		super.onPause();

		// A cancelled AsyncTask calls onCancelled instead of onPostExecute, so a task stopped here
		// neither draws the route nor runs its own hideLoading.
		if (journeyTask != null)
			journeyTask.cancel(true);
	}

	protected void findLoadingView() {

		Intent intent = getIntent();
		// The order matters: the task formats params[0] into the cf query value and params[1] into
		// id.
		String[] tasks = { intent.getStringExtra("key"),
				intent.getStringExtra("seq") };

		journeyTask = new JourneyPathTask();
		journeyTask.execute(tasks);
	}

	public void drawRoute(
			ArrayList<se.mitara.android.reseplaneraren.travelplan.xml.RouteLeg> routeLegs) {
		// Converts the RT90 grid X/Y of each leg's stops to latitude and longitude; index 0 of the
		// result is used as latitude and index 1 as longitude.
		CoordinateTransformer transformerTwo = new CoordinateTransformer();
		transformerTwo.setProjection("rt90_2.5_gon_v");

		stopPoints = new ArrayList<se.mitara.android.reseplaneraren.travelplan.xml.Point>();

		for (se.mitara.android.reseplaneraren.travelplan.xml.RouteLeg routeLeg : routeLegs) {
			// Coordinates without lat/lon are collected first and removed after the loop, since
			// removing inside the for-each would throw ConcurrentModificationException. This
			// changes the caller's lists.
			ArrayList<se.mitara.android.reseplaneraren.travelplan.xml.Coordinate> removedCoordinate = new ArrayList<se.mitara.android.reseplaneraren.travelplan.xml.Coordinate>();
			for (se.mitara.android.reseplaneraren.travelplan.xml.Coordinate c : routeLeg.coordinates)
				if (!c.hasLatLon()) {
					removedCoordinate.add(c);
				}

			routeLeg.coordinates.removeAll(removedCoordinate);

			PolylineOptions options = new PolylineOptions();
			options.color(routeLeg.color);
			for (int i = 0; i < routeLeg.coordinates.size(); i++) {
				options.add(new LatLng(
						routeLeg.coordinates.get(i).latitude,
						routeLeg.coordinates.get(i).longitude));
			}

			map.addPolyline(options);

			// Stop markers come from the converted from/to grid coordinates, not from the polyline
			// points, so they can lie off the drawn line.
			double[] currentCoordinates = transformerTwo.convert(
					routeLeg.from.coordX, routeLeg.from.coordY);
			LatLng currentLatLng = new LatLng(currentCoordinates[0],
					currentCoordinates[1]);
			se.mitara.android.reseplaneraren.travelplan.xml.Point fromStronghold = new se.mitara.android.reseplaneraren.travelplan.xml.Point();
			fromStronghold.id = routeLeg.from.id;
			fromStronghold.name = routeLeg.from.getDisplayName();
			fromStronghold.type = routeLeg.from.poiAlias;
			fromStronghold.x = "" + routeLeg.from.coordX;
			fromStronghold.y = "" + routeLeg.from.coordY;
			stopPoints.add(fromStronghold);
			String title = routeLeg.from.getDisplayName();
			// The first leg takes originName as its marker title and gets a green marker; every
			// later leg uses the stop's display name and hue 273.
			if (routeLegs.indexOf(routeLeg) == 0) {
				title = originName;
			}

			MarkerOptions startMarkerOptions = new MarkerOptions();
			startMarkerOptions.position(currentLatLng).title(title)
					.snippet(routeLeg.line.getLineDescription());
			if (routeLegs.indexOf(routeLeg) == 0) {
				startMarkerOptions.icon(BitmapDescriptorFactory
						.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
			} else {
				startMarkerOptions.icon(BitmapDescriptorFactory
						.defaultMarker(273.0F));
			}
			addStopMarker(startMarkerOptions);

			// Only the last leg also adds its destination, so n legs yield n+1 markers and n+1
			// stop points. That stop point takes to.name rather than a display name.
			if (routeLegs.indexOf(routeLeg) == routeLegs.size() - 1) {
				double[] toCoordiantes = transformerTwo.convert(
						routeLeg.to.coordX, routeLeg.to.coordY);
				LatLng toLatLng = new LatLng(toCoordiantes[0],
						toCoordiantes[1]);
				se.mitara.android.reseplaneraren.travelplan.xml.Point toStronghold = new se.mitara.android.reseplaneraren.travelplan.xml.Point();
				toStronghold.id = routeLeg.to.id;
				toStronghold.name = routeLeg.to.name;
				toStronghold.type = routeLeg.to.poiAlias;
				toStronghold.x = "" + routeLeg.to.coordX;
				toStronghold.y = "" + routeLeg.to.coordY;
				stopPoints.add(toStronghold);

				MarkerOptions toOptions = new MarkerOptions();
				toOptions.position(toLatLng).title(destinationName)
						.snippet(getString(R.string.destination))
						.icon(BitmapDescriptorFactory.defaultMarker(7));
				addStopMarker(toOptions);
			}
		}

		// Selects the origin, the first stop added.
		selectStop(0);
		// When stops have been added, we like to zoom and position the map
		// so that we can see all stops at same time. This method is called when
		// map layout is finished and MapView knows its height and width.
		se.mitara.android.reseplaneraren.util.TravelPlannerUtils.zoomToMarkersWhenLaidOut(stopMarkers,
				map, mapView);
	}

	class JourneyPathTask
			extends
			AsyncTask<String, Void, se.mitara.android.reseplaneraren.travelplan.xml.JourneyPathResult2> {

		@Override
		protected se.mitara.android.reseplaneraren.travelplan.xml.JourneyPathResult2 doInBackground(String... params) {

			// baseUrl and customerQuery become part of the format pattern, so they must not
			// contain a % character.
			String url = String
					.format(AppSettings.baseUrl
							+ "journeypath.asp?cf=%s&id=%s"
							+ se.mitara.android.reseplaneraren.AppSettings.customerQuery,
							params[0], params[1]);
			Logger.log(url);
			InputStream is;
			try {
				is = se.mitara.android.reseplaneraren.util.TravelPlannerUtils.openStream(url);

				// read the complete InputStream into a StringBuilder
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is));
				// readLine drops line breaks, so the joined text has no separators between the
				// original lines.
				StringBuilder sb = new StringBuilder();
				String line;
				try {
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
				} finally {
					reader.close();
				}

				// "<ResultXML>" is 11 characters long and "</ResultXML>" 12. With them at 100 and
				// 150, endOfResultIndex is 162 and the inner text is characters 111 to 149.
				int startIndex = sb.indexOf("<ResultXML>");
				int endOfResultIndex = sb.indexOf("</ResultXML>", startIndex) + 12;
				// A missing start tag gives -1. A missing end tag gives -1 + 12 = 11, which is
				// below 12, so either case returns null.
				if (startIndex < 0 || endOfResultIndex < 12)
					return null;
				String resultXML = "<ResultXML>"
						+ sb.substring(startIndex + 11, endOfResultIndex - 12)
								.toString() + "</ResultXML>";
				// The inner block is escaped markup. Only &lt; and &gt; are turned back, and other
				// entities stay as they are.
				resultXML = resultXML.replace("&lt;", "<").replace("&gt;", ">");
				// Removes the whole block, tags included, so that the outer document parsed next
				// no longer holds the escaped content.
				sb.replace(startIndex, endOfResultIndex, "");

				// An empty coordinates response is replaced with a single car
				// part from origin to destination
				if (resultXML
						.startsWith("<ResultXML><GetCoordsResponse xmlns=\"http://trafiken.nu/webservices/\"><GetCoordsResult><Error />"))
					resultXML = resultXML
							.replace(
									"<ResultXML><GetCoordsResponse xmlns=\"http://trafiken.nu/webservices/\"><GetCoordsResult><Error />",
									String.format("<ResultXML><Part><From><Id>0</Id><Poi>C</Poi><PoiAlias>C</PoiAlias><Name>%s</Name><X>0.00</X><Y>0.00</Y></From><To><Id>0</Id><Poi>A</Poi><PoiAlias>A</PoiAlias><Name>%s</Name><X>0.00</X><Y>0.00</Y></To><Line><Name>Bil</Name><No>Bil</No><LinTName>Bil</LinTName></Line>",
											originName, destinationName))
							.replace(
									"</GetCoordsResult></GetCoordsResponse></ResultXML>",
									"</Part></ResultXML>");

				// getBytes uses the platform default charset, which the parser then has to guess
				// from the XML itself.
				InputStream trunc = new ByteArrayInputStream(sb.toString()
						.getBytes());

				// One XMLReader serves three parses in a row, with the content handler swapped
				// before each one.
				SAXParser parser = SAXParserFactory.newInstance()
						.newSAXParser();
				XMLReader xr = parser.getXMLReader();

				se.mitara.android.reseplaneraren.travelplan.xml.JourneyPathHandler jpHandler = new se.mitara.android.reseplaneraren.travelplan.xml.JourneyPathHandler();
				xr.setContentHandler(jpHandler);
				xr.parse(new InputSource(trunc));
				se.mitara.android.reseplaneraren.travelplan.xml.JourneyPathResult pathResponse = jpHandler.getResult();

				trunc = new ByteArrayInputStream(resultXML.getBytes());

				se.mitara.android.reseplaneraren.travelplan.xml.TripResultHandler tripResultHandler = new se.mitara.android.reseplaneraren.travelplan.xml.TripResultHandler();
				xr.setContentHandler(tripResultHandler);
				xr.parse(new InputSource(trunc));
				se.mitara.android.reseplaneraren.travelplan.xml.JourneyPathResult2 result = tripResultHandler
						.getResult();
				// The status code and message come from the outer document, while the legs come
				// from the ResultXML block.
				result.code = pathResponse.code;
				result.message = pathResponse.message;

				se.mitara.android.reseplaneraren.travelplan.xml.LineColorsHandler lch = new se.mitara.android.reseplaneraren.travelplan.xml.LineColorsHandler();
				xr.setContentHandler(lch);
				// The color list is fetched again on every run of the task, and the stream is
				// closed even if parsing fails.
				InputStream colorsStream = se.mitara.android.reseplaneraren.util.TravelPlannerUtils
						.openStream(se.mitara.android.reseplaneraren.AppSettings.baseUrl
								+ "colors.asp?"
								+ se.mitara.android.reseplaneraren.AppSettings.languageParam + "="
								+ se.mitara.android.reseplaneraren.AppSettings.getLanguageCode()
								+ se.mitara.android.reseplaneraren.AppSettings.customerQuery);
				try {
					xr.parse(new InputSource(colorsStream));
				} finally {
					colorsStream.close();
				}

				se.mitara.android.reseplaneraren.travelplan.xml.ColorsResult colorsResult = lch.getResult();

				ArrayList<se.mitara.android.reseplaneraren.travelplan.xml.RouteLeg> legs = result.legs;
				for (se.mitara.android.reseplaneraren.travelplan.xml.RouteLeg leg : legs) {
					// Every color whose name contains the leg's line type name is applied in turn,
					// so the last match in the list wins. Legs with no type name keep their
					// colors.
					for (se.mitara.android.reseplaneraren.travelplan.xml.LineColor lineColor : colorsResult.colors) {

						if (leg.line.lineTypeName != null
								&& lineColor.name != null
								&& lineColor.name
										.contains(leg.line.lineTypeName)) {

							leg.setColors(lineColor.getColor(),
									lineColor.getTextColor());
						}
					}
				}
				result.legs = legs;
				return result;
			} catch (MalformedURLException e) {
				// Each of these failures falls through to return null, which onPostExecute turns
				// into the default error dialog.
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

			return null;
		}

		@Override
		protected void onPreExecute() {
			showLoading();
		}

		@Override
		protected void onPostExecute(
				se.mitara.android.reseplaneraren.travelplan.xml.JourneyPathResult2 result) {
			if (result != null) {
				// A code greater than zero is an error from the service; zero or a negative code
				// counts as success.
				if (Integer.parseInt(result.code) > 0) {
					se.mitara.android.reseplaneraren.util.ErrorDialogs
							.showErrorMessage(RouteMapActivity.this,
									result.message,
									Integer.parseInt(result.code));

				} else {
					// A first leg whose start is at 0,0, as in the substituted car part with X and
					// Y of 0.00, takes its from and to from the RT90 values of its first and last
					// path coordinates. The leg needs at least one coordinate for this to work.
					if (result.legs.get(0).from.coordX == 0
							&& result.legs.get(0).from.coordY == 0) {
						result.legs.get(0).from.coordX = result.legs.get(0).coordinates.get(0).rt90X;
						result.legs.get(0).from.coordY = result.legs.get(0).coordinates.get(0).rt90Y;
						result.legs
								.get(0).to.coordX = result.legs.get(0).coordinates
								.get(result.legs.get(0).coordinates.size() - 1).rt90X;
						result.legs
								.get(0).to.coordY = result.legs.get(0).coordinates
								.get(result.legs.get(0).coordinates.size() - 1).rt90Y;

					}
					drawRoute(result.legs);
				}
			} else {
				se.mitara.android.reseplaneraren.util.ErrorDialogs
						.showDefaultError(RouteMapActivity.this);
			}
			// The loading indicator is hidden after both the error and the success paths.
			hideLoading();
		}
	}
}
