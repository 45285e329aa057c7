/*
 * Lists the user's friends and shared places in one list, searchable from MainActivity's action
 * bar field. A refresh asks FriendShipModel for friendships, then PlaceModel for places, turns
 * both into CustomData rows in mData and sorts them. filter then copies the matching rows into
 * mShowData, which is all the adapter reads, and switches between the list and the empty view.
 * filter runs after each fetch and on each change of the search text. mActivity is set in
 * onActivityCreated and is used by filter, the error toasts and row clicks.
 */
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
import com.solbelor.sidekick.R;
import com.solbelor.sidekick.listener.MyTextWatcher;
import com.solbelor.sidekick.listener.ObjectListListener;
import com.solbelor.sidekick.model.FriendShipModel;
import com.solbelor.sidekick.model.PlaceModel;
import com.solbelor.sidekick.model.UserModel;
import com.solbelor.sidekick.ui.activity.FindPhoneActivity;
import com.solbelor.sidekick.ui.activity.MainActivity;
import com.solbelor.sidekick.ui.view.DragListView;
import com.solbelor.sidekick.ui.view.MyAvatarImageView;
import com.solbelor.sidekick.util.MessageUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The friends and the places shared with the user, friends first, each by distance. A row opens
 * FindPhoneActivity for that friend or place.
 */
public class FindPhoneFragment extends BaseFragment implements DragListView.OnRefreshLoadingMoreListener {

    /**
     * Shown instead of the list when filter finds no rows; tapping it starts a new fetch.
     */
    View layout_nodata;
    DragListView lst_targets;
    MainActivity mActivity;
    ListAdapter adapter;
    /**
     * Kept so onDestroyView can remove this same watcher from the activity's field, which outlives
     * this fragment's view.
     */
    MyTextWatcher mSearchWatcher;

    public static FindPhoneFragment newInstance() {
        FindPhoneFragment fragment = new FindPhoneFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_find_phone, container, false);

        layout_nodata = mView.findViewById(R.id.layout_nodata);
        lst_targets = (DragListView) mView.findViewById(R.id.listView);

        // The adapter exists before the first refresh, because filter notifies it.
        adapter = new ListAdapter();
        lst_targets.setAdapter(adapter);

