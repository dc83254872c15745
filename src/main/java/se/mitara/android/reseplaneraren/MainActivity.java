/*
 * The main menu. onCreate stores the screen width and hides the dashboard tiles whose features
 * AppSettings turns off. It pads the grid to an even count and shows a traffic message passed in
 * the intent once. On Android N and later it also registers a connectivity receiver, which
 * onDestroy unregisters. The click handlers open the stops, tickets, timetables, traffic info and
 * travel plan screens. Each launch goes through the overridden startActivity, which sets
 * navigatingAway. onUserLeaveHint uses that flag, together with the automatic-login setting, to
 * decide whether to log the user out.
 */
package se.mitara.android.reseplaneraren;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.google.android.apps.iosched.ui.widget.DashboardLayout;

import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.util.ErrorDialogs;
import se.mitara.android.reseplaneraren.util.LoginSettings;
import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;
import se.mitara.android.reseplaneraren.stops.StopsActivity;
import se.mitara.android.reseplaneraren.timetables.TimetablesActivity;
import se.mitara.android.reseplaneraren.travelplan.TravelplanActivity;
import se.cytatia.bim.RegisterActivity;
import se.cytatia.bim.bimguide.BimGuide;
import se.cytatia.bim.service.BimBoot;

@SuppressWarnings("deprecation")
public class MainActivity extends BaseActivity {
	/**
	 * These are the dashboard tiles. Three of them can be hidden in onCreate by feature flags.
	 */
	private View timetablesText, travelplanText, stopsText, ticketsText,trafficInfoText;
	private DashboardLayout dashboard;
	/**
	 * Set to true by startActivity and back to false by onResume. It tells onUserLeaveHint whether
	 * this activity caused the leave by launching one of its own screens.
	 */
	private boolean navigatingAway = false;
	/**
	 * Created and registered only on Android N and later, and unregistered in onDestroy under the
	 * same version check.
	 */
	private BimBoot bimBoot;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		int orientation = newConfig.orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE
				|| orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Invalidate current layout so the dashboard is laid out again
			dashboard.invalidate();
		}
	}
	
	/** Called when the activity is first created. */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		net.hockeyapp.android.CrashManager.register(this, AppSettings.apiKey);
		DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The pixel width is kept in a static field of TravelPlannerUtils and refreshed each time
        // this activity is created.
        TravelPlannerUtils.screenWidth = metrics.widthPixels;

		travelplanText = findViewById(R.id.main_travelplan_text);
		timetablesText = findViewById(R.id.main_timetables_text);
		stopsText = findViewById(R.id.main_stops_text);
		ticketsText = findViewById(R.id.main_tickets_text);
		trafficInfoText = findViewById(R.id.main_traffic_info_text);

		dashboard = (DashboardLayout) findViewById(R.id.dashboard);
		
		// There are five tiles in total, and each disabled feature lowers the count. For example,
		// with timetables and tickets off the count becomes 3.
		int boxNumberThatWillBeVisible = 5;
		if (!AppSettings.timetablesEnabled) {
			boxNumberThatWillBeVisible--;
			timetablesText.setVisibility(View.GONE);
		}
		if (!AppSettings.ticketsEnabled) {
			boxNumberThatWillBeVisible--;
			ticketsText.setVisibility(View.GONE);
		}
		if (!AppSettings.trafficInfoEnabled) {
			boxNumberThatWillBeVisible--;
			trafficInfoText.setVisibility(View.GONE);
		}
		// An odd count gets one blank View appended, so the dashboard receives an even number of
		// children, e.g. 3 tiles plus 1 blank.
		if(boxNumberThatWillBeVisible%2>0){
			View blank = new View(this);
			// With no background the filler is invisible but still takes a slot in the layout.
			blank.setBackgroundDrawable(null);
			dashboard.addView(blank);
		}
		
		String message = getIntent().getStringExtra("message");
		if (message != null){
			ErrorDialogs.showErrorDialog(this, getString(R.string.traffic_information), message,999,false);
			
			//Clear intent to avoid duplicate show
			setIntent(new Intent(this, MainActivity.class));
		}
		
		BimGuide.showIfFirstLaunch(this);
		
		
		// onDestroy uses the same check, so registering and unregistering always happen as a pair.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
			bimBoot = new BimBoot();
			IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(bimBoot, intentFilter);
		}
	}
	
	@Override
	protected void onDestroy() {
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			unregisterReceiver(bimBoot);
		}
		super.onDestroy();
	}

	public void onResume() {
		super.onResume();
		navigatingAway = false;
	}
	

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// The user is logged out only when automatic login is off and this activity did not launch
		// the next screen itself, for example when the user presses Home.
		if (!LoginSettings.getInstance(this).isAutomaticLogin() &&
				!navigatingAway)
			LoginSettings.getInstance(this).logout();
	}
	
	@Override
	public void startActivity(Intent intent) {
		// The flag is set before super.startActivity because the launch itself can trigger
		// onUserLeaveHint. Without it, moving between the app's own screens would log the user
		// out.
		navigatingAway = true;
		super.startActivity(intent);
	}

	public void stops(View view) {
		Log.i("MAINMENU", "stops Selected");
		Intent intent = new Intent();
		intent.setClass(this, StopsActivity.class);
		startActivity(intent);
	}

	public void tickets(View view) {
		Log.i("MAINMENU", "tickets Selected");
        	
		Intent intent = new Intent(this, RegisterActivity.class);
		// The tickets screen is opened through RegisterActivity with this custom action. The
		// current language code is passed under the AppSettings.languageParam key.
		intent.setAction("se.cytatia.bim.ticketarchive.START");
		Bundle bundle = new Bundle();

        bundle.putString(AppSettings.languageParam, AppSettings.getLanguageCode());
		intent.putExtras(bundle);
		startActivity(intent);
	}

	public void timetables(View view) {
		Log.i("MAINMENU", "stops Selected");
		Intent intent = new Intent();
		intent.setClass(this, TimetablesActivity.class);
		startActivity(intent);
	}
	
	public void traffinInfo(View view){
		String url;
		String languageCode = AppSettings.getLanguageCode();
		// For any language other than "sv", the page is wrapped in a Google Translate address from
		// Swedish. "%@" is replaced by the code, so "en" gives tl=en.
		if(!languageCode.equals("sv")){
			url = "https://translate.google.com/translate?sl=sv&tl=%@&u=http://transit.example/kundservice/trafikinformation/#CurrentTrafficInfoPages"
					.replace("%@", languageCode);
		}
		else {
			url = "http://www.transit.example/kundservice/trafikinformation/#CurrentTrafficInfoPages";
		}
		
		Intent intent = new Intent();
		intent.setClass(this, WebActivity.class);
		// WebActivity's TITLE_EXTRA is the same "title_key" that BaseActivity applies as the
		// title.
		intent.putExtra(WebActivity.URL_EXTRA, url);
		intent.putExtra(WebActivity.TITLE_EXTRA, getString(R.string.traffic_information_title));
		startActivity(intent);
	}

	public void travelPlan(View view) {
		Log.i("MAINMENU", "travelPlan Selected");

		Intent intent = new Intent();
		intent.setClass(this, TravelplanActivity.class);
		startActivity(intent);
	}
	
}
