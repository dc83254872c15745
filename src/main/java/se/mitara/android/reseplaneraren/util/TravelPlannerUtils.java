/*
 * Static helpers for the travel planner: server requests whose XML replies SAX handlers turn into
 * result objects, icon download and caching, date strings in Stockholm time, map zooming, and
 * small SDK and UI checks. Methods that parse server XML open the reply with openStream and a
 * fresh XML reader. They catch checked errors and report failure as null or false instead of
 * throwing. drawableCache and screenWidth are shared static state, and getCachedIcon finds only
 * icons that cacheIcon has already stored. When the map cannot be zoomed yet, map zooming falls
 * back to BoundsLayoutListener.
 */
package se.mitara.android.reseplaneraren.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import debug.log.Logger;
import se.mitara.android.reseplaneraren.AppSettings;
import se.mitara.android.reseplaneraren.ReseplanerarenApplication;
import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.stops.xml.NearestStopAreaHandler;
import se.mitara.android.reseplaneraren.stops.xml.NearestStopAreaList;
import se.mitara.android.reseplaneraren.travelplan.xml.PointList;
import se.mitara.android.reseplaneraren.travelplan.xml.RealTimeInfo;
import se.mitara.android.reseplaneraren.travelplan.xml.StartEndPointHandler;
import se.mitara.android.reseplaneraren.travelplan.xml.StartEndPointResult;
import se.mitara.android.reseplaneraren.xml.ApiResponse;
import se.mitara.android.reseplaneraren.xml.ResponseHandler;
import se.mitara.android.reseplaneraren.xml.ResultCodeHandler;

public class TravelPlannerUtils {
	/**
	 * Keys are normalized icon names: lowercase, "ö" to "o", "å" and "ä" to "a", spaces removed.
	 * cacheIcon and getCachedIcon apply the same rule before each lookup.
	 */
	public static Map<String, Drawable> drawableCache = new HashMap<String, Drawable>();

	/**
	 * -1 means not yet set; cacheIcon then assumes 320 when sizing icons.
	 */
	public static int screenWidth = -1;

	// -------------------------------------------------------------
	// Date formatting
	// -------------------------------------------------------------
	static SimpleDateFormat isoDateFormat = TravelPlannerUtils.createDateFormat("yyyy-MM-dd");
	
