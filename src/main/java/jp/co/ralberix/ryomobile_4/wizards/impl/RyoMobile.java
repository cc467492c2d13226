/*
 * Sets up the RyoMobile SIP account wizard. It binds and fills the preference form from stored
 * card data and the device's phone number. It checks a card serial and ID, or registers a phone
 * number, against a remote HTTPS service. It then turns the stored card data into a SipProfile and
 * stack defaults. fillLayout reads CardInfo to decide which phone-number controls stay active, and
 * authCard tries number registration before card authentication. Both paths save server-returned
 * credentials in CardInfo, and buildAccount and setDefaultParams later read them back. Network
 * calls run synchronously on the calling thread and report failures through toasts, logs and
 * dialogs.
 */
package jp.co.ralberix.ryomobile_4.wizards.impl;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import jp.co.ralberix.ryomobile_4.R;
import jp.co.ralberix.ryomobile_4.api.SipProfile;
import jp.co.ralberix.ryomobile_4.api.SipUri;
import jp.co.ralberix.ryomobile_4.utils.Compatibility;
import jp.co.ralberix.ryomobile_4.utils.CustomDistribution;
import jp.co.ralberix.ryomobile_4.utils.Log;
import jp.co.ralberix.ryomobile_4.utils.PreferencesProviderWrapper;
import jp.co.ralberix.ryomobile_4.utils.PreferencesWrapper;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on BaseImplementation for parent, findPreference and the field helpers; the NewApi
 * suppression covers the StrictMode calls, which are guarded by SDK checks below.
 */
@SuppressLint("NewApi") public class RyoMobile extends BaseImplementation {

	private static final String THIS_FILE = "RYOMOBILE";

	/**
	 * Form fields are null until bindFields runs; canSave and authCard dereference them without
	 * checks, so fillLayout must have run first.
	 */
	protected EditTextPreference appVersion;
	protected EditTextPreference cardSN;
	protected EditTextPreference cardID;
	protected EditTextPreference phoneNumber;
	protected CheckBoxPreference numberDisplay;
	
	protected String getDefaultName() {
		return "RyoMobile";
	}

	/**
	 * Preference keys used by bindFields, updateDescriptions and SUMMARIES; findPreference looks
	 * them up by these exact strings, so they must match the wizard's preference XML.
	 */
	private static final String S_APP_VERSION   = "key_app_version";
	private static final String S_CARD_SN   	= "key_card_sn";
	private static final String S_CARD_ID   	= "key_card_id";
	private static final String S_PHONE_NUMBER	= "key_phone_number";
	private static final String S_NUMBER_DISPLAY= "key_number_display";
	/**
	 * Maps each key to its default summary string resource. getDefaultFieldSummary returns an
	 * empty string for keys not listed. The number-display entry exists even though
	 * updateDescriptions never asks for it.
	 */
	private static HashMap<String, Integer> SUMMARIES = new HashMap<String, Integer>() {
		private static final long serialVersionUID = -5743705263738203615L;

	{
		put(S_APP_VERSION,R.string.w_app_version_desc);
		put(S_CARD_SN,R.string.w_card_sn_desc);
		put(S_CARD_ID,R.string.w_card_id_desc);
		put(S_PHONE_NUMBER,R.string.w_phone_number_desc);
		put(S_NUMBER_DISPLAY,R.string.w_number_display_desc);
	}};

