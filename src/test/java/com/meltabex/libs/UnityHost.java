/*
 * A JUnit rule that builds MainActivity for each test and captures everything printed to
 * System.out, where each UnitySendMessage appears as a gameObject.method(message) line. messages()
 * rereads the whole capture with a regex every time. awaitPackets builds on it to poll for
 * "label:count" answers and keeps in awaited how far earlier answers reached. after() destroys the
 * activity unless a test already did, then restores System.out.
 */
package com.meltabex.libs;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays Unity's part in the tests and the example: builds MainActivity, runs the main looper and
 * reads what the UnityPlayer stand-in prints for each UnitySendMessage.
 */
public class UnityHost extends ExternalResource {
	public ActivityController<MainActivity> controller;
	public MainActivity activity;
	private final PrintStream original = System.out;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	/** How many bridge messages earlier awaitPackets calls have already answered with. */
	private int awaited = 0;

	@Override
	public void before() {
		// Each byte goes both to the real output and to the capture, and the stream flushes on
		// every println, so messages are readable at once.
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				original.write(b);
				printed.write(b);
			}
		}, true));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The messages sent to gameObject.method so far, in order. */
	public List<String> messages(String gameObject, String method) {
		// DOTALL with the lazy group lets a message span lines, and MULTILINE makes $ match at
		// each line end. For the line Market.OnCallback([]) the group is "[]".
		Matcher m = Pattern.compile(Pattern.quote(gameObject + "." + method + "(") + "(.*?)\\)$",
				Pattern.DOTALL | Pattern.MULTILINE).matcher(printed.toString());
		List<String> found = new ArrayList<String>();
		while (m.find()) {
			found.add(m.group(1));
		}
		return found;
	}

	/**
	 * Waits for the newest "label:count" message to gameObject.method since the last answer and its
	 * count packets, and returns the packets joined.
	 */
	public String awaitPackets(String gameObject, String method, String label) {
		// Up to 100 rounds of idle plus a 50 ms sleep, about five seconds, before failing.
		for (int i = 0; i < 100; i++) {
			idle();
			List<String> sent = messages(gameObject, method);
			// The search runs back from the newest message to the first unused one, so an answer
			// already returned is never matched again.
			for (int at = sent.size() - 1; at >= awaited; at--) {
				if (sent.get(at).startsWith(label + ":")) {
					int count = Integer.parseInt(sent.get(at).substring(label.length() + 1));
					// Example: with awaited 0 and messages [setUp:1, []], the header is at 0 with
					// count 1. Since size 2 > 0+1, awaited becomes 2 and "[]" is returned.
					if (sent.size() > at + count) {
						awaited = at + 1 + count;
						return String.join("", sent.subList(at + 1, at + 1 + count));
					}
					// The newest matching header is still missing packets, so the method waits
					// rather than using an older header.
					break;
				}
			}
			sleep();
		}
		fail(label + " not answered to " + gameObject + "." + method + "; sent: " + messages(gameObject, method));
		// fail always throws; this return only satisfies the method's signature.
		return null;
	}

	/** Plays a store's purchase screen: the person leaves it, and the store answers. */
	public Intent answerPurchaseScreen() {
		ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		// The screen answers RESULT_OK with no data Intent.
		shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
		idle();
		return screen.intent;
	}

	@Override
	public void after() {
		// A second destroy is skipped for activities that a test has already destroyed.
		if (!activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
		System.setOut(original);
	}

	private static void sleep() {
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
