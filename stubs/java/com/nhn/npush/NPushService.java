/* Stand-in for the device's push service (not the real one; a plain class, not an Android Service): keeps one
   subscription per service id, issues tokens "<type>.<serviceId>.<n>", and starts the subscriber's intent service
   (explicit Intent) with registration, unregistration, error and message intents. Tests deliver a push through
   sendMessage(context, token, messageJson, payload). */
package com.nhn.npush;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public final class NPushService {
	public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

	private static final class Subscription {
		String type;
		int pushType;
		String token;
		ComponentName receiver;
	}

	/** serviceId -> subscription; created on first use (not final, so a host can reset the static state). */
	private static Map<String, Subscription> sSubscriptions;
	private static int sTokenCount;

	private NPushService() {}

	/** Asynchronous: the receiver gets onRegistered(token) (the same token while subscribed), or onError without a network. */
	public static synchronized void subscribe(final Context context, String serviceId, String type, int pushType, ComponentName receiver) {
		final Intent intent = new Intent(NPushBaseIntentService.ACTION_REGISTRATION).setComponent(receiver)
				.putExtra(NPushBaseIntentService.EXTRA_PUSH_TYPE, pushType);
		if (!isNetworkAvailable(context)) {
			intent.putExtra(NPushBaseIntentService.EXTRA_ERROR, ERROR_SERVICE_NOT_AVAILABLE);
		} else {
			Subscription sub = subscriptions().get(serviceId);
			if (sub == null || !type.equals(sub.type)) {
				sub = new Subscription();
				sub.type = type;
				sub.token = type + "." + serviceId + "." + (++sTokenCount);
				subscriptions().put(serviceId, sub);
			}
			sub.pushType = pushType;
			sub.receiver = receiver;
			intent.putExtra(NPushBaseIntentService.EXTRA_REGISTRATION_ID, sub.token);
		}
		post(context, intent);
	}

	/** Asynchronous: drops the subscription and tells the receiver onUnregistered(token); false if none. */
	public static synchronized boolean unsubscribe(Context context, String serviceId) {
		Subscription sub = subscriptions().remove(serviceId);
		if (sub == null) return false;
		post(context, new Intent(NPushBaseIntentService.ACTION_REGISTRATION).setComponent(sub.receiver)
				.putExtra(NPushBaseIntentService.EXTRA_PUSH_TYPE, sub.pushType)
				.putExtra(NPushBaseIntentService.EXTRA_UNREGISTERED, sub.token));
		return true;
	}

	/** Issues a new token for a subscribed service (token rotation) and tells the receiver onRegistered; false if none. */
	public static synchronized boolean refreshToken(Context context, String serviceId) {
		Subscription sub = subscriptions().get(serviceId);
		if (sub == null) return false;
		sub.token = sub.type + "." + serviceId + "." + (++sTokenCount);
		post(context, new Intent(NPushBaseIntentService.ACTION_REGISTRATION).setComponent(sub.receiver)
				.putExtra(NPushBaseIntentService.EXTRA_PUSH_TYPE, sub.pushType)
				.putExtra(NPushBaseIntentService.EXTRA_REGISTRATION_ID, sub.token));
		return true;
	}

	/** The current token of a service id, or null when not subscribed. */
	public static synchronized String getToken(String serviceId) {
		Subscription sub = subscriptions().get(serviceId);
		return sub == null ? null : sub.token;
	}

	/** Delivers a push to the subscriber holding token: starts its service at once with a message intent (extra
	    "message" = messageJson, e.g. {"content":"Hi","badge":1,"id":7}; payload = custom JSON or null). False if no one holds token. */
	public static synchronized boolean sendMessage(Context context, String token, String messageJson, String payload) {
		for (Subscription sub : subscriptions().values()) {
			if (sub.token.equals(token)) {
				Intent intent = new Intent(NPushBaseIntentService.ACTION_RECEIVE).setComponent(sub.receiver)
						.putExtra(NPushBaseIntentService.EXTRA_PUSH_TYPE, sub.pushType)
						.putExtra("message", messageJson)
						.putExtra(NPushBaseIntentService.EXTRA_PAYLOAD, payload);
				context.startService(intent);
				return true;
			}
		}
		return false;
	}

	private static Map<String, Subscription> subscriptions() {
		if (sSubscriptions == null) {
			sSubscriptions = new HashMap<String, Subscription>();
		}
		return sSubscriptions;
	}

	private static void post(final Context context, final Intent intent) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				context.startService(intent);
			}
		});
	}

	private static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
