package se.mitara.android.reseplaneraren;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Locale;

/**
 * The app's configuration: server, customer, language and the feature flags.
 */
public class AppSettings {

	/** The travel-planner server, ending in "/"; the system property points it elsewhere. */
	public static String baseUrl = withSlash(System.getProperty("reseplaneraren.baseUrl", "https://www.transit.example/reseplanerare/"));

	/** Where the line-type icons are, ending in "/"; the system property points it elsewhere. */
	public static String iconUrl = withSlash(System.getProperty("reseplaneraren.iconUrl", "https://images.example/img/"));

	/** The customer parameter, appended after other parameters. */
	public static String customerQuery = "&customer=1";
	/** The same parameter, right after "?". */
	public static String customerParam = customerQuery.substring(1);

	/** Bundle keys that the ticket part reads. */
	public static final String languageParam = "lang";
	public static final String journeyTicketPreferenceKey = "JourneyTicketKey";

	/** The crash reporter's app id. */
	public static final String apiKey = "00000000000000000000000000000000";

	/** Facebook app events, in beta builds only. */
	public static boolean betaBuild = false;
	/** Push registration and the subscriptions button. */
	public static boolean subscriptionsEnabled = true;
	/** Hides the favourites button. */
	public static boolean favoritesHidden = false;
	/** Real-time icons and struck-through original times. */
	public static boolean demoMode = false;
	/** The traffic-means item tag of the test server. */
	public static boolean testMode = false;
	/** Deviations show their full details instead of the short text. */
	public static boolean fullDeviationDetails = false;
	/** The timetables tile. */
	public static boolean timetablesEnabled = true;
	/** The tickets tile and the ticket part of a journey. */
	public static boolean ticketsEnabled = true;
	/** The traffic-information tile. */
	public static boolean trafficInfoEnabled = true;
	public static boolean mapEnabled = true;
	public static boolean liveTrafficEnabled = true;

	/** The region that the maps open on. */
	public static LatLngBounds regionBounds = new LatLngBounds(new LatLng(55.33, 12.45), new LatLng(56.53, 14.58));

	private static final int VERSION_CODE = 1;

	private static String withSlash(String url) {
		return url.endsWith("/") ? url : url + "/";
	}

	public static String getLanguageCode() {
		return "sv".equals(Locale.getDefault().getLanguage()) ? "sv" : "en";
	}

	public static int getVersionCode() {
		return VERSION_CODE;
	}

	/** Ticket sales. */
	public static boolean isTicketSaleEnabled() {
		return true;
	}

	/** Price texts. */
	public static boolean hasStandardCustomer() {
		return true;
	}

	public static boolean isPushEnabled() {
		return getPushPreference("push_enabled");
	}

	public static boolean isSoundEnabled() {
		return getPushPreference("push_sound");
	}

	public static boolean isVibrateEnabled() {
		return getPushPreference("push_vibrate");
	}

	private static boolean getPushPreference(String key) {
		Context context = ReseplanerarenApplication.getAppContext();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getBoolean(key, true);
	}
}
