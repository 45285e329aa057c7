package com.solbelor.sidekick.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.solbelor.sidekick.R;
import com.solbelor.sidekick.SideKickApp;

/**
 * Blocking notice that the network is off, with back disabled, so only OK closes it. Works as
 * ErrorGPSActivity does.
 */
public class ErrorNetworkActivity extends Activity {
	public static ErrorNetworkActivity instance = null;
	public static boolean isShown = false;
	
	public static void OpenMe() {
		// While isShown is true, repeated calls start nothing.
		if(!isShown){
			Intent intent = new Intent(SideKickApp.getContext(), ErrorNetworkActivity.class);
			// NEW_TASK: the start comes from the application context.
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
		instance = ErrorNetworkActivity.this;
		setContentView(R.layout.activity_error_network);
		
		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
				// Reopening is held off for 2000 ms after OK.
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
