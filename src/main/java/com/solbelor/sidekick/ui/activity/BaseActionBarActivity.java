/*
 * Base activity that replaces the action bar with an inflated custom layout, hides every icon in
 * it and sends their clicks through one onClick. Subclasses call SetTitle and ShowActionBarIcons
 * after super.onCreate to choose the title and which icons show, and the search and close icons
 * swap the title for a search field and back. Starting another screen slides in with
 * in_left/out_left, while myBack, which the back key also calls, finishes with in_right/out_right.
 * Each onResume checks network and then location, opens or closes the matching error screen and
 * records the result in isErrorOccured.
 */
package com.solbelor.sidekick.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.solbelor.sidekick.R;
import com.solbelor.sidekick.ui.dialog.MyProgressDialog;
import com.solbelor.sidekick.util.CommonUtil;
import com.solbelor.sidekick.util.DeviceUtil;

public class BaseActionBarActivity extends ActionBarActivity implements View.OnClickListener {

	/**
	 * Null when the theme gives no support action bar; every helper checks it first, because the
	 * icon and title fields are bound only when it exists.
	 */
	public ActionBar actionBar;

	public EditText action_edt_search;

	public View action_menu, action_back, action_close, action_refresh,
			action_calendar, action_question, action_home;
	public View action_search;

	View layout_search;

	/**
	 * Created only inside the action-bar branch of onCreate, so it stays null without an action
	 * bar; onDestroy checks for null before dismissing it.
	 */
	public MyProgressDialog dlg_progress;

	public TextView action_txt_title;

	public ImageView action_marker_add;
	public ImageView action_location;

	/**
	 * Set on every onResume: true while network or location is unavailable, false once both checks
	 * pass.
	 */
	public boolean isErrorOccured = false;

	@SuppressLint({ "InflateParams", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window window = getWindow();
		// setStatusBarColor exists from API 21, and the translucent-status flag must be cleared
		// and the draws-system-bar-backgrounds flag added for the colour to take effect.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.orange));
		}

		actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setBackgroundDrawable(new ColorDrawable(getResources()
					.getColor(R.color.orange_light)));

			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);

			LayoutInflater inflater = LayoutInflater.from(this);
			// Inflated with a null parent, so the root's layout params from XML are dropped; the
			// next line sets a full-width, wrap-height size explicitly.
			View v = inflater.inflate(R.layout.actionbar_title, null);
			v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			action_menu = v.findViewById(R.id.action_menu);
			action_menu.setVisibility(View.GONE);

			action_back = v.findViewById(R.id.action_back);
			action_back.setVisibility(View.GONE);

			layout_search = v.findViewById(R.id.layout_search);
			layout_search.setVisibility(View.GONE);

			action_txt_title = (TextView) v.findViewById(R.id.action_txt_title);
			// The activity title is loaded here but stays hidden until SetTitle is called with a
			// non-null string.
			action_txt_title.setText(getTitle());
			action_txt_title.setVisibility(View.GONE);

			// The search field is neither hidden nor given a listener; it appears and disappears
			// with its parent layout_search.
			action_edt_search = (EditText) v
					.findViewById(R.id.action_edt_search);
			
			action_close = v.findViewById(R.id.action_close);
			action_close.setVisibility(View.GONE);
			
			action_marker_add = (ImageView) v.findViewById(R.id.action_marker_add);
			action_marker_add.setVisibility(View.GONE);
			
			action_refresh = v.findViewById(R.id.action_refresh);
			action_refresh.setVisibility(View.GONE);

			action_calendar = v.findViewById(R.id.action_calendar);
			action_calendar.setVisibility(View.GONE);

			action_search = v.findViewById(R.id.action_search);
			action_search.setVisibility(View.GONE);

			action_location = (ImageView) v.findViewById(R.id.action_location);
			action_location.setVisibility(View.GONE);

			action_home = v.findViewById(R.id.action_home);
			action_home.setVisibility(View.GONE);

			action_question = v.findViewById(R.id.action_question);
			action_question.setVisibility(View.GONE);

			action_menu.setOnClickListener(this);
			action_back.setOnClickListener(this);
			
			action_close.setOnClickListener(this);
			action_marker_add.setOnClickListener(this);
			action_refresh.setOnClickListener(this);
			action_calendar.setOnClickListener(this);
			action_search.setOnClickListener(this);
			action_location.setOnClickListener(this);
			action_home.setOnClickListener(this);
			action_question.setOnClickListener(this);

			actionBar.setCustomView(v);

