package se.cytatia.bim;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.util.PrefUtil;

/**
 * Base of every bim activity: an AppCompat activity whose strings follow the language stored by
 * RegisterActivity (extra "lang").
 */
public class LocalizableSherlockFragmentActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Localizer.update(this, PrefUtil.getApplicationLangPref(this));
		super.onCreate(savedInstanceState);
	}

}
