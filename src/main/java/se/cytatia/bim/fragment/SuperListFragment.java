package se.cytatia.bim.fragment;

import android.support.v4.app.ListFragment;

/**
 * Base of the bim list fragments (ticket lists, card list). Their layouts hold @android:id/list.
 */
public class SuperListFragment extends ListFragment {
}