	/**
	 * Looks up points matching free text by querying querypage.asp and parsing the reply with
	 * StartEndPointHandler; returns null when the request or the parse fails.
	 */
	public static PointList queryTravelPlan(String query, boolean stopsOnly) {
		String inppointfr = "";
		// If encoding failed, the query parameter would stay empty, but every Java platform must
		// support UTF-8, so this catch should not run.
		try {
			inppointfr = URLEncoder.encode(query, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		String url = AppSettings.baseUrl + "querypage.asp?inppointfr=" + inppointfr + AppSettings.customerQuery;
		
		if (stopsOnly) {
			// stopsOnly narrows the request by appending type=4 to the query.
			url += "&type=4";
		}
		
		StartEndPointResult res = parseTravelPlan(url);
		
		if (res != null) {
			return res.getPoints();
		}
		
		return null;
	}

	/**
	 * Returns the application's current Configuration.orientation value, boxed as an Integer.
	 */
	public static Integer screenOrientation() { 
		return ReseplanerarenApplication.getAppContext().getResources().getConfiguration().orientation;
	}

	/**
	 * Downloads a named icon once and stores it, scaled, in drawableCache. A null name or any
	 * caught failure leaves the cache unchanged, so getCachedIcon later returns null for that
	 * name.
	 */
	public static void cacheIcon(String icon) {
		if (icon == null) { return; }
		icon = icon.toLowerCase().replace("ö", "o").replace("å", "a").replace("ä", "a").replace(" ", "");
		// A name that is already cached skips the download, so repeated calls cost only a map
		// lookup.
		if (!drawableCache.containsKey(icon)) {
			try {
				String url = AppSettings.iconUrl + icon + ".gif";
				InputStream is = (InputStream)new URL(url).getContent();
				Drawable d;
				try {
					d = Drawable.createFromStream(is, icon);
				} finally {
					is.close();
				}
				// If createFromStream cannot decode the data it returns null, and this call then
				// throws the NullPointerException caught below.
				Bitmap bitmap = ((BitmapDrawable)d).getBitmap();
				if (screenWidth < 0) {
					screenWidth = 320;
				}

				// Icons become square with a side of one seventeenth of the screen width, using
				// integer division: at the default width of 320 the side is 320/17 = 18 pixels.
				int size = (screenWidth/17) * 1;
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, size, size, false);
				d = new BitmapDrawable(scaledBitmap);
				drawableCache.put(icon, d);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (ProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the text before the first "T", so "2014-05-06T10:15:00" gives "2014-05-06"; a string
	 * without "T" comes back whole.
	 */
	public static String getDatePart(String date) {
		return date.split("T")[0];
	}
	
	/**
	 * Normalizes the name exactly as cacheIcon does, so both use the same key; icon must not be
	 * null here.
	 */
	public static Drawable getCachedIcon(String icon) {
		icon = icon.toLowerCase().replace("ö", "o").replace("å", "a").replace("ä", "a").replace(" ", "");
		return drawableCache.get(icon);
	}

	// -------------------------------------------------------------
	// XML parsing
	// -------------------------------------------------------------
	public static InputStream openStream(String url) throws IOException {
		// Opens a connection and returns a buffered stream of the body, which the caller must
		// close. Any status other than 200 becomes an IOException carrying the server's reason
		// phrase.
		URL u = new URL(url);
		HttpURLConnection urlConnection = (HttpURLConnection) u.openConnection();
		urlConnection.addRequestProperty("User-Agent", "Android");
		urlConnection.connect();
		if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("Invalid response from server: " + urlConnection.getResponseMessage());
		}
		return   new BufferedInputStream(urlConnection.getInputStream());
	}

	/**
	 * Parses journey XML from url with ResponseHandler; any caught exception is logged and leaves
	 * response null.
	 */
	public static ApiResponse fetchJourneys(String url) {
		ApiResponse response = null;
		try {
			InputStream in = openStream(url);
			try {
			XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();

			ResponseHandler myXMLHandler = new ResponseHandler();
			xr.setContentHandler(myXMLHandler);
			xr.parse(new InputSource(in));

			response = myXMLHandler.getResponse();
			} finally {
				// Closing in finally releases the stream even when parsing throws.
				in.close();
			}
		} catch (MalformedURLException e) {
			Log.e("MEANSOFTRANSPORT", "MalformedURLException "+ e.getMessage());
			e.printStackTrace();
		} catch (IOException e){
			Log.e("MEANSOFTRANSPORT", "IOException "+ e.getMessage());
		} catch (ParserConfigurationException e) {
			Log.e("MEANSOFTRANSPORT", "ParserConfigurationException "+ e.getMessage());
			e.printStackTrace();
		} catch (SAXException e) {
			Log.e("MEANSOFTRANSPORT", "SAXException "+ e.getMessage());
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Follows the same flow as fetchJourneys, using NearestStopAreaHandler, and returns null on
	 * failure. It is synchronized on the class, so concurrent calls run one at a time.
	 */
	public static synchronized NearestStopAreaList fetchStops(String url) {
		try {
			InputStream in = openStream(url);
			try {
			XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();

			NearestStopAreaHandler myXMLHandler = new NearestStopAreaHandler();
			xr.setContentHandler(myXMLHandler);
			xr.parse(new InputSource(in));

			return myXMLHandler.getResponse();
			} finally {
				in.close();
			}
		} catch (MalformedURLException e) {
			Log.e("MEANSOFTRANSPORT", "MalformedURLException "+ e.getMessage());
			e.printStackTrace();
		} catch (IOException e){
			Log.e("MEANSOFTRANSPORT", "IOException "+ e.getMessage());
		} catch (ParserConfigurationException e) {
			Log.e("MEANSOFTRANSPORT", "ParserConfigurationException "+ e.getMessage());
			e.printStackTrace();
		} catch (SAXException e) {
			Log.e("MEANSOFTRANSPORT", "SAXException "+ e.getMessage());
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Extracts hours and minutes from an ISO date-time by cutting the time part at its last colon.
	 */
	public static String formatTime(String date) {
		// A string starting with "01" gets a leading "2"; this changes only the text before "T",
		// which the normal path discards.
		if (date.startsWith("01")) { date = "2" + date; }
		String[] datetime = date.split("T"); 
		String time;
		try {
			// Example: "2014-05-06T10:15:00" splits to "10:15:00", and cutting at its last colon
			// gives "10:15".
			time = datetime[1].substring(0, datetime[1].lastIndexOf(":"));
		} catch (Exception e) {
			// Without a "T", datetime[1] is out of bounds, so the whole input, including any added
			// prefix, is returned instead.
			time = date;
			e.printStackTrace();
		}
		return time;
	}

	/**
	 * Used by queryTravelPlan: fetches url, parses it with StartEndPointHandler and returns null
	 * on any caught failure.
	 */
	private static StartEndPointResult parseTravelPlan(String url) {
		StartEndPointResult result = null;
		
		try {
			InputStream in = openStream(url);
			try {
			XMLReader xr = createXmlReader();

			StartEndPointHandler handler = new StartEndPointHandler();
			xr.setContentHandler(handler);
			xr.parse(new InputSource(in));
	
			result = handler.getResult();
			} finally {
				in.close();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			Log.e("UTILS", "Malformed URL "+ e.getMessage());
		} catch (IOException e) {
			Log.e("StartAndEndPoints ", e.getMessage());
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}

		return result;
	}

    /**
     * Every format built here uses the Europe/Stockholm zone, so parsing and printing agree with
     * newStockholmCalendar.
     */
    public static SimpleDateFormat createDateFormat(String format){
        SimpleDateFormat f = new SimpleDateFormat(format);
        f.setTimeZone(TimeZone.getTimeZone("Europe/Stockholm"));
        return f;
    }

	public static String selectForSdk(String def, String oldSdkValue){
		// Returns oldSdkValue only when SDK_INT is 7 or lower.
		return Build.VERSION.SDK_INT <= 7 ? oldSdkValue : def;
	}
	
	/**
	 * Asks the server to replace a device token and returns true when the reply's result code is
	 * 0.
	 */
	public static boolean changeDeviceToken(String oldToken, String newToken) {
		String url = AppSettings.baseUrl + "1/changeDevToken.aspx?android=1&old=%s&new=%s" + AppSettings.customerQuery;
		// The two tokens fill the two %s placeholders in order; a null value is printed as "null".
		url = String.format(url, oldToken, newToken);
		// With no old token there is nothing to replace, so this returns true without sending a
		// request.
		if (oldToken == null) { return true; }
		Logger.log("changeDeviceToken() url: " + url);
		
		try {
			InputStream in = openStream(url);
			ResultCodeHandler handler = new ResultCodeHandler();
			try {
			XMLReader xr = createXmlReader();
			xr.setContentHandler(handler);
			xr.parse(new InputSource(in));
	    
			} finally {
				in.close();
			}

			Logger.log("changeDeviceToken() code: " + handler.getCode());
			Logger.log("changeDeviceToken() message: " + handler.getMessage());
			Logger.log("changeDeviceToken() result: " + (handler.getCode() == 0));
			
			// Code 0 counts as success; any other code, or any exception caught below, yields
			// false.
			return handler.getCode() == 0;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			Log.e("UTILS", "Malformed URL "+ e.getMessage());
		} catch (IOException e) {
			Log.e("StartAndEndPoints ", e.getMessage());
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		Logger.log("changeDeviceToken() result: " + false);
		
		return false;
	}

	/**
	 * True only for API levels 11 to 13, the Honeycomb releases.
	 */
	public static boolean isHoneycomb() {
	    // Can use static final constants like HONEYCOMB, declared in later versions
	    // of the OS since they are inlined at compile time. This is guaranteed behavior.
	    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
	            Build.VERSION.SDK_INT <= 13;
	}
	
	/**
	 * Parses "yyyy-MM-ddTHH:mm:ss" as Stockholm local time and returns it in a Stockholm Calendar.
	 */
	public static Calendar parseDateTime(String dateTime) throws ParseException {
		String[] datetime = dateTime.split("T");
		// The "T" is replaced by a space to match the pattern; a string with no "T" throws
		// ArrayIndexOutOfBoundsException here rather than ParseException.
		String d = datetime[0] + " " + datetime[1];
		SimpleDateFormat format = createDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = format.parse(d);
		Calendar cal = newStockholmCalendar();
		cal.setTime(date);
		return cal;
	}
	
	/**
	 * Formats dateTime as "HH:mm" after adding offset minutes; returns "" when the date or the
	 * offset cannot be parsed.
	 */
	public static String formatTimeWithOffset(String dateTime, String offset) {
		String timeFormat = "HH:mm";
		try {
			Calendar cal = parseDateTime(dateTime);
			int timeOffset = Integer.parseInt(offset);
			// -1000 marks an offset to ignore. For example, "2014-05-06T10:15:00" with "5" gives
			// "10:20", with "-1000" gives "10:15", and a time of 23:58 plus "5" rolls over to
			// "00:03".
			if (timeOffset != -1000) {
				cal.add(Calendar.MINUTE, timeOffset);
			}
			return createDateFormat(timeFormat).format(cal.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		}
		return "";
	}

	/**
	 * Recursively delete everything in {@code dir}, and {@code dir} itself.
	 */
	public static boolean deleteRecursively(File dir) {
		// Children are deleted depth first, so each subdirectory is emptied before its own delete;
		// the results of child deletes are ignored.
		if (dir.exists()) {
		    File[] files = dir.listFiles();
		    if (files != null) {
		        for (int i = 0; i < files.length; i++) {
		            if (files[i].isDirectory()) {
		                deleteRecursively(files[i]);
		            } else {
		                files[i].delete();
		            }
		        }
		    }
		}
		// The return value reflects only the delete of dir itself, and it is false when dir did
		// not exist.
		return (dir.delete());
	}

	/**
	 * Each call builds a new parser and reader, so callers never share parser state.
	 */
	public static XMLReader createXmlReader() throws ParserConfigurationException, SAXException{
		return SAXParserFactory.newInstance().newSAXParser().getXMLReader();
	}

    /**
     * @param date1 A valid ISO formatted date string
     * @param date2
     * @return true if dates parts are same, false if they are not
     */
	public static boolean isSameDate(String date1, String date2) {
		try {
			// A null on either side gives false, as does any exception thrown while splitting.
			if (date1 != null && date2 != null) {
				// Only the text before "T" is compared, so "2014-05-06T10:00:00" and "2014-05-06"
				// count as the same date.
				if (date1.split("T")[0].equals(date2.split("T")[0])) {
					return true;
				}
			}
		} catch (Exception e) { }
		return false;
	}

	  /**
	   * Zoom the map to enclose all of the points specified.
	   * <p/>
	   * If the map cannot be zoomed yet because it is not laid out, a OnGlobalLayoutListener is
	   * attached that zooms after the next layout.
	   *
	   * @param markers markers that needs to be enclosed (in screen area) after the zoom.
	   * @param view a view located inside the MapFragment.
	   */
	  public static void zoomToMarkersWhenLaidOut(final List<Marker> markers, final GoogleMap map,
	      final View view) {
	    // The Maps API throws IllegalStateException when bounds with padding are applied before
	    // the map has a size; that case is deferred to BoundsLayoutListener.
	    try {
	      zoomToMarkers(markers, map);
	    } catch (IllegalStateException ise) {
	      // not laid out yet; wait for the next layout.
	      if (view.getViewTreeObserver().isAlive()) {
	        // The listener is added only while the observer is alive; otherwise the zoom is
	        // skipped.
	        view.getViewTreeObserver().addOnGlobalLayoutListener(
	            new BoundsLayoutListener(view, markers, map));
	      }
	    }
	  }

	    /**
	   * Changes map bounds to surround the markers.
	   */
	  protected static void zoomToMarkers(List<Marker> markers, GoogleMap map) {
	    // markers must not be empty, because LatLngBounds.Builder.build throws
	    // IllegalStateException when no point was included.
	    LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
	    for (Marker marker : markers) {
	      boundsBuilder.include(marker.getPosition());
	    }
	    LatLngBounds bounds = boundsBuilder.build();
	    // The margin is 60 dp converted for the screen; at density 2.0 that gives 120 pixels
	    // around the bounds.
	    int padding = (int) TravelPlannerUtils.dipToPixels(60); // in pixels
	    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
	    map.moveCamera(cu);
	  }
	  
	/**
	 * Returns text plus a trailing space, with a bold span covering only the original characters.
	 */
	public static CharSequence makeBold(CharSequence text) {
		StyleSpan italicSpan = new StyleSpan(Typeface.BOLD);
		SpannableString result = new SpannableString(text + " ");
		result.setSpan(italicSpan, 0, text.length(), 0);
		return result;
	}

	/**
	 * Returns true when at least one activity can resolve intent; a null intent gives false.
	 */
	public static boolean canHandleIntent(Context context, Intent intent) {
		if (intent == null) return false;
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
		return activities.size() > 0;
	}

    /**
     * Converts dip to pixels with the application's display metrics; for example, 60 dip at
     * density 1.5 gives 90.
     */
    public static float dipToPixels(float dip){
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, ReseplanerarenApplication.getAppContext().getResources().getDisplayMetrics());
    }

    /**
     * Returns a calendar set to the current time in Europe/Stockholm, the same zone
     * createDateFormat uses.
     */
    public static Calendar newStockholmCalendar(){
        return Calendar.getInstance(TimeZone.getTimeZone("Europe/Stockholm"));
    }
    
    /**
     * Return the icon resource for a real-time deviation.
     * @param deviationAffect the RealTimeInfo deviation affect id
     * @param timeDeviation together with affect NONE_ID, selects the icon
     * @return the icon resource, or 0 when none applies.
     */
	public static int getDeviationIcon(int deviationAffect, int timeDeviation) {
		// 0 is the result whenever no branch below assigns a drawable.
		int resId = 0;
		
		// Demo mode picks realtime or timetable icons. Otherwise only affects CRITICAL_ID to
		// NONE_ID get a triangle, and NONE_ID needs timeDeviation 0; everything else returns 0.
		if (AppSettings.demoMode) {
			// The realtime icon goes to the same four affect values that get triangles outside
			// demo mode, plus ON_TIME_ID.
			if (   RealTimeInfo.PASSED_ID == deviationAffect
					|| (RealTimeInfo.NONE_ID == deviationAffect && 0 == timeDeviation)
					|| RealTimeInfo.NON_CRITICAL_ID == deviationAffect
					|| RealTimeInfo.CRITICAL_ID == deviationAffect
					|| RealTimeInfo.ON_TIME_ID == deviationAffect) {
				resId = R.drawable.ogt_realtime;
			} else {
				resId = R.drawable.ogt_timetable;
			}
		} else {
			// The checks run in order and the first match wins; ON_TIME_ID, accepted in demo mode,
			// has no branch here and so returns 0.
			if (RealTimeInfo.PASSED_ID == deviationAffect) {
				resId = R.drawable.triangle_grey;
			} else if (RealTimeInfo.NONE_ID == deviationAffect && 0 == timeDeviation) {
				resId = R.drawable.triangle_green;
			} else if (RealTimeInfo.NON_CRITICAL_ID == deviationAffect) {
				resId = R.drawable.triangle_blue;
			} else if (RealTimeInfo.CRITICAL_ID == deviationAffect) {
				resId = R.drawable.triangle_red;
			} 
		}
		
		return resId;
	}
}
