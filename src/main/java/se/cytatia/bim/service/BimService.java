package se.cytatia.bim.service;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.firebase.jobdispatcher.u;
import com.firebase.jobdispatcher.w;

import se.cytatia.bim.R;
import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.db.DatabaseHelper;
import se.cytatia.bim.util.AnalyticsTracker;

/**
 * Background service for Bim, run as a Firebase JobDispatcher job.
 * 
 * Handles:
 * - Boot
 * - Timekeeping
 * - Pending tickets
 * - Status reports
 */
public class BimService extends w {
	private static final String TAG = "BimService";
	private static final boolean DEBUG = false;
	private static final boolean DEBUG_LIFECYCLE = false;

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Class used for the client Binder.
	 */
	public class LocalBinder extends Binder {
		public BimService getService() {
			return BimService.this;
		}
	}

	/**
	 * Runs on a background thread. Order: native libs, then database migration, then the time
	 * keeper, then the action. Nothing runs if the libs fail to load.
	 */
	protected void handleStartCommand(final u job) {
		if (!DatabaseAdapter.loadLibs(this)) {
			return;
		}
		// Waits for a migration already in progress instead of starting a second one. Otherwise
		// migrates here if needed, so the handlers below see the current schema.
		if (DatabaseHelper.isCurrentlyMigratingDatabase()) {
			DatabaseHelper.waitForMigrationToFinish();
		} else if (DatabaseHelper.shouldDatabaseBeMigrated(getApplicationContext())) {
			DatabaseHelper.migrateDatabase(getApplicationContext());
		}

		// Every job counts as an event for the time keeper, whatever its action, even null.
		BimConstants.getInstance().getTimeKeeper(this).onEventReceived();

		if (job != null) {
			Bundle data = job.getExtras();
			String action = null;
			if (data != null) {
				action = data.getString("action");
			}

			if (action != null) {

				if (action.equals("se.cytatia.bim.timekeeping.clocksyncrequestalarmdelayer.on_trigger_scheduled_sync")) {
					// A missing request id is passed as -1.
					BimConstants.getInstance().getTimeKeeper(this)
							.onScheduledSync(data.getInt("request_id", -1),
									getResources().openRawResource(R.raw.keystore));
				} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					// Only sync pending data when a network is available.
					try {
						ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
						// No active network counts as disconnected.
						boolean isConnected = activeNetworkInfo != null ? activeNetworkInfo.isConnectedOrConnecting() : false;
						if (isConnected) {
							PendingTicketsHandler.getInstance(this).checkIfThereIsPenndingTicketsToGet();
							StatusRepportHandler.getInstance(this).checkIfThereIsStatusReportToReport();
							BimConstants.getInstance().getTimeKeeper(this).onNetworkUp(this);
						}
					} catch (Exception e) {
						// Errors from the sync handlers are reported, not rethrown, so the job
						// still ends normally.
						AnalyticsTracker.getInstance().reportException(e);
					}

				} else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
					BimConstants.getInstance().getTimeKeeper(this).handleBoot();
				}
			}
		}

	}

	/**
	 * First creation of this Service instance. Common place for all setup.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Service shutting down. Common place for all clean-up.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		ServiceHandler.getInstance().unBindServices(getApplicationContext());
	}

	@Override
	public boolean onStartJob(final u job) {
		// The work runs off the main thread. onStartJob returns true, so the job stays open until
		// jobFinished, and the service stops itself, after handleStartCommand returns or throws.
		new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... params) {
				try {
					handleStartCommand(job);
				} catch (Exception e) {
					AnalyticsTracker.getInstance().reportException(e);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				jobFinished(job, false);
				stopSelf();
			}
		}.execute();
		return true;
	}

	@Override
	public boolean onStopJob(u params) {
		ServiceHandler.getInstance().unBindServices(getApplicationContext());
		return true;
	}
}
