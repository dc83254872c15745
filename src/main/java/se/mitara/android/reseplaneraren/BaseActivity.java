/*
 * Common base for the app's activities. On creation it uses a title passed in the "title_key"
 * intent extra. On every resume it starts the application's push registration, and in beta builds
 * it first activates Facebook app events.
 */
package se.mitara.android.reseplaneraren;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import se.mitara.android.reseplaneraren.ble.R;

public class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is changed only when the extra is present, so activities launched without it
        // keep their default title.
        if (getIntent().hasExtra("title_key")) {
            setTitle(getIntent().getStringExtra("title_key"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (AppSettings.betaBuild) {
            FacebookSdk.sdkInitialize(getApplicationContext());
            AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));
        }
        ((ReseplanerarenApplication)getApplication()).startRegistrationTask();
    }
}
