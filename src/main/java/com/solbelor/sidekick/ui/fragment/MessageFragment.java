package com.solbelor.sidekick.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseUser;
import com.solbelor.sidekick.AppGlobals;
import com.solbelor.sidekick.R;
import com.solbelor.sidekick.listener.MyTextWatcher;
import com.solbelor.sidekick.listener.ObjectListListener;
import com.solbelor.sidekick.model.ChatModel;
import com.solbelor.sidekick.model.FriendShipModel;
import com.solbelor.sidekick.model.UserModel;
import com.solbelor.sidekick.ui.activity.ChatActivity;
import com.solbelor.sidekick.ui.activity.MainActivity;
import com.solbelor.sidekick.ui.view.DragListView;
import com.solbelor.sidekick.ui.view.MyAvatarImageView;
import com.solbelor.sidekick.util.DateTimeUtils;
import com.solbelor.sidekick.util.MessageUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * The unread messages, one row per friend who sent them, newest first. A row opens the chat with
 * that friend. Messages from users who are not in the friend list are counted in the badge only.
 */
public class MessageFragment extends BaseFragment implements DragListView.OnRefreshLoadingMoreListener {

    View layout_nodata;
    DragListView lst_messages;
    MainActivity mActivity;
    ListAdapter adapter;
    MyTextWatcher mSearchWatcher;

    public static MessageFragment newInstance() {
        MessageFragment fragment = new MessageFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_message, container, false);

        layout_nodata = mView.findViewById(R.id.layout_nodata);
        lst_messages = (DragListView) mView.findViewById(R.id.listView);

        adapter = new ListAdapter();
        lst_messages.setAdapter(adapter);

