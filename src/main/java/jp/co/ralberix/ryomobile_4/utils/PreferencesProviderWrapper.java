/*
 * Looks up this application's own PackageInfo, logging an error and returning null if the package
 * manager cannot find it.
 */
package jp.co.ralberix.ryomobile_4.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;

public final class PreferencesProviderWrapper {

	public static PackageInfo getCurrentPackageInfos(Context ctx) {
		try {
			// Flags 0 asks for the basic package data only, with no activities or signatures.
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
		} catch (NameNotFoundException e) {
			Log.e("PreferencesProviderWrapper", "Own package not found: " + e);
			return null;
		}
	}
}
