/* Stand-in for the push SDK's intent service base (not the real SDK): a Service that handles each start intent on the
   main thread and dispatches it to the callbacks, then stops itself for that start. Intents come from NPushService. */
package com.nhn.npush;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class NPushBaseIntentService extends Service {
	public static final String ACTION_REGISTRATION = "com.nhn.npush.intent.REGISTRATION";
	public static final String ACTION_RECEIVE = "com.nhn.npush.intent.RECEIVE";
	public static final String ACTION_EVENT = "com.nhn.npush.intent.EVENT";

	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";
	public static final String EXTRA_PAYLOAD = "payload";
	public static final String EXTRA_PUSH_TYPE = "pushType";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			handleIntent(this, intent);
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	private void handleIntent(Context context, Intent intent) {
		int pushType = intent.getIntExtra(EXTRA_PUSH_TYPE, 0);
		String action = intent.getAction();
		if (ACTION_REGISTRATION.equals(action)) {
			if (intent.hasExtra(EXTRA_ERROR)) {
				onError(context, intent.getStringExtra(EXTRA_ERROR), pushType);
			} else if (intent.hasExtra(EXTRA_UNREGISTERED)) {
				onUnregistered(context, intent.getStringExtra(EXTRA_UNREGISTERED), pushType);
			} else if (intent.hasExtra(EXTRA_REGISTRATION_ID)) {
				onRegistered(context, intent.getStringExtra(EXTRA_REGISTRATION_ID), pushType);
			}
		} else if (ACTION_RECEIVE.equals(action)) {
			onMessage(context, intent, intent.getStringExtra(EXTRA_PAYLOAD), pushType);
		} else if (ACTION_EVENT.equals(action)) {
			onEvent(context, intent, pushType);
		}
	}

	protected abstract void onRegistered(Context context, String registrationId, int pushType);

	protected abstract void onError(Context context, String errorId, int pushType);

	protected abstract void onMessage(Context context, Intent intent, String payload, int pushType);

	protected abstract void onUnregistered(Context context, String registrationId, int pushType);

	protected abstract void onEvent(Context context, Intent eventData, int pushType);
}
