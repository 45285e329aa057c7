/*
 * Chat screen for one friend, held in the static fields mFriendObj and mFriendshipObj that a
 * caller sets before starting it, or that getFriendInfo fills from a sender id in the intent.
 * getServerData reloads the whole conversation through ChatModel into mChatObjList in reverse of
 * the returned order, then marks the messages read and broadcasts a count change to MainActivity.
 * send posts the trimmed text, pushes a notification to the friend and appends the saved message
 * locally without reloading. ListAdapter draws each message in either the "my" half or the
 * "friend" half of one row layout, depending on who sent it.
 */
package com.solbelor.sidekick.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.solbelor.sidekick.AppConstant;
import com.solbelor.sidekick.R;
import com.solbelor.sidekick.SideKickApp;
import com.solbelor.sidekick.listener.CountListener;
import com.solbelor.sidekick.listener.ObjectListListener;
import com.solbelor.sidekick.listener.ObjectListener;
import com.solbelor.sidekick.model.ChatModel;
import com.solbelor.sidekick.model.FriendShipModel;
import com.solbelor.sidekick.model.NotificationModel;
import com.solbelor.sidekick.model.ParseErrorHandler;
import com.solbelor.sidekick.model.UserModel;
import com.solbelor.sidekick.push.PushNoti;
import com.solbelor.sidekick.ui.view.MyAvatarImageView;
import com.solbelor.sidekick.util.DateTimeUtils;
import com.solbelor.sidekick.util.MessageUtil;

import java.util.ArrayList;
import java.util.List;

public class ChatActivity extends BaseActionBarActivity implements View.OnClickListener {

	/**
	 * Used as the Context for toasts and for inflating rows. It is set in onCreate and cleared
	 * in myBack and when the screen is destroyed.
	 */
	public static ChatActivity instance = null;
	
	/**
	 * Must be set before launch unless the intent carries a sender id; onCreate reads them for the
	 * title, and every server call and the location tap use them.
	 */
	public static ParseUser mFriendObj;
	public static ParseObject mFriendshipObj;

	/**
	 * Backing list for ListAdapter; it is cleared at the start of each reload and appended to
	 * after a successful send.
	 */
	ArrayList<ParseObject> mChatObjList = new ArrayList<ParseObject>();
	
	ListView lst_message;
	EditText edt_message;
	
	ListAdapter adapter;
	
	View layout_nodata;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The title comes from the static fields as they are on entry; a notification's sender
		// replaces it once getFriendInfo has resolved the friend and the friendship.
		String friend_name = UserModel.GetFullnameAndShortName(mFriendObj, mFriendshipObj);
		
		// Set before any server call, because the callbacks and row inflation use it as their
		// Context.
		instance = this;
		
		SetTitle(friend_name, -1);
		// The base class hides all icons, so back and refresh are shown explicitly; refresh is
		// handled in this class's onClick.
		ShowActionBarIcons(true, R.id.action_back, R.id.action_refresh);
		
		setContentView(R.layout.activity_chat);
		lst_message = (ListView) findViewById(R.id.listView);
		layout_nodata = findViewById(R.id.layout_nodata);
		edt_message = (EditText) findViewById(R.id.edt_message);
		adapter = new ListAdapter();
		lst_message.setAdapter(adapter);
		layout_nodata.setVisibility(View.GONE);
		
		// Tapping the empty-state view retries the load.
		layout_nodata.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				layout_nodata.setVisibility(View.GONE);
				lst_message.setVisibility(View.VISIBLE);
				
