/*
 * Callback delivering a list of ParseObjects, as the model queries return, plus an error string.
 */
package com.solbelor.sidekick.listener;

import com.parse.ParseObject;

import java.util.List;

public interface ObjectListListener {
	public void done(List<ParseObject> objList, String error);
}
