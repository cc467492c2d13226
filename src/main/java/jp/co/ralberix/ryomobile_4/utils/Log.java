/*
 * Forwards messages to android.util.Log only when the shared static level allows them.
 */
package jp.co.ralberix.ryomobile_4.utils;

/**
 * android.util.Log filtered by a level: 1 errors only ... 5 everything.
 */
public final class Log {
	/**
	 * Starts at 1, so info messages are dropped until setLogLevel raises the level to 3 or more.
	 */
	private static int logLevel = 1;

	public static void setLogLevel(int level) {
		logLevel = level;
	}

	public static void e(String tag, String msg) {
		if (logLevel >= 1) {
			android.util.Log.e(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (logLevel >= 3) {
			android.util.Log.i(tag, msg);
		}
	}
}
