// Stand-in for the app market licensing SDK's Policy (the market's SDK may not be fetched).
package jp.co.valvilio.appmarket.license;

public interface Policy {
	int LICENSED = 0x100;
	int NOT_LICENSED = 0x200;
	int RETRY = 0x300;

	boolean allowAccess();

	void processServerResponse(int response);
}
