// Stand-in for the Facebook Android SDK 3.x: com.facebook.SessionState.
// This stand-in's sessions never open, so the only state it reports is a failed login.
package com.facebook;

public enum SessionState {
	/**
	 * The SDK's SessionState also has CREATED, OPENING, OPENED, CLOSED and more.
	 */
	CLOSED_LOGIN_FAILED
}