        // Hidden until a finished fetch or a search leaves no rows.
        layout_nodata.setVisibility(View.GONE);
        layout_nodata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout_nodata.setVisibility(View.GONE);
                lst_targets.setVisibility(View.VISIBLE);
                // Retry: shows the list again and starts its refresh.
                lst_targets.refresh();
            }
        });

        // This fragment answers the list's drag-to-refresh through onDragRefresh, which fetches
        // the data.
        lst_targets.setOnRefreshListener(this);
        lst_targets.refresh();

        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Taken from MainActivity's static instance; filter, the error toasts and row clicks all
        // use it.
        mActivity = MainActivity.instance;

        // The search starts empty on this screen; text left from another screen is not shown.
        mActivity.action_edt_search.setText("");
        // Each text change reruns filter over the rows already fetched, without a new fetch.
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
        // Removed here because the search field belongs to the activity and would otherwise keep
        // calling filter after this fragment's views are gone.
        mActivity.action_edt_search.removeTextChangedListener(mSearchWatcher);
        super.onDestroyView();
    }

    @Override
    public void onRefresh() {
        // A refresh request from MainActivity goes through the list's own refresh, as a drag
        // would.
        lst_targets.refresh();
    }

    @Override
    public void onDragRefresh() {
        getServerData();
    }

    @Override
    public void onDragLoadMore() {
        // Friends and places come in one fetch each, so there is nothing more to load.
    }

    // A friend row has mFriendObj and mFriendshipObj, a place row mPlaceObj.
    class CustomData {
        ParseObject mFriendshipObj;
        ParseUser mFriendObj;
        ParseObject mPlaceObj;
        String name;
        /**
         * Meters from UserModel.GetDistanceInMeter; used for sorting and, on place rows, for the
         * distance text.
         */
        double distance;
    }

    ArrayList<CustomData> mData = new ArrayList<>(); // store the original data
    /**
     * A subset of mData in the same sorted order; adapter positions index into it.
     */
    ArrayList<CustomData> mShowData = new ArrayList<>(); // store real data of list

    private void getServerData() {
        // The place fetch starts inside the friend callback, so the two fetches run one after the
        // other and the rows are rebuilt only once both answers are in.
        FriendShipModel.getFriendList(ParseUser.getCurrentUser(), new ObjectListListener() {
            @Override
            public void done(final List<ParseObject> friendships, String error) {
                // A friend error is shown, but places are still fetched, so places can appear even
                // when friends fail.
                if (error != null) {
                    MessageUtil.showToast(mActivity, error);
                }
                PlaceModel.getPlaceList(new ObjectListListener() {
                    @Override
                    public void done(List<ParseObject> places, String error) {
                        // Cleared only here, so the old rows stay on screen until both fetches
                        // finish.
                        mData.clear();
                        if (friendships != null) {
                            for (ParseObject friendshipObj : friendships) {
                                FriendShipModel model = new FriendShipModel();
                                model.parse(friendshipObj);
                                CustomData data = new CustomData();
                                data.mFriendshipObj = friendshipObj;
                                // A friendship holds both users; the friend is whichever side is
                                // not the current user.
                                data.mFriendObj = UserModel.isEqual(model.fromUser, ParseUser.getCurrentUser())
                                        ? model.toUser : model.fromUser;
                                data.name = UserModel.GetFullnameAndShortName(data.mFriendObj, friendshipObj);
                                data.distance = UserModel.GetDistanceInMeter(data.mFriendObj);
                                mData.add(data);
                            }
                        }
                        if (places != null) {
                            for (ParseObject placeObj : places) {
                                CustomData data = new CustomData();
                                data.mPlaceObj = placeObj;
                                data.name = placeObj.getString("name");
                                // A place's distance is taken from its own lonLat point rather
                                // than from a user.
                                data.distance = UserModel.GetDistanceInMeter(placeObj.getParseGeoPoint("lonLat"));
                                mData.add(data);
                            }
                        }
                        // Sorted once per fetch; filter keeps this order.
                        Collections.sort(mData, myComparator);

                        // This error belongs to the place fetch, because the inner parameter hides
                        // the outer one.
                        if (error != null) {
                            MessageUtil.showToast(mActivity, error);
                        }

                        filter();
                        // Ends the list's refresh state after the rows are shown, whether or not
                        // either fetch failed.
                        lst_targets.onRefreshComplete();
                    }
                });
            }
        });
    }

    // Friends before places, then by distance.
    private Comparator<CustomData> myComparator = new Comparator<CustomData>() {
        @Override
        public int compare(CustomData lhs, CustomData rhs) {
            // Example: a friend 5000 m away comes before a place 10 m away, and two places at 300
            // m and 120 m sort with 120 m first.
            boolean lhsFriend = lhs.mFriendObj != null;
            boolean rhsFriend = rhs.mFriendObj != null;
            if (lhsFriend != rhsFriend) {
                return lhsFriend ? -1 : 1;
            }
            return Double.compare(lhs.distance, rhs.distance);
        }
    };

    // Keeps the rows whose name holds the action bar's search text.
    private void filter() {
        // Example: "  Ann " becomes "ann", which matches "Joanna"; text of only spaces becomes
        // empty and keeps every row.
        String searchKey = mActivity.action_edt_search.getText().toString().trim().toLowerCase(Locale.getDefault());
        mShowData.clear();
        for (CustomData data : mData) {
            if (TextUtils.isEmpty(searchKey)
                    || (data.name != null && data.name.toLowerCase(Locale.getDefault()).contains(searchKey))) {
                mShowData.add(data);
            }
        }
        // The empty view shows both when nothing was fetched and when the search matches nothing.
        if (mShowData.size() > 0) {
            layout_nodata.setVisibility(View.GONE);
            lst_targets.setVisibility(View.VISIBLE);
        } else {
            layout_nodata.setVisibility(View.VISIBLE);
            lst_targets.setVisibility(View.GONE);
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
            // Views are looked up once per inflated row and kept in its tag for reuse.
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.cell_find_phone, null);
                holder = new ViewHolder();
                holder.img_avatar = (MyAvatarImageView) convertView.findViewById(R.id.img_avatar);
                holder.txt_name = (TextView) convertView.findViewById(R.id.txt_name);
                holder.txt_dist = (TextView) convertView.findViewById(R.id.txt_dist);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final CustomData data = mShowData.get(position);

            // Place rows have no mFriendObj, so this check picks the kind of row.
            if (data.mFriendObj != null) {
                holder.img_avatar.showImage(data.mFriendObj.getParseFile("avatar"));
                UserModel.SetStarFullnameShortName(holder.txt_name, data.mFriendObj, data.mFriendshipObj, true);
                UserModel.SetLocationiconDistance(holder.txt_dist, data.mFriendObj);
            } else {
                holder.img_avatar.showImage(data.mPlaceObj.getParseFile("sharePlaceImage"));
                holder.txt_name.setText(data.name);
                // A recycled row may still carry compound drawables from an earlier friend row, so
                // they are cleared and a place row shows none.
                holder.txt_name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                holder.txt_dist.setText(UserModel.GetDistanceString(data.distance));
                holder.txt_dist.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            // A new listener on each bind, so a recycled row opens the data it now shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // FindPhoneActivity gets either a friend or a place; the other fields are null.
                    FindPhoneActivity.mFriendshipObj = data.mFriendshipObj;
                    FindPhoneActivity.mFriendObj = data.mFriendObj;
                    FindPhoneActivity.mPlaceObj = data.mPlaceObj;
                    mActivity.startActivity(new Intent(mActivity, FindPhoneActivity.class));
                }
            });

            return convertView;
        }

        class ViewHolder {
            MyAvatarImageView img_avatar;
            TextView txt_name, txt_dist;
        }
    }
}
