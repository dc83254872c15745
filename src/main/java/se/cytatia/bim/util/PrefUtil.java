/*
 * Gives the rest of the app typed getters and setters for its stored settings, and each one is a
 * single call into EncPrefUtil keyed by an R.string resource id. Setters turn booleans, ints and
 * longs into text with String.valueOf and pass strings through unchanged to encryptAndSavePref.
 * Getters read the value back with the decrypt method that matches the type the setter wrote. A
 * getter and its setter must name the same resource id, because that id is the only link between
 * them. A few methods write two keys at once, and the invoice form packs a string array into one
 * comma-joined entry.
 */
package se.cytatia.bim.util;

import android.content.Context;

import se.cytatia.bim.R;

/**
 * Has no instance state: every member is static, and all shared state lives in the stored
 * preferences.
 */
public class PrefUtil {

	private static final String TAG = "BimPrefUtil";
	/**
	 * clearTransactionId writes this value in place of a real id, so a getTransactionId result
	 * equal to it means the id was cleared or was set to this same text.
	 */
	public static final String ILLEGAL_TRANSACTION_ID = "0";
	
	// Shared hex constant
	public final static String hexConstant = "HEX_CONSTANT_PLACEHOLDER";
	private static final boolean DEBUG_TIME_PREFS = false;
	

	public static String getEmailPref(Context context){
		return EncPrefUtil.decryptStringPref(context,R.string.pref_key_email);
	}
	public static void setEmailPref(Context context,String email) {
		EncPrefUtil.encryptAndSavePref(context,R.string.pref_key_email,email);
	}
	public static void setCurrentActionToPref(Context context,String action) {
		EncPrefUtil.encryptAndSavePref(context, R.string.pref_register_activity_current_start_action, action);
	}
	public static String getCurrentActionToPref(Context context) {
		return EncPrefUtil.decryptStringPref(context, R.string.pref_register_activity_current_start_action);
	}
	
	public static void setJtkToPref(Context context, String jtk) {
		EncPrefUtil.encryptAndSavePref(context,R.string.pref_key_application_ticket_purchase_journey_ticket_key_key,jtk);
	}

	public static String getJtkToPref(Context context) {
		return EncPrefUtil.decryptStringPref(context,R.string.pref_key_application_ticket_purchase_journey_ticket_key_key);
	}
	public static Boolean getIsApplicationRegistredAndConfirmedPref(Context context) {
		return EncPrefUtil.decryptBooleanPref(context,R.string.pref_key_application_is_registred_and_confirmed_key);
	}
	/**
	 * String.valueOf turns a null Boolean into the text "null", not "false"; what
	 * decryptBooleanPref then returns for it depends on EncPrefUtil.
	 */
	public static void setIsApplicationRegistredAndConfirmedPref(Context context,Boolean isRegistredAndConfirmed) {
		EncPrefUtil.encryptAndSavePref(context,R.string.pref_key_application_is_registred_and_confirmed_key, String.valueOf(isRegistredAndConfirmed));
	}
	public static Boolean getIsInitiated(Context context) {
		return EncPrefUtil.decryptBooleanPref(context,R.string.pref_key_init_register_phone_initiated_key);

	}
	/**
	 * Uses the same text encoding as setIsApplicationRegistredAndConfirmedPref: the Boolean goes
	 * through String.valueOf before it is saved.
	 */
	public static void setIsInitiated(Context context, Boolean isInitiated) {
		EncPrefUtil.encryptAndSavePref(context,R.string.pref_key_init_register_phone_initiated_key, String.valueOf(isInitiated));	

	}

	public static String getRegistredPhoneNumber(Context context) {
		return EncPrefUtil.decryptStringPref(context,R.string.pref_key_application_register_phone_number_key);

	}
	public static void setRegistredPhoneNumber(Context context,String phoneNumber) {
		EncPrefUtil.encryptAndSavePref(context,R.string.pref_key_application_register_phone_number_key,phoneNumber);

	}
	public static String getNewRegistredPhoneNumber(Context context) {
		return EncPrefUtil.decryptStringPref(context,R.string.pref_key_application_register_new_phone_number_key);
	}

	/**
	 * Writes its own key, separate from the one setRegistredPhoneNumber uses, so storing a new
	 * number leaves the registered one in place until a caller copies it over.
	 */
	public static void setNewRegistredPhoneNumber(Context context, String phoneNumber) {
		EncPrefUtil.encryptAndSavePref(context,R.string.pref_key_application_register_new_phone_number_key,phoneNumber);
	}	
	public static void setShutdownHandled(Context context,boolean shutdownHandled) {
		EncPrefUtil.encryptAndSavePref(context,R.string.pref_key_shutdown_handled_key,String.valueOf(shutdownHandled));
	}

