package com.solbelor.sidekick.ui.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The avatar view: the same view as RectImageView under the name the layouts and screens use.
 */
public class MyAvatarImageView extends RectImageView {

	public MyAvatarImageView(Context context) {
		super(context);
	}

	public MyAvatarImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyAvatarImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
