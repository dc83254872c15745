/*
 * Opens the journey for a tapped list row by reading it from the shared static adapter in
 * TravelAlternatives.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.view.View;
import android.widget.AdapterView;

import se.mitara.android.reseplaneraren.travelplan.xml.Journey;

class JourneyClickListener2 implements AdapterView.OnItemClickListener {
	final TravelAlternatives alternatives;
	
	JourneyClickListener2(TravelAlternatives alternatives) {
		this.alternatives = alternatives;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// The adapter is indexed at position minus one, so list row 1 maps to adapter item 0.
		Journey j = TravelAlternatives.adapter.getItem(position - 1);
		alternatives.openJourney(j);
	}
}
