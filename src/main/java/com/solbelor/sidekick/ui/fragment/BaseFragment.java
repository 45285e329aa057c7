package com.solbelor.sidekick.ui.fragment;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Base of the fragments MainActivity switches between. MainActivity passes every click it gets,
 * action bar icons included, to the current fragment's onClick.
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {

	public View mView;

	/**
	 * The base has no views of its own, so no click is handled here; subclasses call it first.
	 */
	@Override
	public void onClick(View v) {
	}

	public abstract void onRefresh();
}