	public static boolean getShutdownHandled(Context context) {
		return EncPrefUtil.decryptBooleanPref(context,R.string.pref_key_shutdown_handled_key);
	}
	public static boolean getClockSyncNeeded(Context context) {
		return EncPrefUtil.decryptBooleanPref(context,R.string.pref_key_is_clock_synch_needed_key);
	}
	public static void setClockSyncNeeded(Context context, boolean clockSyncIsNeeded) {
		EncPrefUtil.encryptAndSavePref(context,R.string.pref_key_is_clock_synch_needed_key,String.valueOf(clockSyncIsNeeded));
	}
	/**
	 * The long is saved as decimal text, for example 42 becomes "42", and
	 * getMinimumAllowedServerUtcTime parses it back with decryptLongPref.
	 */
	public static void setMinimumAllowedServerUtcTime(Context context, long minimumAllowedServerUtcTime) {
		EncPrefUtil.encryptAndSavePref(context,R.string.pref_key_minimum_allowed_server_utc_time,String.valueOf(minimumAllowedServerUtcTime));
	}
	public static long getMinimumAllowedServerUtcTime(Context context) {
		return EncPrefUtil.decryptLongPref(context,R.string.pref_key_minimum_allowed_server_utc_time);
	}
	public static boolean getClockCanBeTrusted(Context context) {
		return EncPrefUtil.decryptBooleanPref(context,R.string.pref_key_can_clock_be_trusted_key);
	}

