/*
 * Loads a ticket purchase page in the inherited web view once a background GET shows that its URL
 * answers with a 2xx status, and reports completion to the listener when the page reaches a URL
 * containing "PaymentProcessed". A boolean argument picks one of two modes. In non-invoice mode
 * the finish fires when such a page finishes loading. In invoice mode, when such a page starts
 * loading, injected JavaScript passes seven form values through a bridge object, which stores them
 * in the activity's intent before finishing. A shared isDone flag lets the finish run at most
 * once, and load errors, SSL errors and bad status codes show an error dialog.
 */
package se.cytatia.bim.fragment;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import se.cytatia.bim.R;
import se.cytatia.bim.adapter.PspActivityListener;
import se.cytatia.bim.constants.FinishMsgId;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.language.Localizer;

/**
 * Presents the ticket purchase form.
 * 
 */
public class TicketPurchaseWebViewFragment extends SuperWebViewFragment
{

    /**
     * Bridge exposed to page scripts as window.INTERFACE; onCreateView registers it only in
     * invoice mode, before the page is loaded.
     */
    private class JavaScriptInterface
    {
        @JavascriptInterface
        public void processContent(final String[] aContent)
        {
            // The work is posted to a Handler created on the calling thread, so the isDone check
            // and the finish run as a later message rather than inside the script call itself.
            new Handler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!isDone)
                    {
                        // The array holds the values of the fields with ids firstName, lastName,
                        // ssg, address1, postCode, town and email, in that order, as read by the
                        // script injected in onPageStarted.
                        getActivity().getIntent().putExtra("invoice_form", aContent);
                        listener.onFinish(FinishMsgId.DEFAULT);
                        isDone = true;
                    }
                }
            });
        }
    }

    /**
     * Set after the first finish; both the bridge and onPageFinished check it, so repeated loads
     * of the processed page or repeated script calls do not finish the flow twice.
     */
    private boolean isDone;

    private String getUrl()
    {
        return getArguments().getString("TicketPurchaseWebViewFragment-url");
    }

    private boolean isInvoice()
    {
        return getArguments().getBoolean("TicketPurchaseWebViewFragment-is-invoice");
    }

    /**
     * The values go into the argument Bundle rather than fields, so getUrl and isInvoice still
     * answer after the system recreates the fragment.
     */
    public static TicketPurchaseWebViewFragment newInstance(final String aUrl, final boolean aIsInvoice)
    {
        TicketPurchaseWebViewFragment ticketPurchaseWebViewFragment = new TicketPurchaseWebViewFragment();
        Bundle args = new Bundle();
        args.putString("TicketPurchaseWebViewFragment-url", aUrl);
        args.putBoolean("TicketPurchaseWebViewFragment-is-invoice", aIsInvoice);
        ticketPurchaseWebViewFragment.setArguments(args);
        return ticketPurchaseWebViewFragment;
    }

    @Override
    protected WebViewClient createWebViewClient()
    {
        return new WebViewClient()
        {
            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(final WebView aWebView, final int aErrorCode, final String aDescription, final String failingUrl)
            {
                super.onReceivedError(aWebView, aErrorCode, aDescription, failingUrl);
                // Replaces whatever error page the web view shows with an empty document before
                // the dialog appears.
                webView.loadUrl("javascript:document.open();document.close();");
                final SHError shError = new SHError(Localizer.getDefaultCommunicationErrorTitle(), Localizer.getDefaultErrorBody() + getString(R.string.ticket_purchase_additional_error_information));
                showErrorDialog(shError);
            }

            @Override
            public void onPageFinished(final WebView view, final String url)
            {
                // Only non-invoice mode finishes here, once the processed page has fully loaded;
                // invoice mode finishes through the bridge instead.
                if (!isInvoice())
                {
                    if (url.contains("PaymentProcessed"))
                    {
                        if (!isDone)
                        {
                            listener.onFinish(0);
                            isDone = true;
                        }
                    }
                }
                // Runs for every page in both modes, so the progress bar is hidden after each
                // load.
                listener.enableProgressBar(false);
            }

            @Override
            public void onPageStarted(final WebView aView, final String aUrl, final Bitmap aFavicon)
            {
                // In invoice mode the form values are read as soon as navigation to the processed
                // URL begins, by running script in the web view that calls processContent with
                // seven values in a fixed order.
                if (isInvoice())
                {
                    if (aUrl.contains("PaymentProcessed"))
                    {
                        aView.loadUrl("javascript:window.INTERFACE.processContent([document.getElementById('firstName').value,document.getElementById('lastName').value,document.getElementById('ssg').value,document.getElementById('address1').value,document.getElementById('postCode').value,document.getElementById('town').value,document.getElementById('email').value]);");
                    }
                }
            }

            @Override
            public void onReceivedSslError(final WebView aView, final SslErrorHandler aHandler, final SslError aError)
            {
                // The page is never proceeded on an SSL error.
                aHandler.cancel();
                final SHError shError = new SHError(Localizer.getDefaultCommunicationErrorTitle(), aError.toString());
                showErrorDialog(shError);
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView aView, final String aUrl)
            {
                // Any URL containing "terms" anywhere is sent to the host's terms screen with a
                // fixed address and is not loaded here; returning false lets the web view load
                // every other URL itself. The cast requires the listener to implement
                // PspActivityListener, else a ClassCastException is thrown.
                if (aUrl.contains("terms"))
                {
                    ((PspActivityListener) listener).showTermsFragment("https://cdn.klarna.com/1.0/shared/content/legal/terms/64107/sv_se/travelapp");
                    return true;
                }
                return false;
            }
        };
    }

    @Override
    public View onCreateView(final LayoutInflater aInflater, final ViewGroup aContainer, final Bundle aSavedInstanceState)
    {
        View view = super.onCreateView(aInflater, aContainer, aSavedInstanceState);

        // The bridge has to be added before the first loadUrl, which only happens later in
        // onPostExecute, so the page script can see it.
        if (isInvoice())
        {
            webView.addJavascriptInterface(new JavaScriptInterface(), "INTERFACE");
        }

        // Probe request: the URL is fetched once off the main thread only to read its status code,
        // and on success the web view then loads the same URL again itself.
        new AsyncTask<Integer, Void, Integer>()
        {
            @Override
            protected Integer doInBackground(final Integer... aParams)
            {
                int responseCode;
                try
                {
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    HttpGet httpGet = new HttpGet(getUrl());
                    HttpResponse response = httpClient.execute(httpGet);
                    StatusLine statusLine = response.getStatusLine();
                    responseCode = statusLine.getStatusCode();
                } catch (final Exception e) {
                    e.printStackTrace();
                    responseCode = -1;
                }
                return responseCode;
            }

            @Override
            protected void onPostExecute(final Integer aResult)
            {
                super.onPostExecute(aResult);

                int responseCode = aResult;
                // Codes are sorted by range: 200 to 299 loads the page, 300 to 499 (for example
                // 404) shows the internal error dialog, and 500 and up shows the server failure
                // dialog. -1 and codes below 200 match no branch, so nothing is loaded and no
                // dialog is shown.
                if (responseCode != -1 && responseCode >= 200) {
                    if (responseCode >= 200 && responseCode < 300) {
                        webView.loadUrl(getUrl());
                    } else if (responseCode >= 300 && responseCode < 500) {
                        SHError shError = new SHError(getString(R.string.default_internal_error_title), getString(R.string.default_internal_error_message));
                        showErrorDialog(shError);
                    } else if (responseCode >= 500) {
                        SHError shError = new SHError(getString(R.string.invalid_response_from_server_title), getString(R.string.invalid_repsonse_server_failure));
                        showErrorDialog(shError);
                    }
                }
            }
        }.execute();

        return view;
    }
}
