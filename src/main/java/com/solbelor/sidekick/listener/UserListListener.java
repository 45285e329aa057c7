/*
 * Callback delivering a list of ParseUsers together with an error message string.
 */
package com.solbelor.sidekick.listener;

import com.parse.ParseUser;

import java.util.List;

public interface UserListListener {
	public void done(List<ParseUser> objList, String error);
}
