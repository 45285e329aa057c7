/*
 * Callback carrying only an error string; ChatModel and FriendShipModel report saves and deletes
 * through it.
 */
package com.solbelor.sidekick.listener;

public interface ExceptionListener {
	public void done(String error);
}
