/*
 * Shows the app's settings screen and writes each change back through AppPreference. onCreateView
 * inflates the layout, keeps its widgets and sends taps on rows and checkboxes to onClick.
 * onActivityCreated, which the framework runs after it, reads every stored preference into those
 * widgets. List settings are stored as an index into a fixed array or the ringtone list; a
 * single-choice dialog writes the chosen index and refreshes the label. Checkboxes store their new
 * state directly, and the remaining rows open the account screen, the purchase screen or a rate
 * dialog.
 */
package com.solbelor.sidekick.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solbelor.sidekick.AppConstant;
import com.solbelor.sidekick.AppGlobals;
import com.solbelor.sidekick.AppPreference;
import com.solbelor.sidekick.R;
import com.solbelor.sidekick.model.FriendShipModel;
import com.solbelor.sidekick.model.UserModel;
import com.solbelor.sidekick.ui.activity.IAPActivity;
import com.solbelor.sidekick.ui.activity.MainActivity;
import com.solbelor.sidekick.ui.activity.MyAccountActivity;
import com.solbelor.sidekick.ui.dialog.MyDialog;
import com.solbelor.sidekick.util.CommonUtil;
import com.solbelor.sidekick.util.LocationUtil;

import java.util.ArrayList;
import java.util.Locale;

public class SettingsFragment extends BaseFragment implements View.OnClickListener{
	/**
	 * Labels showing the current choice of each list setting, assigned in onCreateView.
	 */
	TextView txt_location_sync, txt_map_sync, txt_noti_sound, txt_battery;
	/**
	 * A checkbox's click listener runs after the box has toggled, so isChecked() in onClick
	 * already gives the new value to store.
	 */
	CheckBox chk_visible_placemarker, chk_use_metric, chk_vibrate, chk_enable_notification;
	
	/**
	 * Host activity, used as the Context for dialogs, ringtones and intents; null until
	 * onActivityCreated sets it.
	 */
	MainActivity mActivity;
	
	/**
	 * Takes no arguments because every displayed value is read from preferences.
	 */
	public static SettingsFragment newInstance() {
		SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_settings, container, false);
		txt_location_sync = (TextView) mView.findViewById(R.id.txt_location_sync);
		txt_map_sync = (TextView) mView.findViewById(R.id.txt_map_sync);
		chk_visible_placemarker = (CheckBox) mView.findViewById(R.id.chk_visible_placemarker);
		chk_enable_notification = (CheckBox) mView.findViewById(R.id.chk_enable_notification);
		chk_use_metric = (CheckBox) mView.findViewById(R.id.chk_use_metric);
		txt_noti_sound = (TextView) mView.findViewById(R.id.txt_noti_sound);
		chk_vibrate = (CheckBox) mView.findViewById(R.id.chk_vibrate);
		txt_battery = (TextView) mView.findViewById(R.id.txt_battery);
		
		//Set onClick Listeners
		mView.findViewById(R.id.layout_location_sync).setOnClickListener(this);
		// The row layouts, not their labels, receive the taps for list settings, so onClick
		// switches on the row ids.
		mView.findViewById(R.id.layout_map_sync).setOnClickListener(this);
		chk_visible_placemarker.setOnClickListener(this);
		chk_enable_notification.setOnClickListener(this);
		chk_use_metric.setOnClickListener(this);
		mView.findViewById(R.id.layout_noti_sound).setOnClickListener(this);
		chk_vibrate.setOnClickListener(this);
		mView.findViewById(R.id.layout_battery).setOnClickListener(this);
		mView.findViewById(R.id.layout_my_account).setOnClickListener(this);
		mView.findViewById(R.id.layout_iap).setOnClickListener(this);
		mView.findViewById(R.id.layout_rate).setOnClickListener(this);
		return mView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Taken from the activity's static instance rather than from getActivity().
		mActivity = MainActivity.instance;
		
		//current Location Sync
		int currIndex = AppPreference.getInt("LOCATION_SYNC_FREQUENCY", UserModel.DEFAULT_LOCATION_SYNC_FREQUENCY);
		// The stored value is an index, so it must fall inside the label array, or this lookup
		// throws.
		txt_location_sync.setText(AppConstant.LOCATION_SYNC_FREQUENCY_LABEL_ARR[currIndex]);
		
		//current Map sync
		currIndex = AppPreference.getInt("MAP_SYNC_FREQUENCY", UserModel.DEFAULT_MAP_SYNC_FREQUENCY);
		txt_map_sync.setText(AppConstant.MAP_SYNC_FREQUENCY_LABEL_ARR[currIndex]);
		
		//current show placemarker option
		chk_visible_placemarker.setChecked(AppPreference.getBool("SHOW_PLACE_MARKER", true));
		
		//current enable notification optioin
		chk_enable_notification.setChecked(AppPreference.getBool("ENABLE_NOTIFICATION", true));
		
		//current unit
		String currUnit = AppPreference.getStr("UNIT", UserModel.DEFAULT_UNIT);
		// The unit is stored as a string; only an exact "meter" checks the box, and any other
		// value shows it unchecked.
		chk_use_metric.setChecked(currUnit.equals("meter"));

		//current noti Sound
		currIndex = AppPreference.getInt("NOTIFICATION_SOUND", UserModel.DEFAULT_NOTIFICATION_SOUND);
		// Passes the stored sound index and the label view to FriendShipModel.SetRingtonName,
		// which fills the label.
		FriendShipModel.SetRingtonName(mActivity, txt_noti_sound, currIndex);
		
		//current vibrate option
		chk_vibrate.setChecked(AppPreference.getBool("ENABLE_VIBRATE", true));
		
