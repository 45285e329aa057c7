/*
 * Account screen that shows the signed-in Parse user's avatar, full name, phone and email, and
 * lets the user change them, sign out, or delete the account. The country flag and dial code come
 * from preferences, and the country picker changes them. Avatar images come from the camera or the
 * gallery through startActivityForResult with codes 10001, 10003 and a crop step 10002.
 * onActivityResult decodes the avatar file into mOrgBmp and sets isPhotoAdded, which save() later
 * reads to decide whether to upload. deleteUser runs its server deletions as a chain of callbacks,
 * and each step starts only after the one before it reports success.
 */
package com.solbelor.sidekick.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.evvalor.countrycodepicker.CountryPicker;
import com.evvalor.countrycodepicker.CountryPickerListener;
import com.solbelor.sidekick.AppConstant;
import com.solbelor.sidekick.AppPreference;
import com.solbelor.sidekick.R;
import com.solbelor.sidekick.listener.ExceptionListener;
import com.solbelor.sidekick.model.ChatModel;
import com.solbelor.sidekick.model.FileModel;
import com.solbelor.sidekick.model.FriendShipModel;
import com.solbelor.sidekick.model.ParseErrorHandler;
import com.solbelor.sidekick.model.PlaceModel;
import com.solbelor.sidekick.model.UserModel;
import com.solbelor.sidekick.model.VerificationCodeModel;
import com.solbelor.sidekick.ui.dialog.MyDialog;
import com.solbelor.sidekick.ui.view.MyAvatarImageView;
import com.solbelor.sidekick.util.BaseTask;
import com.solbelor.sidekick.util.CommonUtil;
import com.solbelor.sidekick.util.MessageUtil;
import com.solbelor.sidekick.util.ResourceUtil;

import java.io.File;
import java.util.Locale;

public class MyAccountActivity extends BaseActionBarActivity implements OnClickListener {
	/**
	 * Set in onCreate and used as the Context for dialogs, toasts and intents, including inside
	 * async callbacks that run after the click that started them.
	 */
	public static MyAccountActivity instance = null;
	
	MyAvatarImageView img_avatar;
	TextView txt_country_code;
	ImageView img_country;
	EditText edt_name, edt_phone, edt_email;
	
	ParseUser mUserObj;
	
	/**
	 * Becomes true only after a bitmap has been decoded from the avatar file and shown; save()
	 * uploads the avatar file only when this is true.
	 */
	boolean isPhotoAdded = false;
	/**
	 * Bitmap currently shown in the avatar view; it is recycled before a newer decoded image
	 * replaces it.
	 */
	Bitmap mOrgBmp = null;
	
	/**
	 * Flag of the chosen country, updated by the picker; it is written back to preferences only
	 * when a save changes the phone or email.
	 */
	int mFlagDrawableId = R.drawable.flag_us;
	
	/**
	 * Set in onTaskResult and read later in the save callback, both to choose between sending the
	 * user to sign in again or a plain refresh, and to decide whether to roll values back.
	 */
	boolean isPhoneOrEmailChanged = false;
	/**
	 * Values as loaded from the user object; oldPhone still includes the dial code, so it is
	 * compared with the joined dial code and number built in save.
	 */
	String oldPhone, oldEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		instance = this;
		
		SetTitle(R.string.my_account, -1);
		ShowActionBarIcons(true, R.id.action_back);
		
		setContentView(R.layout.activity_my_account);
		
		img_avatar = (MyAvatarImageView) findViewById(R.id.img_avatar);
		img_country = (ImageView) findViewById(R.id.img_country);
		txt_country_code = (TextView) findViewById(R.id.txt_country_code);
		edt_name = (EditText) findViewById(R.id.edt_name);
		edt_phone = (EditText) findViewById(R.id.edt_phone);
		edt_email = (EditText) findViewById(R.id.edt_email);
		
		mUserObj = ParseUser.getCurrentUser();
		
		img_avatar.showImage(mUserObj.getParseFile("avatar"));
		
		mFlagDrawableId = AppPreference.getInt("SIGN_IN_FLAG_DRAWABLE_ID", R.drawable.flag_us);
		img_country.setImageResource(mFlagDrawableId);
		
