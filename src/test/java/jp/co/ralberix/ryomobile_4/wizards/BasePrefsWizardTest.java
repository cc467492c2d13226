/*
 * Robolectric tests that drive the account screen end to end. Each test opens the activity, sets
 * the card serial and PIN fields and clicks menu items by id. It then checks toasts, dialogs, the
 * built account, the stored card at index 0 and the default settings. CardService answers the card
 * calls from its card table; its start returns early while the server is already up.
 */
package jp.co.ralberix.ryomobile_4.wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.ralberix.ryomobile_4.wizards.impl.CardInfo;
import stubs.CardService;

@RunWith(RobolectricTestRunner.class)
public class BasePrefsWizardTest {

	/**
	 * Runs before every test; a second start does nothing while the server is running.
	 */
	@Before
	public void startCardService() throws Exception {
		CardService.start();
	}

	@Test
	public void opensWithNoCard() {
		// With no stored card, the screen shows the default summaries and omits the phone section.
		BasePrefsWizard screen = open();
		EditTextPreference version = field(screen, "key_app_version");
		assertEquals("1.0_r1_armeabi-v7a", version.getSummary());
		assertFalse(version.isEnabled());
		EditTextPreference serial = field(screen, "key_card_sn");
		assertEquals("Serial number printed on your card", serial.getSummary());
		assertEquals("ID (PIN) printed on your card", field(screen, "key_card_id").getSummary());
		assertNull(screen.findPreference("key_phone"));

		EditText typed = serial.getEditText();
		// Typing into the dialog's EditText checks its input filtering: "rm00000000012345" is
		// upper-cased and cut to its first twelve characters, "RM0000000001".
		typed.setText("rm00000000012345");
		assertEquals("RM0000000001", typed.getText().toString());
		// setText persists the value, which fires onSharedPreferenceChanged and refreshes the
		// summary; the EditText alone does not.
		serial.setText("RM0000000001");
		assertEquals("RM0000000001", serial.getSummary());
	}

	@Test
	public void saveStoresTheCardAndBuildsA050Account() {
		// Expected result: the card is stored, the account id and SIP password come from the
		// card's data, and the activity finishes.
		BasePrefsWizard screen = save("RM0000000001", "1111");
		assertEquals("Thank you for using RyoMobile.", ShadowToast.getTextOfLatestToast());
		CardInfo card = storedCard();
		assertEquals("RM0000000001", card.card_sn);
		assertEquals("1111", card.card_id);
		assertEquals("pw0001", card.password);
		assertEquals("<sip:05011112222@sip.service.example>", screen.account.acc_id);
		assertEquals("pw0001", screen.account.data);
		assertTrue(screen.isFinishing());

		// This card also gets registration settings: a 360 second timeout, a
		// keep_alive_interval_wifi of 180 and use_wifi_in set to true.
		assertEquals("sip:sip.service.example", screen.account.reg_uri);
		assertEquals(360, screen.account.reg_timeout);
		assertEquals("180", settings().getString("keep_alive_interval_wifi", null));
		assertTrue(settings().getBoolean("use_wifi_in", false));
	}

	@Test
	public void otherUsersDoNotRegister() {
		// A different card saves an account with an empty registration URI, a 3600 timeout and
		// use_wifi_in false.
		BasePrefsWizard screen = save("RM0000000002", "2222");
		assertEquals("", screen.account.reg_uri);
		assertEquals(3600, screen.account.reg_timeout);
		assertEquals("3600", settings().getString("keep_alive_interval_wifi", null));
		assertFalse(settings().getBoolean("use_wifi_in", true));
	}

	@Test
	public void registersTheDeviceNumberForNumberDisplay() {
		save("RM0000000003", "3333");
		// The device's line number is set after the save, so only the screen opened next can offer
		// it.
		deviceNumber("09012345678");
		BasePrefsWizard screen = open();
		CheckBoxPreference display = (CheckBoxPreference) screen.findPreference("key_number_display");
		assertTrue(display.isEnabled());
		assertEquals("09012345678", field(screen, "key_phone_number").getText());

		// Checking number display before Save makes Save register the device number. The stored
		// card and the account then use that number as the user, with the new password returned by
		// the service.
		display.setChecked(true);
		shadowOf(screen).clickMenuItem(BasePrefsWizard.SAVE_MENU);
		assertEquals("REGISTERED: 09012345678", ShadowToast.getTextOfLatestToast());
		CardInfo card = storedCard();
		assertEquals("09012345678", card.user_name);
		assertEquals("09012345678", card.phone_number);
		assertNotEquals("pw0003", card.password);
		assertEquals("09012345678", screen.account.username);
		assertEquals(card.password, screen.account.data);

		// A fresh screen shows number display checked and disabled once a number is registered.
		display = (CheckBoxPreference) open().findPreference("key_number_display");
		assertTrue(display.isChecked());
		assertFalse(display.isEnabled());
	}

