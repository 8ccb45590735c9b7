/*
 * Receives the push library's service callbacks and turns each incoming message into either a
 * listener event or alerts the user sees. A new registration id goes to
 * HSPPushManager.registerPushClient, while errors, unregistration and events are only logged.
 * onNotification stops if the "usePush" preference is false. Otherwise it builds a data map from
 * the JSON payload and the "message" extra. If the app is in the foreground with the screen on,
 * only listeners are called. Otherwise it shows a toast when the screen is on or starts the
 * default alert activity when it is off, and then posts a status bar notification.
 */
package com.ixrorio.hsp.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.widget.Toast;

import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.ui.UiThreadUtil;
import com.ixrorio.hsp.util.AppUtil;
import com.ixrorio.hsp.util.Log;
import com.ixrorio.hsp.util.PreferenceUtil;
import com.ixrorio.hsp.util.SimpleJsonParser;
import com.nhn.npush.NPushBaseIntentService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NPushIntentService extends NPushBaseIntentService
{
	private static final String TAG = "NPushIntentService";
	
	@Override
	public void onRegistered(Context context, String registrationId,
			int pushType)
	{
		Log.i(TAG, "onRegistered(): registrationId : " + registrationId);
		registerPushClient(context, registrationId);
	}

	@Override
	protected void onError(Context context, String errorId, int pushType)
	{
		Log.i(TAG, "onError() errorId: " + errorId + ", message: " + errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent, String payload,
			int pushType)
	{
		Log.i(TAG, "onMessage(): " + payload + "::" + intent.toString());
		onNotification(context, intent, payload);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId,
			int pushType)
	{
		Log.i(TAG, "onUnregistered(): registrationId : " + registrationId);
	}

	@Override
	protected void onEvent(Context context, Intent eventData, int pushType)
	{
		String eventId = eventData.getStringExtra("id");

		if ("NNI Information".equals(eventId))
		{
			// A missing extra reads as -1, which getStateString reports as STAT_UNKNOWN.
			int state = eventData.getIntExtra("state", -1);
			String stateString = getStateString(state);

			Log.i(TAG, "onEvent()\teventId: " + eventId + ", state: " + stateString);
		}
		else
		{
			Log.i(TAG, "onEvent()\teventId: " + eventId);
		}
	}
	
	private void registerPushClient(final Context context, final String registrationId) {
		
		Log.i(TAG, "registerPushClient");
		HSPPushManager.getInstance().registerPushClient(context, registrationId);
	}

	protected static void onNotification(final Context context, Intent intent, String payload)
	{
		Log.i(TAG, "onNotification");
		
		final SharedPreferences pref = PreferenceUtil.getPreferencesWithGameNo(context);
		// Defaults to true, so only an explicit false in the game-number preferences suppresses
		// pushes.
		boolean usePush = pref.getBoolean("usePush", true);
		if(!usePush)
		{
			Log.i(TAG, "Receive push but usePush :: " + usePush);
			return;
		}
		
		int id = 0;
		// The title is always the app's default name; nothing in the payload overrides it.
		String title =AppUtil.getDefaultAppName(context);
		String content = null;
		String message = null;
		
		// 메시지 구성
		Map<String, Object> pushData = null;
		if(payload != null) {
			// Payload keys become map entries; content, badge and id set below overwrite keys of
			// the same name.
			pushData = SimpleJsonParser.json2Map(payload);
		}
		else
		{
			Log.i(TAG, "Receive payload is Null!!");
			pushData = new HashMap<String, Object>();
		}
		
		// The text shown to the user comes from the "message" extra as JSON, not from the payload;
		// if it is missing or fails to parse, message stays null and id stays 0.
		content = intent.getStringExtra(HSPPushManager.KEY_MESSAGE);

		try
		{
			// Example: '{"content":"hi","badge":3}' gives message "hi" with badge 3 and id 0 in
			// the map.
			JSONObject json = new JSONObject(content);
			
			// getString throws when "content" is absent, so badge and id are then not added to the
			// map either.
			message = json.getString(HSPPushManager.KEY_PUSH_CONTENT);
			
			pushData.put(HSPPushManager.KEY_PUSH_CONTENT, message);
			
			int badge = 0;
			if(json.has(HSPPushManager.KEY_PUSH_BADGE)) {
				badge = json.getInt(HSPPushManager.KEY_PUSH_BADGE);
			}
			pushData.put(HSPPushManager.KEY_PUSH_BADGE, badge);
			
			if(json.has(HSPPushManager.KEY_PUSH_ID)) {
				id = json.getInt(HSPPushManager.KEY_PUSH_ID);
			}
			pushData.put(HSPPushManager.KEY_PUSH_ID, id);
		}
		catch (JSONException | NullPointerException e) {
			e.printStackTrace();
		}
		
		// In the foreground with the screen on, listeners receive the data and no toast or
		// notification is shown.
		if(HSPPushManager.isForeground(context) && HSPPushManager.isScreenOn(context)) {
			HSPPushManager.getInstance().notifyPushNotificationEvent(pushData);
		}
		else {
			
			Bundle bundle = new Bundle();
			bundle.putString(HSPPushManager.KEY_TITLE, title);
			bundle.putString(HSPPushManager.KEY_MESSAGE, message);
			bundle.putInt(HSPPushManager.KEY_NOTIFICATION_ID, id);
			// Can still be true here when the screen is off.
			bundle.putBoolean(HSPPushManager.KEY_FOREGROUND, HSPPushManager.isForeground(context));
			
			// Initialises ResourceUtil when the process was started only to handle this push.
			if(ResourceUtil.getContext() == null) {
				ResourceUtil.initialize(context);
			}
			
			
			if(HSPPushManager.isScreenOn(context))
			{
				final String msg = message;
				UiThreadUtil.runOnUiThread(new Runnable() {
					public void run() {
						
						Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				});
			}
			else
			{
				// Screen off: starts the alert activity with title, message and id in its extras.
				Intent pushIntent  = HSPPushManager.getInstance().getDefaultAlertIntent(context);
				if(pushIntent != null) {
					Log.i(TAG, "onNotification pushIntent is not null");
					
					pushIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					pushIntent.putExtras(bundle);
					
					// Request code 0 with FLAG_UPDATE_CURRENT, so each alert replaces the extras
					// of the previous pending intent.
					PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, pushIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					try {
					    pendingIntent.send();
					} catch (Exception e) {
					    Log.e(TAG, e.toString());
					}
				}
				else {
					Log.i(TAG, "onNotification pushIntent is null");
				}
			}
			// 푸시를 상태바에 표시하기 위해 Notification을 생성한다.
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The app's own icon serves as the small icon.
			int smallIcon = context.getApplicationInfo().icon;
			Notification notification = new Notification (smallIcon, title, System.currentTimeMillis());
			
			Intent notificationIntent = HSPPushManager.getInstance().getLaunchIntentForPush(context);
			
			if(notificationIntent != null) {
			// Copies all extras of the received push intent, so the launched activity gets the raw
			// "message" JSON rather than the parsed bundle.
			notificationIntent.putExtras(intent);
			PendingIntent contentIntent = PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(context, title, message ,contentIntent);
			notification.defaults |= Notification.DEFAULT_LIGHTS|Notification.DEFAULT_SOUND;
			notification.sound = Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "0");

			// Android's pattern format: wait 0 ms, vibrate 100, pause 200, vibrate 200.
			notification.vibrate = new long[] {0, 100, 200, 200};
			notification.ledARGB = 0xff00ff00;
			notification.ledOnMS = 300;
			notification.ledOffMS = 1000;
			// The notification clears itself once the user taps it.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			
			// Messages with the same id replace one another, tap intent included; with no id they
			// all share 0 and only the newest is kept.
			notificationManager.cancel(id);
			notificationManager.notify(id, notification);
			}
		}
	}

	/**
	 * Turns the state codes 0 to 4 of the "NNI Information" event into names for logging; any
	 * other code, including the missing value -1, gives STAT_UNKNOWN.
	 */
	private String getStateString(int state)
	{
		String stateString = "";
		switch (state)
		{
		case 0:
			stateString = "STAT_NNI_CONNECTED";
			break;
		case 1:
			stateString = "STAT_NNI_DISCONNECTED";
			break;
		case 2:
			stateString = "STAT_UPGRADE_STARTED";
			break;
		case 3:
			stateString = "STAT_UPGRADE_FINISHED";
			break;
		case 4:
			stateString = "STAT_UPGRADE_FAILED";
			break;
		default:
			stateString = "STAT_UNKNOWN";
			break;
		}
		return stateString;
	}
}
