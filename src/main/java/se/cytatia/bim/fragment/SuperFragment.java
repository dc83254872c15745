package se.cytatia.bim.fragment;

import android.support.v4.app.Fragment;

/**
 * Base of the bim fragments that a host activity talks to.
 */
public class SuperFragment extends Fragment {

	/**
	 * A message from the host activity (constants/BimMsgId; ON_KEY_BACK is back). Does nothing by
	 * default.
	 */
	public void onMessage(int msg) {
	}

	/**
	 * The data the fragment hands to its host; null by default.
	 */
	public Object getData() {
		return null;
	}

}
