// Stand-in for the Facebook SDK's Session (sign-in service, not reachable here). The person who
// signs in is played by the host: signInAs sets the account that the next login opens with.
package com.facebook;

import android.app.Activity;
import android.content.Context;

import java.util.List;
import java.util.UUID;

public class Session {
	private static Session activeSession;
	private static String signingInAccountId;

	private SessionState state = SessionState.CREATED;
	private String accountId;
	private String accessToken;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private List<String> permissions;
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public Session(Context context) {
	}

	/** Host call: the account id that the next login signs in with; null means nobody signs in. */
	public static void signInAs(String accountId) {
		signingInAccountId = accountId;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	String getAccountId() {
		return accountId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * Opens at once and calls back before returning; the SDK shows a login screen and calls back
	 * later, after onActivityResult.
	 */
	public void openForRead(OpenRequest request) {
		Exception error = null;
		if (signingInAccountId == null) {
			state = SessionState.CLOSED_LOGIN_FAILED;
			error = new Exception("Login failed: nobody signed in for " + request.permissions);
		} else {
			accountId = signingInAccountId;
			accessToken = UUID.randomUUID().toString().replace("-", "");
			state = SessionState.OPENED;
		}
		if (request.callback != null) {
			request.callback.call(this, state, error);
		}
	}

	public void closeAndClearTokenInformation() {
		// The SDK also calls the session's status callbacks here; this stub calls none.
		accessToken = null;
		state = SessionState.CLOSED;
	}
}
