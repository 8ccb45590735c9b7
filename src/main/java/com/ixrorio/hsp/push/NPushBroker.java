package com.ixrorio.hsp.push;

import android.content.ComponentName;
import android.content.Context;

import com.ixrorio.hsp.HSPConfiguration;
import com.ixrorio.hsp.util.Log;
import com.ixrorio.hsp.util.StringUtil;
import com.nhn.npush.NPushService;

/**
 * Talks to the device's push service for HSPPushManager: subscribes this app's service id with the push type from
 * the configuration (HSP_PUSH_TYPE, an NPushType name; IXRORIO when absent or unknown) and names
 * NPushIntentService as the receiver of the registration and message intents.
 */
final class NPushBroker
{
	private static final String TAG = "NPushBroker";
	private static final String CONFIG_PUSH_TYPE = "HSP_PUSH_TYPE";
	
	private static NPushBroker sInstance;
	
	static synchronized NPushBroker getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new NPushBroker();
		}
		return sInstance;
	}
	
	private NPushBroker() {
	}
	
	/**
	 * Returns whether the request was handed to the push service; the token arrives later in
	 * NPushIntentService.onRegistered (or onError).
	 */
	boolean requestSubscribe(Context context, String serviceId)
	{
		if(context == null || StringUtil.isEmpty(serviceId)) {
			Log.i(TAG, "requestSubscribe: no service id");
			return false;
		}
		
		// Subscribes with the application context; the given context is used only when that is
		// null.
		Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		HSPPushManager.NPushType type = getPushType(appContext);
		
		Log.d(TAG, "requestSubscribe(" + serviceId + ", " + type + ")");
		// The type's ordinal is sent as its number, so reordering NPushType changes what the push
		// service receives.
		NPushService.subscribe(appContext, serviceId, type.name(), type.ordinal(), new ComponentName(appContext, NPushIntentService.class));
		return true;
	}
	
	/**
	 * Returns false when there is no service id or the push service holds no subscription for it.
	 */
	boolean requestUnsubscribe(Context context, String serviceId)
	{
		if(context == null || StringUtil.isEmpty(serviceId)) {
			Log.i(TAG, "requestUnsubscribe: no service id");
			return false;
		}
		
		Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		Log.d(TAG, "requestUnsubscribe(" + serviceId + ")");
		// The push service's own answer is returned.
		return NPushService.unsubscribe(appContext, serviceId);
	}
	
	private HSPPushManager.NPushType getPushType(Context context)
	{
		String value = HSPConfiguration.getInstance(context).getValue(CONFIG_PUSH_TYPE);
		
		if(value != null) {
			for(HSPPushManager.NPushType type : HSPPushManager.NPushType.values()) {
				// Matched after trimming and ignoring case, e.g. " ixrorio " selects IXRORIO.
				if(type.name().equalsIgnoreCase(value.trim())) {
					return type;
				}
			}
		}
		// Absent or unknown values fall back to IXRORIO.
		return HSPPushManager.NPushType.IXRORIO;
	}
}
