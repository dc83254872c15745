/*
 * Gives the payment web pages a shared shell. onAttach captures the host activity as the listener.
 * onCreateView builds a JavaScript-enabled WebView with the subclass's client and turns the host's
 * progress bar on. The protected helpers forward progress, finish and error outcomes to that host.
 * Subclasses rely on onAttach having run before onCreateView, because the listener is used there.
 */
package se.cytatia.bim.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import se.cytatia.bim.OnFragmentActivityListener;
import se.cytatia.bim.R;
import se.cytatia.bim.constants.FinishMsgId;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.fragment.dialog.BimErrorDialogFragment;
import se.cytatia.bim.http.SHError;

/**
 * Base of the payment web pages (PSP, card registration): a WebView with JavaScript, whose client
 * the subclass makes.
 */
public abstract class SuperWebViewFragment extends Fragment {

	protected WebView webView;

	protected OnFragmentActivityListener listener;

	protected abstract WebViewClient createWebViewClient();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the interface fails here at attach time with a clear
			// message, rather than later on its first listener call.
			listener = (OnFragmentActivityListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnFragmentActivityListener");
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A new WebView is built on every view creation, so a recreated view starts with a fresh
		// page.
		webView = new WebView(getActivity());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(createWebViewClient());
		listener.enableProgressBar(true);
		return webView;
	}

	protected void enableProgressBar(boolean enable) {
		listener.enableProgressBar(enable);
	}

	protected void onFinish(int code) {
		listener.onFinish(code);
	}

	/**
	 * The web pages build their errors as (title, text); OK closes the page with code ON_ERROR.
	 */
	protected void showErrorDialog(SHError error) {
		// The spinner is stopped before the dialog opens, so it does not keep running behind it.
		listener.enableProgressBar(false);
		final BimErrorDialogFragment dialog = BimErrorDialogFragment.newInstance(error.getCode(), error.getLabel(),
				R.string.dialog_default_ok, 0);
		dialog.setCallback(new BimDialogFragmentListener() {
			@Override
			public void onPositiveButton() {
				listener.onFinish(FinishMsgId.ON_ERROR);
			}

			@Override
			public void onNegativeButton() {
			}

			@Override
			public void onDismiss() {
			}
		});
		dialog.show(getFragmentManager(), "SuperWebViewFragment-error");
	}

}
