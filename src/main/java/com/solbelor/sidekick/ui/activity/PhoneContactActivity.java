/*
 * Lets the user pick one of the device's phone or email contacts, then either send friend requests
 * to the app users who match it or invite the contact by email or SMS. On creation the contacts
 * are loaded after a short delay and copied into the filtered list the adapter draws. Then the
 * current user's friendships are fetched to build a list of users to leave out. The search box
 * filters the shown list. Tapping a row searches users by that contact's phone or email, and the
 * chosen action closes the screen with a result describing the contact.
 */
package com.solbelor.sidekick.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.solbelor.sidekick.AppConstant;
import com.solbelor.sidekick.R;
import com.solbelor.sidekick.SideKickApp;
import com.solbelor.sidekick.listener.ExceptionListener;
import com.solbelor.sidekick.listener.MyTextWatcher;
import com.solbelor.sidekick.listener.ObjectListListener;
import com.solbelor.sidekick.listener.UserListListener;
import com.solbelor.sidekick.model.ContactModel;
import com.solbelor.sidekick.model.FriendShipModel;
import com.solbelor.sidekick.model.ParseConstants;
import com.solbelor.sidekick.model.ParseErrorHandler;
import com.solbelor.sidekick.model.UserModel;
import com.solbelor.sidekick.ui.dialog.MyDialog;
import com.solbelor.sidekick.util.CommonUtil;
import com.solbelor.sidekick.util.ContactsUtil;
import com.solbelor.sidekick.util.MessageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class PhoneContactActivity extends BaseActionBarActivity implements View.OnClickListener {

    /**
     * Static handle to the live screen, set in onCreate; the callbacks, dialogs and adapter use it
     * as their Context.
     */
    public static PhoneContactActivity instance = null;

    ListAdapter adapter;

    ListView lst_users;
    View layout_nodata;

    /**
     * Every contact read from the device, phone entries first and then email entries; the filter
     * reads from it but never changes it.
     */
    ArrayList<ContactModel> mData = new ArrayList<ContactModel>();
    /**
     * The subset the adapter currently draws, and the list that row clicks index into; it equals
     * mData whenever the search text is empty.
     */
    ArrayList<ContactModel> mShowData = new ArrayList<ContactModel>();
    /**
     * Users to leave out of a contact's search results: the other side of each friendship or
     * request, plus the current user. It is filled when getServerData's callback runs and is empty
     * before that.
     */
    ArrayList<ParseUser> mFriendObjList = new ArrayList<ParseUser>();

    /**
     * Set by the last row tap and read later by the dialog buttons, sendEmailViaMandrill and the
     * result Intent, so their values always belong to the most recent tap.
     */
    String mContactName, mContactKeyword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;

        SetTitle(R.string.my_contacts, -1);
        ShowActionBarIcons(true, R.id.action_back, R.id.action_search);

        setContentView(R.layout.activity_phone_contact);

        lst_users = (ListView) findViewById(R.id.listView);
        adapter = new ListAdapter();
        lst_users.setAdapter(adapter);
        layout_nodata = findViewById(R.id.layout_nodata);

        layout_nodata.setVisibility(View.GONE);

        // Re-filters on every text change with a case-insensitive substring match on name, phone
        // or email; for example the query "ann" keeps a contact named "Joanne".
        action_edt_search.addTextChangedListener(new MyTextWatcher() {
            @Override
            public void onTextChanged() {

                // Skipped until the device contacts have loaded, so typing earlier leaves the list
                // untouched.
                if (mData.size() > 0) {
                    String search = action_edt_search.getText().toString().trim();
                    search = search.toLowerCase(Locale.getDefault());
                    mShowData.clear();

                    // An empty or all-space query restores the full list.
                    if (TextUtils.isEmpty(search)) {
                        mShowData.addAll(mData);
                    } else {
                        for (ContactModel data : mData) {
                            if ((data.name != null && data.name.toLowerCase(Locale.getDefault()).contains(search)) ||
                                (data.phone != null && data.phone.toLowerCase(Locale.getDefault()).contains(search)) ||
                                (data.email != null && data.email.toLowerCase(Locale.getDefault()).contains(search))) {
                                mShowData.add(data);
                            }
                        }
                    }

                    showListView();
                }
            }
        });

        lst_users.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A phone number is preferred over an email; the phone is passed through
                // CommonUtil.GetNumericalPhoneNumber before it becomes the search key.
                if (!TextUtils.isEmpty(mShowData.get(position).phone)) {
                    mContactName = mShowData.get(position).name;
                    mContactKeyword = mShowData.get(position).phone;
                    mContactKeyword = CommonUtil.GetNumericalPhoneNumber(mContactKeyword);
                } else if (!TextUtils.isEmpty(mShowData.get(position).email)) {
                	mContactName = mShowData.get(position).name;
                    mContactKeyword = mShowData.get(position).email;
                }

                // Stays null only when no row tapped so far had a phone or email, and in that case
                // the tap does nothing.
                if (mContactKeyword != null) {
                    dlg_progress.show();
                    UserModel.SearchUser(mContactKeyword, new UserListListener() {

                        @Override
                        public void done(List<ParseUser> objects, String error) {
                            dlg_progress.hide();
                            if (error != null) {
                                MessageUtil.showToast(instance, error, true);
                                return;
                            }

                            // Matches that are already friends, have a pending request, or are the
                            // current user are dropped using mFriendObjList; a negative isExist
                            // result is treated as not in the list.
                            final ArrayList<ParseUser> mUserObjList = new ArrayList<ParseUser>();

                            if (objects != null && objects.size() > 0) {
                                for (int i = 0; i < objects.size(); i++) {
                                    if (ParseConstants.isExist(mFriendObjList, objects.get(i)) < 0) {
                                        mUserObjList.add(objects.get(i));
                                    }
                                }
                            }

                            // No user is left to request, so the contact is offered an invitation
                            // instead.
                            if (mUserObjList.size() == 0) { // need mail or SMS
                                
                            	final MyDialog dialog = new MyDialog(instance);
                        		
                        		dialog.setContentView(R.layout.dialog_delete);
                        		
                        		dialog.show();
                        		
                        		String labelStr = String.format(getString(R.string.Send_invitation_to_format), mContactKeyword);
                        		((TextView) dialog.findViewById(R.id.txt_label)).setText(labelStr);
                        		
                        		dialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
        							
        							@Override
        							public void onClick(View v) {
        								dialog.dismiss();
        								
        								// A keyword containing '@' came from an email entry and
        								// goes through the cloud function; anything else is
        								// treated as a phone number.
        								if (mContactKeyword.contains("@")) {
                                            sendEmailViaMandrill();
                                        } else {
                                            // The screen closes right after sendSmsInBackground
                                            // returns, with no success check, whereas the email
                                            // path closes only after its callback reports success.
                                            CommonUtil.sendSmsInBackground(mContactKeyword, String.format(getString(R.string.invite_content_format_for_sms),
                                                    getString(R.string.app_name), SideKickApp.getAppPackageName()));
                                            
                                            Intent intent = new Intent();
            	                            // The caller gets "name (keyword)", e.g. "Ann
            	                            // (5551234)"; no friend-request flag is set, so
            	                            // SearchResultActivity titles its dialog as an
            	                            // invitation.
            	                            intent.putExtra(AppConstant.EK_DATA, String.format("%s (%s)", mContactName, mContactKeyword));
            	                            setResult(Activity.RESULT_OK, intent);
            	                            myBack();
                                        }
        							}
        						});
                        		
                        		dialog.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								});
                                
                            } else {
                            	
                           	 	// At least one user matched, so all of them are offered a friend
                           	 	// request in one step.
                           	 	final MyDialog dialog = new MyDialog(instance);
                           	 	
                           	 	dialog.setContentView(R.layout.dialog_delete);
                           	 	
                           	 	dialog.show();
                           	 	
                           	 	String labelStr = String.format(getString(R.string.Send_request_format), mContactName, mContactKeyword);
                           	 	((TextView) dialog.findViewById(R.id.txt_label)).setText(labelStr);
                    		
	                           	 	dialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
	        							
	        							@Override
	        							public void onClick(View v) {
	        								dialog.dismiss();
	        								
	        								dlg_progress.show();
		                                    // mUserObjList is built anew for each tap, so Yes
		                                    // sends to exactly the users found for this contact.
		                                    FriendShipModel.sendFriendRequest(mUserObjList, new ExceptionListener() {

		                                        @Override
		                                        public void done(String error) {
		                                            dlg_progress.hide();

		                                            if (error == null) {
		                                                Intent intent = new Intent();
		                                                intent.putExtra(AppConstant.EK_DATA, String.format("%s (%s)", mContactName, mContactKeyword));
		                                                // Marks this result as a request rather than an
		                                                // invitation for the caller's confirmation dialog.
		                                                intent.putExtra(AppConstant.EK_FRIEND_REQUEST, true);
		                                                setResult(Activity.RESULT_OK, intent);
		                                                myBack();
		                                            } else {
		                                                MessageUtil.showToast(instance, error, true);
		                                            }
		                                        }
		                                    });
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
            }
        });

        // Starts the load chain: device contacts first, then the friendship list.
        getDataFromDevice();
    }

    /**
     * Clears mData and shows the progress dialog, which stays up until getServerData's callback
     * hides it.
     */
    private void getDataFromDevice() {
        mData.clear();
        dlg_progress.show();
        // The contact reads run on the main thread, posted to run one second later.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                mData.addAll(ContactsUtil.getPhoneContactList(instance));
                mData.addAll(ContactsUtil.getEmailContactList(instance));

                // mShowData starts as a full copy, matching an empty search box.
                mShowData.addAll(mData);
                showListView();

                // Fetching friendships only after the contacts are shown keeps the single progress
                // dialog up across both steps.
                getServerData();
            }
        }, 1000);
    }

    /**
     * Collects the counterpart user of every friendship or request involving the current user into
     * mFriendObjList; an error is toasted, but any returned objects are still used.
     */
    private void getServerData() {
        ParseUser userObj = ParseUser.getCurrentUser();

        FriendShipModel.getFriendListIncludeAllRequest(userObj, new ObjectListListener() {

            @Override
            public void done(List<ParseObject> objects, String error) {
                dlg_progress.hide();
                if (objects != null && objects.size() > 0) {
                    for (int i = 0; i < objects.size(); i++) {
                        FriendShipModel mFriendship = new FriendShipModel();
                        mFriendship.parse(objects.get(i));
                        ParseUser mUserObj;
                        // Whichever side of the record is not the current user is the one to leave
                        // out.
                        if (UserModel.isEqual(mFriendship.fromUser, ParseUser.getCurrentUser())) {
                            mUserObj = mFriendship.toUser;
                        } else {
                            mUserObj = mFriendship.fromUser;
                        }
                        mFriendObjList.add(mUserObj);
                    }
                }
                if (error != null) {
                    MessageUtil.showToast(instance, error, true);
                }

                // Appended even on error, so the user's own account never appears as a match.
                mFriendObjList.add(ParseUser.getCurrentUser());
            }
        });
    }

    /**
     * Swaps between the list and the empty-state view; the adapter is refreshed only when there
     * are rows.
     */
    private void showListView() {
        if (mShowData.size() > 0) {
            layout_nodata.setVisibility(View.GONE);
            lst_users.setVisibility(View.VISIBLE);

            adapter.notifyDataSetChanged();
        } else {
            layout_nodata.setVisibility(View.VISIBLE);
            lst_users.setVisibility(View.GONE);
        }
    }

    /**
     * Sends an invitation email to mContactKeyword through a Parse cloud function. On success it
     * returns the same "name (keyword)" result as the SMS path. On failure it toasts the message
     * from ParseErrorHandler and the screen stays open.
     */
    private void sendEmailViaMandrill() {
        dlg_progress.show();
        final String appName = getString(R.string.app_name);

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("emailSenderName", appName + " Support Team");
        params.put("emailSenderEmail", "notifications@mail.example");
        params.put("eamilReciverName", "New User");
        params.put("emailReceiverEmail", mContactKeyword);
        params.put("emailTitle", String.format(getString(R.string.invite_title_format), appName));
        // The content format takes the app name twice and then the package name.
        params.put("emailMessage", String.format(getString(R.string.invite_content_format), appName, appName, SideKickApp.getAppPackageName()));

        ParseCloud.callFunctionInBackground("sendEmailViaMandrill", params, new FunctionCallback<String>() {
            @Override
            public void done(String result, ParseException e) {
                dlg_progress.hide();

                if (e == null) {
                    Intent intent = new Intent();
                    intent.putExtra(AppConstant.EK_DATA, String.format("%s (%s)", mContactName, mContactKeyword));
                    setResult(Activity.RESULT_OK, intent);
                    myBack();
                } else {
                    MessageUtil.showToast(instance, ParseErrorHandler.handle(e), true);
                }
            }
        });
    }

    /**
     * Draws mShowData rows; its positions are indexes into mShowData, which the click handler
     * relies on.
     */
    class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mShowData.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(instance, R.layout.cell_phone_contact, null);

                holder = new ViewHolder();
                holder.txt_name = (TextView) convertView.findViewById(R.id.txt_name);
                holder.txt_contact = (TextView) convertView.findViewById(R.id.txt_contact);
                holder.txt_type = (TextView) convertView.findViewById(R.id.txt_type);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.txt_name.setText(mShowData.get(position).name);
            // Shows the phone when present, else the email, matching the key the click handler
            // searches with.
            if (!TextUtils.isEmpty(mShowData.get(position).phone)) {
                holder.txt_contact.setText(mShowData.get(position).phone);
            } else if (!TextUtils.isEmpty(mShowData.get(position).email)) {
                holder.txt_contact.setText(mShowData.get(position).email);
            }

            holder.txt_type.setText(mShowData.get(position).type);

            return convertView;
        }

        class ViewHolder {
            TextView txt_name;
            TextView txt_contact;
            TextView txt_type;
        }
    }
}