		//Current Battery Low
		currIndex = AppPreference.getInt("BATTERY_LOW_AT", UserModel.DEFAULT_BATTERY_LOW_AT);
		// The label uses BATTERY_LOW_AT_ARR, but the dialog lists BATTERY_LOW_AT_LABEL_ARR, and
		// the same stored index reads both, so the two arrays must stay in the same order.
		txt_battery.setText(String.format(Locale.getDefault(), getString(R.string.setting_battery_format), AppConstant.BATTERY_LOW_AT_ARR[currIndex]));
	}
	
	@Override
	public void onRefresh() {
	}
	
	@Override
	public void onClick(View v) {
		// The base class handler runs for every click before this switch.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.layout_noti_sound: {
			// The stored index preselects the matching item in the dialog.
			final int currIndex = AppPreference.getInt("NOTIFICATION_SOUND", UserModel.DEFAULT_NOTIFICATION_SOUND);
			// The list is fetched again each time the dialog opens, and `which` indexes this same
			// array.
			final String[] ringtoneArr = AppGlobals.getRingtoneList(mActivity);
			new AlertDialog.Builder(mActivity).setSingleChoiceItems(ringtoneArr, currIndex, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The dialog closes on the first tap, so choosing an item also confirms it and
					// no OK button is needed.
					dialog.dismiss();
					AppPreference.setInt("NOTIFICATION_SOUND", which);
					txt_noti_sound.setText(ringtoneArr[which]);
					// Plays the chosen sound as a preview; onDetach stops it if the screen goes
					// away while it plays.
					AppGlobals.playNotificationRingtone(mActivity, which);
				}
			}).show();
			break;
		}
		case R.id.chk_vibrate:
			AppPreference.setBool("ENABLE_VIBRATE", chk_vibrate.isChecked());
			break;
		case R.id.layout_location_sync:
			// Declared without braces, so it sits in the switch's shared scope and the later cases
			// assign to it instead of declaring it again.
			int currIndex = AppPreference.getInt("LOCATION_SYNC_FREQUENCY", UserModel.DEFAULT_LOCATION_SYNC_FREQUENCY);
			new AlertDialog.Builder(mActivity).setSingleChoiceItems(AppConstant.LOCATION_SYNC_FREQUENCY_LABEL_ARR, currIndex, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					AppPreference.setInt("LOCATION_SYNC_FREQUENCY", which);
					txt_location_sync.setText(AppConstant.LOCATION_SYNC_FREQUENCY_LABEL_ARR[which]);
					
					// Once the new index is stored, the location request is rebuilt and updates
					// are restarted so the new frequency takes effect.
					LocationUtil.getInstance().createLocationRequest();
					LocationUtil.getInstance().startLocationUpdates();
				}
			}).show();
			break;
		case R.id.layout_map_sync:
			currIndex = AppPreference.getInt("MAP_SYNC_FREQUENCY", UserModel.DEFAULT_MAP_SYNC_FREQUENCY);
			new AlertDialog.Builder(mActivity).setSingleChoiceItems(AppConstant.MAP_SYNC_FREQUENCY_LABEL_ARR, currIndex, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Map sync is only stored here; nothing is restarted.
					AppPreference.setInt("MAP_SYNC_FREQUENCY", which);
					txt_map_sync.setText(AppConstant.MAP_SYNC_FREQUENCY_LABEL_ARR[which]);
				}
			}).show();
			break;
		case R.id.chk_visible_placemarker:
			AppPreference.setBool("SHOW_PLACE_MARKER", chk_visible_placemarker.isChecked());
			break;
		case R.id.chk_enable_notification:
			AppPreference.setBool("ENABLE_NOTIFICATION", chk_enable_notification.isChecked());
			break;
		case R.id.chk_use_metric:
			// Writes the same two strings that onActivityCreated compares against.
			AppPreference.setStr("UNIT", chk_use_metric.isChecked() ? "meter" : "feet");
			break;
		case R.id.layout_battery:
			currIndex = AppPreference.getInt("BATTERY_LOW_AT", UserModel.DEFAULT_BATTERY_LOW_AT);
			new AlertDialog.Builder(mActivity).setSingleChoiceItems(AppConstant.BATTERY_LOW_AT_LABEL_ARR, currIndex, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					AppPreference.setInt("BATTERY_LOW_AT", which);
					// The dialog showed a label, but the text here formats the value array at the
					// same index.
					txt_battery.setText(String.format(Locale.getDefault(), getString(R.string.setting_battery_format), AppConstant.BATTERY_LOW_AT_ARR[which]));
				}
			}).show();
			break;
		case R.id.layout_my_account:
			mActivity.startActivity(new Intent(mActivity, MyAccountActivity.class));
			break;
		case R.id.layout_iap:
			mActivity.startActivity(new Intent(mActivity, IAPActivity.class));
			break;
		case R.id.layout_rate:
			// A cancelable dialog offers two choices: the good icon opens the store listing, and
			// the bad icon starts a feedback email.
			final MyDialog rateDialog = new MyDialog(mActivity);
			rateDialog.setContentView(R.layout.dialog_rate);
			rateDialog.setCancelable(true);
			rateDialog.show();
			rateDialog.findViewById(R.id.img_good).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					rateDialog.dismiss();
					CommonUtil.launchMarket();
				}
			});
			rateDialog.findViewById(R.id.img_bad).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					rateDialog.dismiss();
					String admin = "feedback@mail.example";
					ArrayList<String> toArr = new ArrayList<String>();
					toArr.add(admin);
					// The email goes to one fixed recipient, with its subject and body taken from
					// string resources.
					CommonUtil.SendEmail(mActivity, toArr, getString(R.string.feedback_email_subject), getString(R.string.feedback_email_body), null);
				}
			});
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Stops any preview sound started from the sound dialog.
		AppGlobals.stopNotificationRingtone();
	}
}