				getServerData(false);
			}
		});
		
		// The send button is routed to this class's onClick, whose super call first handles back,
		// close and search.
		findViewById(R.id.img_send).setOnClickListener(this);
		
		// A sender id means the friend must be looked up by id before any messages load; without
		// one the static fields are used as they are.
		String str_sender_id = getIntent().getStringExtra(AppConstant.EK_SENDER_ID);
		if (TextUtils.isEmpty(str_sender_id)) {
			getServerData(false);
		} else {
			getFriendInfo(str_sender_id);
		}
	}
	
	@Override
	public void myBack() {
		instance = null;
		super.myBack();
	}
	
	@Override
	protected void onDestroy() {
		instance = null;
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		switch (v.getId()) {
		case R.id.action_refresh: {
			getServerData(false);
		}
			break;
			
		case R.id.img_send: {
			if (isValid()) {
				send();
			}
		}
			break;
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		if (intent != null) {
			if (intent.hasExtra(AppConstant.EK_SENDER_ID)) {
				getFriendInfo(intent.getStringExtra(AppConstant.EK_SENDER_ID));
			}
		}
	}
	
	/**
	 * The list is cleared and the adapter refreshed before the request, so old messages vanish
	 * during the load; isBackground only suppresses the progress dialog.
	 */
	public void getServerData(final boolean isBackground) {
		mChatObjList.clear();
		adapter.notifyDataSetChanged();

		if (!isBackground)
			dlg_progress.show();
		ChatModel.getMessages(mFriendObj, new ObjectListListener() {
			@Override
			public void done(List<ParseObject> data, String errorMessage) {
				if (!isBackground)
					dlg_progress.hide();

				if (data != null && data.size() > 0) {
					// Adds the returned messages in reverse order, for example [c, b, a] becomes
					// [a, b, c], so that sent messages appended at the end follow the same order.
					for (int i = data.size() - 1; i >= 0; i--) {
						mChatObjList.add(data.get(i));
					}
				}
				
				// A toast is shown on any error, but messages that did arrive are still displayed.
				if (errorMessage != null)
					MessageUtil.showToast(instance, errorMessage);

				if (mChatObjList.size() > 0) {
					layout_nodata.setVisibility(View.GONE);
					lst_message.setVisibility(View.VISIBLE);

					adapter.notifyDataSetChanged();
				} else {
					layout_nodata.setVisibility(View.VISIBLE);
					lst_message.setVisibility(View.GONE);
				}
				
				// Runs after every load, whether it succeeded or failed, and the broadcast is sent
				// whatever count or error comes back.
				ChatModel.changeReadStatus(mFriendObj, new CountListener() {
					@Override
					public void done(int count, String errorMessage) {
						// Message Count is changed.
						
						MainActivity.sendBroadcast(AppConstant.MY_ACTION_MESSAGE_COUNT_CHANGED, null);
					}
				});
			}
		});
	}
	
	/**
	 * First fetches the user by id, then the friendship between that user and the current user;
	 * only when both are found are the title set and messages loaded, otherwise the screen
	 * finishes with an error toast.
	 */
	private void getFriendInfo(String senderId) {
		dlg_progress.show();
		
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.getInBackground(senderId, new GetCallback<ParseUser>() {
			@Override
			public void done(ParseUser object, ParseException e) {
				if (object != null) {
					// Replaced before the friendship check, so after a failed check this field
					// still holds the looked-up user.
					mFriendObj = object;
					
					FriendShipModel.getFriendship(mFriendObj, ParseUser.getCurrentUser(), new ObjectListener() {
						@Override
						public void done(ParseObject data, String errorMessage) {
							if (data != null) { // yes, It's my friend.
								dlg_progress.hide();
								
								mFriendshipObj = data;
								SetTitle(UserModel.GetFullnameAndShortName(mFriendObj, mFriendshipObj), -1);
								
								getServerData(false);
							} else { // no, It's not my friend (or the lookup failed).
								finish();
								if (errorMessage != null)
									MessageUtil.showToast(instance, errorMessage);
								else
									MessageUtil.showToast(instance, R.string.valid_No_friend);
							}
						}
					});
				} else {
					finish();
					// When handleLookup gives no text, the generic no-friend message is shown
					// instead.
					String error = ParseErrorHandler.handleLookup(e);
					if (error != null)
						MessageUtil.showToast(instance, error);
					else
						MessageUtil.showToast(instance, R.string.valid_No_friend);
				}
			}
		});
	}
	
	/**
	 * Whitespace-only input counts as empty because it is trimmed before the check.
	 */
	private boolean isValid() {
		boolean bValid = true;

		String message = edt_message.getText().toString().trim();
		if (TextUtils.isEmpty(message)) {
			bValid = false;

			edt_message.requestFocus();
			MessageUtil.showToast(instance, R.string.valid_No_message);
		}

		return bValid;
	}
	
	private void send() {
		dlg_progress.show();
		// Trimmed the same way as in isValid, so the sent text is exactly what passed validation.
		final String message = edt_message.getText().toString().trim();
		ChatModel.sendMessage(mFriendObj, message, new ObjectListener() {
			@Override
			public void done(ParseObject data, String errorMessage) {
				dlg_progress.hide();
				
				// Success is judged only by a null errorMessage; the push text fills the noti_chat
				// format with the current user's name and the message.
				if (errorMessage == null) { // success.
					// Send Push notification to Friend phones.
					String push_text = String.format(SideKickApp.getContext().getString(R.string.noti_chat), 
							UserModel.GetName(ParseUser.getCurrentUser()), message);
					PushNoti.sendPush(NotificationModel.TYPE_CHAT, push_text, mFriendObj, mFriendshipObj, null);
					
					// Appended at the end, after the oldest-first loaded messages, instead of
					// reloading the whole list.
					mChatObjList.add(data);
					
					layout_nodata.setVisibility(View.GONE);
					lst_message.setVisibility(View.VISIBLE);

					adapter.notifyDataSetChanged();
					
					// The input is cleared only on success, so failed text stays in the field to
					// be sent again.
					edt_message.setText("");
				} else {
					MessageUtil.showToast(instance, errorMessage);
				}
			}
		});
	}
	
	class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mChatObjList.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows read mChatObjList by position directly rather than going through getItem.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// New rows cache their views in a ViewHolder tag; recycled rows reuse it.
			if (convertView == null) {
				convertView = View.inflate(instance, R.layout.cell_chat, null);
				
				holder = new ViewHolder();
				holder.layout_my = convertView.findViewById(R.id.layout_my);
				holder.img_my_avatar = (MyAvatarImageView) convertView.findViewById(R.id.img_my_avatar);
				holder.img_my_location = (ImageView) convertView.findViewById(R.id.img_my_location);
				holder.txt_my_msg = (TextView) convertView.findViewById(R.id.txt_my_msg);
				holder.txt_my_created_at = (TextView) convertView.findViewById(R.id.txt_my_created_at);
				
				holder.layout_friend = convertView.findViewById(R.id.layout_friend);
				holder.img_friend_avatar = (MyAvatarImageView) convertView.findViewById(R.id.img_friend_avatar);
				holder.img_friend_location = (ImageView) convertView.findViewById(R.id.img_friend_location);
				holder.txt_friend_msg = (TextView) convertView.findViewById(R.id.txt_friend_msg);
				holder.txt_friend_created_at = (TextView) convertView.findViewById(R.id.txt_friend_created_at);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			ParseUser fromUserObj = mChatObjList.get(position).getParseUser("fromUser");
			boolean bFromMe = UserModel.isEqual(fromUserObj, ParseUser.getCurrentUser());
			
			
			// Both halves are hidden first because a recycled row may still show the other
			// sender's side.
			holder.layout_my.setVisibility(View.GONE);
			holder.layout_friend.setVisibility(View.GONE);
			
			View layout_user = null;
			MyAvatarImageView img_avatar = null;
			ImageView img_location = null;
			TextView txt_msg = null;
			TextView txt_created_at = null;
			if (bFromMe) { // me.
				layout_user = holder.layout_my;
				img_avatar = holder.img_my_avatar;
				img_location = holder.img_my_location;
				txt_msg = holder.txt_my_msg;
				txt_created_at = holder.txt_my_created_at;
			} else { // other person.
				layout_user = holder.layout_friend;
				img_avatar = holder.img_friend_avatar;
				img_location = holder.img_friend_location;
				txt_msg = holder.txt_friend_msg;
				txt_created_at = holder.txt_friend_created_at;
			}
			
			layout_user.setVisibility(View.VISIBLE);
			img_avatar.showImage(fromUserObj.getParseFile("avatar"));
			
			ParseGeoPoint lonlat = mChatObjList.get(position).getParseGeoPoint("lonLat");

			// INVISIBLE keeps the icon's space in the layout, and the listener is cleared so a
			// recycled row does not keep an old click.
			if (lonlat == null) {
				img_location.setVisibility(View.INVISIBLE);
				img_location.setOnClickListener(null);
			} else {
				img_location.setVisibility(View.VISIBLE);

				// Whichever side sent the message, the tap opens FindPhoneActivity for this chat's
				// friend; its static fields are set before starting it, with no place.
				img_location.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						FindPhoneActivity.mFriendshipObj = mFriendshipObj;
						FindPhoneActivity.mFriendObj = mFriendObj;
						FindPhoneActivity.mPlaceObj = null;
						startActivity(new Intent(instance, FindPhoneActivity.class));
					}
				});
			}
			
			txt_msg.setText(mChatObjList.get(position).getString("message"));
			txt_created_at.setText(DateTimeUtils.convertDateTimeToString(mChatObjList.get(position).getCreatedAt()));

			return convertView;
		}
		
		/**
		 * Holds two parallel sets of views, one for the current user's messages and one for the
		 * friend's, chosen per row in getView.
		 */
		class ViewHolder {
			
			View layout_my;
			MyAvatarImageView img_my_avatar;
			ImageView img_my_location;
			TextView txt_my_msg;
			TextView txt_my_created_at;
			
			View layout_friend;
			MyAvatarImageView img_friend_avatar;
			ImageView img_friend_location;
			TextView txt_friend_msg;
			TextView txt_friend_created_at;
		}
	}
}
