/*
 * Shows users matching the static keyword mKeywordStr, minus existing friends, pending requests
 * and the current user, and lets the user tick some of them to send friend requests. getServerData
 * chains two calls: the friendship list first, then the user search filtered against it, after
 * which isSelected is resized to the results. With no results, an empty-state message and a button
 * to PhoneContactActivity appear, and that screen's result is confirmed in a dialog here. A
 * request sent from this screen instead returns a comma-joined list of names to the caller.
 */
package com.solbelor.sidekick.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseUser;
import com.solbelor.sidekick.AppConstant;
import com.solbelor.sidekick.R;
import com.solbelor.sidekick.listener.ExceptionListener;
import com.solbelor.sidekick.listener.ObjectListListener;
import com.solbelor.sidekick.listener.UserListListener;
import com.solbelor.sidekick.model.FriendShipModel;
import com.solbelor.sidekick.model.ParseConstants;
import com.solbelor.sidekick.model.UserModel;
import com.solbelor.sidekick.ui.dialog.MyDialog;
import com.solbelor.sidekick.ui.view.MyAvatarImageView;
import com.solbelor.sidekick.util.MessageUtil;

import java.util.ArrayList;
import java.util.List;

public class SearchResultActivity extends BaseActionBarActivity implements View.OnClickListener {

    /**
     * Must be set before this screen starts; onCreate and every search read it.
     */
    public static String mKeywordStr;

    public static SearchResultActivity instance = null;

    ListAdapter adapter;
    ListView lst_users;
    Button btn_contact, btn_send_request;
    View layout_nodata;

    /**
     * Search results after exclusions; row positions index both this list and isSelected.
     */
    ArrayList<ParseUser> mUserObjList = new ArrayList<ParseUser>();

    /**
     * Per-row checkbox state, aligned by index with mUserObjList; the one-element starting array
     * is replaced after each search.
     */
    boolean[] isSelected = new boolean[1];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;

        SetTitle(R.string.Search_Result, -1);
        ShowActionBarIcons(true, R.id.action_back);

        setContentView(R.layout.activity_search_result);

        lst_users = (ListView) findViewById(R.id.listView);
        adapter = new ListAdapter();
        lst_users.setAdapter(adapter);
        layout_nodata = findViewById(R.id.layout_nodata);
        btn_send_request = (Button) findViewById(R.id.btn_send_request);
        btn_contact = (Button) findViewById(R.id.btn_contact);

        // The placeholders are filled by plain text replacement rather than String.format, and the
        // result is rendered as HTML.
        String nodataMsg = getString(R.string.not_found_search).replace("%1$s", mKeywordStr).replace("%2$s",
                getString(R.string.import_phone_contact)).replace("%3$s", "help@mail.example");
        ((TextView) findViewById(R.id.txt_nodata)).setText(Html.fromHtml(nodataMsg));

        layout_nodata.setVisibility(View.GONE);
        btn_contact.setVisibility(View.GONE);

