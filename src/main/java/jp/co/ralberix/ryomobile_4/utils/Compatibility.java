/*
 * Reports the device's primary CPU ABI through the deprecated Build field.
 */
package jp.co.ralberix.ryomobile_4.utils;

import android.os.Build;

public final class Compatibility {

	@SuppressWarnings("deprecation")
	public static String getCpuAbi() {
		return Build.CPU_ABI;
	}
}
