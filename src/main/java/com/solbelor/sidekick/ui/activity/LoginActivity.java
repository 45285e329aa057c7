/*
 * Logs a user in by sending a six-digit verification code by email and SMS, then checking that
 * code against the phone and email before signing in. onCreate fills the form from values saved by
 * an earlier login, and intent extras override them. The send button opens a confirm dialog and
 * then runs a chain of callbacks: match phone and email to a user, register a random code, send
 * the email through a cloud function, then the SMS. The login button checks all three fields and
 * verifies the code. It then logs in and saves the form so the next launch can fill it in again.
 */
package com.solbelor.sidekick.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.evvalor.countrycodepicker.CountryPicker;
import com.evvalor.countrycodepicker.CountryPickerListener;
import com.solbelor.sidekick.AppConstant;
import com.solbelor.sidekick.AppPreference;
import com.solbelor.sidekick.R;
import com.solbelor.sidekick.listener.BooleanListener;
import com.solbelor.sidekick.listener.ExceptionListener;
import com.solbelor.sidekick.listener.UserListener;
import com.solbelor.sidekick.model.UserModel;
import com.solbelor.sidekick.model.VerificationCodeModel;
import com.solbelor.sidekick.ui.dialog.MyDialog;
import com.solbelor.sidekick.util.CommonUtil;
import com.solbelor.sidekick.util.MessageUtil;
import com.solbelor.sidekick.util.MyMath;
import com.solbelor.sidekick.util.ResourceUtil;

import java.util.HashMap;
import java.util.Locale;

