/*
 * Drives lib_Facebook's login and logout against the com.facebook.Session class on the test
 * classpath, and reads the FacebookEventHandler messages through UnityHost. Session.signInAs picks
 * which account, if any, the next login gets. noSession clears that account and the active session
 * before each test, so none starts with state another left. Login answers appear only after
 * host.idle runs the main looper.
 */
package com.meltabex.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.Session;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	private static final String HANDLER = "FacebookEventHandler";

	@Rule
	public final UnityHost host = new UnityHost();

	@Before
	public void noSession() {
		Session.setActiveSession(null);
		Session.signInAs(null);
	}

	@Test
	public void loginSendsTheAccountIdAndIssuedTokenThenClosesTheSession() {
		Session.signInAs("100004321");
		lib_Facebook facebook = new lib_Facebook();
		facebook.Initialize();
		facebook.Login();
		// The session is kept so its token and closed state can still be checked after the looper
		// has run the login callbacks.
		Session session = Session.getActiveSession();
		String token = session.getAccessToken();
		host.idle();
		assertEquals(Collections.singletonList("Login?100004321?" + token),
				host.messages(HANDLER, "eventhandler_LoginSuccessed"));
		assertTrue(session.isClosed());
	}

	@Test
	public void loginWithNobodySigningInFails() {
		new lib_Facebook().Login();
		host.idle();
		// With no account signed in, the failure code is Failed1; Failed2 in the next test marks a
		// profile answer without a user.
		assertEquals(Arrays.asList("Failed1"), host.messages(HANDLER, "eventhandler_LoginFailed"));
	}

	@Test
	public void aProfileRequestThatReturnsNoUserFails() {
		Session.signInAs("100004321");
		lib_Facebook facebook = new lib_Facebook();
		facebook.Login();
		// Logging out before the profile answer arrives leaves the request without a user.
		facebook.Logout();
		host.idle();
		assertEquals(Arrays.asList("Failed2"), host.messages(HANDLER, "eventhandler_LoginFailed"));
	}

	@Test
	public void logoutIsSentOnlyForAnOpenSession() {
		lib_Facebook facebook = new lib_Facebook();
		facebook.Initialize();
		// The second Logout finds no open session, so exactly one eventhandler_Logout message is
		// expected.
		facebook.Logout();
		facebook.Logout();
		assertEquals(Arrays.asList("Logout"), host.messages(HANDLER, "eventhandler_Logout"));
	}
}
