// Stand-in for the app market SDK's TimeUtil (the market's SDK may not be fetched).
package jp.co.valvilio.appmarket.common.android;

public final class TimeUtil {
	private TimeUtil() {
	}

	/** The current time in ms. */
	public static long now() {
		return System.currentTimeMillis();
	}
}
