/*
 * Base fragment that opens a transport-mode selection dialog. The first request starts a
 * TrafficMeansLoadTask that builds the dialog; later requests reuse it. A load still running at
 * pause is cancelled, and onResume starts it again.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import se.mitara.android.reseplaneraren.util.TransportModeDialogFragment;
import se.mitara.android.reseplaneraren.xml.ApiResponse;

public abstract class TrafficMeansFragment extends Fragment implements TransportModeDialogFragment.ModeSelectionListener {
	private AsyncTask<Void, Integer, ApiResponse> loadTask = null;
	protected TransportModeDialogFragment selector;
	protected int trafficMeanMask = -1;
	public int selectionFlag = 0;
	public int selectionCount = 0;
	
	protected abstract void setLoading(boolean isLoading);
	protected abstract void hideLoading();
	protected abstract void onSelectorReady();
	
	public boolean matchesMask(int id) {
		// A bitwise test: with id 4 and mask 6, 4 & 6 is 4, so it matches. The default mask of -1
		// has all bits set, so every positive id matches.
		return ((id & trafficMeanMask) > 0);
	}
	
	protected void showSelector() {
		if (selector != null) {
			selector.show(getFragmentManager(), "TraficMeansSelector");
		} else {
			loadTask = new TrafficMeansLoadTask(this);
			loadTask.execute();
		}
	}
	
	/* The traffic-means button of the form and of the options screen. */
	void handleClick() {
		showSelector();
	}

	protected boolean skipsCars() {
		return false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// A load cancelled in onPause is started again here, so the selector still opens once the
		// fragment is back.
		if (loadTask != null && loadTask.isCancelled()) {
			loadTask = null;
			showSelector();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadTask.cancel(true);
		}
	}

}
