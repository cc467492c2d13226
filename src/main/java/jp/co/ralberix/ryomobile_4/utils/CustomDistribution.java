package jp.co.ralberix.ryomobile_4.utils;

/**
 * Constants of this distribution.
 */
public final class CustomDistribution {

	/** Admin presets are off in this distribution. */
	public static boolean isAdminMode() {
		// Fixed false, so any branch taken on admin mode never runs.
		return false;
	}
}
