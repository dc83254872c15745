package se.mitara.android.reseplaneraren.travelplan;

import java.util.ArrayList;
import java.util.List;

/**
 * Merges a batch of journeys into the shared static adapter. It touches a ListView, so it has to
 * run on the UI thread.
 */
class AlternativesUpdateTask implements Runnable {
	final TravelAlternatives alternatives;
	final List newItems;
	final boolean initAdapter;
	final boolean appendNew;
	
	AlternativesUpdateTask(TravelAlternatives alternatives, boolean initAdapter,
			boolean appendNew, List newItems)
	{
		this.alternatives = alternatives;
		this.initAdapter = initAdapter;
		this.appendNew = appendNew;
		this.newItems = newItems;
	}
	
	@Override
	public void run() {
		if (initAdapter) {
			TravelAlternatives.adapter = new TravelAlternativesAdapter(alternatives);
			TravelAlternatives.adapter.setReferenceDateTime(alternatives.departureDate);
			TravelAlternatives.listView.setAdapter(TravelAlternatives.adapter);
		}
		
		// New journeys go after the current ones when appending, before them otherwise
		if (appendNew) {
			// Without initAdapter, adapter must already exist. For example, current [A, B]
			// plus new [C] gives [A, B, C] here and [C, A, B] below.
			ArrayList list = new ArrayList(TravelAlternatives.adapter.getJourneys());
			list.addAll(newItems);
			TravelAlternatives.adapter.setJourneys(list);
			TravelAlternatives.adapter.notifyDataSetChanged();
		} else {
			ArrayList list = new ArrayList(newItems);
			list.addAll(TravelAlternatives.adapter.getJourneys());
			TravelAlternatives.adapter.setJourneys(list);
			TravelAlternatives.adapter.notifyDataSetChanged();
		}
				
		alternatives.showNoJourneyError();
		
		TravelAlternatives.adapter.notifyDataSetChanged();
	}
}
