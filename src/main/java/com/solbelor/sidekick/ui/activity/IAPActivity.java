package com.solbelor.sidekick.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.billing.BillingStandIn;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.solbelor.sidekick.AppPreference;
import com.solbelor.sidekick.R;
import com.solbelor.sidekick.model.UserModel;
import com.solbelor.sidekick.util.MessageUtil;


/**
 * Buys more days of use. A paid purchase moves expiredDate on by DAYS_PER_PURCHASE from the later
 * of now and the current expiredDate. If saving that fails, the days are kept in
 * BOUGHT_PARSE_FAIL / BOUGHT_PARSE_FAIL_DATE and MainActivity.onResume saves them again.
 */
public class IAPActivity extends BaseActionBarActivity {
	public static IAPActivity instance = null;
	public static final int DAYS_PER_PURCHASE = 365;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = IAPActivity.this;
		SetTitle(R.string.title_iap, -1);
		ShowActionBarIcons(true, R.id.action_back);
		setContentView(R.layout.activity_iap);

		TextView txt_iap = (TextView) findViewById(R.id.txt_iap);
		txt_iap.setText(getString(R.string.iap_format, UserModel.GetRemainedDate(), DAYS_PER_PURCHASE));
		findViewById(R.id.btn_buy).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.btn_buy) {
			BillingStandIn.purchase(new BillingStandIn.PurchaseListener() {
				@Override
				public void onPurchaseFinished(boolean paid) {
					if (paid) {
						saveBought(DAYS_PER_PURCHASE);
					} else {
						MessageUtil.showToast(instance, R.string.msg_iap_unpaid);
					}
				}
			});
		}
	}

	private void saveBought(final int days) {
		dlg_progress.show();
		final ParseUser currentUserObj = ParseUser.getCurrentUser();
		UserModel.PutBoughtDays(currentUserObj, days);
		currentUserObj.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				dlg_progress.hide();
				if (e != null) {
					// Undo the local change so that MainActivity.onResume adds the days only once.
					currentUserObj.revert();
					AppPreference.setBool("BOUGHT_PARSE_FAIL", true);
					// Days still waiting from an earlier failure are kept.
					AppPreference.setInt("BOUGHT_PARSE_FAIL_DATE", AppPreference.getInt("BOUGHT_PARSE_FAIL_DATE", 0) + days);
					MessageUtil.showToast(instance, R.string.msg_error_bought_parse, true);
				}
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
