/*
 * Process-wide holder for the saved username, password and auto-login flag, backed by the default
 * shared preferences. login stores all three values and reloads them. logout keeps the username,
 * blanks the password and turns auto-login off.
 */
package se.mitara.android.reseplaneraren.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class LoginSettings {
	private String username = "";
	private String password = "";
	private boolean automaticLogin;
	private Context context;
	private static LoginSettings instance;
	private boolean canAutoLogin = true;
	
	protected LoginSettings(Context appContext) {
		this.context = appContext;
		load();
	}

	/**
	 * The first caller's context is kept for the life of the instance; contexts passed later are
	 * ignored.
	 */
	public static LoginSettings getInstance(Context activity) {
		if (instance == null) {
			instance = new LoginSettings(activity);
		}
		return instance;
	}
	
	private void load() {
		SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(context);    		
		username = getPrefs.getString("username", "");
		password = getPrefs.getString("password", "");
		automaticLogin = getPrefs.getBoolean("automaticLogin", false);
		// canAutoLogin stays true only if it already was true and both credentials are non-empty.
		// Once it is false, load alone never sets it back.
		if (canAutoLogin && !username.equals("") && !password.equals("")) {
			canAutoLogin = true;
		} else {
			canAutoLogin = false;
		}
	}
	
	private void save() {
		// Resetting the flag to true before load lets a fresh login with both credentials
		// re-enable auto-login after a logout.
		this.setCanAutoLogin(true);
        SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = getPrefs.edit();
        e.putString("username", username);    		
        e.putString("password", password);
        e.putBoolean("automaticLogin", automaticLogin);
        e.apply();
        
        load();
    }
    
	public void logout() {
		// Saving with an empty password already makes load set canAutoLogin to false; the next
		// line forces false regardless.
		login(username, "", false);
		canAutoLogin = false;
	}
	
    public void login(String username, String password, boolean automaticLogin) {
    	this.username = username;
    	this.password = password;
    	this.automaticLogin = automaticLogin;
    	
    	save();
    }

	public boolean isAutomaticLogin() {
		return automaticLogin;
	}

	public void setCanAutoLogin(boolean newValue) {
		canAutoLogin = newValue;
	}
}