	@Test
	public void refusedNumberFallsBackToCardAuthentication() {
		save("RM0000000002", "2222");
		// "0901234567" has ten digits, so it fails the service's 0[789]0-plus-eight-digits check.
		// Registration is refused, and Save falls back to card authentication.
		deviceNumber("0901234567");
		BasePrefsWizard screen = open();
		((CheckBoxPreference) screen.findPreference("key_number_display")).setChecked(true);
		shadowOf(screen).clickMenuItem(BasePrefsWizard.SAVE_MENU);
		assertTrue(ShadowToast.showedToast("WARNING: 0901234567 is not available."));
		assertEquals("Thank you for using RyoMobile.", ShadowToast.getTextOfLatestToast());
		assertEquals("ry00000002", screen.account.username);
	}

	@Test
	public void phoneSectionFollowsTheCardNumber() {
		save("RM0000000002", "2222");
		// Whether the phone section appears depends on which card was saved last.
		assertNull(open().findPreference("key_phone"));

		save("RM0000000001", "1111");
		BasePrefsWizard screen = open();
		CheckBoxPreference display = (CheckBoxPreference) screen.findPreference("key_number_display");
		assertTrue(display.isChecked());
		assertFalse(display.isEnabled());
		assertEquals("05011112222", field(screen, "key_phone_number").getText());
	}

	@Test
	public void balanceShowsTheStoredCardsAmount() {
		save("RM0000000002", "2222");
		// Blanks the stored balance, so the checks below prove that the Balance action fetched the
		// amount again and stored it.
		new CardInfo(RuntimeEnvironment.getApplication(), 0).put("CARD_BALANCE", "");
		shadowOf(open()).clickMenuItem(BasePrefsWizard.BALANCE_MENU);
		assertEquals("Balance: 300", ShadowToast.getTextOfLatestToast());
		assertEquals("300", storedCard().card_balance);
	}

	@Test
	public void deleteCardEmptiesTheCardAndTheScreen() {
		save("RM0000000001", "1111");
		BasePrefsWizard screen = open();
		assertNotNull(screen.findPreference("key_phone"));
		// Delete must clear the storage and also rebuild the screen, so the fields are empty and
		// the phone section is gone.
		shadowOf(screen).clickMenuItem(BasePrefsWizard.DELETE_MENU);
		assertEquals("", storedCard().card_sn);
		assertEquals("", field(screen, "key_card_sn").getText());
		assertNull(screen.findPreference("key_phone"));
	}

	@Test
	public void saveWithAnEmptyFieldSendsNothingAndFlagsIt() {
		// With an empty serial and PIN, validation fails: no dialog appears, the screen does not
		// finish, and each field title carries exactly one colour span from checkField.
		BasePrefsWizard screen = save("", "");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(screen.isFinishing());
		for (String key : new String[] { "key_card_sn", "key_card_id" }) {
			Spanned title = (Spanned) field(screen, key).getTitle();
			assertEquals(1, title.getSpans(0, title.length(), ForegroundColorSpan.class).length);
		}
	}

	@Test
	public void failedAuthenticationsSayWhy() throws Exception {
		// A wrong PIN shows the authentication failure dialog, which repeats the serial and PIN,
		// and stores no card.
		save("RM0000000001", "9999");
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Authentication failure", dialog.getTitle());
		assertTrue(dialog.getMessage().toString().contains("SN: RM0000000001\nID: 9999\n"));
		assertEquals("", storedCard().card_sn);

		// With the service stopped the request fails and a FAILURE dialog ends with a code;
		// finally restarts the service for the tests that follow.
		CardService.stop();
		try {
			save("RM0000000001", "1111");
			dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
			assertEquals("FAILURE", dialog.getTitle());
			assertTrue(dialog.getMessage().toString().endsWith("(CODE:10013)"));
		} finally {
			CardService.start();
		}
	}

	/**
	 * setupActivity runs create, start and resume, so the screen is filled and the listener
	 * registered before the test continues.
	 */
	private static BasePrefsWizard open() {
		return Robolectric.setupActivity(BasePrefsWizard.class);
	}

	/**
	 * The fields are set with setText, so their values are stored before Save reads them.
	 */
	private static BasePrefsWizard save(String serial, String pin) {
		BasePrefsWizard screen = open();
		field(screen, "key_card_sn").setText(serial);
		field(screen, "key_card_id").setText(pin);
		shadowOf(screen).clickMenuItem(BasePrefsWizard.SAVE_MENU);
		return screen;
	}

	private static EditTextPreference field(BasePrefsWizard screen, String key) {
		return (EditTextPreference) screen.findPreference(key);
	}

	private static void deviceNumber(String number) {
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setLine1Number(number);
	}

	/**
	 * Reads index 0, the card slot that the tests check after each save.
	 */
	private static CardInfo storedCard() {
		CardInfo card = new CardInfo(RuntimeEnvironment.getApplication(), 0);
		card.getAll();
		return card;
	}

	private static SharedPreferences settings() {
		// The default SharedPreferences, where PreferencesWrapper writes the default settings on
		// Save.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}
}
