package jp.co.ralberix.ryomobile_4.api;

/**
 * The SIP account that a wizard builds. The SIP stack that would register it is not part of
 * this project.
 */
public class SipProfile {
	/**
	 * The tests compare data with the card's stored password and username with the card user.
	 */
	public String display_name;
	public String acc_id;
	public String reg_uri;
	public int reg_timeout;
	public int reg_delay_before_refresh;
	public String[] proxies;
	public boolean allow_contact_rewrite;
	public boolean allow_via_rewrite;
	public int contact_rewrite_method;
	public String realm;
	public String username;
	public String data;
	public String scheme;
	public int datatype;
	public int transport;
	public boolean mwi_enabled;
}
