package se.cytatia.bim.preferences;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;

import se.cytatia.bim.R;
import se.cytatia.bim.constants.FinishMsgId;
import se.cytatia.bim.fragment.TicketPurchaseWebViewFragment;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.util.PrefUtil;

/**
 * This is the Fragment that holds the {@link WebView} used to register a card
 * without a purchase.
 */
public class RegisterCardWithoutPurchaseWebViewFragment extends TicketPurchaseWebViewFragment {

	/**
	 * Makes onFinish fire only once, even if a URL containing the OK code starts loading more than
	 * once.
	 */
	private boolean isDone = false;

	public static RegisterCardWithoutPurchaseWebViewFragment newInstance(String url) {

		RegisterCardWithoutPurchaseWebViewFragment ticketPurchaseWebViewFragment = new RegisterCardWithoutPurchaseWebViewFragment();
		Bundle arguments = new Bundle();
		arguments.putSerializable("TicketPurchaseWebViewFragment-url", url);
		ticketPurchaseWebViewFragment.setArguments(arguments);
		return ticketPurchaseWebViewFragment;
	}

	@Override
	public WebViewClient createWebViewClient() {
		WebViewClient webViewClient = new WebViewClient() {
			// Reports an SSL failure to the server as an alarm warning tagged "rc00". If the
			// keystore resource is missing, the report is dropped silently.
			private void logSslErrorReceived(SslError error) {
				try {
					String applicationAppid = PrefUtil.getApplicationAppidPref(getActivity());
					String applicationGuid = PrefUtil.getApplicationGuidPref(getActivity());
					InputStream keystore = getActivity().getResources().openRawResource(R.raw.keystore);
					ServerCommunicator.getInstance().logAlarmWarning(
							applicationAppid,
							applicationGuid,
							null,
							getActivity().getString(R.string.ssl_error_received_log, "rc00", error.toString()),
							keystore, new OnHttpModelControlListener.Ignore());
				} catch (Resources.NotFoundException e) {
					// Ignore.
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				enableProgressBar(false);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Success shows up as a page URL containing "responseCode=OK". That page skips the
				// default start handling and finishes with DEFAULT, which is not the cancel code
				// ON_ERROR, so the caller gets RESULT_OK.
				if (url.contains("responseCode=OK")) {
					if (!isDone) {
						onFinish(FinishMsgId.DEFAULT);
						isDone = true;
					}
				} else {
					super.onPageStarted(view, url, favicon);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);

				// Blanks the current document so the failed page is not left showing behind the
				// error dialog.
				webView.loadUrl("javascript:document.open();document.close();");

				SHError shError = new SHError(Localizer.getDefaultCommunicationErrorTitle(), Localizer
						.getDefaultErrorBody()
						+ getString(R.string.ticket_purchase_additional_error_information));
				showErrorDialog(shError);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Every SSL error cancels the load (never proceeds), shows the same dialog, then is
				// reported to the server.
				handler.cancel();
				SHError shError = new SHError(Localizer.getDefaultCommunicationErrorTitle(), Localizer
						.getInvalidResponseFromServerTitle() + " (SSL)");
				showErrorDialog(shError);
				logSslErrorReceived(error);
			}
		};
		return webViewClient;
	}
}
