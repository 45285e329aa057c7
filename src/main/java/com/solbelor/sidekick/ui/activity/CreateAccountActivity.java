/*
 * Runs account creation in two stages driven by one button whose label selects the stage. In the
 * first stage the phone number and e-mail are validated, UserModel checks whether they are already
 * registered, and a new code from MyMath.getRandom is sent by e-mail and then by SMS through Parse
 * cloud functions. The second stage compares the typed code with mVerificationCode, registers the
 * user and the code, saves the sign-in data to AppPreference, and logs in before opening
 * MainActivity. The asynchronous callbacks share the static instance, mVerificationCode and the
 * view fields.
 */
package com.solbelor.sidekick.ui.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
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
import com.solbelor.sidekick.listener.ExceptionListener;
import com.solbelor.sidekick.listener.UserListener;
import com.solbelor.sidekick.model.UserModel;
import com.solbelor.sidekick.model.VerificationCodeModel;
import com.solbelor.sidekick.ui.dialog.MyDialog;
import com.solbelor.sidekick.util.CommonUtil;
import com.solbelor.sidekick.util.MessageUtil;
import com.solbelor.sidekick.util.MyMath;
import com.solbelor.sidekick.util.ResourceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

public class CreateAccountActivity extends BaseActionBarActivity implements
View.OnClickListener{

	/**
	 * Set in onCreate and used as the Context for toasts, dialogs and intents inside the
	 * asynchronous callbacks below.
	 */
	public static CreateAccountActivity instance = null;
	
	// View variables
	ImageView img_country;
	/**
	 * Stays the US flag unless the launching intent or the country picker supplies another id;
	 * passed to LoginActivity and saved to preferences with the other sign-in data.
	 */
	int mFlagDrawableId = R.drawable.flag_us;
	TextView txt_country_code;
	EditText edt_phone;
	EditText edt_email;
	View img_contact_email;
	View layout_verify;
	EditText edt_code;
	Button btn_send_verify;
	Button btn_login;

	/**
	 * Filled only after the user lookup finds no existing account, before the e-mail is sent;
	 * checkVerificationCode matches the typed code against it by exact string equality.
	 */
	String mVerificationCode = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        instance = this;
        
        SetTitle(R.string.Create_Account, -1);
        ShowActionBarIcons(true, R.id.action_question);
		setContentView(R.layout.activity_create_account);

		img_country = (ImageView) findViewById(R.id.img_country);
		txt_country_code = (TextView) findViewById(R.id.txt_country_code);
		edt_phone = (EditText) findViewById(R.id.edt_phone);
		edt_email = (EditText) findViewById(R.id.edt_email);
		img_contact_email = findViewById(R.id.img_contact_email);
		
		layout_verify = findViewById(R.id.layout_verify);
		edt_code = (EditText) findViewById(R.id.edt_code);
		btn_send_verify = (Button) findViewById(R.id.btn_send_verify);
		btn_login = (Button) findViewById(R.id.btn_login);
		// The verify section stays hidden until the SMS callback reveals it, and the e-mail picker
		// icon stays hidden unless device accounts yield at least one e-mail-shaped name.
		layout_verify.setVisibility(View.GONE);
		img_contact_email.setVisibility(View.GONE);
		
		final TextView text0 = (TextView) findViewById(R.id.text0);
		final TextView text1 = (TextView) findViewById(R.id.text1);
		text0.setText(Html.fromHtml(getString(R.string.step_register1)));
		text1.setText(Html.fromHtml(getString(R.string.step_register2)));
		
		// The intent extras prefill the form; a missing or empty country code falls back to "+1".
		mFlagDrawableId = getIntent().getIntExtra(AppConstant.EK_FLAG_DRAWABLE_ID, R.drawable.flag_us);
		img_country.setImageResource(mFlagDrawableId);
		String cuntry_code = getIntent().getStringExtra(AppConstant.EK_COUNTRY_CODE);
		if(TextUtils.isEmpty(cuntry_code)) {
			cuntry_code = "+1";
		}
		txt_country_code.setText(cuntry_code);
		
		String phone = getIntent().getStringExtra(AppConstant.EK_PHONE);
		if(!TextUtils.isEmpty(phone)) {
			edt_phone.setText(phone);
		} else {
			// With no phone extra, the line number reported by TelephonyManager is used instead.
			TelephonyManager tMgr =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	        phone = tMgr.getLine1Number();
			edt_phone.setText(phone);
		}

		String email = getIntent().getStringExtra(AppConstant.EK_EMAIL);
		if(TextUtils.isEmpty(email)) {
			// Keeps only account names that match Patterns.EMAIL_ADDRESS, so a device with one
			// e-mail account and one plain-name account offers one choice; the first match
			// prefills the field.
			final ArrayList<String> allEmails = new ArrayList<String>();
			Pattern emailPattern = Patterns.EMAIL_ADDRESS;
			Account[] accounts = AccountManager.get(instance).getAccounts();
			for (Account account : accounts) {
				if(emailPattern.matcher(account.name).matches()) {
					allEmails.add(account.name);
				}
			}
			if(allEmails.size() > 0) {
				edt_email.setText(allEmails.get(0));
				img_contact_email.setVisibility(View.VISIBLE);
				img_contact_email.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// setSingleChoiceItems needs an array; -1 leaves no item preselected, and
						// "which" indexes allEmails because the array keeps the list order.
						String[] allEmailArr = new String[allEmails.size()];
						allEmailArr = allEmails.toArray(allEmailArr);
						
						// Let the user pick one of the device account e-mails.
						new AlertDialog.Builder(instance).setSingleChoiceItems(allEmailArr,
							-1, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									edt_email.setText(allEmails.get(which));
								}
							}).show();						
					}
				});
			}
		} else {
			edt_email.setText(email);
		}
		
		img_country.setOnClickListener(this);
		txt_country_code.setOnClickListener(this);
		btn_send_verify.setOnClickListener(this);
		btn_login.setOnClickListener(this);

	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {
		case R.id.action_question: {
				new AlertDialog.Builder(this).setMessage(Html.fromHtml(getString(R.string.help_conent))).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
			}
			break;
		case R.id.img_country:
		case R.id.txt_country_code:
			{
				// The picker reports the dial code and the country code; the dial code replaces
				// the displayed prefix, and the country code selects the flag.
				final CountryPicker picker = CountryPicker.newInstance("SelectCountry");
				picker.setListener(new CountryPickerListener() {					
					@Override
					public void onSelectCountry(String name, String code, String dialCode) {
						txt_country_code.setText(dialCode);
						// Locale.ENGLISH keeps the lowercase conversion independent of the device
						// locale, so a country code such as "US" always becomes "flag_us".
						String flagName = "flag_" + code.toLowerCase(Locale.ENGLISH);
						mFlagDrawableId = ResourceUtil.GetFlagDrawableResouceId(flagName);
						img_country.setImageResource(mFlagDrawableId);
						picker.dismiss();
					}
				});
				picker.show(getSupportFragmentManager(), "COUNTRY_CODE_PICKER");
			}
			break;
		case R.id.btn_send_verify:
			{
				if(!isValid()) {
					return;
				}
				
				// The label tells the stages apart: while it still reads Send, the click sends a
				// code; once sendSMSViaTwilio relabels it to Verify_Account, the click checks the
				// code. isValid applies the same test, so the validation always matches the stage.
				String btnName = btn_send_verify.getText().toString().trim().toLowerCase(Locale.getDefault());
				if(btnName.equals(getString(R.string.Send).toLowerCase(Locale.getDefault()))) {
					sendVerificationCode();
				} else {
					checkVerificationCode();
				}
			}
			break;
		case R.id.btn_login:
			Intent intent = new Intent(instance, LoginActivity.class);
			// Each extra is added only for a key that AppPreference does not already hold.
			if(!AppPreference.contains("SIGN_IN_FLAG_DRAWABLE_ID")) intent.putExtra("SIGN_IN_FLAG_DRAWABLE_ID", mFlagDrawableId);
			if(!AppPreference.contains("SIGN_IN_COUNTRY_CODE")) intent.putExtra("SIGN_IN_COUNTRY_CODE", txt_country_code.getText().toString().trim());
			if(!AppPreference.contains("SIGN_IN_PHONE")) intent.putExtra("SIGN_IN_PHONE", edt_phone.getText().toString().trim());
			if(!AppPreference.contains("SIGN_IN_EMAIL")) intent.putExtra("SIGN_IN_EMAIL", edt_email.getText().toString().trim());
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	/**
	 * Validates the first stage by requiring a non-empty phone number and a non-empty, well-formed
	 * e-mail, and the second stage by requiring a non-empty code. Each failure shows a toast and
	 * returns false.
	 */
	private boolean isValid() {
		String btnName = btn_send_verify.getText().toString().trim().toLowerCase(Locale.getDefault());
		if(btnName.equals(getString(R.string.Send).toLowerCase(Locale.getDefault()))) {
			String phone = edt_phone.getText().toString().trim();
			if(TextUtils.isEmpty(phone)) {
				MessageUtil.showToast(instance,R.string.valid_No_phone);
				return false;
			}
			
			String email = edt_email.getText().toString().trim();
			if(TextUtils.isEmpty(email)) {
				MessageUtil.showToast(instance,R.string.valid_No_email);
				return false;
			}

			if(!CommonUtil.isValidEmail(email)) {
				MessageUtil.showToast(instance,R.string.valid_Invalid_email);
				return false;
			}
		} else {
			String code = edt_code.getText().toString().trim();
			if(TextUtils.isEmpty(code)) {
				MessageUtil.showToast(instance,R.string.valid_No_verify_code);
				return false;
			}			
		}
		return true;
	}
	
	/**
	 * The lookup has three outcomes: an error message ends the flow with a toast; no user starts
	 * the e-mail and SMS chain; an existing user is offered the login screen.
	 */
	private void sendVerificationCode() {
		dlg_progress.show();
		final String phoneNumber = getRealPhoneNumber();
		String email = edt_email.getText().toString().trim();
		UserModel.isPhoneNumberExist(phoneNumber,email, new UserListener() {
			public void done(ParseUser userObj, String errorMessage) {
				if(errorMessage != null) {
					dlg_progress.hide();
					MessageUtil.showToast(instance, errorMessage, true);
				} else if(userObj == null) {
					// The progress dialog stays open here because sendEmailViaMandrill and then
					// sendSMSViaTwilio continue the chain; the SMS callback or an e-mail failure
					// hides it.
					mVerificationCode = "" + MyMath.getRandom(100000, 999999);
					sendEmailViaMandrill();
				} else {
					dlg_progress.hide();
					// The number is already taken, so the dialog offers to switch to login; "yes"
					// first saves the entered values to preferences.
					final MyDialog dialog = new MyDialog(instance);
					dialog.setContentView(R.layout.dialog_go_login);
					dialog.show();
					dialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							// Remember the entered sign-in data for the login screen
							AppPreference.setInt("SIGN_IN_FLAG_DRAWABLE_ID", mFlagDrawableId);
							AppPreference.setStr("SIGN_IN_COUNTRY_CODE", txt_country_code.getText().toString().trim());
							AppPreference.setStr("SIGN_IN_PHONE", edt_phone.getText().toString().trim());
							AppPreference.setStr("SIGN_IN_EMAIL", edt_email.getText().toString().trim());

							Intent intent = new Intent(instance, LoginActivity.class);
							startActivity(intent);
							
						}
					});
					dialog.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				}
			}
		});
	}
	
	/**
	 * Chains UserModel.Register, VerificationCodeModel.Register and UserModel.Login, each starting
	 * only when the previous one succeeds. Any error hides the progress dialog and shows the
	 * message.
	 */
	public void checkVerificationCode() {
		String text = edt_code.getText().toString().trim();
		if(text.equals(mVerificationCode)) {
			final String phone = getRealPhoneNumber();
			final String email = edt_email.getText().toString().trim();
			dlg_progress.show();
			// The phone and e-mail are read again from the fields, which sendSMSViaTwilio
			// disabled, so they still match the values the code was sent to.
			UserModel.Register(phone, email, new UserListener() {
				@Override
				public void done(final ParseUser userObj, String error) {
					if(error == null) {
						VerificationCodeModel.Register(userObj, mVerificationCode, new ExceptionListener(){
	                        public void done(String errorMessage){
	                            if (errorMessage == null) {
	                            	// SIGN_IN_AUTO is saved with the sign-in data and the code
	                            	// before the login attempt, so these values are stored even if
	                            	// the login then fails.
	                            	AppPreference.setBool("SIGN_IN_AUTO", true);
	                            	AppPreference.setInt("SIGN_IN_FLAG_DRAWABLE_ID", mFlagDrawableId);
	                            	AppPreference.setStr("SIGN_IN_COUNTRY_CODE", txt_country_code.getText().toString().trim());
	                            	AppPreference.setStr("SIGN_IN_PHONE", edt_phone.getText().toString().trim());
	                            	AppPreference.setStr("SIGN_IN_EMAIL", email);
	                            	AppPreference.setStr("SIGN_IN_VERIFICATION_CODE", mVerificationCode);
	                            		
	                            	// The account has no user-chosen password; registration and
	                            	// login both rely on UserModel.DEFAULT_PASSWORD together with
	                            	// the e-mail.
	                            	UserModel.Login(email, UserModel.DEFAULT_PASSWORD, new UserListener() {
	        							public void done(ParseUser user, String error) {
	        								dlg_progress.hide();
	        								if(error == null) {
												// finish() removes this screen from the back stack,
												// so Back from MainActivity does not return to
												// account creation.
												finish();
											    startActivity(new Intent(instance, MainActivity.class));
	        								} else {
	        	                                MessageUtil.showToast(instance, error,true);
	        								}
	        							}
	        						});
	                            	
	                            } else {
	                            	dlg_progress.hide();
	                                MessageUtil.showToast(instance, errorMessage,true);
	                            }
	                        }
	                    });
					} else {
						dlg_progress.hide();
                        MessageUtil.showToast(instance, error,true);
					}
				}
			});
		} else {
			// A wrong code makes no network call; the user can retype and press the button again.
			MessageUtil.showToast(instance, R.string.valid_Invalid_verify_code, true);
		}
	}
	
	/**
	 * The map keys are the parameter names that the cloud function receives and are used exactly
	 * as written. The message embeds the app name and mVerificationCode through the format string.
	 * Success moves on to the SMS step.
	 */
	private void sendEmailViaMandrill() {
		dlg_progress.show();
		
		String appName = getString(R.string.app_name);
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("emailSenderName", appName + " Support Team");
		params.put("emailSenderEmail", "notifications@app-mail.example");
		params.put("eamilReciverName", appName + " User");
		params.put("emailReceiverEmail", edt_email.getText().toString().trim());
		params.put("emailTitle", String.format(getString(R.string.verify_title_format),appName));
		params.put("emailMessage",String.format(getString(R.string.verify_content_format),appName,mVerificationCode,appName));
		ParseCloud.callFunctionInBackground("sendEmailViaMandrill", params, new FunctionCallback<String>() {
			public void done(String msg, ParseException e) {
				if (e == null) {
					sendSMSViaTwilio();
				} else {
					dlg_progress.hide();
			        MessageUtil.showToast(instance, e.getMessage(),true);
				}
			}
		});
	}
	
	/**
	 * Sends the code by SMS to the normalized number. The callback hides the progress dialog and
	 * switches to the verify stage whether or not the SMS succeeded, so a code that arrived only
	 * by e-mail can still be entered.
	 */
	private void sendSMSViaTwilio() {
		String appName = getString(R.string.app_name);

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("phone", getRealPhoneNumber());
		params.put("smsText",String.format(getString(R.string.verify_content_format_for_sms),appName,mVerificationCode));
		ParseCloud.callFunctionInBackground("sendSMSViaTwilio", params, new FunctionCallback<String>() {
			public void done(String msg, ParseException e) {
				dlg_progress.hide();
				if (e == null) {
					MessageUtil.showToast(instance, R.string.msg_sent_verify_code,true);
				} else {
			        MessageUtil.showToast(instance, e.getMessage(),true);
				}
				// Locking the phone and e-mail fields keeps them equal to the values the code was
				// sent to, because checkVerificationCode reads them again.
				edt_phone.setEnabled(false);
				edt_email.setEnabled(false);
				layout_verify.setVisibility(View.VISIBLE);
				btn_login.setVisibility(View.GONE);
				// After the label changes, onClick and isValid treat later clicks as the
				// verification stage.
				btn_send_verify.setText(R.string.Verify_Account);
			}
		});
	}
	
	/**
	 * Joins the displayed dial code and the local number, for example "+1" and "555 0100" give
	 * "+1555 0100", and normalizes the result with CommonUtil.GetNumericalPhoneNumber. The lookup,
	 * registration and SMS all use this form.
	 */
	private String getRealPhoneNumber() {
		return CommonUtil.GetNumericalPhoneNumber(txt_country_code.getText().toString().trim() + edt_phone.getText().toString().trim());  
	}
		
}
