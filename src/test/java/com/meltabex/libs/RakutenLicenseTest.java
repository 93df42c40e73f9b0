/*
 * Tests RakutenActivity's license calls, which must come as setUp, then initLicense with a policy
 * name, then checkLicense. Each call is answered as JSON packets on Market.OnCallback. noBridge
 * reuses RakutenBillingTest.resetBridge so no static state from another test is left. The last
 * test checks instead that MainActivity's lifecycle binds and unbinds the licensing service.
 */
package com.meltabex.libs;

import static com.meltabex.libs.RakutenBillingTest.GAME_OBJECT;
import static com.meltabex.libs.RakutenBillingTest.METHOD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IInterface;
import android.util.Base64;

import jp.co.valvilio.appmarket.billing.IRakutenLicensingService;
import jp.co.valvilio.appmarket.unitysdk.RakutenActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.security.KeyPairGenerator;

@RunWith(RobolectricTestRunner.class)
public class RakutenLicenseTest {
	@Rule
	public final UnityHost host = new UnityHost();

	@Before
	public void noBridge() throws Exception {
		RakutenBillingTest.resetBridge();
	}

	private String answer(String label) throws Exception {
		return new JSONArray(host.awaitPackets(GAME_OBJECT, METHOD, label)).toString();
	}

	private void setUp(String key) throws Exception {
		RakutenActivity.setUp(key, GAME_OBJECT, METHOD);
		assertEquals("[]", answer("setUp"));
	}

	private String checkLicense(String key, String policyName) throws Exception {
		setUp(key);
		RakutenActivity.initLicense(policyName);
		assertEquals("[]", answer("initLicense"));
		RakutenActivity.checkLicense();
		return answer("checkLicense");
	}

	@Test
	public void theLicenceServerRefusesUnderEitherPolicy() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		// A newly generated RSA public key, Base64 without line wraps. It gives [true,false] under
		// both policies, while the bad key below gives [false,false], differing only in the first
		// element.
		String key = Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
		assertEquals("[true,false]", checkLicense(key, "StrictPolicy"));
		assertEquals("[true,false]", checkLicense(key, "ServerManagedPolicy"));
	}

	@Test
	public void aKeyThatIsNoPublicKeyIsAnApplicationError() throws Exception {
		assertEquals("[false,false]", checkLicense("bm90IGEga2V5", "StrictPolicy"));
	}

	@Test
	public void anUnknownPolicyOrNoCheckerAnswersErrors() throws Exception {
		setUp("key");
		RakutenActivity.checkLicense();
		// checkLicense before a successful initLicense, and a policy name other than the two known
		// ones, each answer under the error label with the call's name.
		assertEquals("[\"checkLicense\",\"initLicense has not called successfully.\"]", answer("error"));
		RakutenActivity.initLicense("Other");
		assertEquals("[\"initLicense\",\"unexpected error invalid policyName Other\"]", answer("error"));
	}

	@Test
	public void onCreateBindsTheLicensingServiceAndOnDestroyUnbindsIt() {
		final boolean[] asked = {false};
		// queryLocalInterface is overridden only to record that the binder handed out was used,
		// which shows onCreate's binding reached it.
		IRakutenLicensingService.Stub service = new IRakutenLicensingService.Stub() {
			@Override
			public IInterface queryLocalInterface(String descriptor) {
				asked[0] = true;
				return super.queryLocalInterface(descriptor);
			}
		};
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Robolectric gives this binder to any bindService call whose intent matches this action
		// and package.
		app.setComponentNameAndServiceForBindServiceForIntent(
				new Intent("jp.co.valvilio.appmarket.billing.CHECK_LICENSE").setPackage("jp.co.valvilio.appmarket"),
				new ComponentName("jp.co.valvilio.appmarket", "LicensingService"), service);
		// A new MainActivity is built because the host's activity ran onCreate before the service
		// was registered; destroying it must leave exactly one unbound connection.
		ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
		host.idle();
		assertTrue(asked[0]);
		game.pause().stop().destroy();
		assertEquals(1, app.getUnboundServiceConnections().size());
	}
}
