/*
 * Base activity that keeps a last-update timestamp in a SharedPreferences file named after the
 * concrete subclass. onCreate stamps the time, and onResume calls the subclass's reload only when
 * more than five minutes have passed since the stored stamp, re-stamping first.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import se.mitara.android.reseplaneraren.LoadingActivity;

public abstract class TimedRefreshActivity extends LoadingActivity
{
    private SharedPreferences prefs;

    protected long ensureLoadingView()
    {
        // Because the file name is the runtime class name, each subclass keeps its own timestamp;
        // a missing entry reads as 0, which makes an update due.
        prefs = this.getSharedPreferences(this.getClass().getName(), Context.MODE_PRIVATE);
        return prefs.getLong("last_updated", 0);

    }

    protected void storeUpdateTime()
    {
        prefs = this.getSharedPreferences(this.getClass().getName(), Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("last_updated", System.currentTimeMillis());
        // apply commits asynchronously, so the stamp is visible in memory at once even before it
        // reaches disk.
        edit.apply();
    }

    // Due after five minutes since the last stored update
    protected boolean isUpdateDue()
    {
        long diff = System.currentTimeMillis() - ensureLoadingView();
        // 1000 * 60 * 5 = 300000 ms; with no stored stamp diff equals the current epoch time and
        // is always greater.
        return diff > (1000 * 60 * 5);
    }

    public abstract void reload();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        storeUpdateTime();
    }


    @Override
    public void onResume()
    {

        super.onResume();

        if (isUpdateDue()) {
            // Stamping before reload means a reload that fails still waits another five minutes
            // before the next automatic attempt.
            storeUpdateTime();
            reload();
        }
    }


}
