/*
 * Drives the main map screen: it loads the current user's friendships and shared places from
 * Parse, draws them as map markers, and opens a user-detail, place-detail or add/edit-place panel
 * when a marker is tapped or the map is long-pressed. Loading is a chain of callbacks:
 * getServerData fetches friends, then places, then getUnreadMessage counts unread chats, and only
 * then refreshMap redraws. Each marker's snippet carries a MarkerModel whose type and index point
 * back into mFriendData or mPlaceObjList, so those lists, the selected-index fields and the panel
 * flags are state shared by every handler. Photos for a place come from the camera or gallery
 * through onActivityResult and collect in mPlaceMarkerGalleryList until savePlace uploads them
 * with the place.
 */
package com.solbelor.sidekick.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMapLongClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerDragListener;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.solbelor.sidekick.AppConstant;
import com.solbelor.sidekick.AppGlobals;
import com.solbelor.sidekick.AppPreference;
import com.solbelor.sidekick.R;
import com.solbelor.sidekick.SideKickApp;
import com.solbelor.sidekick.listener.ExceptionListener;
import com.solbelor.sidekick.listener.ObjectListListener;
import com.solbelor.sidekick.listener.ObjectListener;
import com.solbelor.sidekick.model.ChatModel;
import com.solbelor.sidekick.model.FileModel;
import com.solbelor.sidekick.model.FriendShipModel;
import com.solbelor.sidekick.model.MarkerModel;
import com.solbelor.sidekick.model.ParseErrorHandler;
import com.solbelor.sidekick.model.PlaceModel;
import com.solbelor.sidekick.model.UserModel;
import com.solbelor.sidekick.ui.activity.ChatActivity;
import com.solbelor.sidekick.ui.activity.EditContactsActivity;
import com.solbelor.sidekick.ui.activity.FindPhoneActivity;
import com.solbelor.sidekick.ui.activity.MainActivity;
import com.solbelor.sidekick.ui.activity.ShareMapMarkerActivity;
import com.solbelor.sidekick.ui.activity.SwipeActivity;
import com.solbelor.sidekick.ui.dialog.MyDialog;
import com.solbelor.sidekick.ui.view.MarkerPopupView;
import com.solbelor.sidekick.ui.view.MyAvatarImageView;
import com.solbelor.sidekick.ui.view.RectImageView;
import com.solbelor.sidekick.util.BaseTask;
import com.solbelor.sidekick.util.CommonUtil;
import com.solbelor.sidekick.util.LocationUtil;
import com.solbelor.sidekick.util.MessageUtil;
import com.solbelor.sidekick.util.MyMath;
import com.solbelor.sidekick.util.ResourceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends BaseFragment implements OnMapReadyCallback, OnClickListener {

	/**
	 * Set in onCreateView so other screens can reach the live fragment; it holds whichever
	 * instance last created its view.
	 */
	public static HomeFragment instance = null;
	
	/**
	 * Pairs one friendship record with the other user in it (the side that is not the current
	 * user) and the number of unread messages from that user, counted in getUnreadMessage.
	 */
	class CustomData {
		public ParseUser mFriendObj;
		public ParseObject mFriendshipObj;
		int mUnreadMsgCount = 0;
	};
	
	/**
	 * Taken from MainActivity.instance in onActivityCreated, so it is null while onCreateView runs
	 * and until the activity has been created.
	 */
	MainActivity mActivity;
	
	LayoutInflater mInflater;
	/**
	 * Mirrors the current user's "isHiddenOnMap" field; read in onActivityCreated and updated only
	 * after the server save in showHideMeOnMap succeeds.
	 */
	boolean mIsHiddenOnMap = false;
	
	/**
	 * Position in this list is the index stored in friend markers (type 1) and in
	 * mSelectedFriendMarkerIndex, so it must not be reordered while a friend is selected.
	 */
	ArrayList<CustomData> mFriendData = new ArrayList<CustomData>();
	
	/**
	 * Position in this list is the index stored in place markers (type 2), in
	 * mSelectedPlaceMarkerIndex and in mPlaceMarkerList.
	 */
	ArrayList<ParseObject> mPlaceObjList = new ArrayList<ParseObject>();
	
	GoogleMap googleMap;
	GoogleApiClient mGoogleApiClient;
	/**
	 * Holds the marker last added for each place, indexed by its position in mPlaceObjList; the
	 * image loader uses it to replace a placeholder marker, and showEditMarkerView uses it to drag
	 * the selected place. It has 1000 slots.
	 */
	Marker[] mPlaceMarkerList = new Marker[1000];
	/**
	 * Photos of the place being added, edited or viewed; new photos are local ParseFiles until
	 * savePlace uploads any whose URL is still null.
	 */
	List<ParseFile> mPlaceMarkerGalleryList = new ArrayList<ParseFile>();
	
	// Place Add, Place Edit, User Detail 
	AutoCompleteTextView atc_location;
	View layout_user_detail;
	MyAvatarImageView img_avatar;
	TextView txt_user_name;
	TextView txt_user_dist;
	TextView txt_user_updated_at;

	View layout_add_place;
	TextView txt_place_dist1;
	EditText edt_place_name;
	EditText edt_place_desc;
	ImageView img_close_marker_gallery_edit;
	MyAvatarImageView image_location_grey_add;
	LinearLayout layer_gallery_edit;
	
	// Place Detail
	View layout_place_detail;
	MyAvatarImageView image_location_grey;
	TextView txt_place_name;
	TextView txt_shared;
	TextView txt_place_dist;
	TextView txt_place_desc;
	View btn_place_edit;
	ImageView img_close_marker_gallery_display;
	LinearLayout layer_gallery_display;
	
	/**
	 * -1 means no friend is selected; otherwise an index into mFriendData that the user-detail
	 * buttons read.
	 */
	int mSelectedFriendMarkerIndex = -1;
	/**
	 * -1 means no place is selected; otherwise an index into mPlaceObjList. The add view keeps it
	 * at -1, the edit view keeps the edited place's index.
	 */
	int mSelectedPlaceMarkerIndex = -1;
	/**
	 * Last bitmap decoded from a picked or cropped photo; it is recycled before being replaced, so
	 * at most one such bitmap is held here.
	 */
	Bitmap mOrgBmp = null;
	/**
	 * Image chosen as the marker's own picture; savePlace uploads it and then resets it to null.
	 */
	ParseFile mSelPlaceMarkerAvatarFile = null;
	
	/**
	 * True when a photo is requested from the gallery strip's add cell, so the new photo only
	 * joins the gallery; false when it comes from the marker image button and should also become
	 * the marker picture.
	 */
	boolean mIsGalleryEdit = false;
	
	private int mShareImageMarkerOption = 0;
	
	/**
	 * Creates the fragment with no arguments; all setup happens in onCreateView and
	 * onActivityCreated.
	 */
	public static HomeFragment newInstance() {
		HomeFragment fragment = new HomeFragment();
		
		return fragment;
	}
	
	/**
	 * Guards getServerData against overlapping loads; set when a load starts and cleared only in
	 * the place-list callback, so a load that never reaches that callback keeps later loads
	 * blocked.
	 */
	private boolean isGettingServerData = false;
	
	/**
	 * Inflates the layout, starts the asynchronous map load (onMapReady follows later), binds
	 * every panel view and routes all their clicks to onClick.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		instance = this;
		
		mInflater = inflater;
		mView = mInflater.inflate(R.layout.fragment_home, container, false);
	
		SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
	    // The map arrives later in onMapReady; until then googleMap is null and refreshMap returns
	    // without drawing.
	    mapFragment.getMapAsync(this);
		
	    atc_location = (AutoCompleteTextView) mView.findViewById(R.id.atc_location);
	    atc_location.setOnItemClickListener(mAutocompleteClickListener);

	    
	    layout_user_detail = mView.findViewById(R.id.layout_user_detail);
	    img_avatar = (MyAvatarImageView) mView.findViewById(R.id.img_avatar);
	    txt_user_name = (TextView) mView.findViewById(R.id.txt_user_name);
	    txt_user_dist = (TextView) mView.findViewById(R.id.txt_user_dist);
	    txt_user_updated_at = (TextView) mView.findViewById(R.id.txt_user_updated_at);

	    layout_add_place = mView.findViewById(R.id.layout_add_place);
	    txt_place_dist1 = (TextView) mView.findViewById(R.id.txt_place_dist1);
	    edt_place_name = (EditText) mView.findViewById(R.id.edt_place_name);
	    edt_place_desc = (EditText) mView.findViewById(R.id.edt_place_desc);
	    img_close_marker_gallery_edit = (ImageView) mView.findViewById(R.id.img_close_marker_gallery_edit);
	    image_location_grey_add = (MyAvatarImageView) mView.findViewById(R.id.image_location_grey_add);
	    layer_gallery_edit = (LinearLayout) mView.findViewById(R.id.layer_gallery_edit);
	    
	    layout_place_detail = mView.findViewById(R.id.layout_place_detail);
	    image_location_grey = (MyAvatarImageView) mView.findViewById(R.id.image_location_grey);
	    txt_place_name = (TextView) mView.findViewById(R.id.txt_place_name);
	    txt_shared = (TextView) mView.findViewById(R.id.txt_shared);
	    txt_place_dist = (TextView) mView.findViewById(R.id.txt_place_dist);
	    txt_place_desc = (TextView) mView.findViewById(R.id.txt_place_desc);
	    btn_place_edit = mView.findViewById(R.id.btn_place_edit);
	    img_close_marker_gallery_display = (ImageView) mView.findViewById(R.id.img_close_marker_gallery_display);
	    layer_gallery_display = (LinearLayout) mView.findViewById(R.id.layer_gallery_display);
	    
	    // All three panels start hidden, which also resets both selected indices to -1 and clears
	    // the panel flags.
	    hideUserDetailView();
	    hidePlaceEditView();
	    hideMarkerDetailView(true);
	    
	    mView.findViewById(R.id.img_my_location).setOnClickListener(this);
	    
	    mView.findViewById(R.id.img_close_user_detail).setOnClickListener(this);
	    mView.findViewById(R.id.img_direction_green).setOnClickListener(this);
	    mView.findViewById(R.id.img_message).setOnClickListener(this);
	    mView.findViewById(R.id.btn_user_edit).setOnClickListener(this);
	    mView.findViewById(R.id.btn_user_drive).setOnClickListener(this);

	    mView.findViewById(R.id.img_close_add_marker).setOnClickListener(this);
	    mView.findViewById(R.id.btn_save).setOnClickListener(this);
	    img_close_marker_gallery_edit.setOnClickListener(this);
	    image_location_grey_add.setOnClickListener(this);
	    
	    mView.findViewById(R.id.img_close_marker).setOnClickListener(this);
	    mView.findViewById(R.id.img_share).setOnClickListener(this);
	    mView.findViewById(R.id.img_direction_blue).setOnClickListener(this);
	    btn_place_edit.setOnClickListener(this);
	    mView.findViewById(R.id.btn_place_drive).setOnClickListener(this);
	    mView.findViewById(R.id.btn_delete).setOnClickListener(this);
	    img_close_marker_gallery_display.setOnClickListener(this);
	    image_location_grey.setOnClickListener(this);
	    
		return (mView);
	}

	
	/**
	 * Reads the hidden-on-map flag of the logged-in user to pick the location action icon, then
	 * starts wiring the place search box.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mActivity = MainActivity.instance;
		
		// Assumes a logged-in user; the transparent icon signals that the user is hidden from
		// friends.
		mIsHiddenOnMap = ParseUser.getCurrentUser().getBoolean("isHiddenOnMap");
		if (mIsHiddenOnMap == true) {
			mActivity.action_location.setImageResource(R.drawable.ic_action_location_white_trans);
		} else {
			mActivity.action_location.setImageResource(R.drawable.ic_action_location_white);
		}
		
		setupAddress();
	}
	
	/**
	 * Polls every 100 ms until LocationUtil has an instance and that instance has a
	 * GoogleApiClient, then builds the autocomplete adapter with that client. Until this succeeds
	 * adapter stays null, so the search box has no suggestions.
	 */
	private void setupAddress() {
		if (LocationUtil.getInstance() == null) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					setupAddress();
				}
			}, 100);
		} else {
			if (LocationUtil.getInstance().mGoogleApiClient == null) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						setupAddress();
					}
				}, 100);
			} else {
				// The fragment shares the client owned by LocationUtil; the place lookup in
				// mAutocompleteClickListener uses this same client.
				mGoogleApiClient = LocationUtil.getInstance().mGoogleApiClient;
			    adapter = new PlaceAutocompleteAdapter(mActivity, mGoogleApiClient, BOUNDS_GREATER_SYDNEY, null);
			    atc_location.setAdapter(adapter);
			}
		}
	}
	
	/**
	 * Pull-to-refresh does nothing here; reloading goes through the refresh action or
	 * getServerData.
	 */
	@Override
	public void onRefresh() {
	}
	
	/**
	 * Handles both the panel buttons set up in onCreateView and the action-bar buttons, which the
	 * activity is expected to forward here since their ids are matched too.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		switch (v.getId()) {
		// Toggles the place search box. Closing it clears the text; opening it hides every panel
		// and redraws so no marker stays highlighted.
		case (R.id.action_marker_add): {
			if (atc_location.getVisibility() == View.VISIBLE) {
				atc_location.setText("");
				atc_location.setVisibility(View.GONE);
				mActivity.action_marker_add.setImageResource(R.drawable.ic_action_marker_add);
			} else {
				atc_location.setVisibility(View.VISIBLE);
				mActivity.action_marker_add.setImageResource(R.drawable.ic_action_marker_close);
				// Relies on setupAddress having already created the adapter.
				adapter.notifyDataSetChanged();
				
				hideUserDetailView();
				hidePlaceEditView();
				hideMarkerDetailView(true);
				refreshMap(false);
			}
		} break;

		case (R.id.action_refresh): {
			// A manual refresh shows the progress dialog and keeps the current camera; it is
			// skipped while any place panel is open or a load is running.
			getServerData(false, false);
		} break;

		case (R.id.action_location): {
			showHideMeFromFriend();
		} break;
		
		case (R.id.btn_save): {
			// Saving only proceeds when both the name and description are non-blank.
			if (isValidMarker() == true) {
				savePlace();
			}
		} break;
		
		case (R.id.btn_delete): {
			deletePlace();
		} break;
		
		case (R.id.img_my_location): {
			// Centers on the user's last stored position at zoom 12, independent of where friends
			// or places are.
			ParseGeoPoint currPoint = UserModel.GetLastGeoPoint();
			
	        CameraPosition cameraPosition = new CameraPosition.Builder()
	        	.target(new LatLng(currPoint.getLatitude(), currPoint.getLongitude())).zoom(12).build();

	        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		} break;
		
		case (R.id.img_close_user_detail): {
			hideUserDetailView();
			refreshMap(false);
		} break;
		
		case (R.id.img_message): {
			// Chatting needs a positive remaining subscription value; otherwise the purchase
			// dialog is shown. The friendship and friend are handed to ChatActivity through static
			// fields before it starts.
			if (UserModel.GetRemainedDate() > 0) {
				ChatActivity.mFriendshipObj = mFriendData.get(mSelectedFriendMarkerIndex).mFriendshipObj;
				ChatActivity.mFriendObj = mFriendData.get(mSelectedFriendMarkerIndex).mFriendObj;
				
				mActivity.startActivity(new Intent(mActivity, ChatActivity.class));
				
				layout_user_detail.setVisibility(View.GONE);
			} else {
				AppGlobals.ShowIAPDialog(mActivity);
			}
		} break;
		
		case (R.id.btn_user_edit): {
			// Passes the selected friend to the edit screen through static fields; assumes a
			// friend is selected, which holds while the user panel is visible.
			EditContactsActivity.mFriendshipObj = mFriendData.get(mSelectedFriendMarkerIndex).mFriendshipObj;
			EditContactsActivity.mFriendObj = mFriendData.get(mSelectedFriendMarkerIndex).mFriendObj;
			
			mActivity.startActivity(new Intent(mActivity, EditContactsActivity.class));
			hideUserDetailView();
		} break;
		
		case (R.id.btn_user_drive): {
			// Opens driving directions to the friend's stored "lonLat" position.
			ParseGeoPoint targetPoint = mFriendData.get(mSelectedFriendMarkerIndex).mFriendObj.getParseGeoPoint("lonLat");
			AppGlobals.OpenDriveApp(mActivity, targetPoint);
			hideUserDetailView();
		}
		break;
		
		case (R.id.img_direction_green): {
			// The index check skips the action when no friend is selected; FindPhoneActivity gets
			// the friend and a null place so it targets the friend.
			if (mSelectedFriendMarkerIndex >= 0) {
				FindPhoneActivity.mFriendshipObj = mFriendData.get(mSelectedFriendMarkerIndex).mFriendshipObj;
				FindPhoneActivity.mFriendObj = mFriendData.get(mSelectedFriendMarkerIndex).mFriendObj;
				FindPhoneActivity.mPlaceObj = null;
				
				mActivity.startActivity(new Intent(mActivity, FindPhoneActivity.class));
				hideUserDetailView();
				refreshMap(false);
			}
		} break;

		case (R.id.image_location_grey_add): {
			// The marker image button sets the picked photo as the marker picture as well as
			// adding it to the gallery.
			mIsGalleryEdit = false;
			showPhotoDialog();
		} break;

		case (R.id.img_close_marker_gallery_edit): {
			// Toggles the editable gallery strip and swaps the button image to match; the strip is
			// rebuilt each time it opens.
			if (layer_gallery_edit.getVisibility() == View.VISIBLE) {
				layer_gallery_edit.setVisibility(View.GONE);
				img_close_marker_gallery_edit.setImageResource(R.drawable.btn_edit_image);
			} else {
				layer_gallery_edit.setVisibility(View.VISIBLE);
				img_close_marker_gallery_edit.setImageResource(R.drawable.btn_edit_image_close);
				showMarkerGalleries(layer_gallery_edit, true);
			}
		} break;
		
		case (R.id.img_close_add_marker): {
			// Cancelling the form drops the selection, the chosen marker picture and the unsaved
			// gallery, then redraws so the temporary add marker disappears.
			hidePlaceEditView();
			
			mSelectedPlaceMarkerIndex = -1;
			mSelPlaceMarkerAvatarFile = null;
			mPlaceMarkerGalleryList.clear();
			CommonUtil.hideKeyboard(mActivity, edt_place_desc);
			refreshMap(false);
		} break;
		
		case (R.id.img_close_marker_gallery_display): {
			// Viewing the gallery of a place owned by someone else is blocked for trial users; the
			// break leaves the switch, so the strip stays as it was.
			ParseObject placeObj = mPlaceObjList.get(mSelectedPlaceMarkerIndex);
			
			ParseUser ownerObj = (ParseUser)placeObj.getParseUser("owner");
			if (!UserModel.isEqual(ownerObj, ParseUser.getCurrentUser())) {
				if (UserModel.IsTrialUse() == true) {
					MessageUtil.showToast(mActivity, R.string.label_trial_limitation, true);
					break;
				}
			}

			if (layer_gallery_display.getVisibility() == View.VISIBLE) {
				layer_gallery_display.setVisibility(View.GONE);
				img_close_marker_gallery_display.setImageResource(R.drawable.btn_edit_image);
			} else {
				layer_gallery_display.setVisibility(View.VISIBLE);
				img_close_marker_gallery_display.setImageResource(R.drawable.btn_edit_image_close);
				showMarkerGalleries(layer_gallery_display, false);
			}
		} break;
		
		case (R.id.btn_place_edit): {
			// Entering edit mode keeps the gallery open if it was open in the detail panel.
			if (layer_gallery_display.getVisibility() == View.VISIBLE) {
				showEditMarkerView(true);
			} else {
				showEditMarkerView(false);
			}
		} break;
		
		case (R.id.btn_place_drive): {
			// Same trial rule as the gallery: only non-owners on trial are stopped before
			// directions open.
			ParseObject placeObj = mPlaceObjList.get(mSelectedPlaceMarkerIndex);

			ParseUser ownerObj = (ParseUser)placeObj.getParseUser("owner");
			if (!UserModel.isEqual(ownerObj, ParseUser.getCurrentUser())) {
				if (UserModel.IsTrialUse() == true) {
					MessageUtil.showToast(mActivity, R.string.label_trial_limitation, true);
					break;
				}
			}

			ParseGeoPoint targetPoint = placeObj.getParseGeoPoint("lonLat");
			AppGlobals.OpenDriveApp(mActivity, targetPoint);
			hideMarkerDetailView(true);
		} break;

		case (R.id.img_share): {
			// Sharing needs a positive remaining subscription value; the selected place goes to
			// ShareMapMarkerActivity through a static field.
			if (UserModel.GetRemainedDate() > 0) {
				ShareMapMarkerActivity.mPlaceObj = mPlaceObjList.get(mSelectedPlaceMarkerIndex);
				
				mActivity.startActivity(new Intent(mActivity, ShareMapMarkerActivity.class));

				hideMarkerDetailView(true);
				refreshMap(false);
			} else {
				AppGlobals.ShowIAPDialog(mActivity);
			}
		} break;
		
		case (R.id.img_direction_blue): {
			// FindPhoneActivity gets the place and null friend fields so it targets the place.
			if (mSelectedPlaceMarkerIndex >= 0) {
				FindPhoneActivity.mFriendshipObj = null;
				FindPhoneActivity.mFriendObj = null;
				FindPhoneActivity.mPlaceObj = mPlaceObjList.get(mSelectedPlaceMarkerIndex);
				
				mActivity.startActivity(new Intent(mActivity, FindPhoneActivity.class));
				hideMarkerDetailView(true);
				refreshMap(false);
			}
		} break;
		
		case (R.id.img_close_marker): {
			// Closing the detail panel also drops the place's gallery list so the next selection
			// starts empty.
			hideMarkerDetailView(true);
			
			mSelectedPlaceMarkerIndex = -1;
			mSelPlaceMarkerAvatarFile = null;
			mPlaceMarkerGalleryList.clear();
			refreshMap(false);
		} break;
		
		default:
			break;
		}
	}
	
	/**
	 * Stores the map, installs marker-click, long-press and drag listeners, then makes the first
	 * load with a camera reset.
	 */
	@Override
	public void onMapReady(GoogleMap map) {
		googleMap = map;
		googleMap.setOnMarkerClickListener(new OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				// The snippet holds the string written by MarkerModel.convert in refreshMap or
				// addPlaceMarker; parsing it recovers the marker type and list index. Type 0, the
				// user's own marker, opens nothing.
				MarkerModel model = new MarkerModel();
				model.parse(marker.getSnippet());
				
				if (model.type == 1) {
					mSelectedFriendMarkerIndex = model.index;

					showUserDetailView();
				} else if (model.type == 2) {
					mSelectedPlaceMarkerIndex = model.index;
					
					if (mSelectedPlaceMarkerIndex >= 0) {
						// The gallery list is reloaded from the tapped place's "sharePlaceGallery"
						// so edits start from the stored photos.
						mPlaceMarkerGalleryList.clear();
						
						List<ParseFile> galleryList = mPlaceObjList.get(mSelectedPlaceMarkerIndex).getList("sharePlaceGallery");
						if (galleryList != null && galleryList.size() > 0) {
							mPlaceMarkerGalleryList.addAll(galleryList);
						}
					}
					
					showPlaceDetailView();
				}
				
				// Returning true consumes the click, so the map does not apply its default marker
				// behavior such as centering or opening the info window.
				return (true);
			}
		});
		
		googleMap.setOnMapLongClickListener(new OnMapLongClickListener() {
			@Override
			public void onMapLongClick(LatLng lonLat) {
				// A long press starts a new place at the pressed point, but only with a positive
				// remaining subscription value and only when no add or edit form is already open.
				if (UserModel.GetRemainedDate() > 0) {
					mCurrentLatLng = lonLat;
					
					if (isPlaceAddViewShown == false && isPlaceEditViewShown == false) {
						mSelectedPlaceMarkerIndex = -1;
						mPlaceMarkerGalleryList.clear();
						showAddMarkerView();
					}
				} else {
					AppGlobals.ShowIAPDialog(mActivity);
				}
			}
		});
		
		googleMap.setOnMarkerDragListener(new OnMarkerDragListener() {
			@Override
			public void onMarkerDragStart(Marker marker) {
			}
			
			@Override
			public void onMarkerDragEnd(Marker marker) {
				// Dragging either the temporary add marker or the edited place marker moves the
				// place being saved; distance and description are recalculated for the new point.
				mCurrentLatLng = marker.getPosition();
				
				txt_place_dist1.setText(UserModel.GetDistanceString(new ParseGeoPoint(mCurrentLatLng.latitude, mCurrentLatLng.longitude)));
				// The reverse lookup runs on the UI thread here, unlike the background lookup in
				// showAddMarkerView.
				edt_place_desc.setText(LocationUtil.GetLocationName(mCurrentLatLng.latitude, mCurrentLatLng.longitude));
			}
			
			@Override
			public void onMarkerDrag(Marker marker) {
			}
		});
		
		// The first load resets the camera so all friends and places fit in view.
		getServerData(false, true);
	}
	
	/**
	 * Loads friendships, then places, then unread messages, and finally redraws. It does nothing
	 * while a load is running or any place panel is open, because reloading would replace the
	 * lists those panels index into. autoRefresh true loads without showing the progress dialog.
	 */
	public void getServerData(boolean autoRefresh, boolean shouldResetCamera) {
		if (isGettingServerData == true || isPlaceAddViewShown == true || isPlaceEditViewShown == true || isPlaceDetailViewShown == true)
			return;
		
		isGettingServerData = true;
		if (autoRefresh == false) {
			mActivity.dlg_progress.show();
		}

		FriendShipModel.getFriendList(ParseUser.getCurrentUser(), new ObjectListListener() {
			@Override
			public void done(List<ParseObject> objects, String error) {
				// The friend list is rebuilt from scratch, so unread counts restart at 0 for every
				// friend.
				mFriendData.clear();
				
				if ((objects != null) && (objects.size() > 0)) {
					for (ParseObject friendshipObj : objects) {
						CustomData data = new CustomData();
						data.mFriendshipObj = friendshipObj;
						
						mFriendData.add(data);
					}
					
					ParseUser friendObj;
					
					for (int i = 0; i < mFriendData.size(); i++) {
						FriendShipModel model = new FriendShipModel();
						model.parse(mFriendData.get(i).mFriendshipObj);
						
						// The friend is whichever side of the friendship is not the current user;
						// for example, if the current user is toUser, fromUser becomes the friend.
						if (UserModel.isEqual(model.fromUser, ParseUser.getCurrentUser())) {
							friendObj = model.toUser;
						} else {
							friendObj = model.fromUser;
						}
						
						mFriendData.get(i).mFriendObj = friendObj;
					}
				}
				
				// An error is only shown; loading still goes on to fetch places.
				if (error != null) {
					MessageUtil.showToast(mActivity, error);
				}
				
				PlaceModel.getPlaceList(new ObjectListListener() {
					@Override
					public void done(List<ParseObject> objects, String error) {
						// The load counts as finished here, before unread messages are fetched, so
						// a new load can start during that last step.
						isGettingServerData = false;
						mActivity.dlg_progress.hide();
						
						mPlaceObjList.clear();
						
						if (objects != null && objects.size() > 0) {
							for (ParseObject placeObj : objects) {
								ParseFile imageFile = placeObj.getParseFile("sharePlaceImage");
								List<ParseFile> galleryList = placeObj.getList("sharePlaceGallery");
								
								// A place with no marker image and no gallery photos is always
								// kept; one with an image or gallery is kept only when its
								// "versionCode" is at least 31. For example, a place with one
								// gallery photo and versionCode 30 is left out.
								if (imageFile == null && (galleryList == null || galleryList.size() <= 0)) {
									mPlaceObjList.add(placeObj);
								} else {
									if (placeObj.getInt("versionCode") >= 31)
										mPlaceObjList.add(placeObj);
								}
							}
						}

						getUnreadMessage(shouldResetCamera);
					}
				});
			}
		});
	}
	
	/**
	 * Counts unread messages per friend by matching each message's "fromUser" against the friend,
	 * then passes the total message count to MainActivity and redraws. With no friends it skips
	 * the query and redraws at once.
	 */
	public void getUnreadMessage(final boolean shouldResetCamera) {
		if (mFriendData.size() > 0) {
			ChatModel.getUnreadMessages(new ObjectListListener() {
				@Override
				public void done(List<ParseObject> objects, String error) {
					// Counts change only when messages come back; when none come back, the zero
					// counts set while the list was rebuilt remain.
					if (objects != null && objects.size() > 0) {
						for (int k = 0; k < mFriendData.size(); k++) {
							mFriendData.get(k).mUnreadMsgCount = 0;
							
							for (ParseObject object : objects) {
								ParseUser fromUserObj = object.getParseUser("fromUser");
								
								if (UserModel.isEqual(mFriendData.get(k).mFriendObj, fromUserObj)) {
									mFriendData.get(k).mUnreadMsgCount++;
								}
							}
						}
					}
					
					// The badge total is every unread message returned, including any from users
					// not in mFriendData.
					int count = 0;
					if (objects != null && objects.size() > 0) {
						count = objects.size();
					}
					
					if (MainActivity.instance != null) {
						MainActivity.instance.setUnreadMessageCount(count);
					}
					
					refreshMap(shouldResetCamera);
				}
			});
		} else {
			refreshMap(shouldResetCamera);
		}
	}
	
	/**
	 * Flips the user's visibility. Hiding marks every friendship whose friend is not starred as
	 * hidden; showing clears the mark on every friendship. The friendships are saved first and the
	 * user's own flag only after that save succeeds.
	 */
	private void showHideMeFromFriend() {
		final boolean isNewHiddenOnMap = !mIsHiddenOnMap;
		
		mActivity.dlg_progress.show();
		
		ArrayList<ParseObject> friendshipObjList = new ArrayList<ParseObject>();
		
		if (isNewHiddenOnMap == true) {
			for (CustomData data : mFriendData) {
				// Starred friends keep seeing the user when the user hides.
				if (UserModel.GetStarStatus(data.mFriendObj, data.mFriendshipObj) == false) {
					UserModel.SetHiddenStatus(data.mFriendObj, data.mFriendshipObj, isNewHiddenOnMap);
					friendshipObjList.add(data.mFriendshipObj);
				}
			}
		} else {
			for (CustomData data : mFriendData) {
				UserModel.SetHiddenStatus(data.mFriendObj, data.mFriendshipObj, isNewHiddenOnMap);
				friendshipObjList.add(data.mFriendshipObj);
			}
		}
		
		// With no friendships to change, for example no friends or only starred ones while hiding,
		// the user's flag is saved directly.
		if (friendshipObjList.size() > 0) {
			ParseObject.saveAllInBackground(friendshipObjList, new SaveCallback() {
				@Override
				public void done(ParseException e) {
					if (e == null) {
						showHideMeOnMap(isNewHiddenOnMap);
					} else {
						mActivity.dlg_progress.hide();
						MessageUtil.showToast(mActivity, ParseErrorHandler.handle(e), true);
					}
				}
			});
		} else {
			showHideMeOnMap(isNewHiddenOnMap);
		}
	}
	
	/**
	 * Saves the user's "isHiddenOnMap" flag; the local flag and the action icon change only after
	 * the server save succeeds, and the progress dialog opened in showHideMeFromFriend is closed
	 * here in both outcomes.
	 */
	private void showHideMeOnMap(final boolean isHiddenOnMap) {
		ParseUser currUserObj = ParseUser.getCurrentUser();
		
		currUserObj.put("isHiddenOnMap", isHiddenOnMap);
		currUserObj.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				mActivity.dlg_progress.hide();
				
				if (e == null) {
					mIsHiddenOnMap = isHiddenOnMap;
					refreshMap(false);

					if (mIsHiddenOnMap == true) {
						mActivity.action_location.setImageResource(R.drawable.ic_action_location_white_trans);
					} else {
						mActivity.action_location.setImageResource(R.drawable.ic_action_location_white);
					}
				} else {
					MessageUtil.showToast(mActivity, ParseErrorHandler.handle(e));
				}
			}
		});
	}
	
	
	/**
	 * Clears the map and redraws every marker from mFriendData and mPlaceObjList, highlighting the
	 * selected ones, then the user's own marker; with shouldResetCamera it also moves the camera.
	 * Any temporary add marker is removed by the clear.
	 */
	public void refreshMap(boolean shouldResetCamera) {
		// Runs before the null check, so the maps library is initialized even when the map is not
		// ready yet.
		MapsInitializer.initialize(mActivity);
		if (googleMap == null)
			return;
		
		googleMap.clear();

		// friend user markers
		for (int i = 0; i < mFriendData.size(); i++) {
			// Friends without a stored "lonLat" get no marker, but their index in mFriendData is
			// still used by the others.
			ParseGeoPoint point = mFriendData.get(i).mFriendObj.getParseGeoPoint("lonLat");
			
			if (point != null) {
				// The friend at the selected index is drawn in its highlighted form, and the
				// unread count is drawn into its bitmap.
				Bitmap makerBitmap = MarkerPopupView.GetBimapOfFriendMarker(mInflater, mFriendData.get(i).mFriendObj, mFriendData.get(i).mFriendshipObj, (i == mSelectedFriendMarkerIndex), mFriendData.get(i).mUnreadMsgCount);

				MarkerModel model = new MarkerModel();
				model.type = 1;
				model.index = i;
				
		        googleMap.addMarker(new MarkerOptions()
		        	.position(new LatLng(point.getLatitude(), point.getLongitude()))
		        	.snippet(model.convert())
		        	.anchor(0.5f, 0.9f)
		        	.icon(BitmapDescriptorFactory.fromBitmap(makerBitmap)));
			}
		}

		// Update Friend Detail View
		if (isUserDetailViewShown == true) {
			// Refreshes the open user panel's distance, since the friend's position may have
			// changed in the reload.
			ParseUser friendObj = mFriendData.get(mSelectedFriendMarkerIndex).mFriendObj;
			UserModel.SetLocationiconDistance(txt_user_dist, friendObj);
		}
		
		// place markers
		if (AppPreference.getBool("SHOW_PLACE_MARKER", true)) {
			// Place markers are drawn only while the "SHOW_PLACE_MARKER" preference is on (default
			// true).
			for (int i = 0; i < mPlaceObjList.size(); i++) {
				ParseObject placeObj = mPlaceObjList.get(i);
				ParseGeoPoint point = placeObj.getParseGeoPoint("lonLat");
				if (point != null) {
					// Copied to a final local so the image-loader callbacks, which run later,
					// refer to this place's index.
					final int currentIndex = i;
					
					ParseFile parseImageFile = placeObj.getParseFile("sharePlaceImage");
					if (parseImageFile == null) {
						addPlaceMarker(currentIndex, placeObj, null);
					} else {
						String image_url = parseImageFile.getUrl();
						if (image_url != null && !image_url.isEmpty()) {
							// A cached bitmap lets the marker be drawn with its image at once;
							// otherwise a plain marker is drawn when loading starts and replaced
							// when the image arrives.
							Bitmap cachedBmp = SideKickApp.getBitmapCacheManager().getBitmapFromMemCache(image_url);
							
							if (cachedBmp != null) {
								addPlaceMarker(currentIndex, placeObj, cachedBmp);
							} else {
								ImageLoader.getInstance().loadImage(parseImageFile.getUrl(), new ImageLoadingListener() {
									@Override
									public void onLoadingStarted(String imageUri, View view) {
										addPlaceMarker(currentIndex, placeObj, null);
									}

									@Override
									public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
									}
									
									@Override
									public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
										// Removes the placeholder added in onLoadingStarted, found
										// through mPlaceMarkerList at the same index, before
										// adding the marker with the loaded image.
										mPlaceMarkerList[currentIndex].remove();
										addPlaceMarker(currentIndex, placeObj, loadedImage);
										
										// Caching by URL lets the next redraw take the synchronous
										// cached path.
										SideKickApp.getBitmapCacheManager().addBitmapToMemoryCache(imageUri, loadedImage);
									}
									
									@Override
									public void onLoadingCancelled(String imageUri, View view) {
									}
								});
							}
						}
					}
				}
			}
		}
		
        // My Current Location
		ParseGeoPoint currPoint = UserModel.GetLastGeoPoint();
		// Type 0 marks the user's own marker, which the marker-click listener ignores.
		MarkerModel model = new MarkerModel();
		model.type = 0;
		
		googleMap.addMarker(new MarkerOptions()
			.position(new LatLng(currPoint.getLatitude(), currPoint.getLongitude()))
			.title("I am here")
			.anchor(0.5f, 0.875f)
			.snippet(model.convert())
			.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_red)));

		// With nothing else to show, the camera centers on the user at zoom 12 instead of fitting
		// bounds.
		if (shouldResetCamera == true && mFriendData.size() == 0 && mPlaceObjList.size() == 0) {
            CameraPosition cameraPosition = new CameraPosition.Builder()
            	.target(new LatLng(currPoint.getLatitude(), currPoint.getLongitude())).zoom(12).build();

            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            return;
		}
		
		if (shouldResetCamera) {
			// Builds bounds covering every friend and place that has a position, plus the user.
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for (int i = 0; i < mFriendData.size(); i++) {
				ParseGeoPoint point = mFriendData.get(i).mFriendObj.getParseGeoPoint("lonLat");
				
				if (point != null) {
					LatLng curpoint = new LatLng(point.getLatitude(), point.getLongitude());
					builder.include(curpoint);
				}
			}
			for (int i = 0; i < mPlaceObjList.size(); i++) {
				ParseGeoPoint point = mPlaceObjList.get(i).getParseGeoPoint("lonLat");
				if (point != null) {
					LatLng curpoint = new LatLng(point.getLatitude(), point.getLongitude());
					builder.include(curpoint);
				}
			}
			builder.include(new LatLng(currPoint.getLatitude(), currPoint.getLongitude()));
			LatLngBounds mybounds = builder.build();
			
			// About 1414.21 (2000 times the square root of 2, halved), used as both offsets when
			// moving the bounds' center north-east and south-west, so the fitted area never
			// shrinks below that size around its center even when all points sit together.
			Double range = 2000 * Math.sqrt(2) / 2;
			LatLng center = mybounds.getCenter();
			LatLng northEast = MyMath.move(center, +range, +range);
			LatLng southWest = MyMath.move(center, -range, -range);
			builder.include(northEast);
			builder.include(southWest);
			mybounds = builder.build();
			
			int padding = 200; // offset from edges of the map in pixels
			// 200 pixels of padding keeps edge markers away from the map border.
			CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(mybounds, padding);
			googleMap.moveCamera(cu);
			googleMap.animateCamera(cu);
		}
	}
	
	/**
	 * Adds one place marker whose snippet records type 2 and its index, drawing the image bitmap
	 * when given; the selected place is drawn highlighted. The marker is stored in
	 * mPlaceMarkerList so it can be replaced or dragged later.
	 */
	public void addPlaceMarker(int index, ParseObject placeObj, Bitmap bitmap) {
		MarkerModel model = new MarkerModel();
		model.type = 2;
		model.index = index;
		
		Bitmap makerBitmap = MarkerPopupView.GetBimapOfPlaceMarker(mInflater, placeObj, (index == mSelectedPlaceMarkerIndex), bitmap);
		ParseGeoPoint point = placeObj.getParseGeoPoint("lonLat");

		Marker newMarker = googleMap.addMarker(new MarkerOptions()
    		.position(new LatLng(point.getLatitude(), point.getLongitude()))
    		.snippet(model.convert())
    		.anchor(0.5f, 0.9f)
    		.icon(BitmapDescriptorFactory.fromBitmap(makerBitmap)));

		mPlaceMarkerList[index] = newMarker;
	}
	
	
	/**
	 * True while the friend panel is open; refreshMap uses it to update the panel's distance.
	 */
	boolean isUserDetailViewShown = false;
	/**
	 * Opens the friend panel for mSelectedFriendMarkerIndex after closing the place panels and
	 * redrawing, so only the tapped friend is highlighted; it does nothing when no friend is
	 * selected.
	 */
	private void showUserDetailView() {
		if (mSelectedFriendMarkerIndex >= 0) {
			hidePlaceEditView();
			hideMarkerDetailView(true);
			refreshMap(false);

			isUserDetailViewShown = true;
			layout_user_detail.setVisibility(View.VISIBLE);

			ParseObject friendshipObj = mFriendData.get(mSelectedFriendMarkerIndex).mFriendshipObj;
			ParseUser friendObj = mFriendData.get(mSelectedFriendMarkerIndex).mFriendObj;
			
			img_avatar.showImage(friendObj.getParseFile("avatar"));
			UserModel.SetStarFullnameShortName(txt_user_name, friendObj, friendshipObj, false);
			UserModel.SetLocationiconDistance(txt_user_dist, friendObj);
			txt_user_updated_at.setText(UserModel.GetLastUpdateAt(friendObj));
		}
	}
	
	/**
	 * Hiding also clears the selection, so later handlers see -1.
	 */
	private void hideUserDetailView() {
		mSelectedFriendMarkerIndex = -1;

		isUserDetailViewShown = false;
		layout_user_detail.setVisibility(View.GONE);
	}
	

	/**
	 * True while the form is open for a new place; getServerData and the long-press handler check
	 * it to avoid disturbing the form.
	 */
	boolean isPlaceAddViewShown = false;
	/**
	 * True while the form edits an existing place; savePlace uses it to choose between updating
	 * and creating.
	 */
	boolean isPlaceEditViewShown = false;
	/**
	 * Opens the form for a new place at mCurrentLatLng, which callers must set first, and drops a
	 * draggable marker there. The place's address is looked up in the background and put into the
	 * description.
	 */
	private void showAddMarkerView() {
		hideMarkerDetailView(true);
		hideUserDetailView();
		// The redraw runs before the temporary marker is added, so the clear inside refreshMap
		// does not remove it.
		refreshMap(false);

		isPlaceAddViewShown = true;
		layout_add_place.setVisibility(View.VISIBLE);
		
		edt_place_name.setText("");
		edt_place_desc.setText("");
		
		// A marker picture chosen earlier, for example from a shared image, is shown and also
		// added to the gallery; callers clear the gallery before calling, so it becomes the first
		// photo.
		if (mSelPlaceMarkerAvatarFile != null) {
			image_location_grey_add.showImage(mSelPlaceMarkerAvatarFile);
			mPlaceMarkerGalleryList.add(mSelPlaceMarkerAvatarFile);
		} else {
			image_location_grey_add.showImage(null);
			image_location_grey_add.setImageResource(R.drawable.btn_location_grey_add);
		}
		
		img_close_marker_gallery_edit.setImageResource(R.drawable.btn_edit_image);
		layer_gallery_edit.setVisibility(View.GONE);
		
		googleMap.addMarker(new MarkerOptions()
    		.position(mCurrentLatLng)
    		.draggable(true)
    		.anchor(0.5f, 0.8965517f)
    		.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_green_plus)));

	
		mActivity.dlg_progress.show();
		
		BaseTask.run(new BaseTask.TaskListener() {
			@Override
			public void onTaskPrepare(int taskId, Object data) {
			}

			@Override
			public Object onTaskRunning(int taskId, Object data) {
				String result = null;
				
				// Runs off the UI thread; the result is null when no position is set.
				if (mCurrentLatLng != null) {
					result = LocationUtil.GetLocationName(mCurrentLatLng.latitude, mCurrentLatLng.longitude);
				}
				
				return (result);
			}

			@Override
			public void onTaskProgress(int taskId, Object... values) {
			}

			@Override
			public void onTaskResult(int taskId, Object result) {
				mActivity.dlg_progress.hide();

				ParseGeoPoint currPoint = new ParseGeoPoint(mCurrentLatLng.latitude, mCurrentLatLng.longitude);

				txt_place_dist1.setText(UserModel.GetDistanceString(currPoint));
				// Text typed while the lookup ran is kept, and the address is added on a new line
				// after it.
				String oldText = edt_place_desc.getText().toString().trim();
				if (TextUtils.isEmpty(oldText)) {
					edt_place_desc.setText((String) result);
				} else {
					edt_place_desc.setText(oldText + "\n" + (String) result);
				}
			}

			@Override
			public void onTaskCancelled(int taskId) {
			}
		});
	}
	
	/**
	 * Opens the form on the selected place without clearing the selection, starting from the
	 * position of its current marker. That marker is made draggable, so the drag listener can
	 * update mCurrentLatLng.
	 */
	private void showEditMarkerView(boolean isGalleryVisible) {
		// Passes false so mSelectedPlaceMarkerIndex survives; the rest of this method and
		// savePlace depend on it.
		hideMarkerDetailView(false);
		hideUserDetailView();
		
		ParseObject placeObj = mPlaceObjList.get(mSelectedPlaceMarkerIndex);
		Marker placeMarker = mPlaceMarkerList[mSelectedPlaceMarkerIndex];
		mCurrentLatLng = placeMarker.getPosition();
		
		isPlaceEditViewShown = true;
		
		ParseFile markerImageFile = placeObj.getParseFile("sharePlaceImage");
		if (markerImageFile != null) {
			image_location_grey_add.showImage(markerImageFile);
		} else {
			image_location_grey_add.showImage(null);
			image_location_grey_add.setImageResource(R.drawable.btn_location_grey_add);
		}
		
		layout_add_place.setVisibility(View.VISIBLE);

		txt_place_dist1.setText(UserModel.GetDistanceString(placeObj.getParseGeoPoint("lonLat")));
		edt_place_name.setText(placeObj.getString("name"));
		edt_place_desc.setText(placeObj.getString("description"));
		
		if (isGalleryVisible == true) {
			img_close_marker_gallery_edit.setImageResource(R.drawable.btn_edit_image_close);
			layer_gallery_edit.setVisibility(View.VISIBLE);
			showMarkerGalleries(layer_gallery_edit, true);
		} else {
			img_close_marker_gallery_edit.setImageResource(R.drawable.btn_edit_image);
			layer_gallery_edit.setVisibility(View.GONE);
		}
		
		placeMarker.setDraggable(true);
	}
	
	/**
	 * Closes the form for both adding and editing by clearing both flags together.
	 */
	private void hidePlaceEditView() {
		isPlaceAddViewShown = false;
		isPlaceEditViewShown = false;
		layout_add_place.setVisibility(View.GONE);
	}


	/**
	 * True while a place's detail panel is open; getServerData refuses to reload while it is set.
	 */
	boolean isPlaceDetailViewShown = false;

	/**
	 * Opens the detail panel for mSelectedPlaceMarkerIndex with the gallery collapsed. The owner
	 * sees the edit button; anyone else sees whom the place is shared by.
	 */
	private void showPlaceDetailView() {
		if (mSelectedPlaceMarkerIndex >= 0) {
			hidePlaceEditView();
			hideUserDetailView();
			refreshMap(false);

			isPlaceDetailViewShown = true;
			layout_place_detail.setVisibility(View.VISIBLE);
			
			img_close_marker_gallery_display.setImageResource(R.drawable.btn_edit_image);
			layer_gallery_display.setVisibility(View.GONE);
			
			ParseObject placeObj = mPlaceObjList.get(mSelectedPlaceMarkerIndex);

			ParseFile markerImageFile = placeObj.getParseFile("sharePlaceImage");
			if (markerImageFile != null) {
				image_location_grey.showImage(markerImageFile);
			} else {
				image_location_grey.showImage(null);
				image_location_grey.setImageResource(R.drawable.btn_location_grey);
			}

			txt_place_name.setText(placeObj.getString("name"));
			txt_place_dist.setText(UserModel.GetDistanceString(placeObj.getParseGeoPoint("lonLat")));
			txt_place_desc.setText(placeObj.getString("description"));
			
			ParseUser ownerObj = placeObj.getParseUser("owner");
			if (UserModel.isEqual(ownerObj, ParseUser.getCurrentUser())) {
				txt_shared.setVisibility(View.GONE);
				btn_place_edit.setVisibility(View.VISIBLE);
			} else {
				txt_shared.setVisibility(View.VISIBLE);
				txt_shared.setText(String.format(getString(R.string.label_shared_by), UserModel.GetName(ownerObj)));
				btn_place_edit.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The flag decides whether the place selection is cleared; showEditMarkerView passes false
	 * because it still needs the index.
	 */
	private void hideMarkerDetailView(boolean removeSelectedIndex) {
		if (removeSelectedIndex) {
			mSelectedPlaceMarkerIndex = -1;
		}
		
		isPlaceDetailViewShown = false;
		layout_place_detail.setVisibility(View.GONE);
	}
	
	
	/**
	 * Both the trimmed name and the trimmed description must be non-empty; for example a name of
	 * only spaces fails and shows the no-name message.
	 */
	private boolean isValidMarker() {
		String name = edt_place_name.getText().toString().trim();
		if (TextUtils.isEmpty(name)) {
			MessageUtil.showToast(mActivity, R.string.valid_No_name);
			return (false);
		}
		
		String desc = edt_place_desc.getText().toString().trim();
		if (TextUtils.isEmpty(desc)) {
			MessageUtil.showToast(mActivity, R.string.valid_No_description);
			return (false);
		}
		
		return (true);
	}
	
	/**
	 * Uploads any gallery photo and marker picture that have no URL yet in a background task, then
	 * updates the selected place or creates a new one on the UI thread.
	 */
	private void savePlace() {
		mActivity.dlg_progress.show();
		
		BaseTask.run(new BaseTask.TaskListener() {
			@Override
			public void onTaskPrepare(int taskId, Object data) {
			}
			
			@Override
			public Object onTaskRunning(int taskId, Object data) {
				// Stays null when no marker picture was chosen, so an edited place keeps its old
				// image.
				ParseFile resultFile = null;

				try {
					for (ParseFile galleryFile : mPlaceMarkerGalleryList) {
						// A null URL marks a file not yet uploaded; already stored photos are
						// skipped. An upload failure is only logged, and the place is still saved.
						if (galleryFile.getUrl() == null) {
							galleryFile.save();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				try {
					if (mSelPlaceMarkerAvatarFile != null) {
						if (mSelPlaceMarkerAvatarFile.getUrl() == null) {
							mSelPlaceMarkerAvatarFile.save();
						}
					}
					
					resultFile = mSelPlaceMarkerAvatarFile;
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				return (resultFile);
			}
			
			@Override
			public void onTaskProgress(int taskId, Object... values) {
			}
			
			@Override
			public void onTaskResult(int taskId, Object result) {
				if (result != null) {
					ParseFile avatarFile = (ParseFile) result;
					
					// The picture and photos are put in the memory cache so the next redraw can
					// draw them without loading them again.
					SideKickApp.getBitmapCacheManager().addBitmapToMemoryCache(avatarFile);
				}
				
				for (ParseFile galleryFile : mPlaceMarkerGalleryList) {
					SideKickApp.getBitmapCacheManager().addBitmapToMemoryCache(galleryFile);
				}
				
				// Edit mode writes into the existing object, replacing the gallery with a copy of
				// the current list and moving the place to mCurrentLatLng.
				if (isPlaceEditViewShown == true) { // If Update Place
					ParseObject placeObj = mPlaceObjList.get(mSelectedPlaceMarkerIndex);
					if (result != null) {
						placeObj.put("sharePlaceImage", (ParseFile)result);
					}
					placeObj.put("sharePlaceGallery", new ArrayList<ParseFile>(mPlaceMarkerGalleryList));
					
					placeObj.put("name", edt_place_name.getText().toString().trim());
					placeObj.put("description", edt_place_desc.getText().toString().trim());
					
					ParseGeoPoint lonLat = new ParseGeoPoint(mCurrentLatLng.latitude, mCurrentLatLng.longitude);
					placeObj.put("lonLat", lonLat);

					// Stamps the app's version code; getServerData keeps places that have an image
					// or gallery only when this value is at least 31.
					placeObj.put("versionCode", AppGlobals.getVersionCode());
					
					PlaceModel.save(placeObj, new ExceptionListener() {
						@Override
						public void done(String error) {
							mActivity.dlg_progress.hide();
							
							if (error == null) {
								hidePlaceEditView();
								mSelectedPlaceMarkerIndex = -1;
								refreshMap(false);
								MessageUtil.showToast(mActivity, R.string.Saved);
							} else {
								MessageUtil.showToast(mActivity, error, true);
							}
						}
					});
				} else {
					// A new place is shared at first only with its owner.
					PlaceModel model = new PlaceModel();
					model.owner = ParseUser.getCurrentUser();
					model.name = edt_place_name.getText().toString().trim();
					model.description = edt_place_desc.getText().toString().trim();
					model.lonLat = new ParseGeoPoint(mCurrentLatLng.latitude, mCurrentLatLng.longitude);
					
					model.shareTo = new ArrayList<ParseUser>();
					model.shareTo.add(ParseUser.getCurrentUser());
					
					model.markerImageFile = (ParseFile) result;
					model.markerImageGallery = mPlaceMarkerGalleryList;
					
					PlaceModel.register(model, new ObjectListener() {
						@Override
						public void done(ParseObject placeObj, String error) {
							if (error == null) {
								// The new place is appended, so its index is the end of
								// mPlaceObjList; fetch refreshes it on the calling thread and any
								// failure is ignored.
								mPlaceObjList.add(placeObj);
								try {
									placeObj.fetch();
								} catch (Exception e) {}
								
								hidePlaceEditView();
								refreshMap(false);
								MessageUtil.showToast(mActivity, R.string.Added);
							} else {
								MessageUtil.showToast(mActivity, error, true);
							}
							
							mActivity.dlg_progress.hide();
						}
					});
				}
				
				// Runs right after the save request is started, not when it finishes.
				mSelPlaceMarkerAvatarFile = null;
			}
			
			@Override
			public void onTaskCancelled(int taskId) {
			}
		});
	}
	
	/**
	 * Asks for confirmation, then deletes the selected place on the server and removes it locally.
	 */
	private void deletePlace() {
		final MyDialog dialog = new MyDialog(mActivity);
		dialog.setContentView(R.layout.dialog_delete);
		dialog.show();
		
		dialog.findViewById(R.id.btn_yes).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
				mActivity.dlg_progress.show();
				
				PlaceModel.DeletePlace(mPlaceObjList.get(mSelectedPlaceMarkerIndex), ParseUser.getCurrentUser(), new ExceptionListener() {
					@Override
					public void done(String error) {
						mActivity.dlg_progress.hide();
						
						if (error == null) {
							// The removal reads the index before hideMarkerDetailView resets it to
							// -1, so this order is needed.
							mPlaceObjList.remove(mSelectedPlaceMarkerIndex);
							hideMarkerDetailView(true);
							refreshMap(false);
							MessageUtil.showToast(mActivity, R.string.Deleted);
						} else {
							MessageUtil.showToast(mActivity, error, true);
						}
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
	 * Rebuilds a photo strip from mPlaceMarkerGalleryList. In editable mode an add cell comes
	 * first; tapping any photo opens SwipeActivity on it.
	 */
	private void showMarkerGalleries(LinearLayout layer_gallery, final boolean isEditable) {
		layer_gallery.removeAllViews();
		
		if (isEditable == true) {
			View view_add = LayoutInflater.from(mActivity).inflate(R.layout.cell_image_item, null, false);
			((RectImageView)view_add.findViewById(R.id.image_marker)).setImageResource(R.drawable.btn_add_photo);
			view_add.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Photos added from the strip join the gallery without becoming the marker
					// picture.
					mIsGalleryEdit = true;
					showPhotoDialog();
				}
			});
			
			layer_gallery.addView(view_add);
		}
		
		for (int i = 0; i < mPlaceMarkerGalleryList.size(); i++) {
			final int curSelNumber = i;
			ParseFile parseImageFile = mPlaceMarkerGalleryList.get(curSelNumber);

			View view = LayoutInflater.from(mActivity).inflate(R.layout.cell_image_item, null, false);
			RectImageView image_marker = (RectImageView) view.findViewById(R.id.image_marker);
			image_marker.showImage(parseImageFile);

			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// SwipeActivity gets a copy of the gallery and the tapped position. Its result
					// comes back as REQ_SWIPE_PHOTO_ACTIVITY.
					SwipeActivity.mIsEditable = isEditable;
					// The position is captured per cell, so each photo opens at its own index.
					SwipeActivity.curSelNumber = curSelNumber;
					SwipeActivity.markerGalleryList.clear();
					SwipeActivity.markerGalleryList.addAll(mPlaceMarkerGalleryList);
					
					startActivityForResult(new Intent(mActivity, SwipeActivity.class), AppConstant.REQ_SWIPE_PHOTO_ACTIVITY);
				}
			});
			
			layer_gallery.addView(view);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Any cancelled or failed result is ignored. Codes 10001, 10003 and 10002 are started by
		// showCamera, showGallery and the crop request below.
		if (resultCode != Activity.RESULT_OK)
			return;
		
		if (requestCode == 10001) {
			// From Camera
			String cameraFileName = ResourceUtil.getCapturedImageFilePath();
			// The crop output goes to the avatar file path, which the 10002 branch then decodes.
			String avatarFileName = ResourceUtil.getAvatarFilePath();
			
			Intent data = new Intent("com.android.camera.action.CROP");
			
			Uri imageCaptureUri = Uri.fromFile(new File(cameraFileName));
			Uri imageOutputUri = Uri.fromFile(new File(avatarFileName));

			data.setDataAndType(imageCaptureUri, "image/*");
			data.putExtra("aspectX", 1);
			data.putExtra("aspectY", 1);
			// Asks the crop tool for a 1:1 crop scaled to 320 by 320.
			data.putExtra("outputX", 320);
			data.putExtra("outputY", 320);
			data.putExtra("scale", true);
			data.putExtra("return-data", true);
			data.putExtra(MediaStore.EXTRA_OUTPUT, imageOutputUri);
			
			startActivityForResult(data, 10002);
		} else if (requestCode == 10003) {
			// From Gallery
			String avatarFileName = ResourceUtil.getAvatarFilePath();
			
			// showGallery recreates this file empty before picking, so null here means the picker
			// wrote no image and a crop must be requested on the picked URI; a non-null result is
			// used directly.
			Bitmap bm = ResourceUtil.decodeSampledBitmapFromFile(avatarFileName, 320, 320);
			
			if (bm == null) {
				Intent data = new Intent("com.android.camera.action.CROP");
				
				Uri imageOutputUri = Uri.fromFile(new File(avatarFileName));
				Uri photoUri = intent.getData();

				data.setDataAndType(photoUri, "image/*");
				data.putExtra("aspectX", 1);
				data.putExtra("aspectY", 1);
				data.putExtra("outputX", 320);
				data.putExtra("outputY", 320);
				data.putExtra("scale", true);
				data.putExtra("return-data", true);
				data.putExtra(MediaStore.EXTRA_OUTPUT, imageOutputUri);
			
				startActivityForResult(data, 10002);
			} else {
				if (mOrgBmp != null) {
					mOrgBmp.recycle();
				}
				mOrgBmp = bm;
				
				ParseFile bmpFile = FileModel.createParseFile("marker.png", bm);
				// Gallery-strip picks leave the marker picture alone; picks from the marker image
				// button also set it.
				if (mIsGalleryEdit == false) {
					image_location_grey_add.showImage(bmpFile);
					mSelPlaceMarkerAvatarFile = bmpFile;
				}
				
				mPlaceMarkerGalleryList.add(bmpFile);
				
				showMarkerGalleries(layer_gallery_edit, true);
			}
		} else if (requestCode == 10002) {
			// Cropped Image
			String avatarFileName = ResourceUtil.getAvatarFilePath();
			// Decodes the crop output at 320 by 320; a null bitmap is only logged and nothing is
			// added.
			Bitmap bm = ResourceUtil.decodeSampledBitmapFromFile(avatarFileName, 320, 320);
			if (bm != null) {
				if (mOrgBmp != null) {
					mOrgBmp.recycle();
				}
				mOrgBmp = bm;
				
				ParseFile bmpFile = FileModel.createParseFile("marker.png", bm);
				if (mIsGalleryEdit == false) {
					image_location_grey_add.showImage(bmpFile);
					mSelPlaceMarkerAvatarFile = bmpFile;
				}
				
				mPlaceMarkerGalleryList.add(bmpFile);
				
				showMarkerGalleries(layer_gallery_edit, true);
			} else {
				Log.i(getString(R.string.app_name), "Bitmap is null");
			}
		} else if (requestCode == AppConstant.REQ_SWIPE_PHOTO_ACTIVITY) {
			// SwipeActivity works on its own copy, so its list, possibly with removed photos,
			// replaces the gallery here.
			mPlaceMarkerGalleryList.clear();
			mPlaceMarkerGalleryList.addAll(SwipeActivity.markerGalleryList);
			
			// The extra defaults to -1, meaning no new marker picture; only an index inside the
			// new gallery is accepted.
			int selectedMarkerImage = intent.getIntExtra(AppConstant.EK_SELETED_MARKER_IMAGE, -1);
			if (selectedMarkerImage >= 0 && selectedMarkerImage < mPlaceMarkerGalleryList.size()) {
				mSelPlaceMarkerAvatarFile = mPlaceMarkerGalleryList.get(selectedMarkerImage);
				image_location_grey_add.showImage(mSelPlaceMarkerAvatarFile);
			}
			
			showMarkerGalleries(layer_gallery_edit, true);
		}
	}
	
	/**
	 * Deletes and recreates the capture file so the camera writes into an empty file, then starts
	 * the capture with code 10001.
	 */
	private void showCamera() {
		try {
			File file = new File(ResourceUtil.getCapturedImageFilePath()); 
			if (file.exists()) {
				file.delete();
			}
		    file.createNewFile();
			
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			startActivityForResult(intent, 10001);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Recreates the avatar file empty before picking; the 10003 handler relies on this to tell
	 * whether the picker wrote a cropped image.
	 */
	private void showGallery() {
		try {
			File file = new File(ResourceUtil.getAvatarFilePath()); 
			if (file.exists()) {
				file.delete();
			}
		    file.createNewFile();
			
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		    photoPickerIntent.setType("image/*");
		    photoPickerIntent.putExtra("crop", "true");
		    photoPickerIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		    photoPickerIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		    
		    startActivityForResult(photoPickerIntent, 10003);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Lets the user choose camera or gallery; the choice and mIsGalleryEdit, set by the caller,
	 * decide how onActivityResult stores the photo.
	 */
	private void showPhotoDialog() {
		final MyDialog dialog = new MyDialog(mActivity);
		dialog.setContentView(R.layout.dialog_choose_photo);
		dialog.setCancelable(true);
		dialog.show();

		dialog.findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
				showCamera();
			}
		});
		
		dialog.findViewById(R.id.btn_gallery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
				showGallery();
			}
		});
	}
	
	/**
	 * Centers on the target and zooms to at least 12; for example zoom 8 becomes 12, while zoom 15
	 * stays 15.
	 */
	private void gotoTargetPoint(LatLng targetLatLng) {
        // Requires the map to be ready.
        float currentZoom = googleMap.getCameraPosition().zoom;

        CameraPosition cameraPosition = new CameraPosition.Builder()
        	.target(targetLatLng)
        	.zoom(currentZoom > 12 ? currentZoom : 12).build();

        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}
	
	/**
	 * Starts a new place from an image shared into the app; without a positive remaining
	 * subscription value it shows the purchase dialog and keeps nothing.
	 */
	public void addNewPlaceMarkerFromSharedImage(ParseFile bmpFile, int option) {
		if (UserModel.GetRemainedDate() > 0) {
			mSelPlaceMarkerAvatarFile = bmpFile;
			
			// Only option 0 is handled. It uses the passive provider's last known location as the
			// new place's position. Any other option, or option 0 while the provider has no fix,
			// only stores the marker image.
			if (option == 0) {
				LocationManager locationManager = (LocationManager)mActivity.getSystemService(Activity.LOCATION_SERVICE);
				Location myLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
				if (myLocation == null)
					return;
				
		        // Centers on the last known position at zoom 12 and makes it the new place's
		        // position before the form opens.
		        CameraPosition cameraPosition = new CameraPosition.Builder()
		        	.target(new LatLng(myLocation.getLatitude(), myLocation.getLongitude())).zoom(12).build();
		        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		        
		        mCurrentLatLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
		        
				// An open add or edit form is left as it is, though the position has already been
				// replaced.
				if (isPlaceAddViewShown == false && isPlaceEditViewShown == false) {
					mSelectedPlaceMarkerIndex = -1;
					mPlaceMarkerGalleryList.clear();
					showAddMarkerView();
				}
			}
		} else {
			AppGlobals.ShowIAPDialog(mActivity);
		}
	}

	
	///////////////////////////////////////////////////////
	///////////////// Google Autocomplete places //////////
	///////////////////////////////////////////////////////
	LatLng mCurrentLatLng;
	
	/**
	 * Null until setupAddress has found a ready GoogleApiClient.
	 */
	PlaceAutocompleteAdapter adapter;

	/**
	 * Bounds passed to the autocomplete adapter when it is created in setupAddress.
	 */
	private static final LatLngBounds BOUNDS_GREATER_SYDNEY = new LatLngBounds(new LatLng(-34.041458, 150.790100), new LatLng(-33.682247, 151.383362));
	
	
	private AdapterView.OnItemClickListener mAutocompleteClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
			/*
	         Retrieve the place ID of the selected item from the Adapter.
	         The adapter stores each Place suggestion in a AutocompletePrediction from which we
	         read the place ID and title.
	   		*/
			final AutocompletePrediction item = adapter.getItem(position);
			// The place ID is used to fetch full details through the client set up in
			// setupAddress; the result goes to mUpdatePlaceDetailsCallback.
			final String placeId = item.getPlaceId();
			final CharSequence primaryText = item.getPrimaryText(null);

			/*
	         Issue a request to the Places Geo Data API to retrieve a Place object with additional
	         details about the place.
	         */
			PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(mGoogleApiClient, placeId);
			placeResult.setResultCallback(mUpdatePlaceDetailsCallback);

			Toast.makeText(mActivity, "Clicked: " + primaryText, Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Callback for results from a Places Geo Data API query that moves the map to the first
	 * place result and opens the add-place view.
	 */
	private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback = new ResultCallback<PlaceBuffer>() {
		@Override
		public void onResult(PlaceBuffer places) {
			// On failure the buffer is released and the search box is left open.
			if (!places.getStatus().isSuccess()) {
				// Request did not complete successfully
				places.release();
				return;
			}
			
	        // Only the first result is used; its position becomes mCurrentLatLng and, with a
	        // positive remaining subscription value and no form open, the add form opens there.
	        final Place place = places.get(0);
	        if (place != null && googleMap != null) {
	        	if (UserModel.GetRemainedDate() > 0) {
		        	mCurrentLatLng = place.getLatLng();
		        	gotoTargetPoint(mCurrentLatLng);
		        	
		        	if (!isPlaceAddViewShown && !isPlaceEditViewShown) {
		        		mSelectedPlaceMarkerIndex = -1;
		        		mPlaceMarkerGalleryList.clear();
		        		showAddMarkerView();
		        	}
	        	} else {
	        		AppGlobals.ShowIAPDialog(mActivity);
	        	}
	        }
	        
        	// The search box is closed and cleared after any successful lookup, including when the
        	// purchase dialog was shown instead.
        	atc_location.setText("");
        	atc_location.setVisibility(View.GONE);
        	mActivity.action_marker_add.setImageResource(R.drawable.ic_action_marker_add);
	        
	        // Release the PlaceBuffer to prevent a memory leak
	        places.release();
		}
	};
}
