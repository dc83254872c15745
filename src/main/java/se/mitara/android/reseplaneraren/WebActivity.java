/*
 * Shows a web page. It reads the URL and title from intent extras and binds the WebView with
 * ButterKnife. Then it enables JavaScript, clears all cookies and refuses new ones, and turns off
 * saving of form data and passwords before loading the URL.
 */
package se.mitara.android.reseplaneraren;

import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import butterknife.BindView;
import butterknife.ButterKnife;

import se.mitara.android.reseplaneraren.ble.R;

public class WebActivity extends BaseActivity {

    /**
     * These are the extra keys this activity reads. TITLE_EXTRA has the same value as the key
     * BaseActivity applies as the title.
     */
    public static String URL_EXTRA = "url_key";
    public static String TITLE_EXTRA = "title_key";

    @BindView(R.id.webview)
    protected WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web);
        String url = getIntent().getStringExtra(URL_EXTRA);
        String title = getIntent().getStringExtra(TITLE_EXTRA);
        // Binding must come after setContentView, because it looks up R.id.webview in the inflated
        // layout. Until it runs, webView is null.
        ButterKnife.bind(this);
        setTitle(title);


        webView.getSettings().setJavaScriptEnabled(true);

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setWebViewClient(new WebPageClient(this));

        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        // Older platforms lack removeAllCookies(ValueCallback)
        try {
            cookieManager.removeAllCookies(new WebResultCallback(this));
        } catch (NoSuchMethodError e) {
            // This fallback uses the older synchronous call when the callback variant is not
            // available.
            cookieManager.removeAllCookie();
        }

        cookieManager.setAcceptCookie(false);

        WebSettings webSettings = webView.getSettings();
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        webView.loadUrl(url);
    }

}
