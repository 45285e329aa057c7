/*
 * Shows a GPS error screen that can be started from anywhere through the application context. It
 * closes through its OK button or CloseMe. The static isShown flag keeps OpenMe from starting a
 * second copy while one is up. The static instance lets CloseMe finish the running one.
 */
package com.solbelor.sidekick.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.solbelor.sidekick.R;
import com.solbelor.sidekick.SideKickApp;

public class ErrorGPSActivity extends Activity {
	public static ErrorGPSActivity instance = null;
	/**
	 * Set by OpenMe, cleared by CloseMe, and held briefly after OK so repeated OpenMe calls are
	 * ignored.
	 */
	public static boolean isShown = false;
	
	public static void OpenMe() {
		if(isShown){
			//no need to call dialog twice!!!
		} else {
			Intent intent = new Intent(SideKickApp.getContext(), ErrorGPSActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			SideKickApp.getContext().startActivity(intent);
			// Shown from now until CloseMe, so a second call while it is up starts no other one.
			isShown = true;
		}
	}
	
	public static void CloseMe() {
		isShown = false;
		if(instance != null){
			instance.finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Cleared only if it still points here, so a newer instance registered by onCreate is not
		// lost.
		if(instance == this) instance = null;
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		//do nothing
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = ErrorGPSActivity.this;
		setContentView(R.layout.activity_error_gps);
		
		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
				// Keeps isShown true for 2000 ms after OK. An OpenMe call in that window does not
				// reopen the screen at once. Afterwards the flag resets.
				isShown = true;
				new Handler().postDelayed(new Runnable(){
					@Override
					public void run() {
						isShown = false;
					}
				}, 2000);
			}
		});
	}
}
