/*
 * Shows a map of one target, either a friend or a shared place taken from the static fields, next
 * to the user's own position, with a detail panel and a "find" mode. Find mode tracks the
 * remaining distance on a seek bar and plays a looping sonar sound whose loop gets shorter as the
 * distance falls. For friend targets it can also send pushes that make the friend's phone flash or
 * ring. A refresh broadcast travels through sendBroadcast, the receiver, doAction and
 * changeFindPhoneView into refreshMap, which calls updateAudio and then redraws every marker. A
 * timer turns accelerometer and magnetometer readings into compass rotations on the UI thread.
 */
package com.solbelor.sidekick.ui.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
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
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.solbelor.sidekick.AppConstant;
import com.solbelor.sidekick.AppGlobals;
import com.solbelor.sidekick.R;
import com.solbelor.sidekick.SideKickApp;
import com.solbelor.sidekick.listener.ExceptionListener;
import com.solbelor.sidekick.model.NotificationModel;
import com.solbelor.sidekick.model.UserModel;
import com.solbelor.sidekick.push.PushNoti;
import com.solbelor.sidekick.ui.dialog.MyDialog;
import com.solbelor.sidekick.ui.view.MarkerPopupView;
import com.solbelor.sidekick.ui.view.MyAvatarImageView;
import com.solbelor.sidekick.util.MessageUtil;
import com.solbelor.sidekick.util.MyMath;

import java.util.Timer;
import java.util.TimerTask;

