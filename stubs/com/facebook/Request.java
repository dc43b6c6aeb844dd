// Stand-in for the Facebook Android SDK 3.x: com.facebook.Request, a Graph API request.
// Only the /me request the app makes. No Graph API can be reached here: executeAsync answers on the
// main thread with no user and a Response carrying an error.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final GraphUserCallback callback;

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	/**
	 * Returns nothing here; the SDK's executeAsync returns a RequestAsyncTask.
	 */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback != null)
					callback.onCompleted(null, new Response(new FacebookRequestError(
							"the Graph API is not available")));
			}
		});
	}
}
