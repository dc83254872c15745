/*
 * Shows an agreement document in a web view. onCreateView configures the view, then starts a
 * GetAgreementControl request for the URL from getUserAgreementUrl, and the result comes back
 * through onData or onError. Returned HTML is loaded directly, while empty content or a request
 * error blanks the page and shows a dialog whose OK button finishes with ON_ERROR. Page display,
 * the back key and the options menu are reported to the activity's listener as finish message ids.
 * Every callback uses the listener set in onAttach, so the fragment must be attached before any of
 * them runs.
 */
package se.cytatia.bim.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import se.cytatia.bim.OnFragmentActivityListener;
import se.cytatia.bim.R;
import se.cytatia.bim.constants.BimMsgId;
import se.cytatia.bim.constants.FinishMsgId;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.fragment.dialog.BimErrorDialogFragment;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.GetAgreementControl;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.util.AnalyticsTracker;

public class UserAgreementFragment extends SuperFragment implements OnHttpModelControlListener {
    private WebView webView;
    private View mRoot;
    private OnFragmentActivityListener listener;

    /**
     * Null, empty and whitespace-only strings all count as no content; for example "  \n" trims to
     * length 0 and shows the retrieval error instead of a blank page.
     */
    private void loadHtml(String baseUrl, String data) {
        if (!TextUtils.isEmpty(data) && data.trim().length() > 0) {
            webView.loadDataWithBaseURL(baseUrl, data, "text/html", "utf8", null);
        } else {
            showAgreementRetrievalError();
        }
    }

    /**
     * The URL is stored as a Serializable under a key that getUserAgreementUrl reads back; a
     * subclass using another key must also override that getter.
     */
    public static UserAgreementFragment newInstance(String url) {
        UserAgreementFragment fragment = new UserAgreementFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("UserAgreementFragment-url", url);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void showAgreementRetrievalError() {
        SHError error = new SHError("0", getString(R.string.register_screen_dialog_agreement_error_title_str), getString(R.string.register_screen_dialog_agreement_error_boody_str));
        showError(error);
    }

    /**
     * Hides the progress bar and clears the page before the dialog; any exception on the way is
     * reported to analytics and not rethrown, so in that case the dialog may not appear.
     */
    private void showError(final SHError error) {
        try {
            listener.enableProgressBar(false);
            webView.loadUrl("javascript:document.open();document.close();");
            showErrorDialog(error);
        } catch (Exception e) {
            AnalyticsTracker.getInstance().reportException(e);
        }
    }

    /**
     * OK dismisses and ends the screen with ON_ERROR; the negative button only dismisses, leaving
     * the blank page in place.
     */
    private void showErrorDialog(SHError error) {
        final BimErrorDialogFragment dialog = BimErrorDialogFragment.newInstance(error.getLabel(), error.getDetailLabel(), R.string.dialog_default_ok, 0);
        dialog.setCallback(new BimDialogFragmentListener() {
            @Override
            public void onDismiss() {
            }

            @Override
            public void onPositiveButton() {
                dialog.dismiss();
                listener.onFinish(FinishMsgId.ON_ERROR);
            }

            @Override
            public void onNegativeButton() {
                dialog.dismiss();
            }

        });
        dialog.show(getActivity().getSupportFragmentManager(), "");
    }

    public String getUserAgreementUrl() {
        return (String) getArguments().getSerializable("UserAgreementFragment-url");
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast is checked here, so a host without the listener fails at attach time with a
            // readable message rather than at the first callback.
            listener = (OnFragmentActivityListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnBimActivityFragmentListener");
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Needed so that onOptionsItemSelected is called for this fragment's menu items.
        setHasOptionsMenu(true);
        mRoot = inflater.inflate(R.layout.user_agreement_vebview_fragment, container, false);
        webView = (WebView) mRoot.findViewById(R.id.user_agreement_webview);
        // This client is replaced by the one set a few statements below.
        webView.setWebViewClient(new android.webkit.WebViewClient());
        // The bar stays on until the page reports 100% progress, finishes loading, or an error
        // path hides it.
        listener.enableProgressBar(true);
        webView.getSettings().setSupportZoom(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Both this and onPageFinished send REGISTER_USER_AGREEMENT_DISPLAYED, so the
                // listener can get it more than once for one page.
                if (newProgress == 100) {
                    listener.enableProgressBar(false);
                    listener.onFinish(FinishMsgId.REGISTER_USER_AGREEMENT_DISPLAYED);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                listener.enableProgressBar(false);
                listener.onFinish(FinishMsgId.REGISTER_USER_AGREEMENT_DISPLAYED);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                final SHError error = new SHError("", Localizer.getDefaultCommunicationErrorTitle(), Localizer.getDefaultErrorBody());
                showError(error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation the page requests is opened in an external activity via
                // ACTION_VIEW; returning true keeps the agreement page in place.
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
        });
        webView.requestFocus(View.FOCUS_DOWN);

        // Takes focus on press and release when the view lacks it; returning false leaves the
        // event to the web view for scrolling and links.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        // The raw keystore resource is handed to the request, which answers on this fragment
        // through onData or onError.
        new GetAgreementControl(getUserAgreementUrl(), this, getResources().openRawResource(R.raw.keystore)).execute();

        return mRoot;
    }

    public void onData(Object data, Object data2) {
        try {
            // A non-String result makes the cast throw; that is reported to analytics and nothing
            // is loaded, so the progress bar stays on.
            String html = (String) data;
            loadHtml("/", html);
        } catch (Exception e) {
            AnalyticsTracker.getInstance().reportException(e);
        }
    }

    public void onCancel() {
    }

    /**
     * The given error is not shown; every failure displays the same agreement retrieval message.
     */
    public void onError(SHError error) {
        try {
            showAgreementRetrievalError();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().reportException(e);
        }
    }

    public void onMessage(int message) {
        // Only the back key is handled; other messages are ignored.
        if (message == BimMsgId.ON_KEY_BACK) {
            listener.onFinish(FinishMsgId.REGISTER_ON_BACK);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The next item accepts the agreement; other items go to the default handling.
        if (item.getItemId() == R.id.ic_register_next) {
            listener.onFinish(FinishMsgId.REGISTER_USER_AGREEMENT_CONFIRM_OK);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
