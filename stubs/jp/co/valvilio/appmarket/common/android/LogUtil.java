// Stand-in for the app market SDK's LogUtil (the market's SDK may not be fetched): writes to
// android.util.Log, tagged with the caller's class.
package jp.co.valvilio.appmarket.common.android;

import android.util.Log;

import java.util.Arrays;

public final class LogUtil {
	private static final int EXTRACT_LENGTH = 16;

	private LogUtil() {
	}

	/** Short, null-safe text of a value for a log line. */
	public static String extract(String value) {
		if (value == null || value.length() <= EXTRACT_LENGTH) {
			return String.valueOf(value);
		}
		return value.substring(0, EXTRACT_LENGTH) + "...(" + value.length() + ")";
	}

	public static String extract(String[] values) {
		if (values == null) {
			return "null";
		}
		String[] extracted = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			extracted[i] = extract(values[i]);
		}
		return Arrays.toString(extracted);
	}

	public static void i(Object caller, String message) {
		Log.i(tag(caller), message);
	}

	public static void w(Object caller, String message) {
		Log.w(tag(caller), message);
	}

	public static void w(Object caller, Exception e) {
		Log.w(tag(caller), e);
	}

	public static void e(Exception e) {
		Log.e(tag(null), String.valueOf(e.getMessage()), e);
	}

	public static void d(Object caller, String message) {
		Log.d(tag(caller), message);
	}

	private static String tag(Object caller) {
		return caller == null ? "LogUtil" : caller.getClass().getSimpleName();
	}
}