public class FindPhoneActivity extends BaseActionBarActivity implements
		OnMapReadyCallback, View.OnClickListener {
	/**
	 * Points at the live activity. sendBroadcast sends only while it is non-null, and refreshMap
	 * and addTargetMarker return early when it is null. onDestroy clears it only if it still
	 * points at this activity, so a newer instance keeps its reference.
	 */
	public static FindPhoneActivity instance = null;

	/**
	 * Precondition: mPlaceObj must be set whenever mFriendObj is null, because the place's geo
	 * point is then read without a check.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		instance = this;

		SetTitle(R.string.Find_Phone, R.color.white);
		ShowActionBarIcons(true, R.id.action_back, R.id.action_refresh);
		setContentView(R.layout.activity_find_phone);

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		// The map arrives asynchronously. Until onMapReady stores it, refreshMap returns at once
		// because googleMap is still null.
		mapFragment.getMapAsync(this);

		seekbar_progress = (SeekBar) findViewById(R.id.seekbar_progress);
		txt_phone_ring = (TextView) findViewById(R.id.txt_phone_ring);
		txt_flash_light = (TextView) findViewById(R.id.txt_flash_light);

		layout_detail = findViewById(R.id.layout_detail);
		img_flash = (ImageView) findViewById(R.id.img_flash);
		img_compass = (ImageView) findViewById(R.id.img_compass);
		img_call = (ImageView) findViewById(R.id.img_call);
		img_find = findViewById(R.id.img_find);
		img_location = findViewById(R.id.img_location);

		layout_user_detail = findViewById(R.id.layout_user_detail);
		img_avatar = (MyAvatarImageView) findViewById(R.id.img_avatar);
		txt_user_name = (TextView) findViewById(R.id.txt_user_name);
		txt_user_dist = (TextView) findViewById(R.id.txt_user_dist);
		txt_user_updated_at = (TextView) findViewById(R.id.txt_user_updated_at);

		layout_place_detail = findViewById(R.id.layout_place_detail);
		img_place = (MyAvatarImageView) findViewById(R.id.img_place);
		txt_place_name = (TextView) findViewById(R.id.txt_place_name);
		txt_shared = (TextView) findViewById(R.id.txt_shared);
		txt_place_dist = (TextView) findViewById(R.id.txt_place_dist);
		txt_place_desc = (TextView) findViewById(R.id.txt_place_desc);

		img_flash.setOnClickListener(this);
		img_call.setOnClickListener(this);
		img_find.setOnClickListener(this);
		img_location.setOnClickListener(this);
		findViewById(R.id.img_close_detail).setOnClickListener(this);

		findViewById(R.id.btn_drive).setOnClickListener(this);

		if (mFriendObj != null) {
			mTargetPos = mFriendObj.getParseGeoPoint("lonLat");
		} else {
			mTargetPos = mPlaceObj.getParseGeoPoint("lonLat");
		}

		mSensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
		// The compass needs both sensors. If either is missing, the compass is hidden and both
		// sensor fields stay null, so onResume registers no listener and starts no timer.
		if (mSensorMgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) == null
				|| mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
			img_compass.setVisibility(View.GONE);
			MessageUtil.showToast(instance, R.string.msg_error_sensor, true);
		} else {
			sensorAccel = mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			sensorMagnet = mSensorMgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		}

		// Created on the main thread, so the flash-marker runnable posted to it runs on the UI
		// thread.
		mUpdateMarkerHandler = new Handler();

		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(AppConstant.MY_ACTION_REFRESH_MAP);
		// Registered here and unregistered only in onDestroy, so refresh broadcasts are still
		// handled while the activity is stopped.
		registerReceiver(mReceiver, mIntentFilter);

		// The players are prepared only when GetRemainedDate is positive. Otherwise both stay
		// null, and updateAudio, pauseAudio and startFindPhone skip all playback.
		if (UserModel.GetRemainedDate() > 0) {
			initAudio();
		}

		// showDetailView goes through hideFindPhoneView into refreshMap, which returns early here
		// because the map is not ready yet.
		showDetailView();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (sensorAccel != null && sensorMagnet != null) {
			mSensorMgr.registerListener(mySensorEventListener, sensorAccel,
					SensorManager.SENSOR_DELAY_NORMAL);
			mSensorMgr.registerListener(mySensorEventListener, sensorMagnet,
					SensorManager.SENSOR_DELAY_NORMAL);

			// A resume after a pause without a stop still has the last timer running.
			if (mCompassTimer != null)
				mCompassTimer.cancel();
			mCompassTimer = new Timer();
			// Timer tasks run on a background thread, so the work is posted to the UI thread,
			// since it reads sensor arrays and animates img_compass.
			TimerTask update = new TimerTask() {
				public void run() {
					runOnUiThread(new Runnable() {
						public void run() {
							getDeviceOrientation();
							updateCompassRotation();
						}
					});
				}
			};
			// Runs at once and then every 300 ms, the same length as the rotate animation, so each
			// animation ends as the next one starts.
			mCompassTimer.schedule(update, 0, 300);
		}

		// The players resume only if a search is running; otherwise updateAudio pauses them again.
		onPaused = false;
		updateAudio();
	}

	@Override
	protected void onStop() {
		stopSensor();
		pauseAudio();

		super.onStop();
	}

	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {
		case R.id.action_refresh:
			refreshMap(false);
			break;
		// The flash toggle is offered only while GetRemainedDate is positive; otherwise the
		// purchase dialog opens. The ringtone toggle has no such check.
		case R.id.img_flash:
			if (UserModel.GetRemainedDate() > 0) {
				playOrStopFlashing();
			} else {
				AppGlobals.ShowIAPDialog(instance);
			}
			break;
		case R.id.img_call:
			playOrStopRingtone();
			break;
		case R.id.btn_drive:
			AppGlobals.OpenDriveApp(instance, mTargetPos);
			break;
		case R.id.img_find:
			startFindPhone();
			break;
		// Re-centres the camera on the user's last known point at zoom 12 without redrawing any
		// marker.
		case R.id.img_location:
			ParseGeoPoint currPoint = UserModel.GetLastGeoPoint();
			CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(new LatLng(currPoint.getLatitude(), currPoint
							.getLongitude())).zoom(12).build();
			googleMap.animateCamera(CameraUpdateFactory
					.newCameraPosition(cameraPosition));
			break;
		case R.id.img_close_detail:
			// During a search, closing the panel asks for confirmation. Yes stops the search,
			// which also hides the panel; No leaves everything running.
			if (isFindPhoneStarted) {
	            final MyDialog dialog = new MyDialog(instance);
				dialog.setContentView(R.layout.dialog_in_find_phone);
				dialog.show();

				dialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();

						stopFindPhone();
					}
				});

				dialog.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			} else {
				hideDetailView();
			}

			break;
		}
	}

	GoogleMap googleMap;

	/**
	 * Stores the map, installs the marker click handler and does the first refresh with a camera
	 * reset, which centres on the target.
	 */
	public void onMapReady(GoogleMap _googleMap) {
		googleMap = _googleMap;

		googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			// Any marker click, including the user's own marker, reopens the panel for the current
			// mode. Returning true consumes the event, so the map skips its default info window
			// and camera move.
			public boolean onMarkerClick(Marker marker) {
				if (isFindPhoneStarted) {
					showFindPhoneView();

					refreshMap(false);
				} else {
					showDetailView();

					refreshMap(false);
				}

				return true;
			}
		});

		refreshMap(true);
	}

	public void myBack() {
		// While searching, Yes stops the search and calls myBack again. The flag is then false, so
		// the second call takes the else branch and leaves.
		if (isFindPhoneStarted) {
            final MyDialog dialog = new MyDialog(instance);
			dialog.setContentView(R.layout.dialog_in_find_phone);
			dialog.show();
			dialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();

					stopFindPhone();
					myBack();
				}
			});

			dialog.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		} else {
			instance = null;
			super.myBack();
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		if (instance == this) instance = null;
		if (mSonarPlayer != null) mSonarPlayer.release();
		if (mStaticPlayer != null) mStaticPlayer.release();
		mSonarPlayer = mStaticPlayer = null;

		super.onDestroy();
	}

	/**
	 * Both markers are recreated on every refresh because googleMap.clear removes all markers;
	 * these fields hold the newest ones.
	 */
	Marker mTargetMarker;
	Marker mFlashMarker;

	/**
	 * shouldResetCamera is true only from onMapReady. Every call also drives the audio through
	 * updateAudio before redrawing.
	 */
	public void refreshMap(boolean shouldResetCamera) {
		if (googleMap == null || instance == null)
			return;

		// Audio is updated first so the sonar loop length follows the latest distance on each
		// refresh broadcast.
		updateAudio();

		MapsInitializer.initialize(instance);
		// Clearing also drops the flash marker. The blink handler then toggles the new
		// mFlashMarker, which starts hidden.
		googleMap.clear();

		if (mFriendObj != null) {
			// While searching, the target is re-read before its markers are added, because the
			// friend's position can change between refreshes.
			if (isDetailViewShown && isFindPhoneStarted) mTargetPos = mFriendObj.getParseGeoPoint("lonLat");
			addTargetMarker(null);

			if (isDetailViewShown) {
				UserModel.SetLocationiconDistance(txt_user_dist, mFriendObj);
			}
		} else {
			// A place with no image gets a plain marker, and a cached bitmap is used at once.
			// Otherwise a placeholder is drawn while the image loads. A null or empty URL adds no
			// target marker at all.
			ParseFile parseImageFile = mPlaceObj.getParseFile("sharePlaceImage");
			if (parseImageFile == null) {
				addTargetMarker(null);
			} else {
				final String image_url = parseImageFile.getUrl();
				if (image_url != null && !image_url.isEmpty()) {
					Bitmap cachedBmp = SideKickApp.getBitmapCacheManager().getBitmapFromMemCache(image_url);
					if (cachedBmp != null) {
						addTargetMarker(cachedBmp);
					} else {
						ImageLoader.getInstance().loadImage(parseImageFile.getUrl(), new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri, View view) {
								// The placeholder keeps the place visible during the download and
								// stays on the map if loading fails or is cancelled.
								addTargetMarker(null);
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								// The placeholder is removed before the bitmap version is added.
								// The bitmap is then cached under its URL, so the next refresh
								// takes the cached path.
								mTargetMarker.remove();

								addTargetMarker(loadedImage);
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

		// Add current position.
		ParseGeoPoint currPoint = UserModel.GetLastGeoPoint();
		// The anchor is a fraction of the icon size: centred horizontally and 87.5% down, so that
		// point of the image sits on the user's coordinate.
		googleMap.addMarker(new MarkerOptions()
				.position(
						new LatLng(currPoint.getLatitude(), currPoint
								.getLongitude())).title("I am here")
				.anchor(0.5f, 0.875f)
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.marker_red)));

		if (shouldResetCamera) {
			// A reset centres on the target rather than on the user, at zoom 12.
			CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(new LatLng(mTargetPos.getLatitude(), mTargetPos
							.getLongitude())).zoom(12).build();
			googleMap.animateCamera(CameraUpdateFactory
					.newCameraPosition(cameraPosition));
		} else {
			if (shouldResetCamera) {
				LatLngBounds.Builder builder;
				builder = new LatLngBounds.Builder();

				if (mTargetPos != null) {
					builder.include(new LatLng(mTargetPos.getLatitude(),
							mTargetPos.getLongitude()));
				}
				builder.include(new LatLng(currPoint.getLatitude(), currPoint
						.getLongitude()));

				LatLngBounds bounds = builder.build();
				Double range = 2000.0 * Math.sqrt(2) / 2;
				LatLng center = bounds.getCenter();
				LatLng northEast = MyMath.move(center, range, range);
				LatLng southWest = MyMath.move(center, -range, -range);
				builder.include(northEast);
				builder.include(southWest);

				int padding = 200; // offset from edges of the map in pixels
				bounds = builder.build();
				CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds,
						padding);
				googleMap.moveCamera(cu);
				googleMap.animateCamera(cu);
			}
		}
	}

	/**
	 * Builds the friend or place marker image, passing the downloaded bitmap only for places. It
	 * adds the target marker and a hidden flash marker at the same spot. Nothing is added when
	 * mTargetPos is null, so both marker fields keep their old values.
	 */
	private void addTargetMarker(Bitmap bitmap) {
		if (instance == null) return;

		LayoutInflater inflater = LayoutInflater.from(instance);

		Bitmap markerBitmap;
		if (mFriendObj != null) {
			markerBitmap = MarkerPopupView.GetBimapOfFriendMarker(inflater,	mFriendObj, mFriendshipObj, false, 0);
		} else {
			markerBitmap = MarkerPopupView.GetBimapOfPlaceMarker(inflater, mPlaceObj, false, bitmap);
		}

		if (mTargetPos != null) {
			mTargetMarker = googleMap.addMarker(new MarkerOptions()
					.position(
							new LatLng(mTargetPos.getLatitude(), mTargetPos
									.getLongitude())).anchor(0.5f, 0.9f)
					.icon(BitmapDescriptorFactory.fromBitmap(markerBitmap)));

			// Anchored at (0.3, 0.5), so it sits offset from the target icon. It starts hidden,
			// and mUIHandler toggles it every 500 ms while flashing is on.
			mFlashMarker = googleMap.addMarker(new MarkerOptions()
					.position(
							new LatLng(mTargetPos.getLatitude(), mTargetPos
									.getLongitude())).anchor(0.3f, 0.5f)
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.marker_flash)));
			if (mFlashMarker != null) mFlashMarker.setVisible(false);
		}
	}

	private void showDetailView() {
		// Marks the panel visible, resets the controls to the non-search state through
		// hideFindPhoneView, then fills either the user section or the place section.
		isDetailViewShown = true;

		layout_detail.setVisibility(View.VISIBLE);

		hideFindPhoneView();

		if (mFriendObj != null) {
			layout_user_detail.setVisibility(View.VISIBLE);
			layout_place_detail.setVisibility(View.GONE);

			img_avatar.showImage(mFriendObj.getParseFile("avatar"));
			UserModel.SetStarFullnameShortName(txt_user_name, mFriendObj, mFriendshipObj, false);
			UserModel.SetLocationiconDistance(txt_user_dist, mFriendObj);
			txt_user_updated_at.setText(UserModel.GetLastUpdateAt(mFriendObj));
		} else {
			layout_user_detail.setVisibility(View.GONE);
			layout_place_detail.setVisibility(View.VISIBLE);

			img_place.showImage(mPlaceObj.getParseFile("sharePlaceImage"));
			txt_place_name.setText(mPlaceObj.getString("name"));
			txt_place_dist.setText(UserModel.GetDistanceString(mPlaceObj.getParseGeoPoint("lonLat")));
			txt_place_desc.setText(mPlaceObj.getString("description"));

			ParseUser ownerObj = mPlaceObj.getParseUser("owner");
			// The "shared by" label appears only for places owned by someone other than the
			// current user.
			if (UserModel.isEqual(ownerObj, ParseUser.getCurrentUser())) {
				txt_shared.setVisibility(View.GONE);
			} else {
				txt_shared.setVisibility(View.VISIBLE);
				txt_shared.setText(String.format(getString(R.string.label_shared_by), UserModel.GetName(ownerObj)));
			}
		}
	}

	private void hideDetailView() {
		// Only hides the panel. While isDetailViewShown is false, refreshMap stops re-reading the
		// friend's position and distance text.
		isDetailViewShown = false;
		layout_detail.setVisibility(View.GONE);
	}

	private void showFindPhoneView() {
		// Must come first, because showDetailView hides the search controls that the lines below
		// turn back on.
		showDetailView();

		seekbar_progress.setVisibility(View.VISIBLE);
		img_flash.setVisibility(View.VISIBLE);
		img_call.setVisibility(View.VISIBLE);

		img_find.setVisibility(View.GONE);
		img_location.setVisibility(View.VISIBLE);
	}

	private void hideFindPhoneView() {
		seekbar_progress.setVisibility(View.GONE);
		img_flash.setVisibility(View.GONE);
		img_call.setVisibility(View.GONE);

		img_find.setVisibility(View.VISIBLE);
		img_location.setVisibility(View.GONE);

		// Also stops or pauses the audio through updateAudio when no search is running.
		refreshMap(false);
	}

	/**
	 * Distance in metres at the previous refresh; changeFindPhoneView compares against it to pick
	 * the progress colour.
	 */
	double mOldDistance = 0;

	View layout_detail;
	ImageView img_flash;
	ImageView img_compass;
	ImageView img_call;
	View img_find;
	View img_location;

	View layout_user_detail;
	TextView txt_user_name;
	TextView txt_user_dist;
	TextView txt_user_updated_at;
	MyAvatarImageView img_avatar;

	View layout_place_detail;
	TextView txt_place_name;
	TextView txt_place_dist;
	TextView txt_shared;
	TextView txt_place_desc;
	MyAvatarImageView img_place;

	SeekBar seekbar_progress;
	TextView txt_phone_ring;
	TextView txt_flash_light;

	/**
	 * Static inputs set before the activity starts: a friend plus friendship for friend targets,
	 * or a place otherwise. Flash and ring need both friend objects.
	 */
	public static ParseUser mFriendObj = null;
	public static ParseObject mFriendshipObj = null;
	public static ParseObject mPlaceObj = null;
	ParseGeoPoint mTargetPos;

	boolean isFindPhoneStarted = false;

	/**
	 * The seek bar max is the starting distance in metres truncated to int, for example 850.7 m
	 * gives 850. updateAudio scales the sonar loop by this max.
	 */
	private void startFindPhone() {
		if (!isFindPhoneStarted) {
			isFindPhoneStarted = true;
			showFindPhoneView();

			double distance = UserModel.GetDistanceInMeter(mTargetPos);
			seekbar_progress.setProgress(0);
			seekbar_progress.setMax((int) distance);

			mOldDistance = distance;

			// Runs after the max is set, because updateAudio inside refreshMap divides by it.
			refreshMap(false);

			if (mStaticPlayer != null)
				mStaticPlayer.start();

			MessageUtil.showToast(instance, R.string.msg_find_phone_started);
		}
	}

	private void stopFindPhone() {
		if (isFindPhoneStarted) {
			// The flag is cleared first so the refreshMap inside hideFindPhoneView sees the search
			// as stopped.
			isFindPhoneStarted = false;

			hideDetailView();
			hideFindPhoneView();

			// Each toggle sends an "off" push. The flags flip only when the push callback reports
			// no error, so a failed push leaves them true.
			if (isTargetPhoneFlashing)
				playOrStopFlashing();
			if (isTargetPhoneRinging)
				playOrStopRingtone();

			pauseAudio();
		}
	}

	boolean isTargetPhoneFlashing = false;
	boolean isTargetPhoneRinging = false;

	private boolean isValidRangeForRingLight() {
		return true;
	}
	
	/**
	 * Toggles the friend's flash by push. The button, label, flag and blinking change only in the
	 * callback, when the error string is null. Turning on starts the blink loop; turning off
	 * removes it and hides the flash marker. Place targets get a toast instead.
	 */
	private void playOrStopFlashing() {
		if (mFriendObj != null && mFriendshipObj != null) {
			if (!isValidRangeForRingLight()) return;
			
			if (isTargetPhoneFlashing) {
				PushNoti.sendPush(NotificationModel.TYPE_CAMERA_FLASH_OFF, "", mFriendObj, mFriendshipObj,
					new ExceptionListener() {
						public void done(String string) {
							if (string == null) {
								mUpdateMarkerHandler.removeCallbacks(mUpdateMarkerRunnable);
								if (mFlashMarker != null) mFlashMarker.setVisible(false);

								img_flash.setImageResource(R.drawable.btn_flash_off);
								isTargetPhoneFlashing = false;

								txt_flash_light.setText(getString(R.string.flashlight_off));				
							}
						}
					});	
			} else {
				PushNoti.sendPush(NotificationModel.TYPE_CAMERA_FLASH_ON, "", mFriendObj, mFriendshipObj,
					new ExceptionListener() {
						public void done(String string) {
							if (string == null) {
								// A delay of 0 posts the first blink at once; the runnable then
								// reposts itself every 500 ms.
								mUpdateMarkerHandler.postDelayed(mUpdateMarkerRunnable, 0);

								img_flash.setImageResource(R.drawable.btn_flash_on);
								isTargetPhoneFlashing = true;

								txt_flash_light.setText(getString(R.string.flashlight_on));
							}
						}
					});
			}
		} else {
			MessageUtil.showToast(instance, R.string.msg_not_enable_flash_on_place, true);
		}
	}

	static final int MSG_UPDATE = 1;
	Timer mCompassTimer;
	Handler mUpdateMarkerHandler;

	/**
	 * Each run sends MSG_UPDATE to mUIHandler and schedules itself again, so the flash marker
	 * changes state every 500 ms, one full blink per second.
	 */
	Runnable mUpdateMarkerRunnable = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = MSG_UPDATE; // message to send

			mUIHandler.sendMessage(msg);

			mUpdateMarkerHandler.postDelayed(mUpdateMarkerRunnable, 500);
		}
	};

	int mUItime = 0;

	@SuppressLint("HandlerLeak")
	Handler mUIHandler = new Handler() {
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);

			switch (msg.what) {
			case MSG_UPDATE:
				if (mFlashMarker != null) {
					if(mFlashMarker.isVisible()) mFlashMarker.setVisible(false);
					else mFlashMarker.setVisible(true);
				}
				break;
			default:
				break;
			}
		}
	};

	SensorManager mSensorMgr;
	Sensor sensorAccel;
	Sensor sensorMagnet;

	/**
	 * Latest raw readings. They stay all zero until the first event, and updateCompassRotation
	 * checks for zero vectors before animating.
	 */
	float[] valuesAccel = new float[3];
	float[] valuesMagnet = new float[3];
	float[] valuesResult = new float[3];

	float[] rotationMatrix = new float[9];

	/**
	 * Angles in degrees. The old angle is where the next rotation animation starts.
	 */
	float mCompassRotateAngle;
	float mOldCompassRotateAngle;

	@SuppressWarnings("deprecation")
	SensorEventListener mySensorEventListener = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		// Copies only the first three values of each event into the arrays read by the compass
		// timer task.
		public void onSensorChanged(SensorEvent event) {
			switch (event.sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER:
				for (int i = 0; i < 3; i++) {
					valuesAccel[i] = event.values[i];
				}
				break;

			case Sensor.TYPE_MAGNETIC_FIELD:
				for (int i = 0; i < 3; i++) {
					valuesMagnet[i] = event.values[i];
				}
				break;
			}
		}
	};

	/**
	 * Toggles the friend's ringtone by push, with the same rule: state and UI change only when the
	 * callback's error string is null.
	 */
	private void playOrStopRingtone() {
		if (mFriendObj != null && mFriendshipObj != null) {
			if (!isValidRangeForRingLight()) return;

			if (isTargetPhoneRinging) {
				PushNoti.sendPush(NotificationModel.TYPE_RINGTONE_OFF, "", mFriendObj, mFriendshipObj,
						new ExceptionListener() {
							public void done(String string) {
								if (string == null) {
									img_call.setImageResource(R.drawable.btn_call_off);
									isTargetPhoneRinging = false;

									txt_phone_ring.setText(getString(R.string.phonering_off));
								}
							}
						});
			} else {
				PushNoti.sendPush(NotificationModel.TYPE_RINGTONE_ON, "",
						mFriendObj, mFriendshipObj, new ExceptionListener() {
							public void done(String string) {
								if (string == null) {
									img_call.setImageResource(R.drawable.btn_call_on);
									isTargetPhoneRinging = true;

									txt_phone_ring.setText(getString(R.string.phonering_on));
								}
							}
						});
			}	
		} else {
			MessageUtil.showToast(instance, R.string.msg_not_enable_ring_on_place, true);
		}
	}

	/**
	 * Runs on each refresh broadcast. Progress is max minus distance: with max 850 and 300 m left,
	 * progress is 550. Red means the distance stayed the same or shrank since the last refresh;
	 * blue means it grew.
	 */
	public void changeFindPhoneView() {
		if (isFindPhoneStarted) {
			double distance = UserModel.GetDistanceInMeter(mTargetPos);

			int max = seekbar_progress.getMax();
			seekbar_progress.setProgress(max - (int) distance);

			if (mOldDistance >= distance) {
				seekbar_progress.setProgressDrawable(getResources().getDrawable(R.drawable.prog_prog_white_red));
			} else {
				seekbar_progress.setProgressDrawable(getResources().getDrawable(R.drawable.prog_prog_white_blue));
			}

			// The reference distance moves only on a change larger than MyMath.EPSILON, so tiny
			// jitter keeps comparing against the older value.
			if (Math.abs(mOldDistance - distance) > MyMath.EPSILON) {
				mOldDistance = distance;
			}

			refreshMap(false);

			String message = UserModel.GetDistanceString(distance);
			MessageUtil.showToast(instance, message);

			// Under 1 metre counts as arrival. stopFindPhone runs before the dialog, so search
			// controls and audio are already off, and Yes leaves the activity.
			if (Math.abs(distance) < 1.0) {
				stopFindPhone();

	            final MyDialog dialog = new MyDialog(instance);
				dialog.setContentView(R.layout.dialog_end_find_phone);

				dialog.show();
				dialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
						myBack();
					}
				});
			}
		} else {
			refreshMap(false);
		}
	}

	/**
	 * Passes the action and the EK_DATA extra to doAction, which ignores the data.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String actionName = intent.getAction();
			String data = intent.getStringExtra(AppConstant.EK_DATA);

			doAction(actionName, data);
		}
	};

	/**
	 * Lets other code trigger a refresh without a reference to the activity. It does nothing when
	 * no instance is alive. The intent names only an action, so it reaches the receiver registered
	 * in onCreate.
	 */
	public static void sendBroadcast(String actionName, String data) {
		if (instance != null) {
			Intent intent = new Intent();
			intent.putExtra(AppConstant.EK_DATA, data);

			intent.setAction(actionName);
			instance.sendBroadcast(intent);
		}
	}

	private void doAction(String actionName, String data) {
		if (actionName.equals(AppConstant.MY_ACTION_REFRESH_MAP)) {
			changeFindPhoneView();
		}
	}

	boolean isDetailViewShown = false;
	boolean onPaused = false;

	/**
	 * getOrientation stores the azimuth in radians in valuesResult[0]. It is negated in degrees so
	 * the image turns against the device heading; an azimuth of π/2 gives -90°. The previous angle
	 * is saved first to serve as the animation start.
	 */
	private void getDeviceOrientation() {
		SensorManager.getRotationMatrix(rotationMatrix, null, valuesAccel,valuesMagnet);
		SensorManager.getOrientation(rotationMatrix, valuesResult);

		mOldCompassRotateAngle = mCompassRotateAngle;
		mCompassRotateAngle = (float) -Math.toDegrees(valuesResult[0]);
	}

	/**
	 * Animates from the previous angle to the new one around the image centre, once both sensors
	 * have reported. When the jump is over 180°, the start is shifted by 360 so the turn takes the
	 * short way: old 170 and new -170 become -190 to -170, a 20° turn. setFillAfter keeps the
	 * final angle between animations.
	 */
	private void updateCompassRotation() {
		final int roateDuration = 300;
		if ((valuesMagnet[0] != 0 || valuesMagnet[1] != 0 || valuesMagnet[2] != 0)
				&& (valuesAccel[0] != 0 || valuesAccel[1] != 0 || valuesAccel[2] != 0)) {
			float pivotX = img_compass.getWidth() / 2;
			float pivotY = img_compass.getHeight() / 2;

			// 방향각도를 재계산한다.(450->90)
			if (Math.abs(mOldCompassRotateAngle - mCompassRotateAngle) > 180) {
				if (mCompassRotateAngle < 0)
					mOldCompassRotateAngle -= 360;
				else
					mOldCompassRotateAngle += 360;
			}

			Animation anim = new RotateAnimation(mOldCompassRotateAngle,  mCompassRotateAngle, pivotX, pivotY);
			anim.setDuration(roateDuration);
			anim.setInterpolator(new LinearInterpolator());
			anim.setFillAfter(true);

			img_compass.clearAnimation();
			img_compass.startAnimation(anim);
		}
	}

	/**
	 * Unregisters the listener from both sensors and cancels the timer. Cancelling an already
	 * cancelled Timer has no effect, so onResume may cancel it again.
	 */
	private void stopSensor() {
		mSensorMgr.unregisterListener(mySensorEventListener);
		if (mCompassTimer != null)
			mCompassTimer.cancel();
	}

	MediaPlayer mSonarPlayer;
	MediaPlayer mStaticPlayer;
	
	static Handler mHandler = new Handler();
	static Runnable mRunnable = null;
	
	/**
	 * Loop end in milliseconds. Once the playhead passes it, playback jumps back to 0, so a
	 * shorter value makes the sonar repeat sooner.
	 */
	static long mSonarEndPosition = 0;

	/**
	 * Prepares both looping players synchronously from assets. Any exception is printed, and the
	 * remaining setup steps are skipped.
	 */
	private void initAudio() {
		try {
			mSonarPlayer = new MediaPlayer();
			AssetFileDescriptor afd = instance.getAssets().openFd("sonar.mp3");
			mSonarPlayer.setDataSource(afd.getFileDescriptor(),
					afd.getStartOffset(), afd.getLength());
			afd.close();
			mSonarPlayer.prepare();
			mSonarPlayer.setLooping(true);

			mStaticPlayer = new MediaPlayer();
			AssetFileDescriptor afd2 = instance.getAssets().openFd("static.mp3");
			mStaticPlayer.setDataSource(afd2.getFileDescriptor(),
					afd2.getStartOffset(), afd2.getLength());
			afd2.close();
			mStaticPlayer.prepare();
			mStaticPlayer.setLooping(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void pauseAudio() {
		// Called from onStop, from stopFindPhone and from updateAudio when no search is running.
		// It pauses whichever player is playing and stops the repeat loop.
		onPaused = true;

		if (mStaticPlayer != null && mStaticPlayer.isPlaying()) {
			mStaticPlayer.pause();
		}

		if (mSonarPlayer != null && mSonarPlayer.isPlaying()) {
			mSonarPlayer.pause();
		}
		
		stopRepeatTask();
	}

	/**
	 * Loop end = duration / seek bar max × distance. With 4000 ms, max 850 and 425 m, that is 2000
	 * ms. Below 1 m, or below a tenth of the duration, it is floored at 400 ms. If it exceeds the
	 * duration, for example 900 m giving 4235, the target is farther than at the start, so sonar
	 * pauses and the static sound plays instead.
	 */
	private void updateAudio() {
		if (mSonarPlayer != null) {
			boolean sonarPlaying = true;
			double distance = UserModel.GetDistanceInMeter(mTargetPos);
			double distanceMax = seekbar_progress.getMax();
			
			int audioLength = mSonarPlayer.getDuration();
			mSonarEndPosition = (int) (audioLength / distanceMax * distance);
			
			if (distance < 1.0 || (mSonarEndPosition < audioLength / 10)) {
				mSonarEndPosition = audioLength / 10;
			} else if (mSonarEndPosition > audioLength) {
				mSonarEndPosition = audioLength; 
				sonarPlaying = false;
			}
			
			if (isFindPhoneStarted) {
				if (sonarPlaying) {
					if (mSonarPlayer != null && mSonarPlayer.isPlaying() == false) {
						startRepeatTask();
						
						mSonarPlayer.start();
					}

					if (mStaticPlayer != null && mStaticPlayer.isPlaying() == true) {
						mStaticPlayer.pause();
					}
				} else {
					if (mSonarPlayer != null && mSonarPlayer.isPlaying() == true) {
						stopRepeatTask();
						
						mSonarPlayer.pause();
					}

					if (mStaticPlayer != null && mStaticPlayer.isPlaying() == false) {
						mStaticPlayer.start();
					}
				}
				
				
			} else {
				pauseAudio();
			}
		}
	}

	/**
	 * Checks the playhead at once and then every 50 ms on mHandler, restarting from 0 whenever it
	 * passes mSonarEndPosition.
	 */
	private void startRepeatTask() {
		mRunnable = new Runnable() {
			@Override
			public void run() {
				if (mSonarPlayer != null && mSonarPlayer.getCurrentPosition() > mSonarEndPosition) {
					mSonarPlayer.pause();
					mSonarPlayer.seekTo(0);
					mSonarPlayer.start();
				}
				
				mHandler.postDelayed(mRunnable, 50);
			}
		};

		mRunnable.run();
	}

	/**
	 * Removes the pending run of the runnable currently held in mRunnable, which ends the 50 ms
	 * loop.
	 */
	private void stopRepeatTask() {
		mHandler.removeCallbacks(mRunnable);
	}
}
