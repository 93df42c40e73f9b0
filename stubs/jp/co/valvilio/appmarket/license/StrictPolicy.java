// Stand-in for the app market licensing SDK's StrictPolicy (the market's SDK may not be fetched):
// keeps the last server response in memory and allows only after LICENSED.
package jp.co.valvilio.appmarket.license;

public class StrictPolicy implements Policy {
	private int lastResponse = RETRY;

	@Override
	public boolean allowAccess() {
		return lastResponse == LICENSED;
	}

	@Override
	public void processServerResponse(int response) {
		lastResponse = response;
	}
}
