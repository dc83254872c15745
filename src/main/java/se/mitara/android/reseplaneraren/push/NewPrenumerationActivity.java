/*
 * Lets the user define a push subscription for trips between two stops, with a departure window,
 * weekdays and optionally transport modes. The stop fields open RefinedSearch, and its result
 * fills fromPoint or toPoint and is saved in the private "push" preferences, so the next visit
 * restores it. The time buttons open TimePickerFragment, and the days and mode dialogs report back
 * through the listener callbacks. The done menu item validates the input, and then
 * CreateSubscriptionTask calls createPush.aspx with the built SubscriptionInfo and parses the
 * reply. On result code 0 a confirmation dialog is shown, and onSubscriptionCreated hands the info
 * back to the caller and finishes.
 */
package se.mitara.android.reseplaneraren.push;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import debug.log.Logger;
import se.mitara.android.reseplaneraren.AppSettings;
import se.mitara.android.reseplaneraren.BaseActivity;
import se.mitara.android.reseplaneraren.ReseplanerarenApplication;
import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.push.soap.SubscriptionListHandler;
import se.mitara.android.reseplaneraren.push.soap.SubscriptionResponse;
import se.mitara.android.reseplaneraren.stops.RefinedSearch;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;
import se.mitara.android.reseplaneraren.util.ErrorDialogs;
import se.mitara.android.reseplaneraren.util.TransportModeDialogFragment;
import se.mitara.android.reseplaneraren.util.TravelHistory;
import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;
import se.mitara.android.reseplaneraren.xml.ApiResponse;

