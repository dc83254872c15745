/*
 * Holds one route subscription: the from and to places, a time window, a weekday bitmask and the
 * server seq. It formats this data for list display through the PushEntry overrides. It is
 * Serializable so it can travel as an intent extra, as PushActivity receives it from
 * NewPrenumerationActivity.
 */
package se.mitara.android.reseplaneraren.push;

import android.content.Context;

import java.io.Serializable;

import se.mitara.android.reseplaneraren.ble.R;

public class SubscriptionInfo extends PushEntry implements Serializable {
    public String from;
    public String to;
    public String selpointfr;
    public String selpointto;
    /**
     * A bitmask built from the weekday constants below. The constructor sets it to Monday through
     * Friday, so 1|2|4|8|16 = 31.
     */
    public int days = 0;
    public String startTime;
    public String endTime;
    /**
     * Used by PushActivity to open the detail screen, to compute the next seq and to name the
     * entry in removePush requests.
     */
    public int seq;
    public int trafficMeansSum;

    /**
     * Each day is its own bit, Monday 1 up to Sunday 64, so any set of days fits in the low seven
     * bits.
     */
    static final int monday = 1;
    static final int tuesday = 2;
    static final int wednesday = 4;
    static final int thursday = 8;
    static final int friday = 16;
    static final int saturday = 32;
    static final int sunday = 64;

    public SubscriptionInfo() {
        days = monday | tuesday | wednesday | thursday | friday;
    }

    private boolean isDaySelected(int day) {
        // Tests one bit. For example, with days = 31 and saturday = 32, 31 & 32 is 0, so Saturday
        // is not selected.
        return (days & day) > 0;
    }

    public String getDaysString(Context context) {
        // The array is indexed in the same Monday-to-Sunday order as userDays, so it needs at
        // least seven entries in that order.
        String[] shortDays = context.getResources().getStringArray(R.array.short_weekdays);

        String daysString = "";
        int[] userDays = {
                monday, tuesday, wednesday, thursday, friday, saturday, sunday
        };
        // Joins the short names of the selected days with ", ". For example, days = 95 (31 + 64)
        // gives the first five names and the seventh; days = 0 gives an empty string.
        for (int i = 0; i < userDays.length; i++) {
            if (isDaySelected(userDays[i])) {
                if (daysString.length() == 0) {
                    daysString = shortDays[i];
                } else {
                    daysString += ", " + shortDays[i];
                }
            }
        }

        return daysString;
    }

    public String getEndTimeAsParam() {
        // Removes every colon, so "07:30" becomes "0730". A null endTime throws a
        // NullPointerException.
        return stripColons(endTime);
    }

    @Override
    public String getFrom(Context context) {
        return context
                .getString(
                        R.string.subscription_from,
                        from);
    }

    public String getStartTimeAsParam() {
        return stripColons(startTime);
    }

    @Override
    public String getSubtitle(Context context) {
        return startTime + " - " + endTime + " " + getDaysString(context);
    }

    @Override
    public String getTitle() {
        return toString();
    }

    @Override
    public String getTo(Context context) {
        return context.getString(R.string.subscription_to,
                to);
    }

    @Override
    public String toString() {
        return from + " - " + to;
    }

    private String stripColons(String input) {
        return input.replace(":", "");
    }
}
