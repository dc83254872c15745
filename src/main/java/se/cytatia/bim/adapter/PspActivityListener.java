/*
 * Extends the fragment activity callback with a method showing terms from HTML.
 */
package se.cytatia.bim.adapter;

import se.cytatia.bim.OnFragmentActivityListener;

public interface PspActivityListener extends OnFragmentActivityListener {

    public void showTermsFragment(String htmlWebViewString);

}
