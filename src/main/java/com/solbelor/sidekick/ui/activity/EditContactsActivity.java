/*
 * Lets the user view a friend and edit, save or delete that friend's settings held in one
 * friendship Parse object. The caller must set the static mFriendshipObj and mFriendObj before
 * starting the activity. onCreate rejects a missing one and works out whether the friend is the
 * friendship's fromUser. It then fills the views from the matching side's fields. onClick changes
 * only on-screen state. save writes that state back into the same side's fields, and delete
 * removes the whole object. Both end with RESULT_OK on success.
 */
package com.solbelor.sidekick.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.DeleteCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.solbelor.sidekick.AppGlobals;
import com.solbelor.sidekick.R;
import com.solbelor.sidekick.model.FriendShipModel;
import com.solbelor.sidekick.model.ParseErrorHandler;
import com.solbelor.sidekick.model.UserModel;
import com.solbelor.sidekick.ui.dialog.MyDialog;
import com.solbelor.sidekick.ui.view.MyAvatarImageView;
import com.solbelor.sidekick.util.MessageUtil;

public class EditContactsActivity extends BaseActionBarActivity implements View.OnClickListener {
	public static EditContactsActivity instance = null;
	/**
	 * Static inputs set by the caller. If either is still null when onCreate runs, the activity
	 * shows a toast and finishes.
	 */
	public static ParseObject mFriendshipObj = null;
	public static ParseUser mFriendObj = null;
	TextView txt_name;
	TextView txt_noti_sound;
	CheckBox chk_vibrate;
	CheckBox chk_star;
	CheckBox chk_hidden_me;
	TextView txt_shortname;
	/**
	 * True when mFriendObj is the friendship's fromUser. It picks whether the fromUser* or toUser*
	 * fields are read in onCreate and written in save.
	 */
	boolean isFromUser = false;
	/**
	 * Position in AppGlobals.getRingtoneList. It preselects the choice dialog's item and is stored
	 * as the notification sound on save.
	 */
	int mNotiSoundIndex = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the null checks because their toasts use instance as the context.
		instance = this;
		SetTitle(R.string.edit_contact, -1);
		ShowActionBarIcons(true, R.id.action_back);
		setContentView(R.layout.activity_edit_contact);
		
		// Each failed check returns right after finish(), so the code below never dereferences a
		// null object.
		if(mFriendshipObj == null){
			MessageUtil.showToast(instance, R.string.valid_Invalid_friendship);
			finish();
			return;
		}
		
		if(mFriendObj == null){
			MessageUtil.showToast(instance, R.string.valid_Invalid_friend);
			finish();
			return;
		}
		
		MyAvatarImageView img_avatar = (MyAvatarImageView)findViewById(R.id.img_avatar);
		txt_name = (TextView)findViewById(R.id.txt_name);
		TextView txt_phone = (TextView)findViewById(R.id.txt_phone);
		TextView txt_email = (TextView)findViewById(R.id.txt_email);
		txt_shortname = (TextView)findViewById(R.id.txt_shortname);
		txt_noti_sound = (TextView)findViewById(R.id.txt_noti_sound);
		chk_vibrate = (CheckBox)findViewById(R.id.chk_vibrate);
		chk_star = (CheckBox)findViewById(R.id.chk_star);
		chk_hidden_me = (CheckBox)findViewById(R.id.chk_hidden_me);
		
		img_avatar.showImage(mFriendObj.getParseFile("avatar"));
		txt_name.setText(UserModel.GetFullnameAndShortName(mFriendObj, mFriendshipObj));
		txt_phone.setText(mFriendObj.getString("phoneNum"));
		txt_email.setText(mFriendObj.getEmail());
		
		FriendShipModel friendShip = new FriendShipModel();
		friendShip.parse(mFriendshipObj);
		// Comparing against fromUser picks the side. If the friend is not fromUser, the toUser
		// fields are used.
		if( UserModel.isEqual(friendShip.fromUser, mFriendObj) ){
			isFromUser = true;
		}
		
		if(isFromUser){		
			if(! TextUtils.isEmpty(friendShip.fromUserShotName)){
				txt_shortname.setText(friendShip.fromUserShotName);
			} else {
				// The NA placeholder stands for "no short name". save turns it back into an empty
				// string.
				txt_shortname.setText(R.string.NA);
			}
			mNotiSoundIndex = friendShip.fromUserNotiSound;
			FriendShipModel.SetRingtonName(instance, txt_noti_sound, mNotiSoundIndex);
			chk_vibrate.setChecked( friendShip.fromUserVibrate );
			chk_star.setChecked( friendShip.fromUserStar );
			chk_hidden_me.setChecked( friendShip.fromUserHiddenMe );
		} else {
			if(! TextUtils.isEmpty(friendShip.toUserShotName)){
				txt_shortname.setText(friendShip.toUserShotName);
			} else {
				txt_shortname.setText(R.string.NA);
			}
			mNotiSoundIndex = friendShip.toUserNotiSound;
			FriendShipModel.SetRingtonName(instance, txt_noti_sound, mNotiSoundIndex);
			chk_vibrate.setChecked( friendShip.toUserVibrate );
			chk_star.setChecked( friendShip.toUserStar );
			chk_hidden_me.setChecked( friendShip.toUserHiddenMe );
		}
		
