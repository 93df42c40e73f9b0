/*
 * Checks that lib_GCM.Initialize sends a non-empty registration id to GCMEventHandler, and that
 * GetPushToken returns it.
 */
package com.meltabex.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GcmTest {
	@Rule
	public final UnityHost host = new UnityHost();

	@Test
	public void initializeSendsTheRegistrationIdAndKeepsItOnTheNextRun() {
		new lib_GCM().Initialize("598173062183");
		List<String> sent = host.messages("GCMEventHandler", "eventhandler_Initialized");
		String id = sent.get(0);
		assertFalse(id.isEmpty());
		assertEquals(id, new lib_GCM().GetPushToken());

		// A fresh instance still returns the id, so it outlives the object that registered; the
		// second Initialize must send the same id again as message 1.
		new lib_GCM().Initialize("598173062183");
		assertEquals(id, host.messages("GCMEventHandler", "eventhandler_Initialized").get(1));
	}
}
