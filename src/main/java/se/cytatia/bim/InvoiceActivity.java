package se.cytatia.bim;

import android.os.Bundle;
import android.support.v7.app.ActionBar;

import se.cytatia.bim.fragment.InvoiceFragment;

/**
 * Invoice details, opened from the settings: hosts InvoiceFragment, which loads the stored invoice
 * form and saves it when it detaches.
 */
public class InvoiceActivity extends LocalizableSherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invoice_activity);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.invoice_activity_title);
		}
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.invoice_activity_content, InvoiceFragment.newInstance(), "InvoiceFragment").commit();
		}
	}
}
