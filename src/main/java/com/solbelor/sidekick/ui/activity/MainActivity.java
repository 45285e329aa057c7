/*
 * Hosts the app's main screen: a slide-out drawer of six rows and a content area that shows one
 * fragment at a time, chosen from the launch intent's index extra or a drawer tap. Drawer taps go
 * through selectMenu, which checks the network, highlights the row and calls SwitchContent to
 * replace the fragment and set the action bar. A receiver registered for the activity's lifetime
 * turns three app broadcasts into a profile refresh, a map reload or an unread-count update.
 * Images shared into the app are sent to a crop activity, and the result becomes a place marker
 * that the home fragment adds.
 */
package com.solbelor.sidekick.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.solbelor.sidekick.AppConstant;
import com.solbelor.sidekick.AppPreference;
import com.solbelor.sidekick.R;
import com.solbelor.sidekick.SideKickApp;
import com.solbelor.sidekick.listener.CountListener;
import com.solbelor.sidekick.model.ChatModel;
import com.solbelor.sidekick.model.FileModel;
import com.solbelor.sidekick.model.UserModel;
import com.solbelor.sidekick.ui.dialog.MyDialog;
import com.solbelor.sidekick.ui.fragment.BaseFragment;
import com.solbelor.sidekick.ui.fragment.FindPhoneFragment;
import com.solbelor.sidekick.ui.fragment.FriendsFragment;
import com.solbelor.sidekick.ui.fragment.HelpFragment;
import com.solbelor.sidekick.ui.fragment.HomeFragment;
import com.solbelor.sidekick.ui.fragment.MessageFragment;
import com.solbelor.sidekick.ui.fragment.SettingsFragment;
import com.solbelor.sidekick.ui.view.MyAvatarImageView;
import com.solbelor.sidekick.util.CommonUtil;
import com.solbelor.sidekick.util.DeviceUtil;
import com.solbelor.sidekick.util.MessageUtil;
import com.solbelor.sidekick.util.ResourceUtil;

import java.io.File;
import java.util.ArrayList;

import me.tangke.slidemenu.SlideMenu;

/**
 * The static instance, set in onCreate, lets sendBroadcast and the delayed callbacks reach the
 * live activity and use it as a Context.
 */
public class MainActivity extends BaseActionBarActivity {
    /**
     * Must equal the number of drawer rows wired into menuView and the number of cases in
     * selectMenu.
     */
    static final int MENU_COUNT = 6;
    public static MainActivity instance = null;
    
    /**
     * Drawer rows indexed 0 to 5; the index is the same one selectMenu takes and highlights.
     */
    View[] menuView = new View[MENU_COUNT];
    
    public static ArrayList<ParseObject> mUnreadChatObjList = new ArrayList<ParseObject>();
    
    public SlideMenu mSlideMenu;
    View mSlideView;
    int mSlideState;
    float mOffsetPercent;
    BaseFragment mCurrentFragment;
    ParseUser mCurrentUser;
    TextView txt_message_noti_count, txt_friend_noti_count;
    
    /**
     * -1 matches no fragment constant, so the first SwitchContent call always builds a fragment;
     * onNewIntent sets it back to -1 to force a rebuild even when the index is unchanged.
     */
    int mCurrentFragmentIndex = -1;
    int mFirstFragmentIndex = AppConstant.SW_FRAGMENT_MAIN_HOME;
    /**
     * Holds the last decoded crop bitmap so it can be recycled when the next shared image replaces
     * it.
     */
    Bitmap mOrgBmp = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        instance = this;
        
        // The action bar is set up before setContentView; SwitchContent sets the real title and
        // icons again for the first fragment.
        SetTitle(-1, -1);
        ShowActionBarIcons(true, R.id.action_menu, 
                R.id.action_marker_add, R.id.action_refresh, R.id.action_location);
        setContentView(R.layout.activity_main);
        
        mCurrentUser = ParseUser.getCurrentUser();
        
        mSlideMenu = (SlideMenu) findViewById(R.id.slideMenu);
        // The drawer layout is inflated straight into the SlideMenu, and mSlideView is later
        // searched for the profile views that updateProfile fills in.
        mSlideView = getLayoutInflater().inflate(R.layout.slidemenu_main_left, mSlideMenu, true);
        mSlideMenu.setEdgeSlideEnable(true);
        