		findViewById(R.id.layout_short_name).setOnClickListener(this);
		findViewById(R.id.layout_noti_sound).setOnClickListener(this);
		findViewById(R.id.btn_save).setOnClickListener(this);
		findViewById(R.id.btn_delete).setOnClickListener(this);
		// Only the two checkboxes with cross rules get listeners. The vibrate box is only read
		// when saving.
		chk_star.setOnClickListener(this);
		chk_hidden_me.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.layout_short_name:{
			final MyDialog dialog = new MyDialog( instance );
			dialog.setContentView(R.layout.dialog_short_name);
			dialog.show();
			final EditText edt_name = (EditText)dialog.findViewById(R.id.edt_name);
			// Prefills the dialog with the current label, which may be the NA placeholder.
			edt_name.setText(txt_shortname.getText().toString().trim());
			dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String shortName = edt_name.getText().toString().trim();
					// A blank name keeps the dialog open with a toast. A short name therefore
					// cannot be cleared here once set.
					if(TextUtils.isEmpty(shortName)){
						MessageUtil.showToast(instance, R.string.valid_No_name);
						return;
					}
					dialog.dismiss();
					// Only the label changes. Nothing reaches the friendship object until save.
					txt_shortname.setText(shortName);
				}
			});
			dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}break;
		case R.id.layout_noti_sound:{ //select any predefined noti sound
			final String[] ringtoneArr = AppGlobals.getRingtoneList(instance);
			AlertDialog.Builder builder = new AlertDialog.Builder(instance);
			// The current index is preselected. Picking an item closes the dialog at once, with no
			// confirm step.
			builder.setSingleChoiceItems(ringtoneArr, mNotiSoundIndex, new DialogInterface.OnClickListener() {   
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			    	dialog.dismiss();
			    	mNotiSoundIndex = which;
			    	txt_noti_sound.setText( ringtoneArr[mNotiSoundIndex] );
			    	// Plays the chosen sound as a preview. onPause stops it when the screen is
			    	// left.
			    	AppGlobals.playNotificationRingtone(instance, mNotiSoundIndex);
			    }
			}).show();
		}
			break;
		case R.id.chk_star:
			// Star and hidden-me are kept exclusive. Checking star clears hidden-me. For example,
			// with star on, ticking hidden-me hits the next case, shows msg_error_hidden and
			// unticks it.
			if(chk_star.isChecked()){
				chk_hidden_me.setChecked(false);
			}
			break;
		case R.id.chk_hidden_me:
			if( chk_star.isChecked() && chk_hidden_me.isChecked() ){
				MessageUtil.showToast(instance, R.string.msg_error_hidden, true);
				chk_hidden_me.setChecked(false);
			}
			break;
		case R.id.btn_save:
			save();
			break;
		case R.id.btn_delete:{
			final MyDialog deleteDialog = new MyDialog(instance);
			deleteDialog.setContentView(R.layout.dialog_delete);
			deleteDialog.show();
			TextView txt_label = (TextView)deleteDialog.findViewById(R.id.txt_label);
			txt_label.setText(R.string.label_delete_user_from_friend);
			deleteDialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					deleteDialog.dismiss();
					delete();
				}
			});
			deleteDialog.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					deleteDialog.dismiss();
				}
			});
		}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops any preview started from the sound chooser so it does not keep playing after
		// leaving.
		AppGlobals.stopNotificationRingtone();
	}
	
	private void save() {
		dlg_progress.show();
		// The NA placeholder shown for a missing short name is stored as no name.
		String shortName = txt_shortname.getText().toString().trim();
		if(shortName.equals(getString(R.string.NA))) shortName = "";
		// Writes to the same side that onCreate read from, so edits land on the friend's own
		// fields.
		if(isFromUser){
			mFriendshipObj.put("fromUserShortName", shortName);
			mFriendshipObj.put("fromUserNotificationSound", mNotiSoundIndex);
			mFriendshipObj.put("fromUserVibrate", chk_vibrate.isChecked());
			mFriendshipObj.put("fromUserStar", chk_star.isChecked());
			mFriendshipObj.put("fromUserHiddenMe", chk_hidden_me.isChecked());
		} else {
			mFriendshipObj.put("toUserShortName", shortName);
			mFriendshipObj.put("toUserNotificationSound", mNotiSoundIndex);
			mFriendshipObj.put("toUserVibrate", chk_vibrate.isChecked());
			mFriendshipObj.put("toUserStar", chk_star.isChecked());
			mFriendshipObj.put("toUserHiddenMe", chk_hidden_me.isChecked());
		}
		// The progress dialog stays up until the callback runs. Then it is hidden on both success
		// and failure.
		mFriendshipObj.saveInBackground( new SaveCallback() {
			
			@Override
			public void done(ParseException e) {
				dlg_progress.hide();
				if(e == null){
					MessageUtil.showToast(instance, R.string.Saved);
					// RESULT_OK tells the caller the friendship changed and should be reloaded.
					setResult(RESULT_OK);
					myBack();
				} else {
					// On failure the activity stays open with the edited values, so the user can
					// retry.
					MessageUtil.showToast(instance, ParseErrorHandler.handle(e), true);
				}
			}
		});
	}
	
	private void delete() {
		dlg_progress.show();
		// Deletes the entire friendship object, both sides' settings together, not just this
		// side's fields.
		mFriendshipObj.deleteInBackground( new DeleteCallback() {
			
			@Override
			public void done(ParseException e) {
				dlg_progress.hide();
				if(e == null){
					MessageUtil.showToast(instance, R.string.Deleted);
					setResult(RESULT_OK);
					myBack();
				} else {
					MessageUtil.showToast(instance, ParseErrorHandler.handle(e), true);
				}
			}
		});
	}
}
