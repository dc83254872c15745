/*
 * Drives the home-screen journey widgets. A repeating alarm starts UpdateService, which loads each
 * configured widget's stored selection, requests the journey from the widget endpoint, parses the
 * XML with JourneyWidgetHandler and pushes new RemoteViews. buildWidgetViews fills in the three
 * departure times, the server time and the deviation and real-time indicators, and wires taps to
 * open TravelAlternatives or trigger an immediate refresh. onUpdate schedules the alarm, and
 * onDeleted removes selections and cancels the alarm once no configured widget remains. Selections
 * live in the preferences file named by SHARED_PREFERENCES_NAME and are read and written through
 * TravelAppWidgetConfigureFragment.
 */
package se.mitara.android.reseplaneraren.widget;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import debug.log.Logger;
import se.mitara.android.reseplaneraren.AppSettings;
import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.travelplan.TravelAlternatives;
import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;
import se.mitara.android.reseplaneraren.widget.journey.JourneyWidgetHandler;
import se.mitara.android.reseplaneraren.widget.journey.JourneyWidgetResult;

public class TravelAppWidgetProvider extends AppWidgetProvider {

	/**
	 * Builds the service intent carrying every current widget id. Request code 0 and the same
	 * component make each call match the same PendingIntent, so FLAG_UPDATE_CURRENT refreshes its
	 * id list, and the alarm can later be cancelled with a newly built one.
	 */
	protected static PendingIntent createUpdatePendingIntent(Context context) {
		Intent intent = new Intent(context, UpdateService.class);
		int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(
				new ComponentName(context, TravelAppWidgetProvider.class));
		intent.putExtra("widgetIds", ids);

		return PendingIntent.getService(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Collects the packages that answer the home intent and returns true when the base activity of
	 * the top running task belongs to one of them.
	 */
	public static boolean isHomeScreenInForeground(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);

		List<ResolveInfo> laucherInfoList = context.getPackageManager()
				.queryIntentActivities(intent, 0);

		List<String> launcherPackages = new ArrayList<>();
		for (ResolveInfo info : laucherInfoList) {
			launcherPackages.add(info.activityInfo.packageName);
		}

		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager
				.getRunningTasks(1);

		for (ActivityManager.RunningTaskInfo runningTaskInfo : runningTaskInfos) {
			if (runningTaskInfo != null && runningTaskInfo.numRunning > 0 && runningTaskInfo.baseActivity != null && launcherPackages
					.contains(runningTaskInfo.baseActivity.getPackageName())) {
				Logger.log("contains: "
						+ runningTaskInfo.baseActivity.getPackageName());
				return true;
			}
		}

		return false;
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// Selections of deleted widgets are removed first, so the scan below sees only widgets
		// that are still configured.
		for (int i = 0; i < appWidgetIds.length; i++) {
			TravelAppWidgetConfigureFragment.removeSelection(context,
					appWidgetIds[i]);
		}

		int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(
				new ComponentName(context, TravelAppWidgetProvider.class));
		boolean stopService = true;
		for (int i = 0; i < ids.length; i++) {
			WidgetSelection selection = TravelAppWidgetConfigureFragment
					.loadSelection(context, ids[i]);
			if (selection != null) {
				stopService = false;
				break;
			}
		}

		// When no remaining widget has a selection, the periodic refresh stops; the cancel matches
		// because createUpdatePendingIntent yields an equal PendingIntent.
		if (stopService) {
			((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
					.cancel(createUpdatePendingIntent(context));
		}
	}

	/**
	 * Each call re-registers the same PendingIntent, which replaces any earlier alarm.
	 * ELAPSED_REALTIME does not wake the device, the first run is now, and the interval is 900000
	 * / 15 = 60000 ms, one minute.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
				.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(),
						AlarmManager.INTERVAL_FIFTEEN_MINUTES / 15, createUpdatePendingIntent(context));
	}

	public static RemoteViews buildWidgetViews(Context context, int appWidgetId, JourneyWidgetResult result) {

		RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.widget_layout);

        // A missing result or a positive error code yields the bare layout, with no data and no
        // click handlers.
        if (result == null || result.code > 0) {
            return views;
        }

        if (result != null) {

			// Shows the previous, current and next departure side by side, plus the server time.
			views.setTextViewText(R.id.left_time,
					TravelPlannerUtils.formatTime(result.previousDepDateTime));
			views.setTextViewText(R.id.middle_time,
					TravelPlannerUtils.formatTime(result.depDateTime));
			views.setTextViewText(R.id.right_time,
					TravelPlannerUtils.formatTime(result.nextDepDateTime));
			views.setTextViewText(R.id.server_time, 
					TravelPlannerUtils.formatTime(result.serverDateTime));

			views.setViewVisibility(R.id.deviations,
					result.hasDeviations() ? View.VISIBLE : View.INVISIBLE);
			views.setViewVisibility(R.id.realtime,
					result.hasRealTimeInfo() ? View.VISIBLE : View.INVISIBLE);
			// The deviation icon and description are set only when real-time info exists;
			// otherwise those views keep their layout defaults.
			if (result.hasRealTimeInfo()) {
				views.setImageViewResource(R.id.route_row_triangleto,
						TravelPlannerUtils.getDeviationIcon(result.realTimeInfo.depDeviationAffect, result.realTimeInfo.depTimeDeviation));
				views.setTextViewText(R.id.route_row_info_to_text,
						result.realTimeInfo.getDescription());
			}
			
			// Requires a stored selection for this widget; finishWithWidgetUpdate saves it first
			// and UpdateService checks for it before building.
			WidgetSelection selection = TravelAppWidgetConfigureFragment
					.loadSelection(context, appWidgetId);
			views.setTextViewText(R.id.to_and_from, selection.fromName + " - "
					+ selection.toName);

			// Tapping the widget opens TravelAlternatives in a fresh task with the stored points,
			// direction 0 and, if set, the transport mode.
			Intent i = new Intent(context, TravelAlternatives.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

			i.putExtra("from_name", selection.fromName);
			i.putExtra("to_name", selection.toName);
			i.putExtra("selpointfr", selection.fromPoint);
			i.putExtra("selpointto", selection.toPoint);
			i.putExtra("selDirection", 0);

			if (selection.transportMode > -1)
				i.putExtra("transportMode",
						"" + selection.transportMode);

			// The time and date extras are the current moment formatted as HHmm and yyMMdd, so
			// 14:05 becomes "1405".
			SimpleDateFormat sdfHour = TravelPlannerUtils.createDateFormat("HHmm");
			SimpleDateFormat sdfDate = TravelPlannerUtils.createDateFormat("yyMMdd");
			
			String time = sdfHour.format(TravelPlannerUtils.newStockholmCalendar()
					.getTime());
			String date = sdfDate.format(TravelPlannerUtils.newStockholmCalendar()
					.getTime());
			i.putExtra("inpTime", time);
			i.putExtra("inpDate", date);
			i.putExtra("justnu", true);

			// Request code appWidgetId gives each widget its own PendingIntent, and
			// FLAG_CANCEL_CURRENT replaces the old one, so the time extras come from this build.
			PendingIntent pendingIntent = PendingIntent.getActivity(context,
					appWidgetId, i, PendingIntent.FLAG_CANCEL_CURRENT);
			views.setOnClickPendingIntent(R.id.widget_wrapper, pendingIntent);

			PendingIntent updateIntent = createUpdatePendingIntent(context);
			// The update button fires the same service intent as the alarm, refreshing every
			// widget at once.
			views.setOnClickPendingIntent(R.id.update_button, updateIntent);

		} 

		return views;
	}
	
	/**
	 * With no stored selection, the null reaches fetchTravelData, whose NullPointerException
	 * handler turns it into a null result.
	 */
	public static JourneyWidgetResult fetchWidgetData(Context context, int appWidgetId) {
    	WidgetSelection selection = TravelAppWidgetConfigureFragment
                .loadSelection(context, appWidgetId);

    	return fetchTravelData(context, selection);
	}

    /**
     * Returns the parsed result, or null after any caught exception; callers treat null as a
     * failed fetch.
     */
    public static JourneyWidgetResult fetchTravelData(Context context, WidgetSelection selection) {
        try {

            // Point strings are URL-encoded, so the pipes in "|42|..." are sent as %7C.
            String encFrom = URLEncoder.encode(selection.fromPoint, "UTF-8");
            String encTo = URLEncoder.encode(selection.toPoint, "UTF-8");
            // The request combines the base URL, the encoded to and from points, the customer
            // query and the transport mode.
            String customerQuery = AppSettings.baseUrl + "widget.asp?ver=new&selpointto="
                    + encTo + "&selpointfr=" + encFrom
                    + AppSettings.customerQuery + "&transportmode="
                    + selection.transportMode;

            Logger.log(customerQuery);

            InputStream inputStream = TravelPlannerUtils.openStream(customerQuery);
            JourneyWidgetHandler handler = new JourneyWidgetHandler();
            try {

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp;
            sp = spf.newSAXParser();

            XMLReader xr = sp.getXMLReader();

            xr.setContentHandler(handler);
            xr.parse(new InputSource(inputStream));
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }

            JourneyWidgetResult result = handler.getResult();

            String msg = null;
            if(result != null) {
                msg = result.message;
            }

            return result;

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException  e) {
            e.printStackTrace();
        } catch (SAXException  e) {
            e.printStackTrace();
        } catch (NullPointerException  e) {
            e.printStackTrace();
        }

        return null;
    }
	
	/**
	 * IntentService runs onHandleIntent on a worker thread, so the blocking network fetch stays
	 * off the main thread.
	 */
	public static class UpdateService extends IntentService {
		
		public UpdateService() {
			super("UpdateService");
		}

		/**
		 * Returns null on a failed fetch or an error code, so the caller leaves that widget's
		 * current views untouched.
		 */
		public RemoteViews buildViews(Context context, int appWidgetId) {
			
			JourneyWidgetResult data = TravelAppWidgetProvider.fetchWidgetData(context, appWidgetId);
			if (data == null || data.code > 0) {
				return null;
			}
			
			return TravelAppWidgetProvider.buildWidgetViews(context,
					appWidgetId, data);
		}

		@Override
		public IBinder onBind(Intent intent) {
			// Started only through intents, never bound.
			return null;
		}

		@Override
		protected void onHandleIntent(Intent intent) {
			// The id array set in createUpdatePendingIntent, as captured when that PendingIntent
			// was last built.
			int[] widgetIds = intent.getIntArrayExtra("widgetIds");

			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// Fetches only while the screen is on, so updates are skipped when nobody can see the
			// widget. (getRunningTasks shows only the app's own tasks since Android 5, so it cannot
			// tell whether the launcher is in front.)
			if (pm.isScreenOn()) {
				for (int i = 0; i < widgetIds.length; i++) {
					WidgetSelection selection = TravelAppWidgetConfigureFragment
							.loadSelection(this, widgetIds[i]);
					// Widgets without a saved selection, such as ones whose configuration never
					// finished, are skipped.
					if (selection != null) {
						RemoteViews views = buildViews(this, widgetIds[i]);
						if (views != null) {
							AppWidgetManager.getInstance(this)
									.updateAppWidget(widgetIds[i], views);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Preferences file shared with the configure fragment; each selection's key is this prefix
	 * joined with a widget id.
	 */
	static final String SHARED_PREFERENCES_NAME = "se.mitara.android.reseplaneraren.widget.TravelAppWidgetProvider";
    static final String PREF_FROM_PREFIX_KEY = "from_prefix_";

}
