/*
 * Posts the app's one notification from an intent's URL-encoded title and message, and keeps a
 * pending-notification count sent out in a badge broadcast. show raises the count kept in
 * gameActivity, broadcasts it with the package and class names, then builds a notification that
 * opens gameActivity when tapped. Local messages outside 8:00 to 22:00 are posted without sound or
 * vibration. resetBadgecount sets the count to zero and sends the same broadcast, and both methods
 * log any exception instead of throwing.
 */
package com.cynovia.bubble;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.cynovia.Debug;

import java.net.URLDecoder;
import java.util.Calendar;

import jp.quatenex.SJLGPPP.R;
import jp.quatenex.SJLGPPP.gameActivity;

public class pushNotification
{
	public static final String packagename 		= "jp.quatenex.SJLGPPP";
	public static final String className 			= "jp.quatenex.SJLGPPP.gameActivity";
	/**
	 * One fixed id, so each new notification replaces the last one and the count shows the total.
	 */
	public static final int NOTIFICATION_ID 		= 1;

	public static void show(Context context, Intent intent)
	{
		try
		{
			String msg								= "";
			String title							= "";
			// A missing extra leaves the empty string; URLDecoder turns "+" into a space and
			// decodes percent escapes.
			if(intent.hasExtra("msg"))
			{
				msg = URLDecoder.decode(intent.getStringExtra("msg"));
			}

			if(intent.hasExtra("title"))
			{
				title = URLDecoder.decode(intent.getStringExtra("title"));
			}

			boolean isSound 				= true;
			boolean isVibrate 				= true;
			if(intent.hasExtra("messageType"))
			{
				String type = URLDecoder.decode(intent.getStringExtra("messageType"));
				// Only a messageType of exactly "local" checks quiet hours; any other type always
				// sounds and vibrates.
				if(type.compareTo("local")==0)
				{
					if(!isSoundAndVibratorFromTime(0))
					{
						isSound		= false;
						isVibrate   = false;
					}
				}
			}

			// The count keeps growing until resetBadgecount; two notifications after a reset give
			// 2.
			int count								= gameActivity.getPendingNotificationsCount() + 1;
			gameActivity.setPendingNotificationsCount(count);
			Intent badgeIntent					= new Intent("android.intent.action.BADGE_COUNT_UPDATE");
			badgeIntent.putExtra("badge_count", count);
			badgeIntent.putExtra("badge_count_package_name", packagename);  
			badgeIntent.putExtra("badge_count_class_name", className);
			context.sendBroadcast(badgeIntent);

			Intent notificationIntent 				= new Intent(context, gameActivity.class);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
			// extras.
			PendingIntent contentIntent 			= PendingIntent.getActivity(context, 0,  notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(context).
					setAutoCancel(true).
					setSmallIcon(R.drawable.icon).
					setTicker(title).
					setContentTitle(title).
					setContentText(msg).
					setContentIntent(contentIntent).
					setNumber(count);

			Notification noti = builder.build();		
			noti.number								= count;

			// OR keeps any defaults the builder already set while adding sound and vibration.
			if (isSound) { noti.defaults |= Notification.DEFAULT_SOUND; }
			if (isVibrate) { noti.defaults |= Notification.DEFAULT_VIBRATE; }
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(NOTIFICATION_ID, noti);
		}
		catch (Exception e)
		{
			Debug.alter("handleReceiveMessage:" + e.getMessage());
		}
	}

	public static boolean isSoundAndVibratorFromTime(int addsec) {

		Calendar calender = Calendar.getInstance();

		// addsec * 1000 is int arithmetic, so addsec must stay below 2147483 to avoid overflow.
		calender.setTimeInMillis(System.currentTimeMillis() + addsec * 1000);
		int hourofday = calender.get(Calendar.HOUR_OF_DAY);

		// 8 is inclusive and 22 exclusive: 7:59 gives false, 8:00 true, 21:59 true, 22:00 false.
		if (hourofday >= 8 && hourofday < 22)
			return true;
		else
			return false;
	}
	
	public static void resetBadgecount(Context context)
	{
		int count = 0;
		try
		{
			// The stored count goes to zero before the broadcast, so the next show posts 1.
			gameActivity.setPendingNotificationsCount(count);
			Intent cancelIntent							= new Intent("android.intent.action.BADGE_COUNT_UPDATE");
			cancelIntent.putExtra("badge_count", count);
			cancelIntent.putExtra("badge_count_package_name", packagename); 
			cancelIntent.putExtra("badge_count_class_name", className);
			context.sendBroadcast(cancelIntent);
		}
		catch (Exception err)
		{
			Debug.alter("cancelNotify:" + err.getMessage());
		}
	}
}
