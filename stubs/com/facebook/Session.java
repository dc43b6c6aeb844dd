// Stand-in for the Facebook Android SDK 3.x: com.facebook.Session, a Facebook sign-in.
// No Facebook sign-in can be reached here, so a session NEVER opens: openActiveSession makes the
// active session, reports to its callback that the login failed, and the session stays not opened
// (no token, no permissions). Only the members the app calls.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.Collections;
import java.util.List;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final class NewPermissionsRequest {

		private final Activity activity;
		private final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.activity = activity;
			this.permissions = permissions;
		}
	}

	private static Session activeSession;

	private Session() {
	}

	/** The session made by the last openActiveSession, or null when none was made. */
	public static Session getActiveSession() {
		return activeSession;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session();
		activeSession = session;
		// This calls back before openActiveSession returns; the SDK posts state changes to the
		// callback later, through a Handler.
		if (callback != null)
			callback.call(session, SessionState.CLOSED_LOGIN_FAILED,
					new Exception("Facebook sign-in is not available"));
		return session;
	}

	public boolean isOpened() {
		return false;
	}

	public List<String> getPermissions() {
		return Collections.emptyList();
	}

	/** Nothing is granted to a session that is not opened. */
	public void requestNewReadPermissions(NewPermissionsRequest request) {
	}

	/** No Facebook login activity is ever started, so no result is this session's. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** A session that never opened has no token. */
	public String getAccessToken() {
		return null;
	}

	/** A session that never opened has no token to clear. */
	public void closeAndClearTokenInformation() {
	}
}