        // Tapping the empty-state view reruns the whole search.
        layout_nodata.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                layout_nodata.setVisibility(View.GONE);
                getServerData();
            }
        });

        btn_send_request.setOnClickListener(this);
        btn_contact.setOnClickListener(this);

        getServerData();
    }

    private void getServerData() {
        // Cleared before the async calls so a retry does not add its results to the old list.
        mUserObjList.clear();
        dlg_progress.show();
        FriendShipModel.getFriendListIncludeAllRequest(ParseUser.getCurrentUser(), new ObjectListListener() {

            @Override
            public void done(List<ParseObject> objects, String error) {
                // Built anew on each call, so the exclusions reflect the friendships as they were
                // at this search.
                final ArrayList<ParseUser> mFriendObjList = new ArrayList<ParseUser>();

                if (objects != null && objects.size() > 0) {
                    for (int i = 0; i < objects.size(); i++) {
                        FriendShipModel mFriendship = new FriendShipModel();
                        mFriendship.parse(objects.get(i));
                        ParseUser mUserObj;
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

                // The current user is always left out of the results.
                mFriendObjList.add(ParseUser.getCurrentUser());

                UserModel.SearchUser(mKeywordStr, new UserListListener() {

                    @Override
                    public void done(List<ParseUser> objects, String error) {
                        // The progress dialog shown at the start is hidden only here, after both
                        // calls finish.
                        dlg_progress.hide();

                        if (objects != null && objects.size() > 0) {
                            for (int i = 0; i < objects.size(); i++) {
                                if (ParseConstants.isExist(mFriendObjList, objects.get(i)) < 0) {
                                    mUserObjList.add(objects.get(i));
                                }
                            }
                        }

                        // A new all-false array, so every search clears the previous selections.
                        isSelected = new boolean[mUserObjList.size()];

                        showListView();
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.action_back:
                myBack();
                break;

            case R.id.btn_send_request:
                // Nothing is sent unless there are results and at least one is ticked.
                if (mUserObjList.size() > 0 && isValid()) {
                    sendFriendRequest();
                }
                break;

            case R.id.btn_contact:
                // The contact screen's result is handled in onActivityResult.
                startActivityForResult(new Intent(instance, PhoneContactActivity.class), AppConstant.REQ_IMPORT_PHONE_CONTACT);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled contact screen shows nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == AppConstant.REQ_IMPORT_PHONE_CONTACT) {
                // EK_DATA holds the "name (keyword)" text. The flag is absent for email or SMS
                // invitations, so it defaults to false and the invitation title is shown.
                String toUsers = data.getStringExtra(AppConstant.EK_DATA);
                boolean isFriendRequest = data.getBooleanExtra(AppConstant.EK_FRIEND_REQUEST, false);
                
                final MyDialog dialog = new MyDialog(instance);
        		
        		dialog.setContentView(R.layout.dialog_sent_invitation);
        		
        		dialog.show();
        		
        		TextView txt_title = (TextView) dialog.findViewById(R.id.txt_title);
        		TextView txt_phone_email = (TextView) dialog.findViewById(R.id.txt_phone_email);
        		
        		txt_title.setText(isFriendRequest ? R.string.request_sent: R.string.invitation_sent);
        		txt_phone_email.setText(toUsers);
        		
        		dialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
                
            }
        }
    }

    /**
     * Also switches the bottom button: send-request when results exist, import-contacts when there
     * are none.
     */
    private void showListView() {
        if (mUserObjList.size() > 0) {
            layout_nodata.setVisibility(View.GONE);
            lst_users.setVisibility(View.VISIBLE);

            adapter.notifyDataSetChanged();

            btn_send_request.setVisibility(View.VISIBLE);
            btn_contact.setVisibility(View.GONE);
        } else {
            layout_nodata.setVisibility(View.VISIBLE);
            lst_users.setVisibility(View.GONE);

            btn_send_request.setVisibility(View.GONE);
            btn_contact.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true as soon as any checkbox is found ticked; otherwise it toasts a message and
     * returns false.
     */
    private boolean isValid() {
        boolean isOneSelected = false;

        for (int i = 0; i < isSelected.length; i++) {
            if (isSelected[i]) {
                isOneSelected = true;
                break;
            }
        }

        if (!isOneSelected) {
            MessageUtil.showToast(instance, R.string.valid_No_user_selected);
        }

        return isOneSelected;
    }

    private void sendFriendRequest() {
        dlg_progress.show();

        // Collects the ticked users in list order; isValid has already required at least one, so
        // the list is never empty when the callback reads get(0).
        final ArrayList<ParseUser> needFriendObjList = new ArrayList<ParseUser>();
        for (int i = 0; i < mUserObjList.size(); i++) {
            if (isSelected[i]) {
                needFriendObjList.add(mUserObjList.get(i));
            }
        }

        FriendShipModel.sendFriendRequest(needFriendObjList, new ExceptionListener() {

            @Override
            public void done(String error) {
                dlg_progress.hide();

                if (error == null) {
                    // Joins the names with commas, e.g. "Ann, Bob" for two selections, and returns
                    // them with the request flag to the caller.
                    String toUsers = UserModel.GetName(needFriendObjList.get(0));
                    for (int i = 1; i < needFriendObjList.size(); i++) {
                        toUsers += ", " + UserModel.GetName(needFriendObjList.get(i));
                    }

                    Intent intent = new Intent();
                    intent.putExtra(AppConstant.EK_DATA, toUsers);
                    intent.putExtra(AppConstant.EK_FRIEND_REQUEST, true);
                    setResult(Activity.RESULT_OK, intent);
                    myBack();
                } else {
                    MessageUtil.showToast(instance, error, true);
                }
            }
        });
    }

    class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mUserObjList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rebinds a row, possibly a recycled one, to this position's user.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(instance, R.layout.cell_search_result, null);

                holder = new ViewHolder();
                holder.img_avatar = (MyAvatarImageView) convertView.findViewById(R.id.img_avatar);
                holder.chk_select = (CheckBox) convertView.findViewById(R.id.chk_select);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final ViewHolder selectHolder = holder;

            final ParseUser userObj = mUserObjList.get(position);

            holder.img_avatar.showImage(userObj.getParseFile("avatar"));
            holder.chk_select.setText(UserModel.GetName(userObj));
            // setChecked runs before the click listener is set and does not trigger it, so
            // restoring the state never writes back into isSelected.
            holder.chk_select.setChecked(isSelected[position]);

            // A new listener on each bind captures the current position, so a recycled row updates
            // the right entry.
            holder.chk_select.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    isSelected[position] = selectHolder.chk_select.isChecked();
                }
            });

            return convertView;
        }

        class ViewHolder {
            MyAvatarImageView img_avatar;
            CheckBox chk_select;
        }
    }
}
