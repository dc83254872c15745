/*
 * Click handler bound to a single journey: on click it casts the adapter's context to
 * TravelAlternatives and asks that activity to open the journey's originJourney rather than the
 * journey itself.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.view.View;

import se.mitara.android.reseplaneraren.travelplan.xml.Journey;

class JourneyClickListener implements View.OnClickListener {
        final TravelAlternativesAdapter adapter;
        final Journey journey;

        JourneyClickListener(TravelAlternativesAdapter adapter,
                             Journey journey)
        {
            this.adapter = adapter;
            this.journey = journey;
        }

        @Override
        public void onClick(View v)
        {
            // The adapter must have been built with a TravelAlternatives as its context, or this
            // cast throws ClassCastException.
            TravelAlternatives activity = (TravelAlternatives) adapter.context;
            activity.openJourney(journey.originJourney);
        }
    }
