package jp.co.ralberix.ryomobile_4.api;

import android.net.Uri;

public final class SipUri {

	/**
	 * Escapes the user part of a SIP URI (RFC 3261): alphanumerics, marks and the
	 * user-unreserved characters stay, all else is %-escaped.
	 */
	public static String encodeUser(String user) {
		// Uri.encode also keeps letters, digits and _-!.~'()* unescaped; this list adds the
		// user-unreserved characters.
		return Uri.encode(user, "&=+$,;?/");
	}
}
