package com.solbelor.sidekick.listener;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher that only reports that the text changed, through onTextChanged().
 */
public abstract class MyTextWatcher implements TextWatcher {

	public abstract void onTextChanged();

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		onTextChanged();
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