	/**
	 * Character caps enforced through LengthFilter in bindFields.
	 */
	private static final int MAX_LEN_CARD_SN	= 12;
	private static final int MAX_LEN_CARD_ID	= 12;
	private static final int MAX_LEN_PHONE_NUMBER	= 12;
	
	
	/**
	 * Looks up each preference by key and filters the edit boxes that exist, so missing
	 * preferences leave their field null. AllCaps on the serial turns typed 'ab12' into 'AB12'
	 * before it is stored, and input beyond 12 characters is dropped.
	 */
	private void bindFields() {
		appVersion = (EditTextPreference) findPreference(S_APP_VERSION);
        cardSN   = (EditTextPreference) findPreference(S_CARD_SN);
        if(cardSN != null) {
        	cardSN.getEditText().setFilters(new InputFilter[] {new InputFilter.AllCaps(), new InputFilter.LengthFilter(MAX_LEN_CARD_SN)});
        }
        cardID = (EditTextPreference) findPreference(S_CARD_ID);
        if(cardID != null) {
        	cardID.getEditText().setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_LEN_CARD_ID)});
        }
        phoneNumber = (EditTextPreference) findPreference(S_PHONE_NUMBER);
        if(phoneNumber != null) {
        	phoneNumber.getEditText().setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_LEN_PHONE_NUMBER)});
        }
        numberDisplay = (CheckBoxPreference) findPreference(S_NUMBER_DISPLAY);
	}
	
	
	
	
	@Override
	public void fillLayout(final SipProfile account) {
		// Must run first, because every field used below is bound here.
		bindFields();

		PreferenceScreen prefScreen = parent.getPreferenceScreen();
		PreferenceCategory pPhone = (PreferenceCategory) findPreference("key_phone");
		
		// getAll loads the stored record into card_sn, card_id and the other fields read in this
		// class.
		CardInfo myCard = new CardInfo(parent.getBaseContext(), 0);
		myCard.getAll();
		
		cardSN.setText(myCard.card_sn);
		cardID.setText(myCard.card_id);

		// Phone-number controls stay usable only when both serial and ID are stored; if either is
		// missing, the whole phone category is removed from the screen.
		boolean bNumberDisable = TextUtils.isEmpty(myCard.card_sn) || TextUtils.isEmpty(myCard.card_id);

		if(bNumberDisable) {
			phoneNumber.setEnabled(false);
			numberDisplay.setEnabled(false);
			if (prefScreen != null && pPhone != null) {
				prefScreen.removePreference(pPhone);
			}
			
		} else {
			// Stored number from the last authentication or registration, with an empty default so
			// the length checks below are safe.
			String sNumber = myCard.get("PHONE_NUMBER", ""); 
			
			// A stored number longer than 8 characters that begins with 050 locks the display box
			// on and checked, so authCard will attempt number registration with it.
			if(sNumber.length() > 8 && sNumber.subSequence(0, 3).equals("050")) {
				phoneNumber.setEnabled(false);
				numberDisplay.setEnabled(false);
				numberDisplay.setChecked(true);
				numberDisplay.setSelectable(false);
				if(pPhone != null) { pPhone.setShouldDisableView(true);}
			} else if(sNumber.startsWith("090") || sNumber.startsWith("080") || sNumber.startsWith("070")) {
				//カードの中の番号がモバイルなら
				phoneNumber.setEnabled(false);
				// Same locked, checked state as the 050 case; startsWith applies no length limit
				// here.
				numberDisplay.setEnabled(false);
				numberDisplay.setChecked(true);
				numberDisplay.setSelectable(false);
				if(pPhone != null) { pPhone.setShouldDisableView(true);}
			} else {
				//カードの中の番号がモバイルでなければ端末の番号を取得
				sNumber = this.getPhoneNumber();
				// A device number is accepted only with 10 or 11 characters and a 090, 080 or 070
				// prefix. The user may then toggle display, and the box keeps whatever checked
				// state it already had.
				if (sNumber != null && (sNumber.length() == 10 || sNumber.length() == 11) 
						&& (sNumber.subSequence(0, 3).equals("090") || sNumber.subSequence(0, 3).equals("080") || sNumber.subSequence(0, 3).equals("070"))) {
					phoneNumber.setEnabled(false);
					numberDisplay.setEnabled(true);
					numberDisplay.setSelectable(true);
				} else {
					// Any other device number is cleared and the category removed. numberDisplay
					// stays disabled, so authCard skips number registration.
					phoneNumber.setEnabled(false);
					numberDisplay.setEnabled(false);
					numberDisplay.setChecked(false);
					numberDisplay.setSelectable(false);
					sNumber = "";
					if (prefScreen != null && pPhone != null) {
						prefScreen.removePreference(pPhone);
					}
				}
			}
			
			// Shows whichever number the branches settled on: the stored card number, the device
			// number, or an empty string.
			phoneNumber.setText(sNumber);
		}
		
		// The app-information category and version field are display only.
		PreferenceCategory pAppInfo = (PreferenceCategory) findPreference("key_app_information");
		if(pAppInfo != null) { pAppInfo.setShouldDisableView(true);}
		
		appVersion.setEnabled(false);
		appVersion.setSelectable(false);
		
		// Builds the version as versionName, '_r', versionCode, then '_' and the CPU ABI when
		// known; for example name 1.2, code 34 and ABI armeabi-v7a give '1.2_r34_armeabi-v7a'.
		PackageInfo pinfo = PreferencesProviderWrapper.getCurrentPackageInfos(parent.getApplicationContext());

		String versionName = pinfo.versionName;
		versionName += "_r" + pinfo.versionCode;
		
		String arch = Compatibility.getCpuAbi();
		if(!TextUtils.isEmpty(arch)) {
			appVersion.setText(versionName+ "_" + arch);
		} else {
			appVersion.setText(versionName);
		}
		
		
		/* Admin Mode Preset */
		if (CustomDistribution.isAdminMode()) {
			switch(1) {
			case 1:
				cardSN.setText("CARD_SN_PLACEHOLDER_1");
				cardID.setText("CARD_ID_PLACEHOLDER_1");
				break;
			case 2:
				cardSN.setText("CARD_SN_PLACEHOLDER_2");
				cardID.setText("CARD_ID_PLACEHOLDER_2");
				break;
			case 3:
				cardSN.setText("CARD_SN_PLACEHOLDER_3");
				cardID.setText("CARD_ID_PLACEHOLDER_3");
				break;
			}
		}
	}

	/**
	 * Refreshes summaries of the four text fields through the base helper; the number-display
	 * check box is not included.
	 */
	@Override
	public void updateDescriptions() {
		setStringFieldSummary(S_APP_VERSION);
		setStringFieldSummary(S_CARD_SN);
		setStringFieldSummary(S_CARD_ID);
		setStringFieldSummary(S_PHONE_NUMBER);
	}

	/**
	 * Resolves the resource through the parent context, so the text follows the device locale.
	 */
	@Override
	public String getDefaultFieldSummary(String fieldName) {
		Integer res = SUMMARIES.get(fieldName);
		if (res != null) {
			return parent.getString(res);
		}
		return "";
	}



	/**
	 * Saving needs a non-empty serial and ID. Using &= rather than && makes checkField run for
	 * both fields even when the first one fails.
	 */
	@Override
	public boolean canSave() {
		boolean ret = true;

		ret &= checkField(cardSN, isEmpty(cardSN));
		ret &= checkField(cardID, isEmpty(cardID));
		
		return ret;
	}

	/**
	 * TelephonyManager may return null or an empty string when the SIM does not expose its number.
	 */
	public String getPhoneNumber() {
		TelephonyManager telephonyMgr = (TelephonyManager) parent.getApplicationContext().getSystemService(
				Context.TELEPHONY_SERVICE);
		return telephonyMgr.getLine1Number();
	}
	/**
	 * Supplies the device_id parameter to the authentication and registration requests.
	 */
	public String getDeviceID() {
		TelephonyManager telephonyMgr = (TelephonyManager) parent.getApplicationContext().getSystemService(
				Context.TELEPHONY_SERVICE);
		return telephonyMgr.getDeviceId();
	}
	
	
	
	
	/**
	 * Builds the profile from the stored card record, not from the form. It depends on authCard or
	 * registNumber having saved user_name, server and password.
	 */
	@Override
	public SipProfile buildAccount(SipProfile account) {
		CardInfo myCard = new CardInfo(parent.getBaseContext(), 0);
		myCard.getAll();
		
		myCard.print("buildAccount()");
		
		/* ----------------------------------------------------------------
		 * #1) name, user, domain, password
		 * ---------------------------------------------------------------
		 */
		account.display_name = "RyoMobile"; 
		// Trims and SIP-encodes the user name before wrapping it; for example, user 0501234 on
		// server srv gives <sip:0501234@srv>.
		account.acc_id = "<sip:" + SipUri.encodeUser(myCard.user_name.trim()) + "@" + myCard.server + ">";
		/* ----------------------------------------------------------------
		 * #2) registrar
		 * ---------------------------------------------------------------
		 */
		String regUri = "sip:" + myCard.server;
		// Outgoing requests are routed through the card's server.
		account.proxies = new String[] { regUri };

		// The same 050 test as setDefaultParams: such user names register and refresh every 360
		// seconds. Others get an empty reg_uri and a 3600-second timeout.
		if(myCard.user_name.length() > 8 && myCard.user_name.subSequence(0, 3).equals("050")) {
			// 050番号の場合のみサーバに登録する
			account.reg_uri = regUri;
			account.reg_timeout = 360;
		} else {
			account.reg_uri = "";
			account.reg_timeout = 60 * 60;
		}
		
		account.reg_delay_before_refresh = -1;
		/* ----------------------------------------------------------------
		 * #3) username, authType, authorisation
		 * ---------------------------------------------------------------
		 */
		account.allow_contact_rewrite = true;
		account.allow_via_rewrite = false;
		account.contact_rewrite_method = 2;
		account.proxies = new String[] { regUri };
		// Credentials are the trimmed user name and the stored password, sent as a plain-text
		// Digest secret.
		account.realm = "*";
		account.username= myCard.user_name.trim();
		account.data = myCard.password;
		account.scheme = "Digest";
		account.datatype = 0; // plain text password

		account.transport = 1; // UDP
		account.mwi_enabled = false;

		
		return account;
	}

	/**
	 * Clears the stored card record and returns whatever initCardInfo reports.
	 */
	@Override
	public boolean deleteCard() {
		CardInfo myCard = new CardInfo(parent.getBaseContext(), 0);
		return myCard.initCardInfo();
	}
	
	/**
	 * Tries number registration first, but only when the display box is enabled and checked;
	 * short-circuit evaluation skips registNumber otherwise. If registration is skipped or fails,
	 * the form's serial and ID are authenticated instead.
	 */
	@Override
	public boolean authCard() {
		// 番号登録に成功しなければカード認証を行う
		if(numberDisplay.isEnabled() && numberDisplay.isChecked() && registNumber(cardSN.getText(), phoneNumber.getText())) {
			return true;
		}
		return authCard(cardSN.getText(), cardID.getText());
	}
	
	
	/**
	 * Shows a toast with the given duration in every mode; silently does nothing when parent is
	 * null.
	 */
	private void yourLog(String str, int len) {
		if(parent == null) return;
		
		Toast toast = Toast.makeText(parent.getApplicationContext(), str, len);
		toast.show();
	}
	

	/**
	 * Toasts only in admin mode.
	 */
	private void myLog(String str) {
		if(parent == null) return;
		
		if(CustomDistribution.isAdminMode()) {
			Toast toast = Toast.makeText(parent.getApplicationContext(), str, Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	/*
	 * カード番号の確認
	 */
	public boolean authCard(String card_sn, String card_id) {
		// fResultAuth becomes true only on AUTH exactly "YES". bResultAuth_NO marks a server
		// rejection, which picks the invalid-input dialog over the network dialog. sResultAuth
		// holds the error code appended to the network message.
		boolean fResultAuth = false;
		boolean bResultAuth_NO = false;
		String sResultAuth = "";
		
		// Relaxes the thread policy on API levels above Gingerbread so the blocking HTTP call
		// below is allowed on the calling thread.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		//ここからAPI呼び出しの処理を開始します
		for(int iTry=1; iTry < 2; iTry++) {
			// Reset on each pass so that only the latest server reply counts as a rejection.
			bResultAuth_NO = false;

			String sURI;
			if(iTry == 0) {
				sURI = "https://www.service.example/cbj/smartphone/cb05n/auth.jsp?serial="
						+ Uri.encode(card_sn)
						+ "&pin="
						+ Uri.encode(card_id)
						+ "&agency="
						+ "99999"
						+ "&device_id="
						+ Uri.encode(getDeviceID())
						+ "&token="
						+ ""
						+ "&device_type="
						+ "A"
						+ "&phone_number="
						+ Uri.encode(getPhoneNumber())
						;
			} else {
				// Each query value is URI-encoded. The token is sent empty and device_type is
				// fixed to A.
				sURI = "https://www.service.example/cbj/smartphone/ice/ice_auth_2.jsp?serial="
						+ Uri.encode(card_sn)
						+ "&pin="
						+ Uri.encode(card_id)
						+ "&device_id="
						+ Uri.encode(getDeviceID())
						+ "&token="
						+ ""
						+ "&device_type="
						+ "A"
						;
			}
			Log.i("SAM_RYOMOBILE", "authCard: serial=" + card_sn);
			
			// Limits each attempt to 6 seconds to connect and 8 seconds between reads; the
			// parameters are set on the request itself.
			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 6000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 8000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	
			// A new client is created per attempt and released in the finally block.
			HttpClient updateHttpClient = new DefaultHttpClient();
	         
	        HttpUriRequest updateReq = new HttpGet(sURI);
	        updateReq.setParams(httpParameters);
	        updateReq.addHeader("Cache-Control", "no-cache");
			try {
				HttpResponse updateResponse = updateHttpClient.execute(updateReq);
				int updateServerResponse = updateResponse.getStatusLine().getStatusCode();
	
				
				if (updateServerResponse == HttpStatus.SC_OK) {
					HttpEntity updateResponseEntity = updateResponse.getEntity();
	
					// Reads the whole body, dropping line breaks, and then parses it as one JSON
					// object.
					BufferedReader upLineReader = new BufferedReader(new InputStreamReader(
							updateResponseEntity.getContent()), 2048);
					String upLine = null;
					StringBuffer upBuf = new StringBuffer();
					while ((upLine = upLineReader.readLine()) != null) {
						upBuf.append(upLine);
					}
					upLineReader.close();
					
					String sAPIJSON = upBuf.toString();
					
					try {
						JSONObject mainJSONObject = new JSONObject(sAPIJSON);
						// getString throws JSONException when AUTH is absent, and that case is
						// reported as code 10010.
						String sAuth  = mainJSONObject.getString("AUTH").toString();
						
						if(sAuth.equals("YES")) {
							//認証に成功しました
							fResultAuth = true;

							//認証に成功した時だけ必要になる情報
							CardInfo myCard = new CardInfo(parent.getBaseContext(), 0);
							// Every key read here must be present; a missing key throws
							// JSONException into the 10010 handler before anything is saved.
							myCard.user_name    = mainJSONObject.getString("USER_ID").toString();
							myCard.update_count = Integer.parseInt(mainJSONObject.getString("UPDATE_COUNT").toString());
							myCard.server 		= mainJSONObject.getString("SERVER").toString();
							myCard.password 	= mainJSONObject.getString("USER_PWD").toString();
							myCard.card_dn      = mainJSONObject.getString("IPPHONE_DN").toString();
							myCard.dn_count     = Integer.parseInt(mainJSONObject.getString("DN_COUNT").toString());
							myCard.service		= mainJSONObject.getString("SERVICE").toString();
							myCard.phone_number	= mainJSONObject.getString("PHONE_NUMBER").toString();
							myCard.card_balance	= mainJSONObject.getString("AMOUNT").toString();
							// Stores the entered serial and ID with the server data, so fillLayout
							// and getBalance can read them later.
							myCard.card_sn		= card_sn;
							myCard.card_id      = card_id;
							myCard.get_balance_available = true;
							
							// Saves before the break so that buildAccount and setDefaultParams see
							// the new credentials.
							myCard.saveCardInfo();
							myCard.print("authCard()");
							
							yourLog("Thank you for using RyoMobile.", Toast.LENGTH_SHORT);
							break;
						} else {
							bResultAuth_NO = true;
							Log.e("SAM_RYOMOBILE", "ERROR: AUTH = NO");
						}
					} catch(JSONException e) {
						// Each failure path records its own code: 10010 for unparsable JSON, 10011
						// for a non-200 status, 10012 for a protocol error and 10013 for an I/O
						// error.
						sResultAuth = "(CODE:10010)";
						Log.e("SAM_RYOMOBILE", "ERROR: authCard(), JSONException:" + e.toString());
						yourLog("ERROR: Network is not available (code=10010)", Toast.LENGTH_SHORT);
					}
				} else {
					sResultAuth = "(CODE:10011)";
					Log.e("RYOMOBILE", "ERROR: authCard(), HttpClient.excute() = " + updateServerResponse);
					yourLog("ERROR: Network is not available (code=10011)", Toast.LENGTH_LONG);
				}
			} catch (ClientProtocolException cpe) {
				sResultAuth = "(CODE:10012)";
				Log.e("SAM_RYOMOBILE", "ERROR: authCard(), ClientProtocolException:" + cpe.toString());
				yourLog("ERROR: Network is not available (code=10012)", Toast.LENGTH_LONG);
			} catch (IOException ioe) {
				sResultAuth = "(CODE:10013)";
				Log.e("SAM_RYOMOBILE", "ERROR: authCard(), IOException:" + ioe.toString());
				yourLog("ERROR: Network is not available (code=10013)", Toast.LENGTH_LONG);
			} finally {
				// Runs on every path, including the break on success, so the connection manager is
				// always shut down.
				updateHttpClient.getConnectionManager().shutdown();
			}
		}
		Log.i("SAM_RYOMOBILE", "authCard(SN:"+card_sn+")="+fResultAuth);
		//ここまでAPI呼び出しの処理を行います
		
		if (fResultAuth == false) {	
			// A rejection echoes the entered SN and ID. Other failures show the network message
			// plus the last code, for example "Please check your network and try
			// again.\n(CODE:10011)".
			if(bResultAuth_NO) {
				new AlertDialog.Builder(parent).setTitle("Authentication failure")
				.setMessage("Below information you entered is invalid.\n" 
				+ "SN: "	+ card_sn + "\n" 
				+ "ID: " 	+ card_id + "\nPlease check the instructions and try again.")
				.setNeutralButton("close", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
			} else {
				String sMsg = "Please check your network and try again.";
				if(sResultAuth != null && sResultAuth.length() > 0) {
					sMsg = sMsg + "\n" + sResultAuth;
				}
				
				new AlertDialog.Builder(parent).setTitle("FAILURE")
				.setMessage(sMsg)
				.setNeutralButton("close", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
			}
		}
		return fResultAuth;
	}

	@Override
	public String getBalance() {
		// Reads the serial stored under CARD_SN; an empty default is still sent to the server.
		CardInfo myCard = new CardInfo(parent.getBaseContext(), 0);
		String sSerial = myCard.get("CARD_SN", "");
		
		return getBalance(sSerial);
	}
	/**
	 * Returns AMOUNT as text, or an empty string on any failure. Failures are only logged, with no
	 * toast. No timeouts are set on this request, so the client's defaults apply.
	 */
	public String getBalance(String sn) {
		String sRetAmount = "";
		
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		//ここからAPI呼び出しの処理を開始します
		String sURI = "https://www.service.example/cbj/smartphone/cb05n/amount_2.jsp?serial="
					+ Uri.encode(sn);
		Log.i("SAM_RYOMOBILE", "getBalance: serial=" + sn);

		HttpClient updateHttpClient = new DefaultHttpClient();
        
        HttpUriRequest updateReq = new HttpGet(sURI);
        updateReq.addHeader("Cache-Control", "no-cache");
		try {
			HttpResponse updateResponse = updateHttpClient.execute(updateReq);
			int updateServerResponse = updateResponse.getStatusLine().getStatusCode();
				

			if (updateServerResponse == HttpStatus.SC_OK) {
				HttpEntity updateResponseEntity = updateResponse.getEntity();

				BufferedReader upLineReader = new BufferedReader(new InputStreamReader(
						updateResponseEntity.getContent()), 2048);
				String upLine = null;
				StringBuffer upBuf = new StringBuffer();
				while ((upLine = upLineReader.readLine()) != null) {
					upBuf.append(upLine);
				}
				upLineReader.close();

				
				String sAPIJSON = upBuf.toString();
				try {
					JSONObject mainJSONObject = new JSONObject(sAPIJSON);
					sRetAmount = mainJSONObject.getString("AMOUNT").toString();
					
					// Caches the latest balance in the card record under CARD_BALANCE.
					CardInfo myCard = new CardInfo(parent.getBaseContext(), 0);
					myCard.put("CARD_BALANCE", sRetAmount);					
				} catch(JSONException e) {
					Log.e("SAM_RYOMOBILE", "ERROR: getBalance(), JSONException:" + e.toString());
				}
			} else {
				Log.e("RYOMOBILE", "ERROR: getBalance(), HttpClient.excute() = " + updateServerResponse);
			}
		} catch (ClientProtocolException cpe) {
			Log.e("SAM_RYOMOBILE", "ERROR: getBalance(), ClientProtocolException:" + cpe.toString());
		} catch (IOException ioe) {
			Log.e("SAM_RYOMOBILE", "ERROR: getBalance(), IOException:" + ioe.toString());
		} finally {
			updateHttpClient.getConnectionManager().shutdown();
		}
		return sRetAmount;
	}
	
	/**
	 * The result is true only for HTTP 200 with DN exactly "YES" and a PASSWD. Only in that case are the
	 * entered number and the returned password stored as the account credentials.
	 */
	public boolean registNumber(String sn, String sNumber) {
		// Failures toast their own codes (10020 for JSON, 10021 for status, 10022 for protocol,
		// 10023 for I/O) and leave the stored data unchanged.
		boolean bRet = false;
		
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		// Read once and URI-encoded into the request below.
		String deviceId = getDeviceID();
		
		//ここからAPI呼び出しの処理を開始します
		String sURI = "https://www.service.example/cbj/smartphone/ice/ice_regist.jsp?"
				+ "phone_number="
				+ Uri.encode(sNumber)
				+ "&device_id="
				+ Uri.encode(deviceId)
				+ "&token="
				+ ""
				+ "&serial="
				+ Uri.encode(sn)
				+ "&device_type="
				+ "A"
				;

		Log.i("SAM_RYOMOBILE", "registNumber: serial=" + sn);

		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 6000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 8000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		
		HttpClient updateHttpClient = new DefaultHttpClient();
        
        HttpUriRequest updateReq = new HttpGet(sURI);
        updateReq.setParams(httpParameters);
        updateReq.addHeader("Cache-Control", "no-cache");
		try {
			HttpResponse updateResponse = updateHttpClient.execute(updateReq);
			int updateServerResponse = updateResponse.getStatusLine().getStatusCode();
				

			if (updateServerResponse == HttpStatus.SC_OK) {
				HttpEntity updateResponseEntity = updateResponse.getEntity();

				BufferedReader upLineReader = new BufferedReader(new InputStreamReader(
						updateResponseEntity.getContent()), 2048);
				String upLine = null;
				StringBuffer upBuf = new StringBuffer();
				while ((upLine = upLineReader.readLine()) != null) {
					upBuf.append(upLine);
				}
				upLineReader.close();

				String sAPIJSON = upBuf.toString();
				
				try {
					JSONObject mainJSONObject = new JSONObject(sAPIJSON);
					String DN = mainJSONObject.getString("DN").toString();

					//DNが確認できれば成功
					if(DN.equals("YES")) {
						// PASSWD is read before bRet is set. A reply with DN "YES" but no PASSWD
						// therefore throws into the 10020 handler, and the method returns false.
						String sPassword = mainJSONObject.getString("PASSWD").toString();
						bRet = true;
						
						// A centred long toast confirms which number was registered.
						Toast toast = Toast.makeText(parent.getBaseContext(), "REGISTERED: " + sNumber, Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						
						Log.i("SAM_RYOMOBILE", "ice_regist: DN="+DN);
						

						//API が正常に応答したのでアカウント情報を保存します
						CardInfo myCard = new CardInfo(parent.getBaseContext(), 0);
						// Writes the number as both USER_NAME and PHONE_NUMBER, and the password
						// under PASSWARD. fillLayout reads PHONE_NUMBER back with get on its next
						// run.
						myCard.put("USER_NAME", sNumber);
						myCard.put("PASSWARD", sPassword);
						myCard.put("PHONE_NUMBER", sNumber);
						myCard.print("registNumber()");
						
					} else {
						// DN other than "YES" warns the user and still returns false.
						yourLog("WARNING: " + sNumber + " is not available.", Toast.LENGTH_LONG);

						Log.e("SAM_RYOMOBILE", "ERROR: ice_regist: DN="+DN);
					}
					
				} catch(JSONException e) {
					Log.e("SAM_RYOMOBILE", "ERROR: registNumber(), JSONException:" + e.toString());
					yourLog("ERROR: Network is not available (code=10020)", Toast.LENGTH_SHORT);
				}
			} else {
				Log.e("RYOMOBILE", "ERROR: registNumber(), HttpClient.excute() = " + updateServerResponse);
				yourLog("ERROR: Network is not available (code=10021)", Toast.LENGTH_LONG);
			}
		} catch (ClientProtocolException cpe) {
			Log.e("SAM_RYOMOBILE", "ERROR: registNumber(), ClientProtocolException:" + cpe.toString());
			yourLog("ERROR: Network is not available (code=10022)", Toast.LENGTH_LONG);
		} catch (IOException ioe) {
			Log.e("SAM_RYOMOBILE", "ERROR: registNumber(), IOException:" + ioe.toString());
			yourLog("ERROR: Network is not available (code=10023)", Toast.LENGTH_LONG);
		} finally {
			// Releases the connection on success and on every failure path.
			updateHttpClient.getConnectionManager().shutdown();
		}
		
		return bRet;
	}

	/**
	 * Changes made by this wizard do not require a restart.
	 */
	@Override
	public boolean needRestart() {
		return false;
	}

	/**
	 * Layout whose keys match the S_ constants above.
	 */
	@Override
	public int getBasePreferenceResource() {
		return R.xml.w_ryomobile_preferences;
	}

	/**
	 * Applies fixed SIP stack defaults, then chooses incoming-call and keep-alive settings from
	 * the stored card's user name.
	 */
	@Override
	public void setDefaultParams(PreferencesWrapper prefWrapper) {
		// Base defaults are applied first, so the values set below win for any shared keys.
		super.setDefaultParams(prefWrapper);

		String arch = Compatibility.getCpuAbi();
		if (!TextUtils.isEmpty(arch)) {
			 if (!arch.equalsIgnoreCase("mips") && (arch.equalsIgnoreCase("x86"))){
			 }
			 if (!arch.equalsIgnoreCase("armeabi-v7a") && (arch.equalsIgnoreCase("x86"))){
			 }
		}
		// Admin mode stores log level 5 and applies it; otherwise level 1 is applied without being
		// stored.
		if (CustomDistribution.isAdminMode()) {
			prefWrapper.setPreferenceStringValue("log_level", "5");
			Log.setLogLevel(5);
		} else {
			Log.setLogLevel(1);
		}
		prefWrapper.setPreferenceBooleanValue("use_compact_form", false);
		prefWrapper.setPreferenceBooleanValue("lock_wifi_perfs", true);

		// UDP only, matching transport 1 in buildAccount.
		prefWrapper.setPreferenceBooleanValue("enable_udp", true);
		prefWrapper.setPreferenceBooleanValue("enable_tcp", false);
		prefWrapper.setPreferenceStringValue("network_udp_transport_port", "0");

		{
			// Uses the same test as buildAccount: a stored user name longer than 8 characters
			// beginning with 050. Those accounts accept incoming calls on every network type with
			// 180-second keep-alives; all others use 3600 seconds and turn incoming off.
			CardInfo myCard = new CardInfo(parent.getBaseContext(), 0);
			myCard.getAll();
			if(myCard.user_name.length() > 8 && myCard.user_name.subSequence(0, 3).equals("050")) {
				// 050番号: 着信を有効にし、キープアライブを短くする
				prefWrapper.setPreferenceStringValue("network_route_polling", "1");
				
				prefWrapper.setPreferenceStringValue("keep_alive_interval_wifi", "180");
				prefWrapper.setPreferenceStringValue("keep_alive_interval_mobile", "180");
				prefWrapper.setPreferenceBooleanValue("enable_dns_srv", false);
				prefWrapper.setPreferenceBooleanValue("force_no_update", true);

				prefWrapper.setPreferenceBooleanValue("use_anyway_out", true);
				prefWrapper.setPreferenceBooleanValue("use_anyway_in", true);
				prefWrapper.setPreferenceBooleanValue("use_wifi_in", true);
				prefWrapper.setPreferenceBooleanValue("use_3g_in", true);  
				prefWrapper.setPreferenceBooleanValue("use_gprs_in", true);
				prefWrapper.setPreferenceBooleanValue("use_edge_in", true);
			} else {
				// 050番号以外: 着信を無効にする
				prefWrapper.setPreferenceStringValue("network_route_polling", "0"); //disable
				prefWrapper.setPreferenceStringValue("keep_alive_interval_wifi", "3600");
				prefWrapper.setPreferenceStringValue("keep_alive_interval_mobile", "3600");
				prefWrapper.setPreferenceBooleanValue("enable_dns_srv", false);
				prefWrapper.setPreferenceBooleanValue("force_no_update", false);
				
				prefWrapper.setPreferenceBooleanValue("use_anyway_out", true);
				prefWrapper.setPreferenceBooleanValue("use_anyway_in", false);
				prefWrapper.setPreferenceBooleanValue("use_wifi_in", false);
				prefWrapper.setPreferenceBooleanValue("use_3g_in", false);  
				prefWrapper.setPreferenceBooleanValue("use_gprs_in", false);
				prefWrapper.setPreferenceBooleanValue("use_edge_in", false);
			}
			
			// Outgoing calls are allowed on every network type in both cases.
			prefWrapper.setPreferenceBooleanValue("use_wifi_out", true);
			prefWrapper.setPreferenceBooleanValue("use_3g_out", true);
			prefWrapper.setPreferenceBooleanValue("use_gprs_out", true);
			prefWrapper.setPreferenceBooleanValue("use_edge_out", true);
		}

		// The wideband list gives PCMU 300 and every other codec 0.
		prefWrapper.setCodecPriority("PCMU/8000/1", "wb", "300");
		prefWrapper.setCodecPriority("SILK/24000/1", "wb", "0");
		prefWrapper.setCodecPriority("SILK/16000/1", "wb", "0");
		prefWrapper.setCodecPriority("PCMA/8000/1", "wb", "0");
		prefWrapper.setCodecPriority("SILK/8000/1", "wb", "0");
		prefWrapper.setCodecPriority("SILK/16000/1", "wb", "0");
		prefWrapper.setCodecPriority("G722/16000/1", "wb", "0");
		prefWrapper.setCodecPriority("G729/8000/1", "wb", "0");
		prefWrapper.setCodecPriority("iLBC/8000/1", "wb", "0");
		prefWrapper.setCodecPriority("speex/8000/1", "wb", "0");
		prefWrapper.setCodecPriority("speex/16000/1", "wb", "0");
		prefWrapper.setCodecPriority("speex/32000/1", "wb", "0");
		prefWrapper.setCodecPriority("GSM/8000/1", "wb", "0");
		prefWrapper.setCodecPriority("G726-16/8000/1", "wb", "0");
		prefWrapper.setCodecPriority("G726-24/8000/1", "wb", "0");
		prefWrapper.setCodecPriority("G726-32/8000/1", "wb", "0");
		prefWrapper.setCodecPriority("G726-40/8000/1", "wb", "0");
		prefWrapper.setCodecPriority("opus/48000/1", "wb", "0");

		// The narrowband list gives G729 300, SILK/12000 280 and iLBC -1; the rest get 0.
		prefWrapper.setCodecPriority("G729/8000/1", "nb", "300");
		prefWrapper.setCodecPriority("SILK/12000/1", "nb", "280");
		prefWrapper.setCodecPriority("PCMU/8000/1", "nb", "0");
		prefWrapper.setCodecPriority("GSM/8000/1", "nb", "0");
		prefWrapper.setCodecPriority("SILK/8000/1", "nb", "0");
		prefWrapper.setCodecPriority("SILK/16000/1", "nb", "0");
		prefWrapper.setCodecPriority("PCMA/8000/1", "nb", "0");
		prefWrapper.setCodecPriority("G722/16000/1", "nb", "0");
		prefWrapper.setCodecPriority("iLBC/8000/1", "nb", "-1");
		prefWrapper.setCodecPriority("speex/8000/1", "nb", "0");
		prefWrapper.setCodecPriority("speex/16000/1", "nb", "0");
		prefWrapper.setCodecPriority("speex/32000/1", "nb", "0");
		prefWrapper.setCodecPriority("SILK/24000/1", "nb", "0");
		prefWrapper.setCodecPriority("G726-16/8000/1", "nb", "0");
		prefWrapper.setCodecPriority("G726-24/8000/1", "nb", "0");
		prefWrapper.setCodecPriority("G726-32/8000/1", "nb", "0");
		prefWrapper.setCodecPriority("G726-40/8000/1", "nb", "0");
		prefWrapper.setCodecPriority("opus/48000/1", "nb", "0");                   

		// Keeps calls and call logs out of the native dialer while music integration stays on;
		// gsm_integration_type is stored as the string "2".
		prefWrapper.setPreferenceBooleanValue("integrate_with_native_dialer", false);
		prefWrapper.setPreferenceBooleanValue("integrate_with_native_calllogs", false);
		prefWrapper.setPreferenceStringValue("gsm_integration_type", Integer.toString(2));
		prefWrapper.setPreferenceBooleanValue("integrate_with_native_music", true);
	}
}
