package com.tordenex.tracking;

/**
 * The session of the signed-in user. The name "current book id" is kept as the callers use it:
 * it holds the session's access token ("" when signed out).
 */
public class SessionState {

	private static SessionState instance;

	private boolean active;

	private String currentBookId = "";

	private SessionState() {
	}

	public static synchronized SessionState getInstance() {
		if (instance == null) {
			instance = new SessionState();
		}
		return instance;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getCurrentBookId() {
		return currentBookId;
	}

	public void setCurrentBookId(String currentBookId) {
		this.currentBookId = currentBookId;
	}
}
