/*
 * Lets the current user choose which friends a place object is shared with. The first refresh() on
 * the list ends in getServerData, which turns each friendship into a CustomData row in mData: the
 * friend on the other side, their distance, and a pre-checked flag if they are already in the
 * place's "shareTo" list. mData is then sorted nearest first. mShowData is the part of mData that
 * matches the search box, and the adapter draws only that list. Both lists hold the same row
 * objects, so ticks survive filtering, and share() writes the current user plus every ticked
 * friend back to "shareTo".
 */
package com.solbelor.sidekick.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.solbelor.sidekick.R;
import com.solbelor.sidekick.listener.MyTextWatcher;
import com.solbelor.sidekick.listener.ObjectListListener;
import com.solbelor.sidekick.model.FriendShipModel;
import com.solbelor.sidekick.model.ParseConstants;
import com.solbelor.sidekick.model.ParseErrorHandler;
import com.solbelor.sidekick.model.UserModel;
import com.solbelor.sidekick.ui.view.DragListView;
import com.solbelor.sidekick.ui.view.MyAvatarImageView;
import com.solbelor.sidekick.util.MessageUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ShareMapMarkerActivity extends BaseActionBarActivity implements View.OnClickListener, DragListView.OnRefreshLoadingMoreListener {
    /**
     * One list row: the friendship record, the friend resolved from it, the distance used for
     * sorting, and the tick state that share() reads. The same instance sits in both mData and
     * mShowData, so a change made through either list shows in the other.
     */
    class CustomData {
        public ParseObject mFriendshipObj;
        public ParseUser mFriendObj;
        double distance;
        boolean isSelected;
    }

    /**
     * Used as the Context for toasts and for inflating rows.
     */
    public static ShareMapMarkerActivity instance = null;
    /**
     * Never assigned in this class, yet getServerData reads its "shareTo" list and share()
     * overwrites it, so it must be non-null before the friend list arrives.
     */
    public static ParseObject mPlaceObj = null;

    // control variables
    ArrayList<CustomData> mData = new ArrayList<>();
    /**
     * Items of mData that match the search text, kept in mData's distance order; the adapter
     * counts and binds from this list only.
     */
    ArrayList<CustomData> mShowData = new ArrayList<>();

    // view variables
    DragListView lst_users;
    ListAdapter adapter;
    View layout_nodata;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;
        SetTitle(R.string.Share_map_marker, -1);
        ShowActionBarIcons(true, R.id.action_back, R.id.action_search);
        setContentView(R.layout.activity_share_map_marker);

        lst_users = (DragListView) findViewById(R.id.listView);
        adapter = new ListAdapter();
        lst_users.setAdapter(adapter);

        layout_nodata = findViewById(R.id.layout_nodata);
        layout_nodata.setVisibility(View.GONE);
        // Tapping the empty placeholder swaps the list back in and starts a new load.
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

        action_edt_search.addTextChangedListener(new MyTextWatcher() {
            @Override
            public void onTextChanged() {

                // Filtering is skipped while no friends are loaded, so typing then leaves the
                // placeholder as it is.
                if (mData.size() > 0) {
                    String str = action_edt_search.getText().toString().trim();
                    // The query is trimmed and lower-cased and then matched as a substring of the
                    // lower-cased name text, so typing " AN " finds any name containing "an".
                    str = str.toLowerCase(Locale.getDefault());
                    mShowData.clear();
                    if (TextUtils.isEmpty(str))
                        mShowData.addAll(mData);
                    else {
                        for (CustomData data : mData) {
                            String strName = UserModel.GetFullnameAndShortName(data.mFriendObj, data.mFriendshipObj);
                            if (strName.toLowerCase(Locale.getDefault()).contains(str))
                                mShowData.add(data);
                        }
                    }
                    showListView();
                }
            }
        });

        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_share).setOnClickListener(this);
    }

    @Override
    public void onDragRefresh() {
        // Both the first refresh() in onCreate and a pull on the list end here.
        getServerData();
    }

    @Override
    public void onDragLoadMore() {

    }

    private void getServerData() {

        FriendShipModel.getFriendList(ParseUser.getCurrentUser(), new ObjectListListener() {
            @Override
            public void done(List<ParseObject> objects, String strError) {

                // Each load rebuilds both lists from scratch. On an error with no objects they
                // stay empty, so showListView brings up the placeholder.
                mData.clear();
                mShowData.clear();
                if (objects != null && objects.size() > 0) {

                    for (ParseObject po : objects) {
                        CustomData customData = new CustomData();
                        customData.mFriendshipObj = po;
                        mData.add(customData);
                    }

                    for (CustomData data : mData) {
                        FriendShipModel fsModel = new FriendShipModel();
                        fsModel.parse(data.mFriendshipObj);
                        ParseUser userObj;
                        // A friendship stores both ends, and the friend is whichever end is not
                        // the current user.
                        if (UserModel.isEqual(fsModel.fromUser, ParseUser.getCurrentUser()))
                            userObj = fsModel.toUser;
                        else
                            userObj = fsModel.fromUser;
                        data.mFriendObj = userObj;
                        data.distance = UserModel.GetDistanceInMeter(userObj);
                        List<ParseUser> sharedUsers = mPlaceObj.getList("shareTo");
                        if (null == sharedUsers)
                            sharedUsers = new ArrayList<>();
                        // isExist gives a non-negative index when the friend is already in
                        // "shareTo", and that pre-ticks the row.
                        int nIdx = ParseConstants.isExist(sharedUsers, data.mFriendObj);
                        if (nIdx >= 0)
                            data.isSelected = true;
                        else
                            data.isSelected = false;
                    }

                    // Sorted by ascending distance, so a friend 120 m away is listed before one
                    // 4500 m away.
                    Collections.sort(mData, new Comparator<CustomData>() {
                        @Override
                        public int compare(CustomData lhs, CustomData rhs) {
                            return Double.compare(lhs.distance, rhs.distance);
                        }
                    });
                }
                // Every load resets the visible list to all friends, even if search text is still
                // in the box.
                mShowData.addAll(mData);

                if (strError != null)
                    MessageUtil.showToast(ShareMapMarkerActivity.instance, strError, true);
                showListView();
                // Ends the pull-to-refresh state on success and on error alike.
                lst_users.onRefreshComplete();
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_cancel:
                myBack();
                break;
            case R.id.btn_share:
                share();
                break;
            default:
                break;
        }
    }

    /**
     * Toggles between the list and the placeholder, and refreshes the adapter only when there is
     * something to draw.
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


    private boolean isValid() {

        boolean bSelect = false;
        // All friends count, also those the search hides.
        for (CustomData data : mData) {
            if (data.isSelected) {
                bSelect = true;
                break;
            }
        }
        if (bSelect == false)
            MessageUtil.showToast(instance, R.string.valid_No_friend_selected);
        return bSelect;
    }

    private void share() {

        // Hidden again in the save callback, whatever the outcome.
        dlg_progress.show();
        List<ParseUser> sharedUsers = new ArrayList<>();
        // The current user goes first, so they stay in "shareTo". With no friend ticked, the saved
        // list holds only them.
        sharedUsers.add(ParseUser.getCurrentUser());
        // All friends count, also those the search hides.
        for (CustomData data : mData) {
            if (data.isSelected)
                sharedUsers.add(data.mFriendObj);
        }
        mPlaceObj.put("shareTo", sharedUsers);
        mPlaceObj.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                dlg_progress.hide();
                // On success the screen closes and the toast is shown through instance. On failure
                // the screen stays so the ticks can be changed and shared again.
                if (null == e) {
                    myBack();
                    MessageUtil.showToast(instance, R.string.Shared);
                } else
                    MessageUtil.showToast(instance, ParseErrorHandler.handle(e), true);
            }
        });
    }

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

        class ViewHolder {
            MyAvatarImageView img_avatar;
            TextView txt_name;
            TextView txt_dist;
            CheckBox chk_select;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder itemHolder;
            // Builds the row views and their holder only for a new row; a recycled row reuses its
            // holder from the tag.
            if (convertView == null) {
                convertView = View.inflate(instance, R.layout.cell_share_marker, null);
                itemHolder = new ViewHolder();
                itemHolder.img_avatar = (MyAvatarImageView) convertView.findViewById(R.id.img_avatar);
                itemHolder.txt_name = (TextView) convertView.findViewById(R.id.txt_name);
                itemHolder.txt_dist = (TextView) convertView.findViewById(R.id.txt_dist);
                itemHolder.chk_select = (CheckBox) convertView.findViewById(R.id.chk_select);
                convertView.setTag(itemHolder);
            } else
                itemHolder = (ViewHolder) convertView.getTag();

            ParseObject friendshipObj = mShowData.get(position).mFriendshipObj;
            ParseUser userObj = mShowData.get(position).mFriendObj;
            boolean isSelected = mShowData.get(position).isSelected;

            itemHolder.img_avatar.showImage(userObj.getParseFile("avatar"));
            UserModel.SetStarFullnameShortName(itemHolder.txt_name, userObj, friendshipObj, true);
            UserModel.SetLocationiconDistance(itemHolder.txt_dist, userObj);

            // Set from this row's data before its listener is replaced, so a recycled checkbox
            // never keeps another row's tick.
            itemHolder.chk_select.setChecked(isSelected);

            final ViewHolder finalHolder = itemHolder;
            // A new listener on each bind captures this position, so a click writes into the
            // mShowData entry shown here, which is the same object held in mData.
            itemHolder.chk_select.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mShowData.get(position).isSelected = finalHolder.chk_select.isChecked();
                }
            });
            return convertView;
        }
    }
}
