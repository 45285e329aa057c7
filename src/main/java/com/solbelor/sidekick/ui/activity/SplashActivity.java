/*
 * Shows a splash screen, then after one second starts any background service that is not running
 * and routes the user onward. Users who have not agreed to the terms go to the terms screen. With
 * auto sign-in on and a stored email, login is tried with the default password, going to the main
 * screen on success and to account creation on failure. Otherwise the user goes to account
 * creation. Each branch finishes the splash before starting the next screen.
 */
package com.solbelor.sidekick.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.parse.ParseUser;
import com.solbelor.sidekick.AppPreference;
import com.solbelor.sidekick.R;
import com.solbelor.sidekick.listener.UserListener;
import com.solbelor.sidekick.model.UserModel;
import com.solbelor.sidekick.service.BatteryMonitorService;
import com.solbelor.sidekick.service.LocationUtilService;
import com.solbelor.sidekick.service.MapRefreshService;
import com.solbelor.sidekick.util.MessageUtil;

public class SplashActivity extends BaseActionBarActivity {

    public static SplashActivity instance = null;
    final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;
        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.e("Splash", "############ Main onresume #########");

        // When the inherited isErrorOccured flag is set, no navigation is scheduled and the splash
        // stays on screen.
        if (!isErrorOccured) {
            // One pending start at a time: a resume within the second replaces the earlier one.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    gotoNextPage();
                }
            }, 1000);
        }
    }

    private void gotoNextPage() {
        initApp();

        boolean bAgreedTermAndCondi = AppPreference.getBool("AGREE_TERM", false);

        if (bAgreedTermAndCondi) {
            boolean signIn = AppPreference.getBool("SIGN_IN_AUTO", false);
            String email = AppPreference.getStr("SIGN_IN_EMAIL", null);
            if (signIn && !TextUtils.isEmpty(email)) {
                dlg_progress.show();
                // Only the email is stored, and the password is always UserModel.DEFAULT_PASSWORD.
                UserModel.Login(email, UserModel.DEFAULT_PASSWORD, new UserListener() {
                    @Override
                    public void done(ParseUser user, String strError) { // login callback
                        dlg_progress.hide();
                        // The splash closes before either outcome's screen starts, so Back from
                        // there does not return here.
                        finish();
                        if (strError == null)
                            startActivity(new Intent(instance, MainActivity.class));
                        else {
                            MessageUtil.showToast(instance, strError, true);
                            startActivity(new Intent(instance, CreateAccountActivity.class));
                        }
                    }
                });
            } else {
                finish();
                startActivity(new Intent(instance, CreateAccountActivity.class));
            }
        } else {
            finish();
            startActivity(new Intent(instance, TOSActivity.class));
        }
    }

    /**
     * Each service is started only when its isRunning check reports false, so a repeat launch does
     * not send another start for a service that is already running.
     */
    private void initApp() {
        if (!BatteryMonitorService.isRunning()) {
            Intent intService = new Intent(instance, BatteryMonitorService.class);
            instance.startService(intService);
        }

        if (!MapRefreshService.isRunning()) {
            Intent intService = new Intent(instance, MapRefreshService.class);
            instance.startService(intService);
        }

        if (!LocationUtilService.isRunning()) {
            Intent intService = new Intent(instance, LocationUtilService.class);
            instance.startService(intService);
        }
    }
}