			// Built only after the custom view is installed.
			dlg_progress = new MyProgressDialog(this);
		}
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// Called straight after starting so the slide animation applies to this transition;
		// startActivityForResult below does the same.
		overridePendingTransition(R.anim.in_left, R.anim.out_left);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.in_left, R.anim.out_left);
	}

	/**
	 * A positive id is read as a string resource, while 0 or a negative id hides the title; a
	 * color_id of -1, for example, keeps the current text colour.
	 */
	public void SetTitle(int id, int color_id) {
		if (id > 0) {
			SetTitle(getString(id), color_id);
		} else {
			SetTitle(null, color_id);
		}
	}

	/**
	 * Showing a title hides the search layout but leaves the search and close icons as they were.
	 */
	public void SetTitle(String str, int color_id) {
		if (actionBar != null) {
			if (str != null) {
				action_txt_title.setVisibility(View.VISIBLE);
				action_txt_title.setText(str);
				layout_search.setVisibility(View.GONE);
			} else {
				action_txt_title.setVisibility(View.GONE);
			}
			if (color_id > 0) {
				action_txt_title.setTextColor(getResources().getColor(color_id));
			}
		}
	}

	public void SetTitleGravity(int gravity) {
		if (actionBar != null) {
			action_txt_title.setGravity(gravity);
		}
	}

	public void SetActionBarBackground(int color_id) {
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(color_id)));
		}
	}

	/**
	 * All ten icons are hidden first, then only those listed are shown, so each call replaces the
	 * previous set; ids not in the switch are ignored. For example, (true, R.id.action_back,
	 * R.id.action_refresh) shows the bar with only back and refresh. With bShow false the whole
	 * bar is hidden, but the icon visibility is still applied.
	 */
	public void ShowActionBarIcons(boolean bShow, int... res_id_arr) {
		if (actionBar != null) {
			if (bShow) {
				actionBar.show();
			} else {
				actionBar.hide();
			}

			action_menu.setVisibility(View.GONE);
			action_back.setVisibility(View.GONE);
			
			action_close.setVisibility(View.GONE);
			action_marker_add.setVisibility(View.GONE);
			action_refresh.setVisibility(View.GONE);
			action_calendar.setVisibility(View.GONE);
			action_search.setVisibility(View.GONE);
			action_location.setVisibility(View.GONE);
			action_home.setVisibility(View.GONE);
			action_question.setVisibility(View.GONE);

			if (res_id_arr != null) {
				for (int i = 0; i < res_id_arr.length; i++) {
					switch (res_id_arr[i]) {

					case R.id.action_menu:
						action_menu.setVisibility(View.VISIBLE);
						break;
					case R.id.action_back:
						action_back.setVisibility(View.VISIBLE);
						break;
						
					case R.id.action_close:
						action_close.setVisibility(View.VISIBLE);
						break;
					case R.id.action_marker_add:
						action_marker_add.setVisibility(View.VISIBLE);
						// The marker-add image is reset every time the icon is shown.
						action_marker_add.setImageResource(R.drawable.ic_action_marker_add);
						break;
					case R.id.action_refresh:
						action_refresh.setVisibility(View.VISIBLE);
						break;
					case R.id.action_calendar:
						action_calendar.setVisibility(View.VISIBLE);
						break;
					case R.id.action_search:
						action_search.setVisibility(View.VISIBLE);
						break;
					case R.id.action_location:
						action_location.setVisibility(View.VISIBLE);
						break;
					case R.id.action_home:
						action_home.setVisibility(View.VISIBLE);
						break;
					case R.id.action_question:
						action_question.setVisibility(View.VISIBLE);
						break;
					}
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Only back, close and search are handled here; subclasses override onClick and call super
		// to keep these.
		switch (v.getId()) {
		case R.id.action_back: {
			myBack();
		}
			break;
			
		// Close leaves search mode: the title and search icon return, the typed text is cleared
		// and the keyboard is hidden.
		case R.id.action_close: {
			action_txt_title.setVisibility(View.VISIBLE);
			layout_search.setVisibility(View.GONE);
			action_close.setVisibility(View.GONE);
			action_search.setVisibility(View.VISIBLE);
			action_edt_search.setText("");
			
			CommonUtil.hideKeyboard(this, action_edt_search);
		}
			break;
			
		// Search mode hides the title and shows the search field with a close icon in place of the
		// search icon.
		case R.id.action_search: {
			action_txt_title.setVisibility(View.GONE);
			layout_search.setVisibility(View.VISIBLE);
			action_close.setVisibility(View.VISIBLE);
			action_search.setVisibility(View.GONE);
		}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (dlg_progress != null) {
			dlg_progress.dismiss();
		}
	}

	/**
	 * Ends the screen with the reverse slide; because onBackPressed routes here, a subclass
	 * override of myBack catches both the back icon and the back key.
	 */
	public void myBack() {
		finish();
		overridePendingTransition(R.anim.in_right, R.anim.out_right);
	}

	@Override
	public void onBackPressed() {
		myBack();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Network is checked first, so with both unavailable only the network error screen opens;
		// both error screens are closed only when both checks pass.
		if (!DeviceUtil.isNetworkAvailable(this)) {
			isErrorOccured = true;
			ErrorNetworkActivity.OpenMe();
		} else if (!DeviceUtil.isLocationServiceAvailable(this)) {
			isErrorOccured = true;
			ErrorGPSActivity.OpenMe();
		} else {
			isErrorOccured = false;
			ErrorNetworkActivity.CloseMe();
			ErrorGPSActivity.CloseMe();
		}
	}
}