        mSlideMenu.setSlideMode(1);
        mSlideMenu.setOnSlideStateChangeListener(new SlideMenu.OnSlideStateChangeListener() {

            @Override
            public void onSlideStateChange(int state) {
                // When the menu reports state 2, the soft keyboard is hidden using the drawer
                // view's window.
                if (state == 2) {
                    CommonUtil.hideKeyboard(instance, mSlideView);
                }
            }
            @Override
            public void onSlideOffsetChange(float percent) {}
        });
        
        menuView[0] = findViewById(R.id.menu0);
        menuView[1] = findViewById(R.id.menu1);
        menuView[2] = findViewById(R.id.menu2);
        menuView[3] = findViewById(R.id.menu3);
        menuView[4] = findViewById(R.id.menu4);
        menuView[5] = findViewById(R.id.menu5);
        
        txt_message_noti_count = (TextView) findViewById(R.id.txt_message_noti_count);
        txt_message_noti_count.setVisibility(View.GONE);
        
        txt_friend_noti_count = (TextView) findViewById(R.id.txt_friend_noti_count);
        txt_friend_noti_count.setVisibility(View.GONE);
        
        // The activity is the single click listener for every row; onClick maps each row id to its
        // selectMenu index.
        for(int i = 0; i < MENU_COUNT; i++) {
            menuView[i].setOnClickListener(this);
        }
        
        // A caller can open a screen other than home by passing its fragment constant in the index
        // extra; without it the home fragment is shown.
        if (getIntent().hasExtra(AppConstant.EK_INDEX)) {
            mFirstFragmentIndex = getIntent().getIntExtra(AppConstant.EK_INDEX, AppConstant.SW_FRAGMENT_MAIN_HOME);
        }
        SwitchContent(mFirstFragmentIndex, null);
        
        IntentFilter filter = new IntentFilter();
        filter.addAction(AppConstant.MY_ACTION_UPDATE_PROFILE);
        filter.addAction(AppConstant.MY_ACTION_REFRESH_MAP);
        filter.addAction(AppConstant.MY_ACTION_MESSAGE_COUNT_CHANGED);
        // Registered here and unregistered in onDestroy, so broadcasts are handled for as long as
        // the activity exists, including while it is paused or stopped.
        registerReceiver(mReceiver, filter);
        
        updateProfile();
        
        // The free-use dialog chain starts only while the remaining trial days are above zero;
        // with zero days the profile setup prompt is not shown from here either.
        if (UserModel.GetRemainedDate() > 0) {
            showFreeUseDialog();
        }
        