		// Falls back to "+1" when no country code has been stored yet.
		String country_code = AppPreference.getStr("SIGN_IN_COUNTRY_CODE", "+1");
		txt_country_code.setText(country_code);
		
		edt_name.setText(mUserObj.getString("fullName"));
		
		oldPhone = mUserObj.getString("phoneNum");
		// The stored number carries the dial code, so every occurrence of it is removed for
		// editing, e.g. "+15551234" with "+1" shows "5551234".
		edt_phone.setText(oldPhone.replace(country_code, ""));
		
		oldEmail = mUserObj.getEmail();
		edt_email.setText(oldEmail);
		
		findViewById(R.id.img_avatar).setOnClickListener(this);
		img_country.setOnClickListener(this);
		txt_country_code.setOnClickListener(this);
		findViewById(R.id.btn_sign_out).setOnClickListener(this);
		findViewById(R.id.btn_save).setOnClickListener(this);
		findViewById(R.id.btn_delete).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {
		case R.id.img_country:
		case R.id.txt_country_code:
			// The listener refers to picker so it can dismiss the picker itself once a country is
			// chosen.
			final CountryPicker picker = CountryPicker.newInstance("SelectCountry");
			picker.setListener(new CountryPickerListener() {
				@Override
				public void onSelectCountry(String name, String code, String dialCode) {
					txt_country_code.setText(dialCode);
					// Builds the drawable name from the lower-cased country code, e.g. "US" gives
					// "flag_us"; Locale.ENGLISH keeps the lower-casing the same whatever the
					// device language.
					String flag_name = "flag_" + code.toLowerCase(Locale.ENGLISH);
					mFlagDrawableId = ResourceUtil.GetFlagDrawableResouceId(flag_name);
					img_country.setImageResource(mFlagDrawableId);
					picker.dismiss();
				}
			});
			picker.show(getSupportFragmentManager(), "COUNTRY_CODE_PICKER");
			break;
			
		case R.id.img_avatar:
			// Source chooser; each button dismisses the dialog before it launches the camera or
			// the gallery.
			final MyDialog dialog = new MyDialog(instance);
			dialog.setContentView(R.layout.dialog_choose_photo);
			dialog.show();
	
			dialog.findViewById(R.id.btn_camera).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					showCamera();
				}
			});
	
			dialog.findViewById(R.id.btn_gallery).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					showGallery();
				}
			});
			
			break;
		case R.id.btn_save:
			// isValid shows its own toast for the first problem it finds, so nothing is saved in
			// that case.
			if (isValid()) save();
			break;
			
		case R.id.btn_delete:
			final MyDialog dialog_delete = new MyDialog(instance);
			dialog_delete.setContentView(R.layout.dialog_delete);
			dialog_delete.show();
			
			((TextView)dialog_delete.findViewById(R.id.txt_label)).setText(R.string.label_delete_user);
	
			dialog_delete.findViewById(R.id.btn_yes).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog_delete.dismiss();
					deleteUser();
				}
			});
	
			dialog_delete.findViewById(R.id.btn_no).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog_delete.dismiss();
				}
			});
			
			break;
			
		case R.id.btn_sign_out:
			// Logout shows its own confirmation dialog before anything is signed out.
			Logout();
			break;
		default:
			break;
		}
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed result is ignored, so the shown avatar and isPhotoAdded keep their
        // values.
        if (resultCode == RESULT_OK) {
            // 10001: camera, 10002: crop, 10003: gallery
            if (requestCode == 10001) {
            	// The camera wrote its photo to the captured-image path (see showCamera); that
            	// file goes to the crop activity, which writes a 256 by 256 square to the avatar
            	// path and comes back with code 10002.
            	String cameraFileName = ResourceUtil.getCapturedImageFilePath();
            	String avatarFileName = ResourceUtil.getAvatarFilePath();
            	
                Intent intent = new Intent("com.android.camera.action.CROP");
                Uri imageCaptureUri = Uri.fromFile(new File(cameraFileName));
                Uri out = Uri.fromFile(new File(avatarFileName));
                intent.setDataAndType(imageCaptureUri, "image/*");
        		intent.putExtra("aspectX", 1);
        		intent.putExtra("aspectY", 1);
        		intent.putExtra("outputX", 256);
        		intent.putExtra("outputY", 256);
        		intent.putExtra("scale", true);
        		intent.putExtra("return-data", true);
        		intent.putExtra(MediaStore.EXTRA_OUTPUT, out);

                startActivityForResult(intent, 10002);
            }
            else if (requestCode == 10003) {
            	String avatarFileName = ResourceUtil.getAvatarFilePath();
            	
            	// showGallery left this file empty, so decoding gives null unless the picker wrote
            	// a cropped image into it; in that case the picked URI is sent through the same
            	// crop step as the camera photo.
            	Bitmap bmp = BitmapFactory.decodeFile(avatarFileName);
            	if (bmp == null) {
            		Intent intent = new Intent("com.android.camera.action.CROP");
                    Uri out = Uri.fromFile(new File(avatarFileName));
                    Uri imageCaptureUri = data.getData();
                    
                    intent.setDataAndType(imageCaptureUri, "image/*");
            		intent.putExtra("aspectX", 1);
            		intent.putExtra("aspectY", 1);
            		intent.putExtra("outputX", 256);
            		intent.putExtra("outputY", 256);
            		intent.putExtra("scale", true);
            		intent.putExtra("return-data", true);
            		intent.putExtra(MediaStore.EXTRA_OUTPUT, out);

                    startActivityForResult(intent, 10002);
            	}
            	else {
            		// The old bitmap is recycled to free its memory before the view gets a
            		// drawable for the new one.
            		if (mOrgBmp != null)
            			mOrgBmp.recycle();
            		
            		mOrgBmp = bmp;
            		img_avatar.setImageDrawable(new BitmapDrawable(mOrgBmp));
            		
            		isPhotoAdded = true;
            	}
            }
            else if (requestCode == 10002)
            {
            	// The crop result is read from the avatar file given as EXTRA_OUTPUT, not from the
            	// returned intent data.
            	String avatarFileName = ResourceUtil.getAvatarFilePath();
            	
            	Bitmap bmp = BitmapFactory.decodeFile(avatarFileName);
            	if (bmp != null) {
            		if (mOrgBmp != null)
            			mOrgBmp.recycle();
            		
            		mOrgBmp = bmp;
            		img_avatar.setImageDrawable(new BitmapDrawable(mOrgBmp));
            		
            		isPhotoAdded = true;
            	}
            	else
            		Log.i(getString(R.string.app_name), "Bitmap is null");
            }
        }
    }
	
	/**
	 * Recreates an empty file at the captured-image path and asks the camera app to write the
	 * photo into it; the result arrives in onActivityResult with code 10001. Any exception shows a
	 * generic error toast.
	 */
	private void showCamera() {
		try {
			File file = new File(ResourceUtil.getCapturedImageFilePath());
			if (file.exists())
				file.delete();
			
			file.createNewFile();
			
			Intent camera = new Intent("android.media.action.IMAGE_CAPTURE");
			camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			startActivityForResult(camera, 10001);
		}
		catch (Exception e) {e.printStackTrace(); MessageUtil.showToast(instance, R.string.Error);}
	}
	
	/**
	 * Recreates an empty avatar file and opens the image picker with crop and JPEG output extras
	 * aimed at that file; the result arrives with code 10003.
	 */
	private void showGallery() {
		try {
			File file = new File(ResourceUtil.getAvatarFilePath());
			if (file.exists())
				file.delete();
			
			file.createNewFile();
			
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            intent.putExtra("crop", "true");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            startActivityForResult(intent, 10003);
		}
		catch (Exception e) {e.printStackTrace(); MessageUtil.showToast(instance, R.string.Error);}
	}
	
	/**
	 * Checks the trimmed fields in order: name present, phone present, email present, then email
	 * format. The first failure shows its toast and returns false. Phone content is checked only
	 * for being non-empty.
	 */
	private boolean isValid() {
		String name = edt_name.getText().toString().trim();
		
		if (TextUtils.isEmpty(name)) {
			MessageUtil.showToast(instance, R.string.valid_No_fullname);
			return false;
		}
		
		String phone = edt_phone.getText().toString().trim();
		
		if (TextUtils.isEmpty(phone)) {
			MessageUtil.showToast(instance, R.string.valid_No_phone);
			return false;
		}
		
		String email = edt_email.getText().toString().trim();
		
		if (TextUtils.isEmpty(email)) {
			MessageUtil.showToast(instance, R.string.valid_No_email);
			return false;
		}
		
		if (!CommonUtil.isValidEmail(email)) {
			MessageUtil.showToast(instance, R.string.valid_Invalid_email);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Confirms first; on yes, UserModel.Logout is called and a null message means success. Success
	 * closes this screen and the main screen, turns off auto sign-in and opens
	 * CreateAccountActivity. Otherwise the message is shown. The progress dialog is hidden either
	 * way.
	 */
	public void Logout() {
		final MyDialog dialog = new MyDialog(instance);
		dialog.setContentView(R.layout.dialog_sign_out);
		dialog.show();

		dialog.findViewById(R.id.btn_yes).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
				dlg_progress.show();
				
				UserModel.Logout(new ExceptionListener() {
					@Override
					public void done(String message) {
						if (message == null) {
							finish();
							if (MainActivity.instance != null)
								MainActivity.instance.finish();
							
							AppPreference.setBool("SIGN_IN_AUTO", false);
							
							startActivity(new Intent(instance, CreateAccountActivity.class));
							MyAccountActivity.this.overridePendingTransition(R.anim.in_right, R.anim.out_right);
						}
						else
							MessageUtil.showToast(MyAccountActivity.instance, message, true);
						
						dlg_progress.hide();
					}
				});
			}
		});

		dialog.findViewById(R.id.btn_no).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Runs in two steps: onTaskRunning uploads the avatar with a blocking save and returns any
	 * exception, and onTaskResult then sets the text fields and saves the user in the background.
	 * The progress dialog stays up until one of the failure paths or the final save callback hides
	 * it.
	 */
	private void save() {
		dlg_progress.show();
		
		BaseTask.run(new BaseTask.TaskListener() {
			@Override
			public Object onTaskRunning(int id, Object param) {
				if (isPhotoAdded) {
					try {
						// Uploaded only when a new photo was decoded this session. A failed upload
						// is returned, and onTaskResult then shows it and saves nothing.
						ParseFile obj = FileModel.createParseFile("image.jpg", ResourceUtil.getAvatarFilePath());
						obj.save();
						
						mUserObj.put("avatar", obj);
					}
					catch (Exception e) {e.printStackTrace(); return e;}
				}
				
				return null;
			}
			
			@Override
			public void onTaskResult(int id, Object result) {
				if (result != null) {
					dlg_progress.hide();
					MessageUtil.showToast(instance, ParseErrorHandler.handle((Exception) result), true);
					return;
				}
				// Dial code and local number are joined and passed through GetNumericalPhoneNumber
				// before the comparison with oldPhone.
				String phone_num = CommonUtil.GetNumericalPhoneNumber(txt_country_code.getText().toString().trim() + edt_phone.getText().toString().trim());
				String email = edt_email.getText().toString().trim().toLowerCase(Locale.getDefault());
				isPhoneOrEmailChanged = !phone_num.equals(oldPhone) || !email.equals(oldEmail);
				
				mUserObj.put("fullName", edt_name.getText().toString().trim());
				mUserObj.put("phoneNum", phone_num);
				mUserObj.setEmail(email);				
				
				// This single save also carries the avatar put on the user in onTaskRunning.
				mUserObj.saveInBackground(new SaveCallback() {
					@Override
					public void done(ParseException e) {
						dlg_progress.hide();
						
						if (e == null) {
							myBack();
							
							// A changed phone or email closes the main screen, clears auto sign-in
							// and the stored verification code, stores the new country, phone and
							// email for the sign-in form, and opens LoginActivity.
							if (isPhoneOrEmailChanged) {
								if (MainActivity.instance != null)
									MainActivity.instance.finish();
								
								AppPreference.removeKey("SIGN_IN_AUTO");
								AppPreference.setInt("SIGN_IN_FLAG_DRAWABLE_ID", mFlagDrawableId);
								AppPreference.setStr("SIGN_IN_COUNTRY_CODE", txt_country_code.getText().toString().trim());
								AppPreference.setStr("SIGN_IN_PHONE", edt_phone.getText().toString().trim());
								AppPreference.setStr("SIGN_IN_EMAIL", edt_email.getText().toString().trim());
								AppPreference.removeKey("SIGN_IN_VERIFICATION_CODE");
								Intent intent = new Intent(instance, LoginActivity.class);
								startActivity(intent);
								MyAccountActivity.this.overridePendingTransition(R.anim.in_right, R.anim.out_right);
								
								MessageUtil.showToast(MyAccountActivity.instance, R.string.msg_changed_phone_email, true);
							}
							else {
								// With phone and email unchanged, the main screen is told by
								// broadcast to refresh the profile.
								MainActivity.sendBroadcast(AppConstant.MY_ACTION_UPDATE_PROFILE, null);
								MessageUtil.showToast(instance, R.string.Saved);
							}
						}
						else {
							// On failure only phone and email are put back to their loaded values;
							// the edited name and any avatar stay on the in-memory user.
							if (isPhoneOrEmailChanged) {
								mUserObj.put("phoneNum", oldPhone);
								mUserObj.setEmail(oldEmail);
							}
							MessageUtil.showToast(instance, ParseErrorHandler.handle(e), true);
						}
					}
				});
			}
			
			@Override
			public void onTaskProgress(int id, Object... values) {}
			
			@Override
			public void onTaskPrepare(int id, Object param) {}
			
			@Override
			public void onTaskCancelled(int id) {}
		});
	}
	
	/**
	 * Deletes the user's data in a fixed order: verification code, place, friendship, chat, then
	 * the user itself. Each step runs only if the previous one returned a null message. The first
	 * message stops the chain, hides the progress dialog and is shown as a toast. Full success
	 * clears the stored sign-in keys, closes this screen and the main screen, and opens
	 * CreateAccountActivity.
	 */
	private void deleteUser() {
		final ParseUser userObj = ParseUser.getCurrentUser();
		
		dlg_progress.show();
		
		// Delete verification code
		VerificationCodeModel.Delete(userObj, new ExceptionListener() {
			@Override
			public void done(String message) {
				if (message == null) {
					// Delete place
					PlaceModel.Delete(userObj, new ExceptionListener() {
						@Override
						public void done(String message) {
							if (message == null) {
								// Delete friendship
								FriendShipModel.Delete(userObj, new ExceptionListener() {
									@Override
									public void done(String message) {
										if (message == null) {
											// Delete chat
											ChatModel.Delete(userObj, new ExceptionListener() {
												@Override
												public void done(String message) {
													if (message == null) {
														// Delete user
														UserModel.Delete(userObj, new ExceptionListener() {
															@Override
															public void done(String message) {
																// The last step hides the progress dialog before
																// checking its result, so the dialog closes on both
																// success and failure.
																dlg_progress.hide();
																
																if (message == null) {
																	finish();
																	if (MainActivity.instance != null)
																		MainActivity.instance.finish();
																	
																	AppPreference.removeKey("SIGN_IN_AUTO");
																	AppPreference.removeKey("SIGN_IN_FLAG_DRAWABLE_ID");
																	AppPreference.removeKey("SIGN_IN_COUNTRY_CODE");
																	AppPreference.removeKey("SIGN_IN_PHONE");
																	AppPreference.removeKey("SIGN_IN_EMAIL");

																	startActivity(new Intent(instance, CreateAccountActivity.class));
																	MyAccountActivity.this.overridePendingTransition(R.anim.in_right, R.anim.out_right);
																}
																else
																	MessageUtil.showToast(MyAccountActivity.instance, message, true);
															}
														});
													}
													else {
														dlg_progress.hide();
														MessageUtil.showToast(MyAccountActivity.instance, message, true);
													}
												}
											});
										}
										else {
											dlg_progress.hide();
											MessageUtil.showToast(MyAccountActivity.instance, message, true);
										}
									}
								});
							}
							else {
								dlg_progress.hide();
								MessageUtil.showToast(MyAccountActivity.instance, message, true);
							}
						}
					});
				}
				else {
					dlg_progress.hide();
					MessageUtil.showToast(MyAccountActivity.instance, message, true);
				}
			}
		});
	}	
}
