/*
 * Shows the push preferences defined in an XML resource. They are loaded in onCreate through
 * addPreferencesFromResource, which leaves onCreatePreferences empty.
 */
package se.mitara.android.reseplaneraren.push;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

import se.mitara.android.reseplaneraren.ble.R;

public class PushPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.push_preferences);
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
    }
}
