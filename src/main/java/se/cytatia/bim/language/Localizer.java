package se.cytatia.bim.language;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Locale;

import se.cytatia.bim.R;

/**
 * Updates strings inside the application to specified language, currently only
 * supports languages with 2 letters such as "sv" or "en". Use
 * {@link Localizer#update(Context, String)} to update all strings inside the app.
 */
public class Localizer {
    private final static boolean DEBUG = false;
    private final static String TAG = "LanguageUpdater";

    public final static String LANGUAGE_CODE_SWEDISH = "sv";
    public final static String LANGUAGE_CODE_ENGLISH = Locale.ENGLISH.getLanguage();

    /**
     * Swedish until update() sets another language.
     */
    private static String mActiveLanguage = LANGUAGE_CODE_SWEDISH;

    // Error strings
    private static String sDefaultCommunicationErrorTitle = "Kommunikationsfel";
    /**
     * These Swedish defaults are used until update() reloads them from resources.
     */
    private static String sDefaultErrorBody = "Vänligen försök igen.";
    private static String sDefaultInternalErrorTitle = "Internt fel";
    private static String sInvalidResponseFromServerTitle = "Felaktigt svar från server";

    // Ticket type names
    private static String sAdultTicketTypeString;
    /**
     * The ticket type strings stay null until update() runs, so translateTicketTypeName returns
     * null for a known name before then.
     */
    private static String sChildTicketTypeString;
    private static String sDuoFamilyTicketTypeString;
    private static String sSeniorTicketTypeString;
    private static String sPupilTicketTypeString;
    private static String sYouthTicketTypeString;

    public static String getDefaultCommunicationErrorTitle() {
        return sDefaultCommunicationErrorTitle;
    }

    public static String getDefaultErrorBody() {
        return sDefaultErrorBody;
    }

    public static String getDefaultInternalErrorTitle() {
        return sDefaultInternalErrorTitle;
    }

    public static String getInvalidResponseFromServerTitle() {
        return sInvalidResponseFromServerTitle;
    }

    public static String getLanguage() {
        return mActiveLanguage;
    }

    /**
     * Accepts any ISO 639 code that Locale knows, not only languages the app has resources for.
     * The match is case-sensitive, so "SV" fails, and null is never supported.
     */
    private static boolean isSupportedLanguage(String language) {
        String[] isoLanguages = Locale.getISOLanguages();
        for (String lang : isoLanguages) {
            if (lang.equals(language)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Translates the ticket type name the default is Swedish but this method
     * will translate it to English if it's set as default language.
     *
     * @param serverTypeName
     *            Swedish type name that is always set from the server.
     * @return The translated type name.
     */
    public static CharSequence translateTicketTypeName(String serverTypeName) {
        // The match ignores case and surrounding whitespace. Unknown, null or empty names are
        // returned unchanged and untrimmed.
        if (!TextUtils.isEmpty(serverTypeName)) {
            String trimmedTypeName = serverTypeName.trim();
            if (trimmedTypeName.equalsIgnoreCase("Vuxen")) {
                return sAdultTicketTypeString;
            } else if (trimmedTypeName.equalsIgnoreCase("Barn")) {
                return sChildTicketTypeString;
            } else if (trimmedTypeName.equalsIgnoreCase("Duo/Familj")) {
                return sDuoFamilyTicketTypeString;
            } else if (trimmedTypeName.equalsIgnoreCase("Senior")) {
                return sSeniorTicketTypeString;
            } else if (trimmedTypeName.equalsIgnoreCase("Skolungdom")) {
                return sPupilTicketTypeString;
            } else if (trimmedTypeName.equalsIgnoreCase("Ungdom")) {
                return sYouthTicketTypeString;
            }
        }

        return serverTypeName;
    }

    /**
     * Tries to update all Strings in the application to the specified language.
     * If the specified language is not supported it will
     * automatically switch to swedish as default.
     *
     * @param context
     *            Context of the application, such as "this" from an activity.
     * @param lang
     *            Language code according to ISO 639-1
     */
    public static void update(Context context, String lang) {

        // Default
        if (!isSupportedLanguage(lang)) {
            // Unsupported or null codes fall back to Swedish.
            lang = "sv";
        }
        mActiveLanguage = lang;

        // Updates the application's resources, so the change is not tied to the activity that was
        // passed in.
        context = context.getApplicationContext();
        Locale locale = new Locale(lang);
        Resources resources = context.getResources();

        Configuration newConfig = resources.getConfiguration();
        newConfig.locale = locale;

        // This must run before the strings below are reloaded, or they would still be read in the
        // previous locale.
        resources.updateConfiguration(newConfig, resources.getDisplayMetrics());

        // Update all strings

        // Error strings
        updateErrorStrings(resources);

        // Ticket type translations
        updateTicketTypeStrings(resources);
    }

    private static void updateErrorStrings(Resources resources) {
        sDefaultCommunicationErrorTitle = resources.getString(R.string.default_communication_error_title);
        sDefaultErrorBody = resources.getString(R.string.default_error_body);
        sDefaultInternalErrorTitle = resources.getString(R.string.default_internal_error_title);
        sInvalidResponseFromServerTitle = resources.getString(R.string.invalid_response_from_server_title);
    }

    private static void updateTicketTypeStrings(Resources resources) {
        sAdultTicketTypeString = resources.getString(R.string.ticket_types_adult);
        sChildTicketTypeString = resources.getString(R.string.ticket_types_child);
        sDuoFamilyTicketTypeString = resources.getString(R.string.ticket_types_duo);
        sSeniorTicketTypeString = resources.getString(R.string.ticket_types_senior);
        sPupilTicketTypeString = resources.getString(R.string.ticket_types_pupil);
        sYouthTicketTypeString = resources.getString(R.string.ticket_types_youth);
    }

    /**
     * Static-only class.
     */
    private Localizer() {
        // Not called
    }

}
