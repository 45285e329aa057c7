package com.solbelor.sidekick.ui.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ProgressBar;

/**
 * Small spinner without a title that the user cannot cancel. show, hide and dismiss are the
 * Dialog ones.
 */
public class MyProgressDialog extends MyDialog {

	public MyProgressDialog(Context context) {
		super(context);
		setCancelable(false);
		setContentView(new ProgressBar(context));
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
}