        layout_nodata.setVisibility(View.GONE);
        layout_nodata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout_nodata.setVisibility(View.GONE);
                lst_messages.setVisibility(View.VISIBLE);
                lst_messages.refresh();
            }
        });

        lst_messages.setOnRefreshListener(this);
        lst_messages.refresh();

        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivity = MainActivity.instance;

        // The search starts empty on this screen; text left from another screen is not shown.
        mActivity.action_edt_search.setText("");
        mSearchWatcher = new MyTextWatcher() {
            @Override
            public void onTextChanged() {
                filter();
            }
        };
        mActivity.action_edt_search.addTextChangedListener(mSearchWatcher);
    }

    @Override
    public void onDestroyView() {
        mActivity.action_edt_search.removeTextChangedListener(mSearchWatcher);
        super.onDestroyView();
    }

    @Override
    public void onRefresh() {
        lst_messages.refresh();
    }

    @Override
    public void onDragRefresh() {
        getUnreadMessage();
    }

    @Override
    public void onDragLoadMore() {
        // Every unread message comes in one fetch, so there is nothing more to load.
    }

    class CustomData {
        ParseObject mFriendshipObj;
        ParseUser mFriendObj;
        ParseObject mLastChatObj;
        int mUnreadCount;
    }

    ArrayList<CustomData> mData = new ArrayList<>(); // store the original data
    ArrayList<CustomData> mShowData = new ArrayList<>(); // store real data of list

    /**
     * Friends first, then the unread messages; also updates MainActivity's badge with the count
     * of all unread messages.
     */
    public void getUnreadMessage() {
        FriendShipModel.getFriendList(ParseUser.getCurrentUser(), new ObjectListListener() {
            @Override
            public void done(final List<ParseObject> friendships, String error) {
                if (error != null) {
                    MessageUtil.showToast(mActivity, error);
                }
                ChatModel.getUnreadMessages(new ObjectListListener() {
                    @Override
                    public void done(List<ParseObject> objects, String error) {
                        // Friend id -> row, filled in the order of the messages (newest first).
                        LinkedHashMap<String, CustomData> rows = new LinkedHashMap<>();
                        if (objects != null && friendships != null) {
                            for (ParseObject chatObj : objects) {
                                ParseUser fromUserObj = chatObj.getParseUser("fromUser");
                                if (fromUserObj == null)
                                    continue;
                                CustomData data = rows.get(fromUserObj.getObjectId());
                                if (data == null) {
                                    for (ParseObject friendshipObj : friendships) {
                                        FriendShipModel model = new FriendShipModel();
                                        model.parse(friendshipObj);
                                        ParseUser friendObj = UserModel.isEqual(model.fromUser, ParseUser.getCurrentUser())
                                                ? model.toUser : model.fromUser;
                                        if (UserModel.isEqual(friendObj, fromUserObj)) {
                                            data = new CustomData();
                                            data.mFriendshipObj = friendshipObj;
                                            data.mFriendObj = friendObj;
                                            data.mLastChatObj = chatObj;
                                            rows.put(fromUserObj.getObjectId(), data);
                                            break;
                                        }
                                    }
                                }
                                if (data != null)
                                    data.mUnreadCount++;
                            }
                        }
                        mData.clear();
                        mData.addAll(rows.values());

                        if (error != null) {
                            MessageUtil.showToast(mActivity, error);
                        }
                        if (MainActivity.instance != null) {
                            MainActivity.instance.setUnreadMessageCount(objects != null ? objects.size() : 0);
                        }

                        filter();
                        lst_messages.onRefreshComplete();
                    }
                });
            }
        });
    }

    // Keeps the rows whose friend name holds the action bar's search text.
    private void filter() {
        String searchKey = mActivity.action_edt_search.getText().toString().trim().toLowerCase(Locale.getDefault());
        mShowData.clear();
        for (CustomData data : mData) {
            String fullName = UserModel.GetFullnameAndShortName(data.mFriendObj, data.mFriendshipObj);
            if (TextUtils.isEmpty(searchKey) || fullName.toLowerCase(Locale.getDefault()).contains(searchKey)) {
                mShowData.add(data);
            }
        }
        if (mShowData.size() > 0) {
            layout_nodata.setVisibility(View.GONE);
            lst_messages.setVisibility(View.VISIBLE);
        } else {
            layout_nodata.setVisibility(View.VISIBLE);
            lst_messages.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
    }

    class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mShowData.size();
        }

        @Override
        public Object getItem(int position) {
            return mShowData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.cell_message, null);
                holder = new ViewHolder();
                holder.img_avatar = (MyAvatarImageView) convertView.findViewById(R.id.img_avatar);
                holder.txt_name = (TextView) convertView.findViewById(R.id.txt_name);
                holder.txt_message = (TextView) convertView.findViewById(R.id.txt_message);
                holder.txt_time = (TextView) convertView.findViewById(R.id.txt_time);
                holder.txt_count = (TextView) convertView.findViewById(R.id.txt_count);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final CustomData data = mShowData.get(position);

            holder.img_avatar.showImage(data.mFriendObj.getParseFile("avatar"));
            UserModel.SetStarFullnameShortName(holder.txt_name, data.mFriendObj, data.mFriendshipObj, true);
            holder.txt_message.setText(data.mLastChatObj.getString("message"));
            holder.txt_time.setText(DateTimeUtils.dateToString(data.mLastChatObj.getCreatedAt(), "MMM dd, hh:mm aa"));
            holder.txt_count.setText(String.valueOf(data.mUnreadCount));

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (UserModel.GetRemainedDate() > 0) {
                        ChatActivity.mFriendshipObj = data.mFriendshipObj;
                        ChatActivity.mFriendObj = data.mFriendObj;
                        mActivity.startActivity(new Intent(mActivity, ChatActivity.class));
                    } else {
                        AppGlobals.ShowIAPDialog(mActivity);
                    }
                }
            });

            return convertView;
        }

        class ViewHolder {
            MyAvatarImageView img_avatar;
            TextView txt_name, txt_message, txt_time, txt_count;
        }
    }
}