        // Shows the unread badge from a server count at startup; later changes arrive through the
        // message-count broadcast.
        ChatModel.getUnreadMessagesCount(new CountListener() {
            public void done(int number, String error) {
                setUnreadMessageCount(number);
            }
        });
        
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // Handles an image shared from another app: only ACTION_SEND with an image MIME type and a
        // non-null stream URI goes on to cropping.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                final Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (imageUri != null) {
                    MessageUtil.showToast(instance, imageUri.getPath(), true);
                    // The crop is started after 2000 ms rather than at once, so it runs after the
                    // first fragment and the rest of onCreate have been set up.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            cropSharedImage(imageUri);
                        }
                    }, 2000L);
                }
            }
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Resetting the index to -1 makes SwitchContent rebuild the fragment even if the requested
        // screen is already shown.
        if (intent.hasExtra(AppConstant.EK_INDEX)) {
            mCurrentFragmentIndex = -1;
            mFirstFragmentIndex = intent.getIntExtra(AppConstant.EK_INDEX, AppConstant.SW_FRAGMENT_MAIN_HOME);
            SwitchContent(mFirstFragmentIndex, null);
        }
        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                final Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (imageUri != null) {
                    MessageUtil.showToast(instance, imageUri.getPath(), true);
                    // Switches to the home screen first, because showNewPlaceMarkerDialog only
                    // adds the marker when the current fragment is the home fragment; the crop
                    // then starts after 1500 ms.
                    selectMenu(0);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            cropSharedImage(imageUri);
                        }
                    }, 1500L);
                }
            }
        }
    }
    
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.action_menu:
                // Without a network the drawer is not opened and the network error screen is shown
                // instead.
                if(DeviceUtil.isNetworkAvailable(instance) == false) {
                    ErrorNetworkActivity.OpenMe();
                    break;
                }
                mSlideMenu.open(false, true);
                break;
            
            case R.id.menu0:
                selectMenu(0);
                break;
            
            case R.id.menu1:
                selectMenu(1);
                break;
            
            case R.id.menu2:
                selectMenu(2);
                break;
            
            case R.id.menu3:
                selectMenu(3);
                break;
            
            case R.id.menu4:
                selectMenu(4);
                break;

            case R.id.menu5:
                selectMenu(5);
                break;
            
            
        }
        
        // Every click, including drawer rows and the menu button, is also passed to the current
        // fragment, which handles the action bar ids not matched above.
        if(mCurrentFragment != null)
            mCurrentFragment.onClick(v);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // A purchase whose bought days could not be saved to the server is kept in preferences and
        // retried on each resume until a save succeeds.
        boolean blBoughtParseFail = AppPreference.getBool("BOUGHT_PARSE_FAIL", false);
        
        if (blBoughtParseFail) {
            int days = AppPreference.getInt("BOUGHT_PARSE_FAIL_DATE", 0);
            
            // A stored day count of 0 means nothing to retry, even if the flag is still set.
            if (days > 0) {
                dlg_progress.show();
                
                final ParseUser currentUserObj = ParseUser.getCurrentUser();
                UserModel.PutBoughtDays(currentUserObj, days);
                currentUserObj.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        dlg_progress.hide();
                        // The flags are cleared only after a successful save; on failure they
                        // stay, so the next onResume tries again.
                        if (e == null) {
                            AppPreference.setBool("BOUGHT_PARSE_FAIL", false);
                            AppPreference.setInt("BOUGHT_PARSE_FAIL_DATE", 0);
                        } else {
                            MessageUtil.showToast(instance, R.string.msg_error_bought_parse, true);
                        }
                    }
                });
            }
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    public void onBackPressed() {
        onBackButtonPressed();
    }
    
    // On Back button pressed
    private void onBackButtonPressed() {
        // Back first closes an open drawer; otherwise it takes two presses within 2000 ms to leave
        // the screen.
        if (mSlideMenu.isOpen()) {
            mSlideMenu.close(true);
        } else if (isBackAllowed == false) {
            MessageUtil.showToast(instance, R.string.msg_alert_on_back_pressed);
            // The first press arms the flag and shows a hint; the delayed runnable disarms it
            // after 2000 ms, so a press after that again only shows the hint.
            isBackAllowed = true;
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    isBackAllowed = false;
                }
            }, 2000L);
            return;
        } else {
            // On the confirmed second press the bitmap cache is cleared before the activity
            // finishes.
            SideKickApp.getBitmapCacheManager().clearCache();
            finish();
        }
    }
    
    boolean isBackAllowed = false;
    
    @Override
    protected void onPause() {
        super.onPause();
        // Close slide menu
        if (mSlideMenu.isOpen()) {
            mSlideMenu.close(true);
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }
    
    /**
     * Replaces the content fragment only when the index differs from the current one, so a repeat
     * tap on the shown screen keeps its fragment and state; the drawer is closed in either case.
     */
    public void SwitchContent(int fragment_index, Bundle bundle) {
        if (mCurrentFragmentIndex != fragment_index) {
            mCurrentFragmentIndex = fragment_index;
            // Create new fragment
            if(mCurrentFragmentIndex == AppConstant.SW_FRAGMENT_MAIN_HOME) {
                // Each branch builds a new fragment and sets its title and action bar icons
                // together; home shows the marker, refresh and location icons, the list screens a
                // search icon, and help and settings only the menu icon.
                mCurrentFragment = HomeFragment.newInstance();
                SetTitle(R.string.app_name, 0);
                ShowActionBarIcons(true, R.id.action_menu, R.id.action_marker_add, R.id.action_refresh, R.id.action_location);
            }
            else if(mCurrentFragmentIndex == AppConstant.SW_FRAGMENT_MAIN_FIND_PHONE) {
                mCurrentFragment = FindPhoneFragment.newInstance();
                SetTitle(R.string.menu1, 0);
                ShowActionBarIcons(true, R.id.action_menu, R.id.action_search);
            } 
            else if(mCurrentFragmentIndex == AppConstant.SW_FRAGMENT_MAIN_MESSAGES) {
                mCurrentFragment = MessageFragment.newInstance();
                SetTitle(R.string.menu2, 0);
                ShowActionBarIcons(true, R.id.action_menu, R.id.action_search);
            } else if(mCurrentFragmentIndex == AppConstant.SW_FRAGMENT_MAIN_MY_FRIENDS) {
                mCurrentFragment = FriendsFragment.newInstance();
                SetTitle(R.string.menu3, 0);
                ShowActionBarIcons(true, R.id.action_menu, R.id.action_search);
            } else if(mCurrentFragmentIndex == AppConstant.SW_FRAGMENT_MAIN_HELP) {
                mCurrentFragment = HelpFragment.newInstance();
                SetTitle(R.string.menu4, 0);
                ShowActionBarIcons(true, R.id.action_menu);
            } else if(mCurrentFragmentIndex == AppConstant.SW_FRAGMENT_MAIN_SETTINGS) {
                mCurrentFragment = SettingsFragment.newInstance();
                SetTitle(R.string.menu5, 0);
                ShowActionBarIcons(true, R.id.action_menu);
            }
            // Add args
            if (mCurrentFragment != null) {
                // Exceptions from setting arguments or committing the transaction are printed and
                // swallowed, so the index has already changed even if the fragment did not.
                try {
                    if (bundle != null)
                        mCurrentFragment.setArguments(bundle);
                    // Switch fragment
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.main_content, mCurrentFragment)
                            .commit();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Close slide menu
        if(mSlideMenu.isOpen())
            mSlideMenu.close(true);
    }

    /**
     * The index must be 0 to 5: menuView[index] is read before the switch, so any other value
     * throws. The network check runs first, so with no network neither the highlight nor the
     * screen changes.
     */
    public void selectMenu(int index) {
        if(DeviceUtil.isNetworkAvailable(instance) == false) {
            ErrorNetworkActivity.OpenMe();
            return;
        }

        // All rows are cleared before one is highlighted, so exactly one drawer row shows as
        // selected.
        for(int i = 0; i < MENU_COUNT; i++) {
            menuView[i].setBackgroundColor(getResources().getColor(R.color.transparent));
        }
        menuView[index].setBackgroundResource(R.color.drawer_item_selected_background);
        
        switch (index) {
            case 0:
                SwitchContent(AppConstant.SW_FRAGMENT_MAIN_HOME, null);
                break;
            case 1:
                SwitchContent(AppConstant.SW_FRAGMENT_MAIN_FIND_PHONE, null);
                break;
            case 2:
                SwitchContent(AppConstant.SW_FRAGMENT_MAIN_MESSAGES, null);
                break;
            case 3:
                SwitchContent(AppConstant.SW_FRAGMENT_MAIN_MY_FRIENDS, null);
                break;
            case 4:
                SwitchContent(AppConstant.SW_FRAGMENT_MAIN_HELP, null);
                break;
            case 5:
                SwitchContent(AppConstant.SW_FRAGMENT_MAIN_SETTINGS, null);
                break;    
            default:
                break;
        }

    }
    
    /**
     * Reads the action and the optional data extra and hands them to doAction; the filter in
     * onCreate limits delivery to the three actions doAction handles.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String data = intent.getStringExtra(AppConstant.EK_DATA);
            doAction(action, data);
        }
    };
    
    private void doAction(String action, String data) {
        // The data extra is passed in but none of the three actions reads it.
        if (action.equals(AppConstant.MY_ACTION_UPDATE_PROFILE)) {
            updateProfile();
        } else if (action.equals(AppConstant.MY_ACTION_REFRESH_MAP)) {
            // The map is reloaded only while the home fragment is shown; the cast is safe because
            // that index is only set together with a HomeFragment.
            if (mCurrentFragmentIndex == AppConstant.SW_FRAGMENT_MAIN_HOME) {
                ((HomeFragment)mCurrentFragment).getServerData(true, false);
            }
        } else if (action.equals(AppConstant.MY_ACTION_MESSAGE_COUNT_CHANGED)) {
            // A changed message count reloads whichever screen shows messages; on any other screen
            // only the drawer badge is refreshed from a fresh server count.
            if (mCurrentFragmentIndex == AppConstant.SW_FRAGMENT_MAIN_HOME) {
                ((HomeFragment)mCurrentFragment).getServerData(true, false);
            } else if (mCurrentFragmentIndex == AppConstant.SW_FRAGMENT_MAIN_MESSAGES) {
                ((MessageFragment)mCurrentFragment).getUnreadMessage();
            } else {
                ChatModel.getUnreadMessagesCount(new CountListener() {
                    public void done(int number, String error) {
                        setUnreadMessageCount(number);
                    }
                });
            }
        }
    }

    /**
     * Fills the drawer header with the current user's avatar, full name and email; with no
     * logged-in user nothing is changed.
     */
    private void updateProfile() {
        ParseUser mUserObj = ParseUser.getCurrentUser();
        if (mUserObj != null) {
            MyAvatarImageView img_avatar = (MyAvatarImageView) mSlideView.findViewById(R.id.img_avatar);
            TextView txt_name = (TextView) mSlideView.findViewById(R.id.txt_name);
            TextView txt_email = (TextView) mSlideView.findViewById(R.id.txt_email);
            
            TextView txt_lati = (TextView) mSlideView.findViewById(R.id.txt_lati);
            TextView txt_long = (TextView) mSlideView.findViewById(R.id.txt_long);

            img_avatar.showImage(mUserObj.getParseFile("avatar"));
            txt_name.setText(mUserObj.getString("fullName"));
            txt_email.setText(mUserObj.getEmail());
            
            ParseGeoPoint point = UserModel.GetLastGeoPoint();
            // Coordinates are written only when a last location exists; otherwise the views keep
            // whatever text they had.
            if (point != null) {
                txt_lati.setText(String.format(getString(R.string.label_latitude_format),
                        point.getLatitude()));
                txt_long.setText(String.format(getString(R.string.label_longitude_format),
                        point.getLongitude()));
            }
        }
    }
    
    private void showFreeUseDialog() {
        // If the user ticked "don't show again", the free-use dialog is skipped and the profile
        // setup prompt follows directly.
        boolean dontShowFreeUse = AppPreference.getBool("DONT_SHOW_AGAIN_FREE_USE_DIALOG", false);
        if (dontShowFreeUse == false) {
            // Delayed by 3000 ms; the runnable checks the user and the activity again because
            // either may be gone by the time it runs.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    ParseUser currUserObj = ParseUser.getCurrentUser();
                    
                    // Nothing is shown once the screen has been left.
                    if (currUserObj == null || isFinishing() || isDestroyed())
                        return;
                    // The dialog appears only during trial use, and only its OK button leads on to
                    // the profile setup prompt.
                    if (UserModel.IsTrialUse()) {
                        final MyDialog dialog = new MyDialog(instance);
                        dialog.setContentView(R.layout.dialog_free_use);
                        dialog.show();
                        
                        TextView txt_label = (TextView) dialog.findViewById(R.id.txt_label);
                        String labelStr = getString(R.string.label_free_use);
                        // The resource text is expected to contain the literal "0 days", which is
                        // replaced by the real count; for example, 5 remaining days turns it into
                        // "5 days" before the HTML is parsed.
                        txt_label.setText(Html.fromHtml(labelStr.replace("0 days",
                                String.format("%d days", UserModel.GetRemainedDate()))));
                        
                        final CheckBox chk_dont_show = (CheckBox) dialog.findViewById(R.id.chk_dont_show);
                        chk_dont_show.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // Stores the box's state on every click, so unticking it again
                                // turns the dialog back on.
                                AppPreference.setBool("DONT_SHOW_AGAIN_FREE_USE_DIALOG", chk_dont_show.isChecked());
                            }
                        });
                        
                        dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                showSetupUserInfoDialog();
                            }
                        });
                    }
                }
            }, 3000L);
        } else {
            showSetupUserInfoDialog();
        }
    }
    
    /**
     * After 3000 ms, asks the user to complete the profile if the full name is empty or there is
     * no avatar; Yes opens the account screen and No just closes the dialog.
     */
    private void showSetupUserInfoDialog() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                ParseUser currUserObj = ParseUser.getCurrentUser();
                
                if (currUserObj == null || isFinishing() || isDestroyed())
                    return;
                
                String fullName = currUserObj.getString("fullName");
                ParseFile avatarFile = currUserObj.getParseFile("avatar");
                
                if (TextUtils.isEmpty(fullName) || avatarFile == null) {
                    final MyDialog dialog = new MyDialog(instance);
                    dialog.setContentView(R.layout.dialog_go_setup_profile);
                    dialog.show();
                    
                    dialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                            startActivity(new Intent(MainActivity.instance, MyAccountActivity.class));
                        }
                    });
                    dialog.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                }
            }
        }, 3000L);
    }
    
    /**
     * Static entry point for other classes; with no live instance the broadcast is dropped. The
     * intent carries only an action, so it reaches any receiver registered for that action,
     * including this activity's.
     */
    public static void sendBroadcast(String action, String data) {
        if (instance != null) {
            Intent intent = new Intent();
            intent.putExtra(AppConstant.EK_DATA, data);
            intent.setAction(action);
            instance.sendBroadcast(intent);
        }
    }
    
    /**
     * A positive count is shown as text, e.g. 3 shows "3"; zero or a negative count hides the
     * badge and resets its text to "0".
     */
    public void setUnreadMessageCount(int count) {
        if (count > 0) {
            txt_message_noti_count.setVisibility(View.VISIBLE);
            txt_message_noti_count.setText(count + "");
        } else {
            txt_message_noti_count.setVisibility(View.GONE);
            txt_message_noti_count.setText("0");
        }
    }
    
    /**
     * Sends the shared image to the crop action with a 1:1 aspect and a 320 by 320 output written
     * to the avatar file path; onActivityResult reads that same file back.
     */
    public void cropSharedImage(final Uri imageUri) {
        String avatarFileName = ResourceUtil.getAvatarFilePath();
        final Intent intent = new Intent("com.android.camera.action.CROP");
        Uri imageOutputUri = Uri.fromFile(new File(avatarFileName));
        intent.setDataAndType(imageUri, "image/*");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 320);
        intent.putExtra("outputY", 320);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", true);
        intent.putExtra("output", imageOutputUri);
        startActivityForResult(intent, AppConstant.REQ_IMAGE_FROM_SHARE);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored; only the share-crop request code is handled
        // here.
        if(resultCode == Activity.RESULT_OK) {
            if(requestCode == AppConstant.REQ_IMAGE_FROM_SHARE) {
                String strFileName = ResourceUtil.getAvatarFilePath();
                // The cropped file is decoded sampled down toward 320 by 320, matching the crop
                // output size.
                Bitmap bm = ResourceUtil.decodeSampledBitmapFromFile(strFileName, 320, 320);
                if (bm != null) {
                    // The previous bitmap is recycled only after the new one decoded, and the new
                    // one is kept so it can be released the same way next time.
                    if (mOrgBmp != null)
                        mOrgBmp.recycle();
                    mOrgBmp = bm;
                    ParseFile parseFile = FileModel.createParseFile("marker.png", bm);
                    
                    showNewPlaceMarkerDialog(parseFile);
                } else {
                    Log.i(getString(R.string.app_name), "Bitmap is null");
                }
            } 
        }
    }
    
    /**
     * A null file ends here without a dialog. The radio button decides whether the marker goes at
     * the current location or at a point the user touches on the map.
     */
    private void showNewPlaceMarkerDialog(final ParseFile bmpParseFile) {
        if (bmpParseFile == null)
            return;
        final MyDialog dialog = new MyDialog(this);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_new_place_marker);
        dialog.show();
        
        dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioButton radioCurLocation = (RadioButton)dialog.findViewById(R.id.chk_current_location);
                boolean isCurrentLocation = false;
                if (radioCurLocation.isChecked())
                    isCurrentLocation = true;
                
                dialog.dismiss();
                // The place goes on the home map; with another screen shown now there is none.
                if (!(mCurrentFragment instanceof HomeFragment))
                    return;
                // Both branches pass the same file; only the placement constant differs.
                if (isCurrentLocation == true) {
                    ((HomeFragment)mCurrentFragment).addNewPlaceMarkerFromSharedImage(bmpParseFile, AppConstant.PLACE_MARKER_FROM_CUR_LOCATION);
                } else {
                    ((HomeFragment)mCurrentFragment).addNewPlaceMarkerFromSharedImage(bmpParseFile, AppConstant.PLACE_MARKER_FROM_TOUCH_POINT);
                }
            }
        });
        
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
}
