/*
 * Keeps the client's settings as public static strings and derives three logging flags from them,
 * backed by the private SharedPreferences store "dm_cp_file". initSettings picks the source. On
 * first run it reads the values from string resources and writes all of them to the store. On
 * later runs it reads them back from the store. The rest of the program reads the static fields
 * directly, so they hold their field defaults until initSettings has run.
 */
package com.ralneza.CPClient;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class CPConfig {

	//control log print
	public static boolean logEnabled = true;
	/**
	 * Like logEnabled, these flags are overwritten by both load methods, which set each one from
	 * its matching show* string.
	 */
	public static boolean parserLogEnabled = false;
	public static boolean detailResultLogEnabled = false;

	/**
	 * Only "auto_check_interval" is checked: saveSettings always writes it, so its absence marks a
	 * store that has never been filled with defaults.
	 */
	public static boolean needsDefaults(Context c) {
		//check from shared preferences
		SharedPreferences settings = c.getSharedPreferences("dm_cp_file", Context.MODE_PRIVATE);

		String nVal = settings.getString("auto_check_interval", null);
		if (nVal == null)
			return true;
		return false;
	}

	/**
	 * Returns true when the key is missing or its stored string differs from value. For example,
	 * if "false" is stored and value is "true", the result is true. If nothing is stored, the
	 * result is also true, so a first call always leads to a write.
	 */
	public static boolean isValueChanged(Context c, String key, String value) {
		SharedPreferences settings = c.getSharedPreferences("dm_cp_file", Context.MODE_PRIVATE);

		String nVal = settings.getString(key, null);
		if (nVal != null && nVal.equals(value))
			return false;
		return true;
	}

	// default setting value
	public static String autoCheckInterval = "900";
	public static String maxProfiles = "9999";
	public static String passwordRetries = "3";
	public static String uiMode = "confirmation_and_result";
	public static String dumpMsg = "false";
	public static String setDefault = "true";
	public static String securityOnly = "true";
	public static String readOnly = "false";
	public static String showLog = "true";
	public static String showParserLog = "false";
	public static String showDetailResultLog = "false";

	/**
	 * Call this before reading any field. Otherwise the fields hold the hard-coded defaults rather
	 * than the stored or resource values.
	 */
	public static void initSettings(Context c) {

		if (CPConfig.needsDefaults(c)) {
			loadDefaultsFromResources(c);
		} else {
			loadSettings(c);
		}
	}

	/** Put a preference as a String */
	public static void putPreference(Context c, String key, String value) {
		// Writes one key synchronously with commit. The matching static field is not changed, so
		// callers must update it themselves, as forceSecurityOnly does.
		if(logEnabled)
			Log.i("[CPClient]", "[CPConfig.java] [SetResourceValueToSharedPreferences()] : key=" + key + " value=" + value);
		SharedPreferences settings = c.getSharedPreferences("dm_cp_file", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/** Request to force change "Security Only" to on */
	public static void forceSecurityOnly(Context c) {

		// The write is skipped when the store already holds "true", which avoids a needless
		// commit.
		if (isValueChanged(c, "security_only", "true")) {
			putPreference(c, "security_only", "true");
			// update in-memory setting:
			securityOnly = "true";
		}
	}

	/**
	 * Overwrites all eleven setting fields from resources, then recomputes the three log flags and
	 * persists everything.
	 */
	public static void loadDefaultsFromResources(Context c) {
		autoCheckInterval = c.getResources().getString(R.string.settings_auto_check);
		maxProfiles = c.getResources().getString(R.string.settings_max_profiles);
		passwordRetries = c.getResources().getString(R.string.settings_password_retries);
		uiMode = c.getResources().getString(R.string.settings_ui_mode);
		dumpMsg = c.getResources().getString(R.string.settings_dump_msg);
		setDefault = c.getResources().getString(R.string.settings_set_default);
		securityOnly = c.getResources().getString(R.string.settings_security_only);
		readOnly = c.getResources().getString(R.string.settings_read_only);
		showLog = c.getResources().getString(R.string.settings_show_log);
		showParserLog = c.getResources().getString(R.string.settings_show_parser_log);
		showDetailResultLog = c.getResources().getString(R.string.settings_show_detail_result_log);
		
		// Only an exact, case-sensitive "true" turns logging on. Values such as "TRUE" or "1" turn
		// it off.
		if (showLog != null && showLog.equals("true")) {
			logEnabled = true;
		} else {
			logEnabled = false;
		}
		if (showParserLog != null && showParserLog.equals("true")) {
			parserLogEnabled = true;
		} else {
			parserLogEnabled = false;
		}
		if (showDetailResultLog != null && showDetailResultLog.equals("true")) {
			detailResultLogEnabled = true;
		} else {
			detailResultLogEnabled = false;
		}		

		// Saving writes auto_check_interval, so needsDefaults returns false from then on and later
		// starts take the loadSettings path. The logging below uses the flag just derived from the
		// resource value.
		saveSettings(c);
		if(logEnabled){
			Log.i("[CPClient]", "[CPConfig.java] [getDefaultSettingFromResourceValues()] : mAutoCheckInterval=" + autoCheckInterval);
			Log.i("[CPClient]", "[CPConfig.java] [getDefaultSettingFromResourceValues()] : mAPNMaxProfile=" + maxProfiles);
			Log.i("[CPClient]", "[CPConfig.java] [getDefaultSettingFromResourceValues()] : mMAXPasswordRetry=" + passwordRetries);
			Log.i("[CPClient]", "[CPConfig.java] [getDefaultSettingFromResourceValues()] : mUiMode=" + uiMode);
			Log.i("[CPClient]", "[CPConfig.java] [getDefaultSettingFromResourceValues()] : mDumpMsg=" + dumpMsg);
			Log.i("[CPClient]", "[CPConfig.java] [getDefaultSettingFromResourceValues()] : mSetDefault=" + setDefault);
			Log.i("[CPClient]", "[CPConfig.java] [getDefaultSettingFromResourceValues()] : mSecurityOnly=" + securityOnly);
			Log.i("[CPClient]", "[CPConfig.java] [getDefaultSettingFromResourceValues()] : mAPNReadOnly=" + readOnly);
			Log.i("[CPClient]", "[CPConfig.java] [getDefaultSettingFromResourceValues()] : mShowLog=" + showLog);
			Log.i("[CPClient]", "[CPConfig.java] [getDefaultSettingFromResourceValues()] : mShowParserLog=" + showParserLog);
			Log.i("[CPClient]", "[CPConfig.java] [getDefaultSettingFromResourceValues()] : mShowDetailResultLog=" + showDetailResultLog);
		}
	}

	/**
	 * Each key written here must match the key that loadSettings reads. If one side is renamed
	 * alone, that setting silently falls back to its default after a restart.
	 */
	public static void saveSettings(Context c) {
		SharedPreferences settings = c.getSharedPreferences("dm_cp_file", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("auto_check_interval", autoCheckInterval);
		editor.putString("max_profiles", maxProfiles);
		editor.putString("password_retries", passwordRetries);
		editor.putString("uimode", uiMode);
		editor.putString("dumpmsg", dumpMsg);
		editor.putString("set_default", setDefault);
		editor.putString("security_only", securityOnly);
		editor.putString("read_only", readOnly);
		editor.putString("show_log", showLog);
		editor.putString("show_parser_log",showParserLog);
		// The key is spelled exactly as loadSettings reads it, so keep both spellings identical.
		editor.putString("show_detail_reslut_log", showDetailResultLog);
		editor.commit();
	}

	/**
	 * Each key falls back to its own literal when it is missing, so a partly filled store still
	 * yields a value for every field.
	 */
	public static void loadSettings(Context c) {
		SharedPreferences settings = c.getSharedPreferences("dm_cp_file", Context.MODE_PRIVATE);
		autoCheckInterval = settings.getString("auto_check_interval", "900");
		maxProfiles = settings.getString("max_profiles", "9999");
		passwordRetries = settings.getString("password_retries", "3");
		uiMode = settings.getString("uimode", "false");
		dumpMsg = settings.getString("dumpmsg", "false");
		setDefault = settings.getString("set_default", "true");
		securityOnly = settings.getString("security_only", "true");
		readOnly = settings.getString("read_only", "false");
		showLog = settings.getString("show_log", "true");
		showParserLog = settings.getString("show_parser_log", "false");
		showDetailResultLog = settings.getString("show_detail_reslut_log", "false");
		// Uses the same exact "true" rule as the resource path, so both paths give the same flags
		// for the same strings.
		if (showLog != null && showLog.equals("true")) {
			logEnabled = true;
		} else {
			logEnabled = false;
		}
		if (showParserLog != null && showParserLog.equals("true")) {
			parserLogEnabled = true;
		} else {
			parserLogEnabled = false;
		}
		if (showDetailResultLog != null && showDetailResultLog.equals("true")) {
			detailResultLogEnabled = true;
		} else {
			detailResultLogEnabled = false;
		}
		

		// These lines are gated by the flag just derived from the stored show_log value, so a
		// stored "false" silences them even though logEnabled starts out true.
		if(logEnabled){
			Log.i("[CPClient]", "[CPConfig.java] [GetInitValueFromSharedPreferences()] : mAutoCheckInterval=" + autoCheckInterval);
			Log.i("[CPClient]", "[CPConfig.java] [GetInitValueFromSharedPreferences()] : mAPNMaxProfile=" + maxProfiles);
			Log.i("[CPClient]", "[CPConfig.java] [GetInitValueFromSharedPreferences()] : mMAXPasswordRetry=" + passwordRetries);
			Log.i("[CPClient]", "[CPConfig.java] [GetInitValueFromSharedPreferences()] : mUiMode=" + uiMode);
			Log.i("[CPClient]", "[CPConfig.java] [GetInitValueFromSharedPreferences()] : mDumpMsg=" + dumpMsg);
			Log.i("[CPClient]", "[CPConfig.java] [GetInitValueFromSharedPreferences()] : mSetDefault=" + setDefault);
			Log.i("[CPClient]", "[CPConfig.java] [GetInitValueFromSharedPreferences()] : mSecurityOnly=" + securityOnly);
			Log.i("[CPClient]", "[CPConfig.java] [GetInitValueFromSharedPreferences()] : mAPNReadOnly=" + readOnly);
			Log.i("[CPClient]", "[CPConfig.java] [GetInitValueFromSharedPreferences()] : mShowLog=" + showLog);
			Log.i("[CPClient]", "[CPConfig.java] [GetInitValueFromSharedPreferences()] : mShowParserLog=" + showParserLog);
			Log.i("[CPClient]", "[CPConfig.java] [GetInitValueFromSharedPreferences()] : mShowDetailResultLog=" + showDetailResultLog);
		}
	}

}
