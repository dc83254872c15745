/*
 * Reuses the trip search form of TravelModeFragment to define a favorite: it hides the date and
 * time wrapper, the radio group, the address label and the geolocation clear control, turns off
 * travel search and trip options, and relabels the search menu item as done. saveFavorite checks
 * that both points are set and differ by name, builds an AwesomeFavorite from the inherited form
 * fields, adds it through FavoriteStore and finishes the activity.
 */
package se.mitara.android.reseplaneraren.favorite;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.travelplan.TravelModeFragment;
import se.mitara.android.reseplaneraren.util.ErrorDialogs;

public class NewFavoriteFragment extends TravelModeFragment {

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        
    	MenuItem resultItem = menu.findItem(R.id.menu_search);
    	// The parent's menu must contain menu_search, otherwise findItem returns null and setTitle
    	// throws.
    	resultItem.setTitle(R.string.done);
    	
    	
    }

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Set after super.onCreateView, so they override whatever the parent set while building
        // the view.
        isTravelSearch = false;
        view.findViewById(R.id.travelplan_timedate_wrapper).setVisibility(View.GONE);
        view.findViewById(R.id.radioGroup1).setVisibility(View.GONE);
        addressLabel.setVisibility(View.GONE);
        clearGeolocation.setVisibility(View.GONE);
        triggerDateSet = false;
        showTripOptions = false;

        resetForm();
        
        return view;
    }

	private boolean validate() {
		
		// Both points come from the parent form; either being null blocks the save with an error
		// message.
		if (this.fromPoint == null || this.toPoint == null) {
			return false;
		}
		return true;
	}
	
	@Override
	public void resetForm() {
    }

	@Override
	public void saveFavorite() {
		
		if (!validate()) {
			ErrorDialogs.showErrorMessage(getActivity(), 
					getString(R.string.choose_to_and_from_to_add_favorite), 
					999);
			return;
		}
		// Compared by name only, so two different points with the same name count as the same
		// place.
		if (fromPoint.name.equals(toPoint.name)) {
			ErrorDialogs.showErrorDialogWithCode(getActivity(),
												 this.getString(R.string.observ),
												 this.getString(R.string.error_same_from_to),
												 999);
			return;
		}
		
		// Maps form state onto the ten-argument constructor: trafficMeanMask becomes trafficSum,
		// selectionFlag checked, selectionCount total and transportModeDescription the subtitle.
		AwesomeFavorite newFavorite = new AwesomeFavorite(
				this.fromPoint,
				this.toPoint,
				this.trafficMeanMask,
				this.selectionFlag,
				this.selectionCount,
				this.transportModeDescription,
				this.priority,
				this.changeTime,
				this.changeStop,
				this.walkingSpeed);

		Context context = getActivity().getApplicationContext();
        // If an equal favorite is already stored, addFavorite keeps the old one and this save has
        // no effect, yet the screen still closes.
        FavoriteStore.addFavorite(context, newFavorite);
		
		getActivity().finish();
	}

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initializeListeners();
    }
}
