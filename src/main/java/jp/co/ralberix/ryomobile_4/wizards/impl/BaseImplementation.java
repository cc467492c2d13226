package jp.co.ralberix.ryomobile_4.wizards.impl;

import android.graphics.Color;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import jp.co.ralberix.ryomobile_4.api.SipProfile;
import jp.co.ralberix.ryomobile_4.utils.PreferencesWrapper;
import jp.co.ralberix.ryomobile_4.wizards.BasePrefsWizard;

/**
 * An account wizard: fills the screen of its parent and builds the account from it.
 */
public abstract class BaseImplementation {
	/**
	 * Set by setParent before any other call; every helper below dereferences it.
	 */
	protected BasePrefsWizard parent;

	public void setParent(BasePrefsWizard aParent) {
		parent = aParent;
	}

	protected Preference findPreference(String key) {
		return parent.findPreference(key);
	}

	protected void setStringFieldSummary(String fieldName) {
		parent.setStringFieldSummary(fieldName);
	}

	protected boolean isEmpty(EditTextPreference edt) {
		// Null and empty text both count as empty.
		return TextUtils.isEmpty(edt.getText());
	}

	/**
	 * Shows the title of an invalid field in red, and plain again once it is valid.
	 * @return true if the field is valid
	 */
	protected boolean checkField(Preference field, boolean isNotValid) {
		// Rebuilt from the plain title text, so a red span from an earlier check is dropped once
		// the field is valid.
		SpannableString title = new SpannableString(field.getTitle().toString());
		if (isNotValid) {
			title.setSpan(new ForegroundColorSpan(Color.RED), 0, title.length(), 0);
		}
		field.setTitle(title);
		return !isNotValid;
	}

	/**
	 * Writes nothing by default; a wizard overrides this to store its settings after a save.
	 */
	public void setDefaultParams(PreferencesWrapper prefWrapper) {
	}

	public boolean needRestart() {
		return false;
	}

	public abstract void fillLayout(SipProfile account);
	public abstract void updateDescriptions();
	public abstract String getDefaultFieldSummary(String fieldName);
	public abstract boolean canSave();
	public abstract SipProfile buildAccount(SipProfile account);
	public abstract boolean deleteCard();
	public abstract boolean authCard();
	public abstract String getBalance();
	public abstract int getBasePreferenceResource();
}
