package jp.co.ralberix.ryomobile_4.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Writes the application's settings into the default SharedPreferences.
 */
public class PreferencesWrapper {
	private final SharedPreferences prefs;

	public PreferencesWrapper(Context aContext) {
		prefs = PreferenceManager.getDefaultSharedPreferences(aContext);
	}

	public void setPreferenceStringValue(String key, String value) {
		// commit() writes synchronously and blocks the caller; each setter is its own transaction.
		prefs.edit().putString(key, value).commit();
	}

	public void setPreferenceBooleanValue(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	/**
	 * @param band "wb" (wide band) or "nb" (narrow band)
	 */
	public void setCodecPriority(String codecName, String band, String newValue) {
		// Example: codecName "opus" and band "wb" give the key "codec_opus_wb".
		setPreferenceStringValue("codec_" + codecName + "_" + band, newValue);
	}
}
