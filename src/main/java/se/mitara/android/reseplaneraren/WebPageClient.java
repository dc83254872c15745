package se.mitara.android.reseplaneraren;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the links of the page in WebActivity's own WebView instead of handing them to a browser.
 */
class WebPageClient extends WebViewClient {
	final WebActivity activity;

	WebPageClient(WebActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}
}
