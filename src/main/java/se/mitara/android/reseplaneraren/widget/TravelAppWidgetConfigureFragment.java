/*
 * Widget configuration screen built on TravelModeFragment. It hides the time, date and option
 * controls, relabels the search action as save, and on search fetches a journey for the chosen
 * from and to points in a background task. A successful fetch stores the selection as JSON under
 * the widget's id, pushes freshly built views to AppWidgetManager and finishes with RESULT_OK;
 * errors show a dialog and leave the screen open. The static loadSelection, saveSelection and
 * removeSelection share one preferences file with TravelAppWidgetProvider, keyed per widget id.
 */
package se.mitara.android.reseplaneraren.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import com.google.gson.Gson;

import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.travelplan.TravelModeFragment;
import se.mitara.android.reseplaneraren.util.ErrorDialogs;
import se.mitara.android.reseplaneraren.util.TravelHistory;
import se.mitara.android.reseplaneraren.widget.journey.JourneyWidgetResult;

public class TravelAppWidgetConfigureFragment extends TravelModeFragment {

	/**
	 * Stays INVALID_APPWIDGET_ID unless the launching intent carries EXTRA_APPWIDGET_ID.
	 */
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set before anything else, so leaving the screen without saving reports cancellation and
		// the host does not keep the widget.
		getActivity().setResult(Activity.RESULT_CANCELED);

		// Find the widget id from the intent.
		Intent intent = getActivity().getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// Without a widget id there is nothing to configure, so the activity closes at once.
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			getActivity().finish();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		MenuItem searchItem = menu.findItem(R.id.menu_search);
		// The inherited search menu item is reused here and only relabelled as save.
		searchItem.setTitle(R.string.save);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {

		View vw = super.onCreateView(inflater, container, savedInstanceState);

        // A widget selection stores only points, names and a transport mode, so the inherited
        // time, date, radio group and options controls are hidden and their base-class flags
        // switched off.
        showTimeSelection = false;
        vw.findViewById(R.id.travelplan_timedate_wrapper).setVisibility(View.GONE);
        vw.findViewById(R.id.radioGroup1).setVisibility(View.GONE);
        optionsView.setVisibility(View.GONE);
        optionsLabel.setVisibility(View.GONE);

        showOptions = false;
        widgetMode = true;

        // Uses its own preferences file, separate from the one that holds the per-widget
        // selections.
        preferences = getActivity().getSharedPreferences("widgetpref", Context.MODE_PRIVATE);
        loadPreferences();

		return vw;
	}

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupViews();
    }

    /**
     * Both points go into travel history before the selection is saved. saveSelection must run
     * before buildWidgetViews, which reads the names back through loadSelection; apply updates the
     * in-memory preferences at once, so that read sees the new entry.
     */
    public void finishWithWidgetUpdate(JourneyWidgetResult result) {

        TravelHistory.addToHistory(getActivity().getApplicationContext(),
                toPoint);
        TravelHistory.addToHistory(getActivity().getApplicationContext(),
                fromPoint);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getActivity());

        saveSelection(getActivity(), appWidgetId, createSelection());

        RemoteViews views = TravelAppWidgetProvider.buildWidgetViews(getActivity().getApplicationContext(), appWidgetId, result);

        appWidgetManager.updateAppWidget(appWidgetId, views);

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // RESULT_OK with the widget id tells the host that configuration succeeded and the widget
        // should be kept.
        getActivity().setResult(Activity.RESULT_OK, resultValue);
        getActivity().finish();
    }

	@Override
	public void search() {
        // Both points must be chosen; otherwise an error dialog is shown and nothing is fetched.
        if (!validate()) {
            ErrorDialogs.showErrorMessage(getActivity(), getString(R.string.choose_to_and_from_to_add_widget), 999);
        } else {
            new LoadWidgetTask().execute(new WidgetSelection[] { createSelection() });
        }
    }

    private boolean validate() {

        if (fromPoint != null && toPoint != null) {
            return true;
        }

        return false;
    }

    public WidgetSelection createSelection() {
        WidgetSelection sel = new WidgetSelection();

        // Each point is encoded as a pipe, the id, a pipe and the point type; an id of 42 gives a
        // string starting "|42|".
        sel.fromPoint = "|" + fromPoint.id + "|" + fromPoint.getPointType();
        sel.toPoint = "|" + toPoint.id + "|" + toPoint.getPointType();
        sel.fromName = fromPoint.name;
        sel.toName = toPoint.name;

        // A negative transportMode leaves the selection's default of 0.
        if (transportMode > -1)
            sel.transportMode = transportMode;

        return sel;
    }
	
	/**
	 * Fetches the journey off the main thread and reports the outcome back on it.
	 */
	private class LoadWidgetTask extends AsyncTask<WidgetSelection, Void, JourneyWidgetResult> {
		
		private ProgressDialog progressDialog;

		@Override
		protected JourneyWidgetResult doInBackground(WidgetSelection... params) {
			return TravelAppWidgetProvider.fetchTravelData(getActivity(), params[0]);
		}

		@Override
		protected void onPreExecute() {
			// Indeterminate and not cancelable, so the user waits until the fetch returns.
			progressDialog = ProgressDialog.show(
                    getActivity(),
                    getString(R.string.subscriptions_verifying_selection),
                    getString(R.string.loading), true, false);
			
		}

		@Override
		protected void onPostExecute(JourneyWidgetResult result) {
			progressDialog.dismiss();
			
			if(result != null) {

                // A positive code means the server reported an error; zero or below is treated as
                // success.
                if (result.code > 0) {
                    ErrorDialogs.showErrorIfCode(getActivity(), result.code, result.message);
                } else {
                    finishWithWidgetUpdate(result);
                }

			} else {
                // null is what fetchTravelData returns after any caught network or parsing
                // exception.
                ErrorDialogs.showDefaultError(getActivity());
            }
		}
		
	}
	
	/**
	 * Load the widget selection, stored as JSON, for the given widget.
	 * Returns null when nothing is stored.
	 */
	static WidgetSelection loadSelection(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(
                se.mitara.android.reseplaneraren.widget.TravelAppWidgetProvider.SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // The key is the prefix plus the id, so widget 7 uses from_prefix_7.
        String prefix = TravelAppWidgetProvider.PREF_FROM_PREFIX_KEY + appWidgetId;
        String serializedPref = prefs.getString(prefix, null);

        if (serializedPref == null)
            return null;

        Gson gson = new Gson();

        return gson.fromJson(serializedPref, WidgetSelection.class);
	}
	
	/**
	 * Save widget selection. Selection is serialized to JSON.
	 */
	static void saveSelection(Context context, int appWidgetId, WidgetSelection selection) {

        Gson gson = new Gson();

        SharedPreferences.Editor prefs = context.getSharedPreferences(
                se.mitara.android.reseplaneraren.widget.TravelAppWidgetProvider.SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE).edit();
        // Overwrites any earlier selection stored for the same widget id.
        prefs.putString(TravelAppWidgetProvider.PREF_FROM_PREFIX_KEY + appWidgetId, gson.toJson(selection));
        prefs.apply();
    }

	/**
	 * Remove widget selection
	 */
	static void removeSelection(Context context, int appWidgetId) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(
				se.mitara.android.reseplaneraren.widget.TravelAppWidgetProvider.SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE).edit();
		// Removing a key that is not present has no effect, so deleting an unconfigured widget
		// raises no error.
		prefs.remove(TravelAppWidgetProvider.PREF_FROM_PREFIX_KEY + appWidgetId);
		prefs.apply();
	}
}
