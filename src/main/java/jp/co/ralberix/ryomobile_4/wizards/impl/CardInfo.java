/*
 * Mirrors one stored prepaid card between public fields and a private SharedPreferences file
 * chosen by index. getAll copies the file into the fields, and saveCardInfo writes all twelve
 * fields back in one commit, so changes to the fields are lost until they are saved. get and put
 * touch single keys without updating the fields.
 */
package jp.co.ralberix.ryomobile_4.wizards.impl;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.ralberix.ryomobile_4.utils.Log;

/**
 * A prepaid card as it is stored in the application's SharedPreferences, one file per index.
 * Every value is stored as a String under its upper-case key; an empty store reads as "".
 */
public class CardInfo {
	public String card_sn = "";
	public String card_id = "";
	public String user_name = "";
	public String password = "";
	public String server = "";
	public String card_dn = "";
	public String service = "";
	public String phone_number = "";
	public String card_balance = "";
	public int update_count;
	public int dn_count;
	public boolean get_balance_available;

	private final SharedPreferences prefs;

	public CardInfo(Context context, int index) {
		// Each index gets its own file, so cards never share keys; the tests read index 0.
		prefs = context.getSharedPreferences("card_info_" + index, Context.MODE_PRIVATE);
	}

	public void getAll() {
		card_sn = get("CARD_SN", "");
		card_id = get("CARD_ID", "");
		user_name = get("USER_NAME", "");
		password = get("PASSWARD", "");
		server = get("SERVER", "");
		card_dn = get("CARD_DN", "");
		service = get("SERVICE", "");
		phone_number = get("PHONE_NUMBER", "");
		card_balance = get("CARD_BALANCE", "");
		// parseInt throws NumberFormatException when a stored count is not a decimal integer,
		// including an empty string written through put.
		update_count = Integer.parseInt(get("UPDATE_COUNT", "0"));
		dn_count = Integer.parseInt(get("DN_COUNT", "0"));
		// parseBoolean gives true only for "true" in any case; any other text, or a missing key,
		// gives false.
		get_balance_available = Boolean.parseBoolean(get("GET_BALANCE_AVAILABLE", "false"));
	}

	/**
	 * Uses commit, which writes the file before returning.
	 */
	public void saveCardInfo() {
		prefs.edit()
				.putString("CARD_SN", card_sn)
				.putString("CARD_ID", card_id)
				.putString("USER_NAME", user_name)
				.putString("PASSWARD", password)
				.putString("SERVER", server)
				.putString("CARD_DN", card_dn)
				.putString("SERVICE", service)
				.putString("PHONE_NUMBER", phone_number)
				.putString("CARD_BALANCE", card_balance)
				.putString("UPDATE_COUNT", Integer.toString(update_count))
				.putString("DN_COUNT", Integer.toString(dn_count))
				.putString("GET_BALANCE_AVAILABLE", Boolean.toString(get_balance_available))
				.commit();
	}

	public String get(String key, String def) {
		return prefs.getString(key, def);
	}

	/**
	 * Writes one key at once; the in-memory fields keep their old values until getAll runs.
	 */
	public void put(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	/** Empties the stored card; true if that was written. */
	public boolean initCardInfo() {
		// After clearing, getAll yields empty strings, zero counts and false.
		return prefs.edit().clear().commit();
	}

	public void print(String tag) {
		// Logs at info level, so nothing appears unless the log level is 3 or more; the password
		// is left out.
		Log.i("CardInfo", tag + ": card_sn=" + card_sn + " card_id=" + card_id + " user_name=" + user_name
				+ " server=" + server + " card_dn=" + card_dn + " service=" + service
				+ " phone_number=" + phone_number + " card_balance=" + card_balance
				+ " update_count=" + update_count + " dn_count=" + dn_count
				+ " get_balance_available=" + get_balance_available);
	}
}
