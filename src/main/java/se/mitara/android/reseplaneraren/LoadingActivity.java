package se.mitara.android.reseplaneraren;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import se.mitara.android.reseplaneraren.ble.R;

/**
 * Base of the screens that load data: a loading indicator (a spinner with "Laddar…") shown over
 * the screen's content while a load runs. The show/hide pairs under their several names all drive
 * that one indicator. It does not block taps.
 */
public class LoadingActivity extends BaseActivity {

	private View loadingView;

	/**
	 * Sets up the loading indicator, hidden, over the content view set so far.
	 */
	protected void initActivity() {
		loadingIndicator();
	}

	/**
	 * The indicator, added again over the content when a later setContentView removed it.
	 */
	private View loadingIndicator() {
		if (loadingView == null || loadingView.getParent() == null) {
			LinearLayout indicator = new LinearLayout(this);
			indicator.setOrientation(LinearLayout.VERTICAL);
			indicator.setGravity(Gravity.CENTER);
			indicator.addView(new ProgressBar(this), new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			TextView text = new TextView(this);
			text.setText(R.string.loading);
			indicator.addView(text, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			indicator.setVisibility(View.GONE);
			ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
			content.addView(indicator, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			loadingView = indicator;
		}
		// above any view added to the content later
		loadingView.bringToFront();
		return loadingView;
	}

	public void showLoading() {
		loadingIndicator().setVisibility(View.VISIBLE);
	}

	public void hideLoading() {
		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
		}
	}

	public void showProgress() {
		showLoading();
	}

	public void hideProgress() {
		hideLoading();
	}

	public void showLoadingIndicator() {
		showLoading();
	}

	public void hideLoadingIndicator() {
		hideLoading();
	}

	/** A load has started: shows the loading indicator. */
	public void onLoadStarted() {
		showLoading();
	}

	/** A load has ended, in any way: hides the loading indicator. */
	public void onLoadFinished() {
		hideLoading();
	}
}
