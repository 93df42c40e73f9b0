// Stand-in for the app market licensing SDK's LicenseCheckerCallback (the market's SDK may not be
// fetched).
package jp.co.valvilio.appmarket.license;

public interface LicenseCheckerCallback {
	int ERROR_INVALID_PUBLIC_KEY = 1;

	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}
