/*
 * A splash screen that starts SplashDelayTask in onCreate. openMainActivity launches MainActivity
 * and finishes the splash, removing it from the back stack. dissmissSplash cancels the task and
 * opens the main screen at once.
 */
package se.mitara.android.reseplaneraren;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import se.mitara.android.reseplaneraren.ble.R;

public class SplashActivity extends BaseActivity {

	AsyncTask<Void,Void,Void> splashTask;

	public SplashActivity()
	{
		// Created in the constructor, so each activity instance owns one task, which can be
		// executed only once.
		splashTask = new SplashDelayTask(this);
	}

	void openMainActivity()
	{
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	public void dissmissSplash(View v)
	{
		splashTask.cancel(true);
		openMainActivity();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);

		splashTask.execute();
	}
}
