/*
 * Turns friend and place map markers into bitmaps. Each call inflates a marker layout with no
 * parent and fills it from Parse objects, then measures it at its natural size, lays it out at the
 * origin and returns the view's drawing-cache bitmap. Both methods are static and keep no state
 * between calls.
 */
package com.solbelor.sidekick.ui.view;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseUser;
import com.solbelor.sidekick.R;
import com.solbelor.sidekick.SideKickApp;
import com.solbelor.sidekick.model.UserModel;

public class MarkerPopupView {

	@SuppressLint("InflateParams")
	public static Bitmap GetBimapOfFriendMarker(LayoutInflater inflater, ParseUser userObj, ParseObject friendshipObj, boolean isSelected, int messgeCount) {
		// A null parent is why the InflateParams lint warning is suppressed; the view is never
		// attached to a window.
		View popup = inflater.inflate(R.layout.marker_friend, null, false);
		View layout_main = popup.findViewById(R.id.layout_main);
		TextView txt_name = (TextView) popup.findViewById(R.id.txt_name);
		TextView txt_dist = (TextView) popup.findViewById(R.id.txt_dist);
		ImageView img_battery = (ImageView) popup.findViewById(R.id.img_battery);
		TextView txt_msg_count = (TextView) popup.findViewById(R.id.txt_msg_count);
		
		
		layout_main.setBackgroundResource(isSelected ? R.drawable.marker_user_selected : R.drawable.marker_user);
		String tagName = UserModel.GetShortName(userObj, friendshipObj);
		if (tagName.equals(SideKickApp.getContext().getString(R.string.NA))) {
			tagName = UserModel.GetName(userObj);
		}
		txt_name.setText(tagName);
		txt_dist.setText(UserModel.GetDistanceString(userObj));
		if (userObj.getBoolean("isLowBattery")) {
			img_battery.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE, not GONE, keeps the icon's space, so the marker's measured size does not
			// change with the battery state.
			img_battery.setVisibility(View.INVISIBLE);
		}
		if (messgeCount > 0) {
			txt_msg_count.setVisibility(View.VISIBLE);
			// The count is turned into a string because setText(int) would treat it as a resource
			// id.
			txt_msg_count.setText(messgeCount + "");
		} else {
			txt_msg_count.setVisibility(View.INVISIBLE);
			txt_msg_count.setText("");
		}
		
		// A view inflated without a parent has no layout params, so wrap-content params are set
		// before measuring.
		popup.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		// UNSPECIFIED specs with size 0 let the view take its natural width and height.
		popup.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// Without measure and layout the view is 0 by 0 and the drawing cache has nothing to draw.
		popup.layout(0, 0, popup.getMeasuredWidth(), popup.getMeasuredHeight());
		popup.setDrawingCacheEnabled(true);
		popup.buildDrawingCache();
		// The bitmap comes from the cache of a detached view that is not kept after this returns.
		return popup.getDrawingCache();
	}
	
	
	@SuppressLint("InflateParams")
	public static Bitmap GetBimapOfPlaceMarker(LayoutInflater inflater, ParseObject placeObj, boolean isSelected, Bitmap bitmap) {
		View popup = inflater.inflate(R.layout.marker_place, null, false);
		View layout_selected = popup.findViewById(R.id.layout_selected);
		TextView txt_left_name = (TextView) popup.findViewById(R.id.txt_left_name);
		// INVISIBLE keeps the left label's space in the layout even though it never shows.
		txt_left_name.setVisibility(View.INVISIBLE);
		RoundedImageView img_place0 =  (RoundedImageView) popup.findViewById(R.id.img_place0);
		TextView txt_right_name = (TextView) popup.findViewById(R.id.txt_right_name);
		View layout_normal = popup.findViewById(R.id.layout_normal);
		TextView txt_top_name = (TextView) popup.findViewById(R.id.txt_top_name);
		RoundedImageView  img_place1 =  (RoundedImageView) popup.findViewById(R.id.img_place1);
		
		if (isSelected) {
			layout_selected.setVisibility(View.VISIBLE);
			layout_normal.setVisibility(View.GONE);
		} else {
			layout_selected.setVisibility(View.GONE);
			layout_normal.setVisibility(View.VISIBLE);
		}
		
		if (bitmap != null) {
			img_place0.setImageBitmap(bitmap);
			img_place1.setImageBitmap(bitmap);
		}
		
		// If "name" is missing, getString returns null and the TextViews show empty text.
		String name = placeObj.getString("name");
		txt_left_name.setText(name);
		txt_right_name.setText(name);
		txt_top_name.setText(name);
		
		popup.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		popup.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		popup.layout(0, 0, popup.getMeasuredWidth(), popup.getMeasuredHeight());
		popup.setDrawingCacheEnabled(true);
		popup.buildDrawingCache();
		return popup.getDrawingCache();
	}

}
