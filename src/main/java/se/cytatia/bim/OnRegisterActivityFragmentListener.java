package se.cytatia.bim;

import android.support.v7.app.ActionBar;

/**
 * The registration host (RegisterActivity) as its fragments see it.
 */
public interface OnRegisterActivityFragmentListener extends OnFragmentActivityListener {

	public ActionBar getBimActionBar();

	public void onRegistration();

	public void onRegisterPhoneNumberScreenShown(int screen);

}
