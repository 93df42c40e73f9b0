// Stand-in for the app market's licensing service binder interface (the market's SDK may not be
// fetched); RakutenActivity only turns the bound binder into it.
package jp.co.valvilio.appmarket.billing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IRakutenLicensingService extends IInterface {
	String DESCRIPTOR = "jp.co.valvilio.appmarket.billing.IRakutenLicensingService";

	abstract class Stub extends Binder implements IRakutenLicensingService {
		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		public static IRakutenLicensingService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			// A remote binder gives null; AIDL stubs wrap it in a Proxy.
			return (IRakutenLicensingService) binder.queryLocalInterface(DESCRIPTOR);
		}
	}
}
