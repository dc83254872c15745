package se.cytatia.bim;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The invoice (Klarna) terms, opened from the payment page: shows the URL given in the extra
 * "TicketPurchaseWebViewFragment-url" in a WebView.
 */
public class InvoiceTermsActivity extends LocalizableSherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invoice_terms_activity);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.invoice_terms_title);
		}
		WebView webView = (WebView) findViewById(R.id.invoice_terms_webview);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("TicketPurchaseWebViewFragment-url"));
	}
}
