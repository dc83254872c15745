package se.cytatia.bim.constants;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.util.TimeZone;

import se.cytatia.bim.timekeeping.TimeKeeper;
import se.cytatia.bim.util.PrefUtil;

/**
 * Process-wide constants and the one TimeKeeper of the ticket part.
 */
public class BimConstants
{
    public static final boolean DEBUG_TIME_KEEPING = false;

    /** Sent as "u" in the requests that carry the phone model. */
    public static final String PHONE_MODEL = Build.MODEL;

    /** Sent as "o" in the requests that carry the OS version. */
    public static final String OS_VERSION = Build.VERSION.RELEASE;

    /** The system property that points the ticket part at another server; the value ends in "/". */
    public static final String SERVER_URL_PROPERTY = "bim.serverUrl";

    private static final String PRODUCTION_SERVER_URL = "https://mobile.transit.example/";

    private static final long TIME_TO_ANIMATE_TEMPLATE_AFTER_EXPIRATION_MILLIS = 60 * 1000;

    private static BimConstants sInstance;

    private Context mContext;
    private TimeKeeper mTimeKeeper;
    private byte[] mDefaultAztec;

    private BimConstants()
    {
    }

    public static synchronized BimConstants getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new BimConstants();
        }
        return sInstance;
    }

    public Context getContext()
    {
        return mContext;
    }

    /**
     * The base URL of the ticket server, ending in "/"; "Konverter.ashx" and "Agreement.aspx" are
     * appended to it.
     */
    public String getServerUrl()
    {
        String url = System.getProperty(SERVER_URL_PROPERTY, PRODUCTION_SERVER_URL);
        return url.endsWith("/") ? url : url + "/";
    }

    public TimeZone getServerTimeZone()
    {
        return TimeZone.getTimeZone("Europe/Stockholm");
    }

    /**
     * Creates the one TimeKeeper on the first call and wires it with init().
     */
    public synchronized TimeKeeper getTimeKeeper(Context context)
    {
        if (mTimeKeeper == null)
        {
            mContext = context.getApplicationContext();
            mTimeKeeper = TimeKeeper.create(mContext, getServerTimeZone());
            mTimeKeeper.init();
        }
        return mTimeKeeper;
    }

    /**
     * The image shown on the back of a ticket that has no Aztec code of its own: a plain grey
     * square.
     */
    public synchronized byte[] getDefaultAztec()
    {
        if (mDefaultAztec == null)
        {
            Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.LTGRAY);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            mDefaultAztec = out.toByteArray();
        }
        return mDefaultAztec;
    }

    public long getTimeToAnimateTemplateAfterExpirationMillis()
    {
        return TIME_TO_ANIMATE_TEMPLATE_AFTER_EXPIRATION_MILLIS;
    }

    public long getTimeToShowJustActivatedIndicationSecs(Context context)
    {
        return PrefUtil.getTimeToShowJustActivatedIndicationSecs(context);
    }

    public void setTimeToShowJustActivatedIndicationSecs(Context context, long secs)
    {
        PrefUtil.setTimeToShowJustActivatedIndicationSecs(context, secs);
    }
}
