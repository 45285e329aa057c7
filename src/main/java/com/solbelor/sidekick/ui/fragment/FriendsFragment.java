package com.solbelor.sidekick.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.DeleteCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.solbelor.sidekick.AppConstant;
import com.solbelor.sidekick.AppGlobals;
import com.solbelor.sidekick.R;
import com.solbelor.sidekick.listener.MyTextWatcher;
import com.solbelor.sidekick.listener.ObjectListListener;
import com.solbelor.sidekick.model.FriendShipModel;
import com.solbelor.sidekick.model.NotificationModel;
import com.solbelor.sidekick.model.ParseErrorHandler;
import com.solbelor.sidekick.model.UserModel;
import com.solbelor.sidekick.push.PushNoti;
import com.solbelor.sidekick.ui.activity.ChatActivity;
import com.solbelor.sidekick.ui.activity.EditContactsActivity;
import com.solbelor.sidekick.ui.activity.FindPhoneActivity;
import com.solbelor.sidekick.ui.activity.MainActivity;
import com.solbelor.sidekick.ui.activity.PhoneContactActivity;
import com.solbelor.sidekick.ui.activity.SearchResultActivity;
import com.solbelor.sidekick.ui.dialog.MyDialog;
import com.solbelor.sidekick.ui.view.DragListView;
import com.solbelor.sidekick.ui.view.MyAvatarImageView;
import com.solbelor.sidekick.util.CommonUtil;
import com.solbelor.sidekick.util.DateTimeUtils;
import com.solbelor.sidekick.util.MessageUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class FriendsFragment extends BaseFragment implements DragListView.OnRefreshLoadingMoreListener {

    View layout_nodata;
    DragListView lst_users;
    MainActivity mActivity;
    ListAdapter adapter;

    View layout_receive_request;
    View layout_friend;
    View layout_request;
    View layout_sent_request;

    MyAvatarImageView img_friend_avatar, img_receive_avatar;
    TextView txt_receive_name, txt_receive_phone, txt_receive_email;
    TextView txt_friend_name, txt_friend_dist, txt_friend_updated_at;
    EditText edt_phone_email;
    TextView txt_sent, txt_phone_email;

    public static FriendsFragment newInstance() {
        FriendsFragment fragment = new FriendsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_friends, container, false);

        layout_nodata = mView.findViewById(R.id.layout_nodata);
        lst_users = (DragListView) mView.findViewById(R.id.listView);

        layout_receive_request = mView.findViewById(R.id.layout_receive_request);
        img_receive_avatar = (MyAvatarImageView) mView.findViewById(R.id.img_receive_avatar);
        txt_receive_name = (TextView) mView.findViewById(R.id.txt_receive_name);
        txt_receive_phone = (TextView) mView.findViewById(R.id.txt_receive_phone);
        txt_receive_email = (TextView) mView.findViewById(R.id.txt_receive_email);

        layout_friend = mView.findViewById(R.id.layout_friend);
        img_friend_avatar = (MyAvatarImageView) mView.findViewById(R.id.img_friend_avatar);
        txt_friend_name = (TextView) mView.findViewById(R.id.txt_friend_name);
        txt_friend_dist = (TextView) mView.findViewById(R.id.txt_friend_dist);
        txt_friend_updated_at = (TextView) mView.findViewById(R.id.txt_friend_updated_at);

        layout_request = mView.findViewById(R.id.layout_request);
        edt_phone_email = (EditText) mView.findViewById(R.id.edt_phone_email);

        layout_sent_request = mView.findViewById(R.id.layout_sent_request);
        txt_sent = (TextView) mView.findViewById(R.id.txt_sent);
        txt_phone_email = (TextView) mView.findViewById(R.id.txt_phone_email);

        hideReceiveView();
        hideFriendView();
        hideRequestView();
        hideSentRequestView();

        mView.findViewById(R.id.img_add).setOnClickListener(this);

        mView.findViewById(R.id.img_close_receive).setOnClickListener(this);
        mView.findViewById(R.id.btn_accept).setOnClickListener(this);
        mView.findViewById(R.id.btn_decline).setOnClickListener(this);

        mView.findViewById(R.id.img_close_friend).setOnClickListener(this);
        mView.findViewById(R.id.btn_edit).setOnClickListener(this);
        mView.findViewById(R.id.btn_drive).setOnClickListener(this);
        mView.findViewById(R.id.btn_delete).setOnClickListener(this);
        mView.findViewById(R.id.img_location).setOnClickListener(this);
        mView.findViewById(R.id.img_message).setOnClickListener(this);

        mView.findViewById(R.id.img_close_request).setOnClickListener(this);
        mView.findViewById(R.id.btn_search).setOnClickListener(this);
        mView.findViewById(R.id.btn_import).setOnClickListener(this);

        mView.findViewById(R.id.btn_close_sent_request).setOnClickListener(this);

        adapter = new ListAdapter();
        lst_users.setAdapter(adapter);

        layout_nodata.setVisibility(View.GONE);
        layout_nodata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout_nodata.setVisibility(View.GONE);
                lst_users.setVisibility(View.VISIBLE);
                lst_users.refresh();
            }
        });

        lst_users.setOnRefreshListener(this);
        lst_users.refresh();

        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivity = MainActivity.instance;

        // Add text changed event
        mActivity.action_edt_search.addTextChangedListener(new MyTextWatcher() {
            @Override
            public void onTextChanged() {
                if (mData.size() > 0) {
                    String searchKey = mActivity.action_edt_search.getText().toString().trim();
                    searchKey = searchKey.toLowerCase(Locale.getDefault());
                    mShowData.clear();
                    if (TextUtils.isEmpty(searchKey)) {
                        mShowData.addAll(mData);
                    } else {
                        for (CustomData data : mData) {
                            String fullName = UserModel.GetFullnameAndShortName(data.mFriendObj, data.mFriendshipObj);
                            // if search value matched with the item
                            if (fullName.toLowerCase(Locale.getDefault()).contains(searchKey)) {
                                mShowData.add(data);
                            }
                        }
                    }
                    showListView(); // notify change to adapter
                }
            }
        });
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onDragRefresh() {
        getServerData();
    }

    @Override
    public void onDragLoadMore() {
    }


    class CustomData {
        ParseObject mFriendshipObj;
        ParseUser mFriendObj;
        double distance;
    }

    ArrayList<CustomData> mData = new ArrayList<>(); // store the original data
    ArrayList<CustomData> mShowData = new ArrayList<>(); // store real data of list
    int mSelectedIndex = -1;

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
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.cell_friend, null);
                holder = new ViewHolder();
                holder.layout_container = convertView.findViewById(R.id.layout_container);
                holder.img_avatar = (MyAvatarImageView) convertView.findViewById(R.id.img_avatar);
                holder.txt_name = (TextView) convertView.findViewById(R.id.txt_name);
                holder.txt_request_time = (TextView) convertView.findViewById(R.id.txt_request_time);
                holder.txt_dist = (TextView) convertView.findViewById(R.id.txt_dist);
                holder.chk_hidden = (CheckBox) convertView.findViewById(R.id.chk_hidden);
                holder.txt_new = (TextView) convertView.findViewById(R.id.txt_new);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Get object
            final ParseObject friendshipObj = mShowData.get(position).mFriendshipObj;
            final ParseUser friendObj = mShowData.get(position).mFriendObj;

            // Show/Hide
            if (friendshipObj.getBoolean("isAccepted")) {
                holder.txt_request_time.setVisibility(View.GONE);
                holder.txt_dist.setVisibility(View.VISIBLE);
                holder.chk_hidden.setVisibility(View.VISIBLE);
                holder.txt_new.setVisibility(View.GONE);
            } else {
                holder.txt_request_time.setVisibility(View.VISIBLE);
                holder.txt_dist.setVisibility(View.GONE);
                holder.chk_hidden.setVisibility(View.GONE);
                holder.txt_new.setVisibility(View.VISIBLE);
            }

            // Click
            holder.layout_container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSelectedIndex = position;
                    if (friendshipObj.getBoolean("isAccepted")) {
                        showFriendView();
                    } else {
                        showReceiveView();
                    }
                }
            });

            // Set data
            holder.img_avatar.showImage(friendObj.getParseFile("avatar"));

            // Full name
            UserModel.SetStarFullnameShortName(holder.txt_name, friendObj, friendshipObj, true);

            // Update time
            holder.txt_request_time.setText(DateTimeUtils.dateToString(friendshipObj.getUpdatedAt(), "MMM dd, hh:mm aa"));

            // Distance
            UserModel.SetLocationiconDistance(holder.txt_dist, friendObj);

            // Checkbox
            holder.chk_hidden.setChecked(UserModel.GetHiddenStatus(friendObj, friendshipObj));
            final ViewHolder checkHolder = holder;
            holder.chk_hidden.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A starred user cannot be made hidden
                    boolean isStarUser = UserModel.GetStarStatus(friendObj, friendshipObj);
                    if (isStarUser && checkHolder.chk_hidden.isChecked()) {
                        MessageUtil.showToast(mActivity, R.string.msg_error_hidden, true);
                        checkHolder.chk_hidden.setChecked(false);
                        adapter.notifyDataSetChanged();
                    } else {
                        mActivity.dlg_progress.show();
                        UserModel.SetHiddenStatus(friendObj, friendshipObj, checkHolder.chk_hidden.isChecked());
                        friendshipObj.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                mActivity.dlg_progress.hide();
                                if (e == null) {
                                    MessageUtil.showToast(mActivity, R.string.Saved);
                                } else {
                                    MessageUtil.showToast(mActivity, ParseErrorHandler.handle(e), true);
                                }
                            }
                        });
                    }
                }
            });

            return convertView;
        }

        class ViewHolder {
            MyAvatarImageView img_avatar;
            TextView txt_name, txt_request_time, txt_dist, txt_new;
            CheckBox chk_hidden;
            View layout_container;
        }

    }

    private void getServerData() {
        FriendShipModel.getFriendListIncludeReceiveRequest(ParseUser.getCurrentUser(), new ObjectListListener() {
            @Override
            public void done(List<ParseObject> objects, String strMsg) {
                mData.clear();
                mShowData.clear();
                if (objects != null && objects.size() > 0) {
                    for (ParseObject friendshipObj : objects) {
                        CustomData data = new CustomData();
                        data.mFriendshipObj = friendshipObj;
                        mData.add(data);
                    }

                    // Friend user and distance
                    for (CustomData data : mData) {
                        FriendShipModel model = new FriendShipModel();
                        model.parse(data.mFriendshipObj);
                        ParseUser friendObj;
                        if (UserModel.isEqual(model.fromUser, ParseUser.getCurrentUser())) {
                            friendObj = model.toUser;
                        } else {
                            friendObj = model.fromUser;
                        }
                        data.mFriendObj = friendObj;
                        data.distance = UserModel.GetDistanceInMeter(friendObj);
                    }

                    // Sort
                    Collections.sort(mData, myComparator);
                }

                mShowData.addAll(mData);

                if (strMsg != null) {
                    MessageUtil.showToast(mActivity, strMsg, true);
                }

                showListView();

                lst_users.onRefreshComplete();
            }
        });
    }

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

    boolean isShownReceiveView = false;
    private void showReceiveView() {
        hideFriendView();
        hideRequestView();
        hideSentRequestView();

        isShownReceiveView = true;
        layout_receive_request.setVisibility(View.VISIBLE);

        // Set data
        ParseObject friendshipObj = mShowData.get(mSelectedIndex).mFriendshipObj;
        ParseUser friendObj = mShowData.get(mSelectedIndex).mFriendObj;

        img_receive_avatar.showImage(friendObj.getParseFile("avatar"));
        // Full name
        UserModel.SetStarFullnameShortName(txt_receive_name, friendObj, friendshipObj, false);

        txt_receive_phone.setText(String.format(getString(R.string.label_phone_format), friendObj.getString("phoneNum")));
        txt_receive_email.setText(String.format(getString(R.string.label_email_format), friendObj.getEmail()));
    }

    private void hideReceiveView() {
        isShownReceiveView = false;
        layout_receive_request.setVisibility(View.GONE);
    }

    boolean isShownFriendView = false;
    private void showFriendView() {
        hideReceiveView();
        hideRequestView();
        hideSentRequestView();

        isShownFriendView = true;
        layout_friend.setVisibility(View.VISIBLE);

        // Set data
        ParseObject friendshipObj = mShowData.get(mSelectedIndex).mFriendshipObj;
        ParseUser friendObj = mShowData.get(mSelectedIndex).mFriendObj;

        img_friend_avatar.showImage(friendObj.getParseFile("avatar"));
        // Full name
        UserModel.SetStarFullnameShortName(txt_friend_name, friendObj, friendshipObj, false);

        // Distance
        UserModel.SetLocationiconDistance(txt_friend_dist, friendObj);

        txt_friend_updated_at.setText(UserModel.GetLastUpdateAt(friendObj));
    }

    private void hideFriendView() {
        isShownFriendView = false;
        layout_friend.setVisibility(View.GONE);
    }


    boolean isShownRequestView = false;
    private void showRequestView() {
        hideReceiveView();
        hideFriendView();
        hideSentRequestView();

        isShownRequestView = true;
        layout_request.setVisibility(View.VISIBLE);

        // Reset
        edt_phone_email.setText("");
    }

    private void hideRequestView() {
        isShownRequestView = false;
        layout_request.setVisibility(View.GONE);
    }


    boolean isShownSentRequestView = false;
    private void showSentRequestView(String toUsers, boolean isFriendRequest) {
        hideReceiveView();
        hideFriendView();
        hideRequestView();

        isShownSentRequestView = true;
        layout_sent_request.setVisibility(View.VISIBLE);

        // Set data
        txt_sent.setText(isFriendRequest ? R.string.request_sent : R.string.invitation_sent);
        txt_phone_email.setText(toUsers);
    }

    private void hideSentRequestView() {
        isShownSentRequestView = false;
        layout_sent_request.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.img_add:
                showRequestView();
                break;
            // layout_receive_request
            case R.id.btn_accept:
                acceptFriendRequest();
                break;
            case R.id.btn_decline:
                declineFriendRequest();
                break;
            case R.id.img_close_receive:
                hideReceiveView();
                break;

            // layout_friend
            case R.id.btn_edit:
                EditContactsActivity.mFriendshipObj = mShowData.get(mSelectedIndex).mFriendshipObj;
                EditContactsActivity.mFriendObj = mShowData.get(mSelectedIndex).mFriendObj;
                startActivityForResult(new Intent(mActivity, EditContactsActivity.class), AppConstant.REQ_EDIT_CONTACT);
                mActivity.overridePendingTransition(R.anim.in_left, R.anim.out_left);
                hideFriendView();
                break;
            case R.id.btn_drive:
                ParseGeoPoint targetPoint = mShowData.get(mSelectedIndex).mFriendObj.getParseGeoPoint("lonLat");
                AppGlobals.OpenDriveApp(mActivity, targetPoint);
                hideFriendView();
                break;
            case R.id.btn_delete:
                deleteFriend();
                break;
            case R.id.img_location:
                FindPhoneActivity.mFriendshipObj = mShowData.get(mSelectedIndex).mFriendshipObj;
                FindPhoneActivity.mFriendObj = mShowData.get(mSelectedIndex).mFriendObj;
                FindPhoneActivity.mPlaceObj = null;
                mActivity.startActivity(new Intent(mActivity, FindPhoneActivity.class));
                hideFriendView();
                break;
            case R.id.img_message:
                if (UserModel.GetRemainedDate() > 0) {
                    ChatActivity.mFriendshipObj = mShowData.get(mSelectedIndex).mFriendshipObj;
                    ChatActivity.mFriendObj = mShowData.get(mSelectedIndex).mFriendObj;
                    mActivity.startActivity(new Intent(mActivity, ChatActivity.class));
                    hideFriendView();
                } else {
                    AppGlobals.ShowIAPDialog(mActivity);
                }
                break;
            case R.id.img_close_friend:
                hideFriendView();
                break;

            // layout_request
            case R.id.btn_search:
                searchFriend();
                break;
            case R.id.btn_import:
                startActivityForResult(new Intent(mActivity, PhoneContactActivity.class), AppConstant.REQ_IMPORT_PHONE_CONTACT);
                mActivity.overridePendingTransition(R.anim.in_left, R.anim.out_left);
                break;
            case R.id.img_close_request:
                hideRequestView();
                break;
            case R.id.btn_close_sent_request:
                hideSentRequestView();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode != Activity.RESULT_OK) return;
        if (requestCode == AppConstant.REQ_EDIT_CONTACT) {
            lst_users.refresh();
        } else if (requestCode == AppConstant.REQ_IMPORT_PHONE_CONTACT || requestCode == AppConstant.REQ_SEARCH_USER) {
            String toUser = intent.getStringExtra(AppConstant.EK_DATA);
            boolean isFriendRequest = intent.getBooleanExtra(AppConstant.EK_FRIEND_REQUEST, false);
            showSentRequestView(toUser, isFriendRequest);
        }
    }

    // Pending requests first, then accepted friends by distance
    private Comparator<CustomData> myComparator = new Comparator<CustomData>() {
        @Override
        public int compare(CustomData lhs, CustomData rhs) {
            boolean lhsAccepted = lhs.mFriendshipObj.getBoolean("isAccepted");
            boolean rhsAccepted = rhs.mFriendshipObj.getBoolean("isAccepted");
            if (lhsAccepted != rhsAccepted) {
                return lhsAccepted ? 1 : -1;
            }
            if (!lhsAccepted) {
                return 0;
            }
            return Double.compare(lhs.distance, rhs.distance);
        }
    };

    private void acceptFriendRequest() {
        mActivity.dlg_progress.show();
        final ParseObject friendshipObj = mShowData.get(mSelectedIndex).mFriendshipObj;
        friendshipObj.put("isAccepted", true);
        friendshipObj.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                mActivity.dlg_progress.hide();
                if (e == null) {
                    String pushMsg = String.format(getString(R.string.noti_accepted_friend_request), UserModel.GetName(ParseUser.getCurrentUser()));
                    PushNoti.sendPush(NotificationModel.TYPE_FRIEND_ACCEPTED_REQUEST, pushMsg, mShowData.get(mSelectedIndex).mFriendObj, friendshipObj, null);
                    Collections.sort(mData, myComparator);
                    Collections.sort(mShowData, myComparator);
                    hideReceiveView();
                    showListView();
                    MessageUtil.showToast(mActivity, R.string.Accepted);
                } else {
                    MessageUtil.showToast(mActivity, ParseErrorHandler.handle(e), true);
                }
            }
        });
    }

    private void declineFriendRequest() {
        final MyDialog dialog = new MyDialog(mActivity);
        dialog.setContentView(R.layout.dialog_delete);
        dialog.show();

        ((TextView) dialog.findViewById(R.id.txt_label)).setText(R.string.label_decline_request);

        dialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                mActivity.dlg_progress.show();
                final ParseObject friendshipObj = mShowData.get(mSelectedIndex).mFriendshipObj;
                friendshipObj.deleteInBackground(new DeleteCallback() {
                    @Override
                    public void done(ParseException e) {
                        mActivity.dlg_progress.hide();
                        if (e == null) {
                            MessageUtil.showToast(mActivity, R.string.Declined);
                            hideReceiveView();
                            mShowData.remove(mSelectedIndex);

                            ArrayList<CustomData> newList = new ArrayList<CustomData>();
                            for (CustomData data : mData) {
                                if (!data.mFriendshipObj.getObjectId().equals(friendshipObj.getObjectId())) {
                                    newList.add(data);
                                }
                            }
                            mData.clear();
                            mData.addAll(newList);

                            showListView();
                        } else {
                            MessageUtil.showToast(mActivity, ParseErrorHandler.handle(e), true);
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

    private void deleteFriend() {
        final MyDialog dialog = new MyDialog(mActivity);
        dialog.setContentView(R.layout.dialog_delete);
        dialog.show();

        ((TextView) dialog.findViewById(R.id.txt_label)).setText(R.string.label_delete_user_from_friend);

        dialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                mActivity.dlg_progress.show();
                final ParseObject friendshipObj = mShowData.get(mSelectedIndex).mFriendshipObj;
                friendshipObj.deleteInBackground(new DeleteCallback() {
                    @Override
                    public void done(ParseException e) {
                        mActivity.dlg_progress.hide();
                        if (e == null) {
                            MessageUtil.showToast(mActivity, R.string.Deleted);
                            hideFriendView();
                            mShowData.remove(mSelectedIndex);

                            ArrayList<CustomData> newList = new ArrayList<CustomData>();
                            for (CustomData data : mData) {
                                if (!data.mFriendshipObj.getObjectId().equals(friendshipObj.getObjectId())) {
                                    newList.add(data);
                                }
                            }
                            mData.clear();
                            mData.addAll(newList);

                            showListView();
                        } else {
                            MessageUtil.showToast(mActivity, ParseErrorHandler.handle(e), true);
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

    private void searchFriend() {
        String phoneEmail = edt_phone_email.getText().toString().trim();

        if (TextUtils.isEmpty(phoneEmail)) {
            MessageUtil.showToast(mActivity, R.string.valid_No_phone_email);
        } else {
            SearchResultActivity.mKeywordStr = CommonUtil.GetNumericalPhoneNumber(phoneEmail);
            startActivityForResult(new Intent(mActivity, SearchResultActivity.class), AppConstant.REQ_SEARCH_USER);
            mActivity.overridePendingTransition(R.anim.in_left, R.anim.out_left);
        }
    }

}
