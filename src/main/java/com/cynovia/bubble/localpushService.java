/*
 * Receives a broadcast and passes its context and intent unchanged to pushNotification.show, which
 * posts the notification.
 */
package com.cynovia.bubble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class localpushService extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		pushNotification.show(context, intent);
	}
}
