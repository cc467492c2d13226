/*
 * Hosts one account wizard in a PreferenceActivity. onCreate builds the wizard, makes this
 * activity its parent and fills the screen from it. The wizard then reads and decorates fields
 * through findPreference and setStringFieldSummary, and refreshes its descriptions on every
 * shared-preference change. The options menu drives the card: Save builds the account only after
 * validation and authentication, Balance shows the wizard's balance in a toast, and Delete clears
 * the card and rebuilds the screen.
 */
package jp.co.ralberix.ryomobile_4.wizards;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import jp.co.ralberix.ryomobile_4.R;
import jp.co.ralberix.ryomobile_4.api.SipProfile;
import jp.co.ralberix.ryomobile_4.utils.PreferencesWrapper;
import jp.co.ralberix.ryomobile_4.wizards.impl.BaseImplementation;
import jp.co.ralberix.ryomobile_4.wizards.impl.RyoMobile;

/**
 * The account screen: shows the wizard's preferences and runs its Save, Balance and
 * Delete card actions from the options menu.
 */
public class BasePrefsWizard extends PreferenceActivity implements OnSharedPreferenceChangeListener {
	/**
	 * Menu item ids are package-visible so the tests can click the items by id.
	 */
	static final int SAVE_MENU = Menu.FIRST;
	static final int BALANCE_MENU = Menu.FIRST + 1;
	static final int DELETE_MENU = Menu.FIRST + 2;

	/**
	 * Starts empty; fillLayout reads it, and a successful Save replaces it with the account the
	 * wizard builds.
	 */
	protected SipProfile account = new SipProfile();
	private BaseImplementation wizard;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		wizard = new RyoMobile();
		// Must come before fillScreen, because the wizard looks up preferences through its parent.
		wizard.setParent(this);
		fillScreen();
		// Paired with the unregister in onDestroy, so a destroyed activity is no longer notified.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	private void fillScreen() {
		// The preferences must exist before fillLayout and updateDescriptions look them up.
		addPreferencesFromResource(wizard.getBasePreferenceResource());
		wizard.fillLayout(account);
		wizard.updateDescriptions();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		wizard.updateDescriptions();
	}

	/**
	 * Shows the field's value as its summary, or the wizard's default summary while it is empty.
	 * A field no longer on the screen is skipped.
	 */
	public void setStringFieldSummary(String fieldName) {
		Preference pref = findPreference(fieldName);
		if (pref == null) {
			return;
		}
		// A missing key reads as empty, so a field that was never set shows the wizard's default
		// summary.
		String value = getPreferenceScreen().getSharedPreferences().getString(fieldName, "");
		pref.setSummary(TextUtils.isEmpty(value) ? wizard.getDefaultFieldSummary(fieldName) : value);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, SAVE_MENU, Menu.NONE, R.string.menu_save);
		menu.add(Menu.NONE, BALANCE_MENU, Menu.NONE, R.string.menu_balance);
		menu.add(Menu.NONE, DELETE_MENU, Menu.NONE, R.string.menu_delete_card);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case SAVE_MENU:
			// Because of &&, authCard is not called when canSave fails, so an invalid form sends
			// nothing and the screen stays open.
			if (wizard.canSave() && wizard.authCard()) {
				account = wizard.buildAccount(account);
				wizard.setDefaultParams(new PreferencesWrapper(this));
				setResult(RESULT_OK);
				finish();
			}
			return true;
		case BALANCE_MENU:
			Toast.makeText(this, getString(R.string.menu_balance) + ": " + wizard.getBalance(), Toast.LENGTH_LONG).show();
			return true;
		case DELETE_MENU:
			wizard.deleteCard();
			// Removes everything first, because addPreferencesFromResource in fillScreen adds to
			// the existing screen rather than replacing it.
			getPreferenceScreen().removeAll();
			fillScreen();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
