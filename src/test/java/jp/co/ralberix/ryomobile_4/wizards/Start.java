/*
 * Opens the account screen under Robolectric with CardService running, then prints its preference
 * tree and options menu to standard output without asserting anything. print walks the tree depth
 * first, printing each group's title and indenting its children by two spaces.
 */
package jp.co.ralberix.ryomobile_4.wizards;

import static org.robolectric.Shadows.shadowOf;

import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.CardService;

/**
 * The start: opens the account screen under Robolectric, with the card service stand-in up,
 * and prints what it shows. Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		CardService.start();
		BasePrefsWizard screen = Robolectric.setupActivity(BasePrefsWizard.class);
		print(screen.getPreferenceScreen(), "");
		Menu menu = shadowOf(screen).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++) {
			System.out.println("[menu] " + menu.getItem(i).getTitle());
		}
	}

	private static void print(PreferenceGroup group, String indent) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference pref = group.getPreference(i);
			// Groups such as categories and nested screens are recursed into instead of being
			// printed as fields.
			if (pref instanceof PreferenceGroup) {
				System.out.println(indent + "[" + pref.getTitle() + "]");
				print((PreferenceGroup) pref, indent + "  ");
				continue;
			}
			// Only edit-text fields have a stored value to show; every entry prints its title, its
			// summary and a disabled mark when it is disabled.
			String value = pref instanceof EditTextPreference ? " = \"" + ((EditTextPreference) pref).getText() + "\"" : "";
			System.out.println(indent + pref.getTitle() + value + " (" + pref.getSummary() + ")"
					+ (pref.isEnabled() ? "" : " [disabled]"));
		}
	}
}
