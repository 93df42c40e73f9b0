// Stand-in for the Facebook SDK's Request (sign-in service, not reachable here): a "me" request
// answers, on the main looper, the account that its session signed in with.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {
	private final Session session;
	private final GraphUserCallback callback;

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	public static void executeBatchAsync(final Request... requests) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (Request request : requests) {
					request.execute();
				}
			}
		});
	}

	private void execute() {
		GraphUser user = null;
		// A closed session gives a null user and an empty Response; the SDK puts an error in it.
		if (session.isOpened()) {
			user = new GraphUser();
			user.setProperty("id", session.getAccountId());
		}
		callback.onCompleted(user, new Response());
	}
}
