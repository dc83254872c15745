/*
 * Reuses the TravelModeFragment search form for a single-stop departure or arrival board.
 * onCreateView hides the destination, return and swap controls, limits choices to stops with map
 * globes, and switches preferences to the Stoppref file before loading them. search records the
 * chosen stop in travel history and opens StopsResult for it.
 */
package se.mitara.android.reseplaneraren.stops;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.travelplan.TravelModeFragment;
import se.mitara.android.reseplaneraren.util.TravelHistory;

public class StopsFragment extends TravelModeFragment {
	
	@Override
	public void search() {
        Intent intent = new Intent();
        
        // Without a chosen stop nothing happens, and no history entry is written.
        if (fromPoint == null) {
            return;
        }
		
		TravelHistory.addToHistory(getActivity().getApplicationContext(), fromPoint);
		
		intent.setClass(getActivity(), StopsResult.class);
		// The stop id must be numeric, since Integer.parseInt throws on anything else.
		intent.putExtra("selPointFrkey", Integer.parseInt(fromPoint.id));
		// A checked toggle sends 0, which takes StopsResult's first branch; unchecked sends 1,
		// which shows arrivals.
		intent.putExtra("selDirection", departureToggle.isChecked() ? 0 : 1);
		intent.putExtra("station", fromPoint.name);
        // Negative modes are left out; others go as text, so 3 becomes "3".
        if (transportMode > -1)
            intent.putExtra("transportMode", ""+transportMode);

        startResult(intent);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

        menu.removeItem(R.id.menu_retur);
	}
	
	@Override
    @Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);
		TextView fromLabel = (TextView) root.findViewById(R.id.from_label);
		fromLabel.setText(R.string.travel_alternatives_from_name);
		
		fromField.setText("");
		
		root.findViewById(R.id.to_label).setVisibility(View.GONE);
		toField.setVisibility(View.GONE);
		
		toPositionButton.setVisibility(View.GONE);
		swapButton.setVisibility(View.GONE);
		
		onlyStops = true;
		showGlobes = true;
        hideDestination = true;
        hideReturn = true;
        
        // Assigned before loadPreferences so the saved settings are read from Stoppref.
        preferences = getActivity().getSharedPreferences("Stoppref", Context.MODE_PRIVATE);
        
        fromPoint = null;
        
        // load prefs
        loadPreferences();

		return root;
	}
}