	public static void setClockCanBeTrusted(Context context,boolean clockIstrustedValue) {

		EncPrefUtil.encryptAndSavePref(context,R.string.pref_key_can_clock_be_trusted_key,String.valueOf(clockIstrustedValue));

	}
	/**
	 * Stored as given, with no unit or time zone conversion, so the reader gets back exactly the
	 * number the caller passed.
	 */
	public static void setTimeOfLastSuccessfulSync(Context context, long lastSyncTime) {
		EncPrefUtil.encryptAndSavePref(context,R.string.pref_key_last_synch_time_sample_key,String.valueOf(lastSyncTime));
	}
	public static long getTimeOfLastSuccessfulSync(Context context) {
		return EncPrefUtil.decryptLongPref(context,R.string.pref_key_last_synch_time_sample_key);
	}
	/**
	 * The value is not converted, so callers must pass seconds to get seconds back.
	 */
	public static void setTimeToShowJustActivatedIndicationSecs(Context context,long timeInSecs) {
		EncPrefUtil.encryptAndSavePref(context,R.string.pref_key_time_to_show_just_activated_ind_secs,String.valueOf(timeInSecs));
	}
	public static long getTimeToShowJustActivatedIndicationSecs(Context context) {
		return EncPrefUtil.decryptLongPref(context,R.string.pref_key_time_to_show_just_activated_ind_secs);
	}
	/**
	 * Writes the same id to two keys, the current-payment key first and then the credit-card copy,
	 * so both getters return it until one key is changed.
	 */
	public static void setTransactionId(Context context,String transactionId) {
		EncPrefUtil.encryptAndSavePref(context,R.string.pref_key_curent_payment_transaction_id_key,transactionId);
		EncPrefUtil.encryptAndSavePref(context,R.string.pref_key_curent_payment_transaction_for_storing_credit_card_id_key,transactionId);
	}
	/**
	 * Resets only the current-payment key to ILLEGAL_TRANSACTION_ID. The credit-card copy keeps
	 * the previous id, so getTransactionIdForStoringCreditCard still returns it.
	 */
	public static void clearTransactionId(Context context) {
		EncPrefUtil.encryptAndSavePref(context,R.string.pref_key_curent_payment_transaction_id_key,PrefUtil.ILLEGAL_TRANSACTION_ID);
	}
	public static String getTransactionId(Context context) {
		return EncPrefUtil.decryptStringPref(context,R.string.pref_key_curent_payment_transaction_id_key);
	}
	/**
	 * Reads the second key written by setTransactionId; clearTransactionId never resets this key.
	 */
	public static String getTransactionIdForStoringCreditCard(Context context) {
		return EncPrefUtil.decryptStringPref(context,R.string.pref_key_curent_payment_transaction_for_storing_credit_card_id_key);
	}
	public static void setStoredLibraryVersionPref(Context context,String versionName) {
		EncPrefUtil.encryptAndSavePref(context,R.string.pref_key_stored_library_version_key,versionName);
	}
	public static String getStoredLibraryVersionPref(Context context) {
		return EncPrefUtil.decryptStringPref(context,R.string.pref_key_stored_library_version_key);
	}
	public static void setApplicationAppidPref(Context context,String applicationAppidPref) {
		EncPrefUtil.encryptAndSavePref(context,R.string.pref_key_application_register_appid_key,applicationAppidPref);
	}
	public static String getApplicationAppidPref(Context context) {
		return EncPrefUtil.decryptStringPref(context,R.string.pref_key_application_register_appid_key);
	}
	public static String getApplicationGuidPref(Context context) {
		return EncPrefUtil.decryptStringPref(context,R.string.pref_key_application_register_guid_key);
	}
	public static void setApplicationGuidPref(Context context,String applicationGuidPref) {
		EncPrefUtil.encryptAndSavePref(context,R.string.pref_key_application_register_guid_key,applicationGuidPref);
	}
	public static String getApplicationLangPref(Context context) {
		return EncPrefUtil.decryptStringPref(context,R.string.pref_key_application_lang_key);
	}
	public static void setApplicationLangPref(Context context,String Lang) {
		EncPrefUtil.encryptAndSavePref(context,R.string.pref_key_application_lang_key,Lang);
	}
	public static Boolean getInvoiceByMail( Context context) {

		return EncPrefUtil.decryptBooleanPref(context,R.string.pref_key_invoice_email);
	}
	public static void setInvoiceByMail(Context context, Boolean invoiceByMail) {

		EncPrefUtil.encryptAndSavePref(context,R.string.pref_key_invoice_email,String.valueOf(invoiceByMail));
	}
	/**
	 * The flag is stored as "true" or "false" text and read back by needsToRefreshActivity.
	 */
	public static void saveNeedsToRefreshActivityBooleanPref(Context context,boolean needsToRefreshActivy) {
		EncPrefUtil.encryptAndSavePref(context,R.string.needs_to_refresh_activity, String.valueOf(needsToRefreshActivy));

	}
	public static boolean needsToRefreshActivity(Context context) {
		return EncPrefUtil.decryptBooleanPref(context,R.string.needs_to_refresh_activity);
	}
	/**
	 * Joins the entries with a comma after each one, so {"a","b"} is saved as "a,b,". An empty
	 * array saves "", and a null entry is appended as the text "null".
	 */
	public static void saveInvoiceForm(Context context, String[] invoiceForm) {
		StringBuilder sb = new StringBuilder();
		for(String s : invoiceForm)
		{
			sb.append(s).append(",");
		}
		EncPrefUtil.encryptAndSavePref(context,R.string.pref_key_invoice_form,sb.toString());
	}
	/**
	 * Reverses saveInvoiceForm: it strips the one trailing comma and splits on the rest. An entry
	 * that contained a comma comes back as two entries.
	 */
	public static String[] getInvoiceForm(Context context) {

		String invoiceformUnsplitted = EncPrefUtil.decryptStringPref(context,R.string.pref_key_invoice_form);
		// Stays null when the stored text is empty, so an empty array saved by saveInvoiceForm
		// reads back as null, not as an empty array.
		String[] invoiceForm = null;
		if(invoiceformUnsplitted.isEmpty() == false)
			invoiceForm = invoiceformUnsplitted.replaceFirst(",$", "").split(",", -1);
		return invoiceForm ;
	}
	/**
	 * Removes the entry instead of writing an empty string; what getInvoiceForm then gets from
	 * decryptStringPref for the missing key depends on EncPrefUtil.
	 */
	public static void clearInvoiceForm(Context context) {
		EncPrefUtil.removeSavedPref(context,R.string.pref_key_invoice_form);		
	}
	/**
	 * The PIN is saved exactly as passed, with no formatting or length check here.
	 */
	public static  void setAutheticationPinCode(Context context, String autheticationPinCode) {
		EncPrefUtil.encryptAndSavePref(context,R.string.pref_key_autheticaton_pin_code_key,autheticationPinCode);
	}
	public static  String getAutheticationPinCode(Context context) {
		return EncPrefUtil.decryptStringPref(context,R.string.pref_key_autheticaton_pin_code_key);

	}
	/**
	 * Deletes the key outright, unlike clearTransactionId, which overwrites its key with a marker
	 * value.
	 */
	public static void clearAutheticationPinCode(Context context) {
		EncPrefUtil.removeSavedPref(context,R.string.pref_key_autheticaton_pin_code_key);

	}
	/**
	 * The count is saved as decimal text and parsed back by decryptIntPref in
	 * getAutheticationPinCodeRetries.
	 */
	public static void setAutheticationPinCodeRetries(Context context, int value) {

		EncPrefUtil.encryptAndSavePref(context,R.string.pref_key_autheticaton_pin_code_retries,String.valueOf(value));

	}
	public static int getAutheticationPinCodeRetries(Context context) {

		return EncPrefUtil.decryptIntPref(context,R.string.pref_key_autheticaton_pin_code_retries);
	}
	/**
	 * Reads pref_key_rt_key as a long; set_rt_Pref writes the same key.
	 */
	public static  long get_rt_Pref(Context context) {
		return EncPrefUtil.decryptLongPref(context,R.string.pref_key_rt_key);
	}
	public static  void set_rt_Pref(Context context,long rt) {

		EncPrefUtil.encryptAndSavePref(context,R.string.pref_key_rt_key,String.valueOf(rt));
	}
	public static  long get_st_Pref(Context context) {
		return EncPrefUtil.decryptLongPref(context,R.string.pref_key_st_key);
	}
	/**
	 * The value goes to pref_key_st_key, the key that get_st_Pref reads.
	 */
	public static  void set_st_Pref(Context context,long rt) {

		EncPrefUtil.encryptAndSavePref(context,R.string.pref_key_st_key,String.valueOf(rt));

	}
	/**
	 * Uses its own key, pref_key_rt_utc_key, separate from the one get_rt_Pref reads.
	 */
	public static long get_rt_utc_Pref(Context context) {

		return EncPrefUtil.decryptLongPref(context,R.string.pref_key_rt_utc_key);
	}
	public static void set_rt_utc_Pref(Context context,long rt_utc_Pref) {
		EncPrefUtil.encryptAndSavePref(context,R.string.pref_key_rt_utc_key,String.valueOf(rt_utc_Pref));

	}
	public static void setIsPurchaseAgreementAcepted(Context context, boolean isAgreementAcepted) {
		EncPrefUtil.encryptAndSavePref(context,R.string.pref_key_user_purchase_agreement_accepted,String.valueOf(isAgreementAcepted));

	}

