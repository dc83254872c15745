/*
 * Receives system broadcasts and hands them to BimService as dispatched jobs. Before dispatch, the
 * broadcast's action is stored in the intent extras under "action", the key BimService reads to
 * pick its work. Shutdown is the only action that is not forwarded; it goes straight to
 * TimeKeeper.
 */
package se.cytatia.bim.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.firebase.jobdispatcher.C;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.h;
import com.firebase.jobdispatcher.p;

import java.util.Random;

import se.cytatia.bim.timekeeping.TimeKeeper;

/**
 * Receiver that relays incoming broadcasts to BimService as scheduled jobs.
 */
public class BimBoot extends BroadcastReceiver {
	final String TAG = BimBoot.class.getSimpleName();
	private static final boolean DEBUG = false;

	private Random rand = new Random();

	public BimBoot() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		boolean shouldProcessIntent = false;
		// Every branch except shutdown sets the flag, so actions not listed here are forwarded
		// too.
		if (action == null) {
			// Seems that some intents are passed without any data attached.
			// Let's forward these anyways.
			shouldProcessIntent = true;
		} else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			shouldProcessIntent = true;
		} else if (action.equals(Intent.ACTION_SHUTDOWN)) {
			TimeKeeper.onShutdown(context);
		} else if (action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
			shouldProcessIntent = true;
		} else if (action.equals(Intent.ACTION_TIME_CHANGED)) {
			shouldProcessIntent = true;
		} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			shouldProcessIntent = true;
		} else {
			shouldProcessIntent = true;
		}

		if (shouldProcessIntent) {
			// A null action is stored as null, so BimService runs its common startup steps but no
			// action-specific branch.
			intent.putExtra("action", action);
			// A new dispatcher is built for each broadcast from the receiving context.
			FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new h(context));
			p myJob = dispatcher.a()
					.a(BimService.class)
					.a(Integer.toString(rand.nextInt()) + "blekinge")
					.a(C.a(0, 1))
					.a(false)
					.a(intent.getExtras())
					.h();
			dispatcher.a(myJob);

		}

	}
}
