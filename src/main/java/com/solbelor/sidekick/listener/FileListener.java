/*
 * Callback delivering a ParseFile result together with an error message string.
 */
package com.solbelor.sidekick.listener;

import com.parse.ParseFile;

public interface FileListener {
	public void done(ParseFile obj, String error);
}