	public static boolean isPurchaseAgreementAcepted(Context context) {
		return EncPrefUtil.decryptBooleanPref(context,R.string.pref_key_user_purchase_agreement_accepted);
	}
	/**
	 * The int is saved as decimal text, for example 3 becomes "3", and
	 * getCurentPurchaseAgreementVersion reads it back.
	 */
	public static void setCurentPurchaseAgreementVersion(Context context,int  agreementNumber) {
		EncPrefUtil.encryptAndSavePref(context,R.string.pref_key_user_purchase_agreement_current_accepted_version_nbr,String.valueOf(agreementNumber));
	}

	public static int getCurentPurchaseAgreementVersion(Context context) {
		return EncPrefUtil.decryptIntPref(context,R.string.pref_key_user_purchase_agreement_current_accepted_version_nbr);
	}
	/**
	 * Writes the version number and then sets the accepted flag to true, so one call leaves
	 * isUserUserAgreementAcepted returning the flag for the version just saved.
	 */
	public static void saveUserAgreementVersion(Context context,int versionNbr){
		EncPrefUtil.encryptAndSavePref(context,R.string.pref_key_user_agreement_curent_accepted_version_nbr,String.valueOf(versionNbr));
		EncPrefUtil.encryptAndSavePref(context,R.string.pref_key_user_agreement_accepted,String.valueOf(true));
	}
	/**
	 * Changes only the accepted flag; the stored version number stays as it was, so a false flag
	 * can sit next to an earlier version.
	 */
	public static void saveUserAceptedUserAgreementVersion(Context context,boolean accepted){
		EncPrefUtil.encryptAndSavePref(context,R.string.pref_key_user_agreement_accepted,String.valueOf(accepted));
	}
	public static int getCurentUserAgreementVersion(Context context) {
		return EncPrefUtil.decryptIntPref(context,R.string.pref_key_user_agreement_curent_accepted_version_nbr);
	}
	public static boolean isUserUserAgreementAcepted(Context context) {
		return EncPrefUtil.decryptBooleanPref(context,R.string.pref_key_user_agreement_accepted);
	}
	/**
	 * The duration is stored in milliseconds exactly as setLastClockSyncRequestDuration received
	 * it.
	 */
	public static long getLastClockSyncRequestDuration(Context context) {
		return EncPrefUtil.decryptLongPref(context,R.string.pref_key_last_synch_duration_key );
	}
	public static void setLastClockSyncRequestDuration(Context context,long durationInMilisecs) {
		EncPrefUtil.encryptAndSavePref(context,R.string.pref_key_last_synch_duration_key,String.valueOf(durationInMilisecs));

	}
	public static boolean getHasMigratedToSqlCipher3(Context context) {
		return EncPrefUtil.decryptBooleanPref(context,R.string.pref_key_has_migrated_to_sqlcipher_3);
	}
	/**
	 * The flag is stored as "true" or "false" text and read back by getHasMigratedToSqlCipher3.
	 */
	public static void setHasMigratedToSqlCipher3(Context context,boolean hasMigrated) {
		EncPrefUtil.encryptAndSavePref(context,R.string.pref_key_has_migrated_to_sqlcipher_3,String.valueOf(hasMigrated));
	}
	
}
