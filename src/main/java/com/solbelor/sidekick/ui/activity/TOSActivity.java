package com.solbelor.sidekick.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solbelor.sidekick.AppPreference;
import com.solbelor.sidekick.R;

/**
 * Terms of use, shown on the first start. Agreeing is remembered in AGREE_TERM and leads to
 * account creation.
 */
public class TOSActivity extends BaseActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SetTitle(R.string.title_tos, -1);
		ShowActionBarIcons(true);
		setContentView(R.layout.activity_tos);
		findViewById(R.id.btn_agree).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.btn_agree) {
			AppPreference.setBool("AGREE_TERM", true);
			finish();
			startActivity(new Intent(this, CreateAccountActivity.class));
		}
	}
}