public class LoginActivity extends BaseActionBarActivity implements
		OnClickListener {
	/**
	 * Set in onCreate and used as the Context for dialogs, toasts and intents, including inside
	 * the asynchronous callbacks.
	 */
	public static LoginActivity instance = null;

	EditText edt_phone, edt_email, edt_code;
	TextView txt_country_code;
	ImageView img_country;

	/**
	 * Resource id of the flag shown beside the dial code; starts as the US flag, is changed by the
	 * country picker, saved on login and passed back in myBack.
	 */
	int mFlagDrawableId = R.drawable.flag_us;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		instance = this;

		SetTitle(R.string.Login, -1);
		ShowActionBarIcons(true, R.id.action_back);

		setContentView(R.layout.activity_login);

		img_country = (ImageView) findViewById(R.id.img_country);
		txt_country_code = (TextView) findViewById(R.id.txt_country_code);
		edt_phone = (EditText) findViewById(R.id.edt_phone);
		edt_email = (EditText) findViewById(R.id.edt_email);
		edt_code = (EditText) findViewById(R.id.edt_code);

		/*
		 * initialize UI using AppPreference
		 */

		mFlagDrawableId = AppPreference.getInt("SIGN_IN_FLAG_DRAWABLE_ID",
				R.drawable.flag_us);
		// These defaults apply when no login has saved values yet; the dial code falls back to
		// "+1" and the text fields to null.
		String countryCode = AppPreference.getStr("SIGN_IN_COUNTRY_CODE", "+1");
		String phone = AppPreference.getStr("SIGN_IN_PHONE", null);
		String eamil = AppPreference.getStr("SIGN_IN_EMAIL", null);
		// The saved code has no intent override below, so only a previous login supplies it.
		String code = AppPreference.getStr("SIGN_IN_VERIFICATION_CODE", null);

		/*
		 * initialize UI using intent
		 */

		if (getIntent().hasExtra("SIGN_IN_FLAG_DRAWABLE_ID"))
			mFlagDrawableId = getIntent().getIntExtra(
					"SIGN_IN_FLAG_DRAWABLE_ID", R.drawable.flag_us);

		// Each extra replaces its saved value only when present, so a caller passing only a phone
		// keeps the saved email.
		if (getIntent().hasExtra("SIGN_IN_COUNTRY_CODE"))
			countryCode = getIntent().getStringExtra("SIGN_IN_COUNTRY_CODE");

		if (getIntent().hasExtra("SIGN_IN_PHONE"))
			phone = getIntent().getStringExtra("SIGN_IN_PHONE");

		if (getIntent().hasExtra("SIGN_IN_EMAIL"))
			eamil = getIntent().getStringExtra("SIGN_IN_EMAIL");

		img_country.setImageResource(mFlagDrawableId);
		txt_country_code.setText(countryCode);
		// A null value from preferences or extras leaves the field empty.
		edt_phone.setText(phone);
		edt_email.setText(eamil);
		edt_code.setText(code);

		/*
		 * initialize the controls whose event handler is implemented here
		 */

		TextView text0 = (TextView) findViewById(R.id.text0);
		// The step text is a string resource holding HTML markup, rendered here as styled text.
		text0.setText(Html.fromHtml(getString(R.string.step_login)));

		img_country.setOnClickListener(this);
		txt_country_code.setOnClickListener(this);
		findViewById(R.id.btn_send).setOnClickListener(this);
		findViewById(R.id.btn_login).setOnClickListener(this);
	}

	/*
	 * event handler functions
	 */

	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {
		case R.id.img_country:
		case R.id.txt_country_code: {
			// Show country code picker
			final CountryPicker picker = CountryPicker
					.newInstance("SelectCountry");
			picker.setListener(new CountryPickerListener() {
				@Override
				public void onSelectCountry(String name, String code,
						String dialCode) {
					txt_country_code.setText(dialCode);
					// Builds a resource name from the ISO code, e.g. "US" becomes "flag_us", which
					// ResourceUtil turns into a drawable id.
					String strFlagResId = "flag_"
							+ code.toLowerCase(Locale.ENGLISH);
					mFlagDrawableId = ResourceUtil
							.GetFlagDrawableResouceId(strFlagResId);
					img_country.setImageResource(mFlagDrawableId);
					picker.dismiss();
				}
			});
			picker.show(getSupportFragmentManager(), "COUNTRY_CODE_PICKER");
		}
			break;

		case R.id.btn_send: {
			// The confirm dialog reuses the delete layout with its label replaced; validation runs
			// only on "yes" and skips the code check, and the dialog stays open while phone or
			// email are invalid.
			final MyDialog dialog = new MyDialog(instance);
			dialog.setContentView(R.layout.dialog_delete);
			dialog.show();

			TextView txt_label = (TextView) dialog.findViewById(R.id.txt_label);
			txt_label.setText(R.string.label_resend_verfiy_code1);

			dialog.findViewById(R.id.btn_yes).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (isValid(false)) {
								dialog.dismiss();
								sendVerificationCode();
							}
						}
					});
			dialog.findViewById(R.id.btn_no).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
		}
			break;

		case R.id.btn_login: {
			// Passing true also requires a non-empty code, which sending does not.
			if (isValid(true))
				checkVerificationCode();
		}
			break;
		}
	}

	@Override
	public void myBack() {
		CommonUtil.hideKeyboard(instance, edt_code);

		// If the create-account screen is still alive, a normal back returns to it; otherwise a
		// new one is started with the flag, dial code, phone and email so that form is prefilled,
		// sliding in from the right.
		if (CreateAccountActivity.instance != null)
			super.myBack();
		else {
			finish();
			Intent intent = new Intent(instance, CreateAccountActivity.class);
			intent.putExtra(AppConstant.EK_FLAG_DRAWABLE_ID, mFlagDrawableId);
			intent.putExtra(AppConstant.EK_COUNTRY_CODE, txt_country_code.getText()
					.toString().trim());
			intent.putExtra(AppConstant.EK_PHONE, edt_phone.getText().toString().trim());
			intent.putExtra(AppConstant.EK_EMAIL, edt_email.getText().toString().trim());
			startActivity(intent);
			overridePendingTransition(R.anim.in_right, R.anim.out_right);
		}
	}

	/**
	 * Checks in order: phone present, email present, email well formed, then the code if asked;
	 * only the first failure shows a toast, e.g. empty phone plus a bad email shows just the
	 * missing-phone message.
	 */
	private boolean isValid(boolean bCheckForCode) {
		boolean valid = false;

		String phone = edt_phone.getText().toString().trim();
		if (TextUtils.isEmpty(phone)) {
			MessageUtil.showToast(instance, R.string.valid_No_phone);
		} else {
			String email = edt_email.getText().toString().trim();
			if (TextUtils.isEmpty(email)) {
				MessageUtil.showToast(instance, R.string.valid_No_email);
			} else if (!CommonUtil.isValidEmail(email)) {
				MessageUtil.showToast(instance, R.string.valid_Invalid_email);
			} else {
				if (!bCheckForCode)
					valid = true;
				else {
					String code = edt_code.getText().toString().trim();
					if (TextUtils.isEmpty(code)) {
						MessageUtil.showToast(instance,
								R.string.valid_No_verify_code);
					} else
						valid = true;
				}
			}
		}

		return valid;
	}

	private void sendVerificationCode() {
		// The progress dialog stays up across the whole chain; each failure branch hides it, and
		// the SMS callback hides it at the end.
		dlg_progress.show();

		String phone = getRealPhoneNumber();
		final String email = edt_email.getText().toString().trim();

		// Three outcomes: an error is shown, no matching user offers to go register via myBack,
		// and a match gets a new code.
		UserModel.isPhoneAndEmailMatched(phone, email, new UserListener() {
			@Override
			public void done(ParseUser userObj, String error) {
				if (error != null) {
					dlg_progress.hide();
					MessageUtil.showToast(instance, error, true);
				} else if (userObj == null) {
					dlg_progress.hide();
					final MyDialog dialog = new MyDialog(instance);
					dialog.setContentView(R.layout.dialog_go_register);
					dialog.show();

					dialog.findViewById(R.id.btn_yes).setOnClickListener(
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									myBack(); // return previous activity
								}
							});
					dialog.findViewById(R.id.btn_no).setOnClickListener(
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
				} else {
					// send verification code
					final String strNewCode = ""
							+ MyMath.getRandom(100000, 999999);
					// The code drawn between 100000 and 999999 has six digits; it is stored for
					// the user first, and the email goes out only if that succeeds, so the later
					// check can find it.
					VerificationCodeModel.Register(userObj, strNewCode,
							new ExceptionListener() {
								@Override
								public void done(String error) {
									if (error == null) {
										sendEmailViaMandrill(strNewCode);
									} else {
										dlg_progress.hide();
										MessageUtil.showToast(instance, error,
												true);
									}
								}
							});
				}
			}
		});
	}

	// check verification code.
	public void checkVerificationCode() {
		// The phone is built the same way as when sending, so the match runs against the same
		// number.
		final String phone = getRealPhoneNumber();
		final String email = edt_email.getText().toString().trim();
		final String code = edt_code.getText().toString().trim();

		dlg_progress.show();
		UserModel.isPhoneEmailCodeMatched(phone, email, code,
				new BooleanListener() {
					@Override
					public void done(boolean result, String error) {
						// A false result with no error means the code did not match.
						if (result) {
							login(phone, email, code);
						} else {
							dlg_progress.hide();
							if (error != null)
								MessageUtil.showToast(instance, error, true);
							else
								MessageUtil.showToast(instance,
										R.string.valid_Invalid_verify_code, true);
						}
					}
				});

	}

	public void login(final String phone, final String email, final String code) {
		dlg_progress.show();

		// The password is the shared default constant, so the email passed here picks the account.
		UserModel.Login(email, UserModel.DEFAULT_PASSWORD,
				new UserListener() {
					@Override
					public void done(ParseUser userObj, String error) {
						dlg_progress.hide();
						if (error == null) {
							// These keys are the ones onCreate reads, so the next launch shows
							// this phone, email and code.
							AppPreference.setBool("SIGN_IN_AUTO", true);
							AppPreference.setInt("SIGN_IN_FLAG_DRAWABLE_ID",
									mFlagDrawableId);
							AppPreference.setStr("SIGN_IN_COUNTRY_CODE",
									txt_country_code.getText().toString()
											.trim());
							AppPreference.setStr("SIGN_IN_PHONE", edt_phone
									.getText().toString().trim());
							AppPreference.setStr("SIGN_IN_EMAIL", email);
							AppPreference.setStr("SIGN_IN_VERIFICATION_CODE",
									code);
							// Also closes the create-account screen so that no sign-up form is
							// left under the main screen.
							if (CreateAccountActivity.instance != null)
								CreateAccountActivity.instance.finish();
							finish();
							startActivity(new Intent(instance,
									MainActivity.class));
						} else {
							MessageUtil.showToast(instance, error, true);
						}
					}
				});
	}

	private void sendEmailViaMandrill(final String strNewCode) {
		dlg_progress.show();

		String appName = getString(R.string.app_name);
		HashMap<String, Object> params = new HashMap<String, Object>();
		// Parameters go to the cloud function by key; the sender and receiver names derive from
		// the app name.
		params.put("emailSenderName", appName + " Support Team");
		params.put("emailSenderEmail", "notifications@mailer.example");
		params.put("eamilReciverName", appName + " User");
		params.put("emailReceiverEmail", edt_email.getText().toString().trim());
		// The title format takes the app name; the body format takes the app name, the code, then
		// the app name again.
		params.put("emailTitle", String.format(getString(R.string.verify_title_format), appName));
		params.put("emailMessage",
				String.format(getString(R.string.verify_content_format),
						appName, strNewCode, appName));

		ParseCloud.callFunctionInBackground("sendEmailViaMandrill", params,
				new FunctionCallback<String>() {
					@Override
					public void done(String result, ParseException e) {
						if (e == null) {
							// The SMS is tried only after the email succeeded.
							sendSMSViaTwilio(strNewCode);
						} else {
							dlg_progress.hide();
							MessageUtil.showToast(instance, e.getMessage(),
									true);
						}
					}
				});
	}

	private void sendSMSViaTwilio(String strNewCode) {
		String appName = getString(R.string.app_name);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("phone", getRealPhoneNumber());
		params.put("smsText",
				String.format(getString(R.string.verify_content_format_for_sms),
						appName, strNewCode));

		ParseCloud.callFunctionInBackground("sendSMSViaTwilio", params,
				new FunctionCallback<String>() {
					@Override
					public void done(String result, ParseException e) {
						// Whatever the SMS outcome, the email already carried the code, so phone
						// and email are locked and the code field is shown.
						dlg_progress.hide();

						if (e == null)
							MessageUtil.showToast(instance,
									R.string.msg_sent_verify_code, true);
						else
							MessageUtil.showToast(instance, e.getMessage(),
									true);
						edt_phone.setEnabled(false);
						edt_email.setEnabled(false);
						edt_code.setVisibility(View.VISIBLE);
					}
				});
	}

	/**
	 * Joins dial code and local number, e.g. "+1" and "5550100" give "+15550100", then lets
	 * CommonUtil reduce it to its numeric form.
	 */
	private String getRealPhoneNumber() {
		return CommonUtil.GetNumericalPhoneNumber(txt_country_code.getText()
				.toString().trim()
				+ edt_phone.getText().toString().trim());
	}
}