public class NewPrenumerationActivity extends BaseActivity implements
		View.OnClickListener, TrafficMeansDialogFragment.TrafficMeansSelectionListener,
		TimePickerFragment.OnTimeChosenListener, TransportModeDialogFragment.ModeSelectionListener {

	protected Point fromPoint;
	protected Point toPoint;

	protected TextView fromField;
	protected TextView toField;

	private Button toTimeButton;
	private Button fromTimeButton;

	private TextView fromTimeText;
	private TextView toTimeText;

	protected Button trafficMeansButton;
	protected TextView trafficMeansText;
	/**
	 * -1 means no transport mode choice was made; buildSubscriptionInfo then keeps the info's own
	 * value.
	 */
	protected int trafficMeansSum = -1;

	private AsyncTask<Void, Integer, ApiResponse> verifyTask = null;

	/**
	 * Parses the time labels, which start as "09:00" and "12:00".
	 */
	SimpleDateFormat timeFormat = TravelPlannerUtils.createDateFormat("HH:mm");

	/**
	 * Sent as the Seq parameter; taken from the extra_seq intent extra, with 1 as the default.
	 */
	private int seq;

	private TrafficMeansDialogFragment weekdaysDialog;
	private String[] weekdayNames;
	private boolean[] selectedDays;
	/**
	 * Each weekday gets its own power-of-two bit, so any set of days fits in one sum; for example,
	 * the first five days give 1+2+4+8+16 = 31.
	 */
	Integer[] dayBitValues = new Integer[] { 1, 2, 4, 8, 16, 32, 64 };
	private Button daysButton;
	/**
	 * Weekday sum reported by the days dialog; 0 means no selection has been reported yet.
	 */
	private int days;
	private String[] shortWeekdayNames;
	private SharedPreferences prefs;
	TransportModeDialogFragment pendingPicker;

	/**
	 * The checks run in order: both stops set, then distinct ids, then the time window. The null
	 * check must come first because the id comparison dereferences both points. Both times are
	 * parsed from HH:mm alone, so they share one date and the end must be strictly later: 09:00 to
	 * 12:00 passes, while 12:00 to 12:00 fails. Each failure shows a dialog and returns false.
	 */
	private boolean validateInput() {
		Calendar fromCalendar = TravelPlannerUtils.newStockholmCalendar();
		Calendar toCalendar = TravelPlannerUtils.newStockholmCalendar();

		try {
			fromCalendar.setTime(timeFormat.parse(fromTimeText.getText()
					.toString()));

			toCalendar.setTime(timeFormat.parse(toTimeText.getText().toString()));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		if (fromPoint == null || toPoint == null) {
			ErrorDialogs.showErrorMessage(this, getString(R.string.subscription_error_from_and_to),
					999);
			return false;
		}

		if (TextUtils.equals(fromPoint.id, toPoint.id)) {
			ErrorDialogs.showErrorMessage(this, getString(R.string.subscription_error_different_from_and_to),
					999);
			return false;
		}
		if (!toCalendar.after(fromCalendar)) {
			ErrorDialogs.showErrorMessage(
							this,
							getString(R.string.subscription_error_from_time_must_be_after_to_time),
							999);
			return false;
		}

		return true;
	}
	
	/**
	 * Rebuilt from the current field values on every call and needs both points set, which
	 * validateInput ensures. days and trafficMeansSum are copied only when they were actually
	 * chosen, that is, non-zero and not -1.
	 */
	public SubscriptionInfo buildSubscriptionInfo() {
		SubscriptionInfo si = new SubscriptionInfo();
		
		si.selpointfr = fromPoint.id;
		si.selpointto = toPoint.id;
		
		si.from = fromPoint.name;
		si.to = toPoint.name;
		
		si.startTime = fromTimeText.getText().toString();
		si.endTime = toTimeText.getText().toString();
		si.seq = seq;
		if (days != 0) {
			si.days = days;
		}
		if (trafficMeansSum != -1) {
			si.trafficMeansSum = trafficMeansSum;
		}

		return si;
	}

	/**
	 * A point is restored only when all five of its keys exist, so a partial entry is ignored
	 * instead of producing a half-filled Point.
	 */
	public void restoreSavedPoints() {
		if (prefs.contains("fromPointName") && prefs.contains("fromPointId") && prefs.contains("fromPointType") && prefs.contains("fromPointX") && prefs.contains("fromPointY")) {
			fromPoint = new Point();
			
			fromPoint.name = prefs.getString("fromPointName", "");
			fromPoint.id = prefs.getString("fromPointId", "");
			fromPoint.type = prefs.getString("fromPointType", "");
			fromPoint.x = prefs.getString("fromPointX", "");
			fromPoint.y = prefs.getString("fromPointY", "");
			
			fromField.setText(fromPoint.name);
		}
		
		if (prefs.contains("toPointName") && prefs.contains("toPointId") && prefs.contains("toPointType") && prefs.contains("toPointX") && prefs.contains("toPointY")) {
			toPoint = new Point();
			
			toPoint.name = prefs.getString("toPointName", "");
			toPoint.id = prefs.getString("toPointId", "");
			toPoint.type = prefs.getString("toPointType", "");
			toPoint.x = prefs.getString("toPointX", "");
			toPoint.y = prefs.getString("toPointY", "");
			
			toField.setText(toPoint.name);
		}
		
	}

	/**
	 * Writes each point that is set and refreshes its label; apply() commits to storage
	 * asynchronously.
	 */
	public void savePoints() {
		SharedPreferences.Editor settings = prefs.edit();
		
		if (fromPoint != null) {
			settings.putString("fromPointName", fromPoint.name);
			settings.putString("fromPointId", fromPoint.id);
			settings.putString("fromPointType", fromPoint.type);
			settings.putString("fromPointX", fromPoint.x);
			settings.putString("fromPointY", fromPoint.y);
			fromField.setText(fromPoint.name);
		}
		if (toPoint != null) {
			settings.putString("toPointName", toPoint.name);
			settings.putString("toPointId", toPoint.id);
			settings.putString("toPointType", toPoint.type);
			settings.putString("toPointX", toPoint.x);
			settings.putString("toPointY", toPoint.y);
			toField.setText(toPoint.name);
		}
		
		settings.apply();
	}

	protected void startVerification() {
		verifyTask = new TrafficMeansTask(this);
		verifyTask.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A stop point was picked in the refined search
		if (resultCode == RESULT_OK && data.hasExtra("STOP_POINT")) {
			// Request code 0 comes from the from field in onClick; any other code is treated as
			// the to field.
			if (requestCode == 0) {
				fromPoint = (Point) data.getSerializableExtra("STOP_POINT");
				fromField.setText(fromPoint.name);
			} else {
				toPoint = (Point) data.getSerializableExtra("STOP_POINT");
				toField.setText(toPoint.name);
			}

			// Saved right away so that restoreSavedPoints can bring the choice back on the next
			// visit.
			savePoints();
		}
	}

	@Override
	public void onClick(View v) {
		// Built on every click but launched only for the two stop fields, whose request codes 0
		// and 1 tell onActivityResult which point to set.
		Intent intent = new Intent();
		intent.setClass(this, RefinedSearch.class);

		// Show globes
		intent.putExtra("showglobes", true);
		intent.putExtra("showposition", false);
		intent.putExtra("onlyshowstops", true);

		switch (v.getId()) {
		case R.id.travelplan_stopfieldfrom:
			intent.putExtra("title",
					getString(R.string.refined_position_search_title_from));
			startActivityForResult(intent, 0);
			break;
		case R.id.travelplan_stopfieldto:
			intent.putExtra("title",
					getString(R.string.refined_position_search_title_to));
			startActivityForResult(intent, 1);
			break;
		case R.id.travelplan_timefield:
		case R.id.to_time_button:
			// The view id also serves as the fragment tag; onTimeChosen switches on the same two
			// ids to choose the label.
			showTimePicker(v.getId());
			break;

		case R.id.days_button:
			weekdaysDialog.show(this.getSupportFragmentManager(),
					"WeekdaysDialog");
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.new_subscription);
		
		prefs = getSharedPreferences("push", MODE_PRIVATE);

		fromField = (TextView) findViewById(R.id.travelplan_stopfieldfrom);
		fromField.setOnClickListener(this);
		toField = (TextView) findViewById(R.id.travelplan_stopfieldto);
		toField.setOnClickListener(this);

		fromTimeButton = (Button) findViewById(R.id.travelplan_timefield);
		fromTimeButton.setOnClickListener(this);

		fromTimeText = (TextView) findViewById(R.id.travelplan_timefield_description);
		toTimeButton = (Button) findViewById(R.id.to_time_button);
		toTimeButton.setOnClickListener(this);
		toTimeText = (TextView) findViewById(R.id.to_time_description);

		trafficMeansButton = (Button) findViewById(R.id.travelplan_traficmenasbutton);
		trafficMeansText = (TextView) findViewById(R.id.travelplan_traficmeans_description);
		
		daysButton = (Button) findViewById(R.id.days_button);
		daysButton.setOnClickListener(this);

		// Default window shown until the user picks times; validateInput compares these values.
		fromTimeText.setText("09:00");
		toTimeText.setText("12:00");
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			seq = extras.getInt("extra_seq", 1);
		} else {
			seq = 1;
		}
		
		weekdayNames = getResources().getStringArray(R.array.weekdays);
		selectedDays = new boolean[7];
		// Preselects the first five entries of the weekday list.
		for (int i = 0; i < 5; i++) {
			selectedDays[i] = true;
		}

		shortWeekdayNames = getResources().getStringArray(
				R.array.short_weekdays);

		// The weekday picker reuses TrafficMeansDialogFragment with the weekday names, the default
		// selection and dayBitValues, and it reports to this activity through setListener.
		weekdaysDialog = TrafficMeansDialogFragment.newInstance(this,
				toTimeButton.getId(), weekdayNames, selectedDays,
				dayBitValues);
		weekdaysDialog.setListener(this);
		
		trafficMeansButton.setOnClickListener(new TrafficMeansClickListener(
				this));

		// Runs after the fields are looked up, because restoring writes the point names into them.
		restoreSavedPoints();
	} 

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.travelplan, menu);

		super.onCreateOptionsMenu(menu);

		// No return stops; the search item becomes done.
		menu.removeItem(R.id.menu_retur);
		menu.findItem(R.id.menu_search).setTitle(R.string.done);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_search:
			submitSubscription();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	public void submitSubscription() {
		if (validateInput()) {
			CreateSubscriptionTask task = new CreateSubscriptionTask();
			task.execute(buildSubscriptionInfo());
		}
	}

	/**
	 * Seeds the picker with the time shown in the matching label; if parsing fails, the calendar
	 * keeps the time it got from newStockholmCalendar.
	 */
	private void showTimePicker(int field) {
		Calendar cal = TravelPlannerUtils.newStockholmCalendar();
		TimePickerFragment timePicker;

		Date time = null;

		try {// Setup initial time
			switch (field) {
			case R.id.to_time_button:
				time = timeFormat.parse(toTimeText.getText().toString());
				break;
			case R.id.travelplan_timefield:
				time = timeFormat.parse(fromTimeText.getText().toString());
				break;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

		if (time != null) {
			cal.setTime(time);
		}

		timePicker = new TimePickerFragment(
				cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));

		timePicker.setOnTimeChosenListener(this);
		timePicker.show(this.getSupportFragmentManager(), field + "");
	}

	/**
	 * Sends the create-push request off the UI thread behind a progress dialog that cannot be
	 * cancelled, then reports the outcome on the UI thread.
	 */
	class CreateSubscriptionTask extends
			AsyncTask<SubscriptionInfo, Void, SubscriptionResponse> {

		private ProgressDialog progressDialog;
		final NewPrenumerationActivity activity = NewPrenumerationActivity.this;

		private CreateSubscriptionTask() {
		}

		@Override
		protected SubscriptionResponse doInBackground(
				SubscriptionInfo... params) {
			SubscriptionResponse subscriptionResponse = null;

			try {
				PushDeviceUpdateHelper.updateDevice();
				SubscriptionInfo si = params[0];

				// The query carries the cached registration id, the sequence number, both stop
				// ids, the formatted times, the weekday sum and the language code.
				String url = AppSettings.baseUrl
						+ "1/createPush.aspx?dev="
						+ ReseplanerarenApplication.getCachedRegistrationId()
						+ "&iPhone=0&Seq="
						+ si.seq + "&FromId=" + si.selpointfr + "&ToId="
						+ si.selpointto + "&FromTime="
						+ si.getStartTimeAsParam()
						+ "&ToTime=" + si.getEndTimeAsParam() + "&WeekDays="
						+ si.days + "&lang=" + AppSettings.getLanguageCode();

				// Only a positive mode sum is sent, so -1 ("none chosen") or 0 never reaches the
				// server.
				if (si.trafficMeansSum > 0) {
					url += "&transportmode=" + si.trafficMeansSum;
				}

				Logger.log(url);
				InputStream is = TravelPlannerUtils.openStream(url);
				try {
					SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();

					SubscriptionListHandler myXMLHandler = new SubscriptionListHandler();
					xr.setContentHandler(myXMLHandler);
					xr.parse(new InputSource(is));

					subscriptionResponse = myXMLHandler.getResponse();
				} finally {
					is.close();
				}
				// A handler without a response, like each caught exception, gives null, which
				// onPostExecute turns into the default error dialog.
				if (subscriptionResponse == null) {
					return null;
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
				return null;
			} catch (ProtocolException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} catch (SAXException e) {
				e.printStackTrace();
				return null;
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
				return null;
			}

			return subscriptionResponse;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(
					NewPrenumerationActivity.this,
					getString(R.string.subscriptions_verifying_selection),
					getString(R.string.loading), true, false);
		}

		@Override
		protected void onPostExecute(SubscriptionResponse response) {
			progressDialog.dismiss();

			if (response != null) {
				int code = response.code;

				// Code 0 means success; any other code shows the server message through
				// showErrorIfCode.
				if (code != 0) {
					ErrorDialogs.showErrorIfCode(NewPrenumerationActivity.this, code, response.message);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							NewPrenumerationActivity.this);

					// The OK button passes the task and the response to
					// PrenumerationConfirmListener.
					builder.setMessage(response.message)
							.setPositiveButton(R.string.ok,
									new PrenumerationConfirmListener(this, response));
					builder.setTitle(R.string.subscription);

					AlertDialog alert = builder.create();
					alert.show();
				}
			} else {
				ErrorDialogs.showDefaultError(NewPrenumerationActivity.this);
			}
		}
	}
	
	/**
	 * Adds both stops to the travel history, rebuilds the subscription from the current fields,
	 * returns it to the caller as extra_prenumeration_added and finishes.
	 */
	public void onSubscriptionCreated(SubscriptionResponse response) {
		
		TravelHistory.addToHistory(getApplicationContext(), toPoint);
		TravelHistory.addToHistory(getApplicationContext(), fromPoint);
		
		Intent i = new Intent();
		i.putExtra("extra_prenumeration_added", buildSubscriptionInfo());
		setResult(RESULT_OK, i);
		finish();
	}

	@Override
	public void onTrafficMeansSelected(String[] selectedModes,
			boolean[] checkedModes, int daysSum) {
		// Builds a comma-separated list of short names for the checked days, so index i of
		// checkedModes must line up with shortWeekdayNames; checks at 0 and 2 give the first and
		// third short names joined by ", ".
		String str = "";

		for (int i = 0; i < checkedModes.length; i++) {
			if (checkedModes[i]) {
				if (str.length() == 0) {
					str = shortWeekdayNames[i];
				} else {
					str += ", " + shortWeekdayNames[i];
				}
			}
		}

		daysButton.setText(str);
		// This sum becomes the WeekDays parameter through buildSubscriptionInfo.
		days = daysSum;
	}

	@Override
	public void onTimeChosen(int field, String time) {
		switch (field) {
		case R.id.travelplan_timefield:
			fromTimeText.setText(time);
			break;
		case R.id.to_time_button:
			toTimeText.setText(time);
			break;
		}
	}

	@Override
	public void onModesSelected(String[] baseNames, int checkedCount,
			int modeSum, String string) {
		// Shows the checked count against the total with the d_of_d format, for example 3 of 5,
		// and keeps the mode sum for the request.
		trafficMeansText.setText(String.format(getString(R.string.d_of_d),
				checkedCount, baseNames.length));
		trafficMeansSum = modeSum;
	}
}
