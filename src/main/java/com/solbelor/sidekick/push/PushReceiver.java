package com.solbelor.sidekick.push;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives Parse's push broadcast (com.parse.push.intent.RECEIVE, payload JSON in extra
 * com.parse.Data) and hands it to PushIntentService, holding a wake lock until that service calls
 * completeWakefulIntent.
 */
public class PushReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent serviceIntent = new Intent(context, PushIntentService.class);
		serviceIntent.putExtras(intent);
		startWakefulService(context, serviceIntent);
	}
}
