/*
 * Sets the travel plan layout and makes sure one TravelModeFragment sits in fragment_container,
 * found by the "travelplan" tag. When the activity is recreated the fragment manager restores the
 * earlier fragment, so the lookup finds it and no second copy is added.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import se.mitara.android.reseplaneraren.BaseActivity;
import se.mitara.android.reseplaneraren.ble.R;

public class TravelplanActivity extends BaseActivity
{

    private TravelModeFragment travelModeFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.travelplan_activity);

        FragmentManager fm = getSupportFragmentManager();
        travelModeFragment = (TravelModeFragment) fm
                .findFragmentByTag("travelplan");
        // A new fragment is created only when none is registered under the tag; commit schedules
        // the add rather than running it at once.
        if (travelModeFragment == null)
        {
            travelModeFragment = new TravelModeFragment();
            fm.beginTransaction()
                    .add(R.id.fragment_container, travelModeFragment,
                            "travelplan").commit();
        }
    }

}
