/*
 * Registers this device's push token with the game server, tracks the push subscription, and hands
 * incoming pushes to listeners while the app is visible. requestSubscribe and requestUnsubscribe
 * write the app name and service id to the "PushService" preferences on a pool thread and pass the
 * request on to NPushBroker. The new token then comes back through registerPushClient. When the
 * core is online, the token is registered with member and game numbers, and a zero status saves
 * device id, token, TCP timeout and lighthouse URL in the preferences of the token's service id.
 * When offline, those saved values let a changed token be sent as an update over a freshly
 * initialised mashup connection. One shared instance holds the service id, app name and launcher
 * action.
 */
package com.ixrorio.hsp.push;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPMessage;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.HSPState;
import com.ixrorio.hsp.HSPUtil;
import com.ixrorio.hsp.auth.lnc.LncInfoManager;
import com.ixrorio.hsp.core.HSPInternalState;
import com.ixrorio.hsp.core.HSPResHandler;
import com.ixrorio.hsp.core.HSPThreadPoolManager;
import com.ixrorio.hsp.core.MashupMessageUtil;
import com.ixrorio.hsp.mashup.HSPMashupService;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.AppUtil;
import com.ixrorio.hsp.util.Log;
import com.ixrorio.hsp.util.PreferenceUtil;
import com.ixrorio.hsp.util.StringUtil;
import com.ixrorio.hsp.xdr.hsp13.request.ReqRegisterPushClient;
import com.ixrorio.hsp.xdr.hsp13.request.ReqUnregisterPushClient;
import com.ixrorio.hsp.xdr.hsp13.request.ReqUpdatePushDeviceToken;
import com.ixrorio.hsp.xdr.hsp13.response.AnsRegisterPushClient;
import com.ixrorio.hsp.xdr.hsp13.response.AnsUnregisterPushClient;
import com.ixrorio.hsp.xdr.hsp13.response.AnsUpdatePushDeviceToken;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class HSPPushManager
{
	private static final String TAG = "HSPPushManager";
	
	/**
	 * Created lazily by the synchronized getInstance, so concurrent first calls still share one
	 * instance.
	 */
	private static HSPPushManager sInstance;
	
	/**
	 * File for subscription data only; registration values such as device id and tokens go instead
	 * to the per-service-id file from PreferenceUtil.
	 */
	final static String SHARED_PREFERENCES_NAME 	= "PushService";
	final static String KEY_APP_NAME				= "AppName";
	final static String KEY_SERVICE_ID				= "ServiceId";
	final static String KEY_LAUNCHER_ACTION			= "LauncherAction";
	
	final static String KEY_ORG_TOKEN				= "OrgToken";
	final static String KEY_DEVICE_ID				= "DeviceId";
	final static String KEY_NEW_TOKEN				= "NewToken";
	/**
	 * This is a preference key, not a value: the TCP timeout is stored under the name "20" and
	 * read back with its own default of 20.
	 */
	final static String KEY_TCP_TIMEOUT             = "20";
	final static String KEY_LIGHTHOUSE_URL			= "lightHouseUrl";
	
	/**
	 * Keys shared with NPushIntentService for the notification bundle and the pushData map given
	 * to listeners.
	 */
	final static String KEY_NOTIFICATION_ID			= "notificationId";
	final static String KEY_PUSH_CONTENT			= "content";
	final static String KEY_PUSH_BADGE				= "badge";
	final static String KEY_PUSH_ID					= "id";
	final static String KEY_MESSAGE					= "message";
	final static String KEY_TITLE					= "title";
	final static String KEY_FOREGROUND				= "foreground";
	
	private String mAppName;
	/**
	 * Set only by requestSubscribe, so requestUnsubscribe and unregisterPushClient see null unless
	 * a subscribe ran earlier in this process.
	 */
	private String mServiceId;
	private String mLauncherAction;
	
	/**
	 * Keeps listeners in registration order and ignores a second add of the same listener; every
	 * access locks on the set itself.
	 */
	private final Set<HSPMessage.HSPReceivePushNotificationListener> mReceivePushNotificationListenerSet;
	
	public static enum NPushType {
		IXRORIO, LINE, GLOBAL
	}
	
	public synchronized static HSPPushManager getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new HSPPushManager();
		}
		
		return sInstance;
	}
	
	private HSPPushManager() {
		mReceivePushNotificationListenerSet = new LinkedHashSet<HSPMessage.HSPReceivePushNotificationListener>() ;
	}
	
	void setAppName(String appName) {
		mAppName = appName;
	}
	
	String getAppName() {
		return mAppName;
	}
	
	/**
	 * The in-memory action is what getLaunchIntentForPush uses, and it takes effect at once. With
	 * save true it is also written on a pool thread, so the file may lag the call.
	 */
	void registerLauncher(final Context context, String action, boolean save)
	{
		mLauncherAction = action;
		
		if(save) {
		HSPThreadPoolManager.execute(new Runnable() {
			public void run()
			{
				SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor prefEditor = pref.edit();
				if(prefEditor != null) {
					// Reads the field when the task runs, so a newer registerLauncher call made
					// before then is the value written.
					prefEditor.putString(KEY_LAUNCHER_ACTION, mLauncherAction);
					prefEditor.commit();
				}
			}
		});
		}
	}
	
	/**
	 * With a launcher action, returns an implicit intent for that action restricted to this
	 * package; otherwise returns a copy of the package manager's launch intent for the app.
	 */
	Intent getLaunchIntentForPush(Context context)
	{
		Intent installedIntent = null;
		
		Log.d(TAG, "getLaunchIntentForPush mLauncherAction : " + mLauncherAction + " package : " + context.getPackageName());
		
		if(mLauncherAction != null) {
			installedIntent = new Intent(mLauncherAction);
			installedIntent.setPackage(context.getPackageName());
		}
		else {
		PackageManager pm = context.getPackageManager();
		Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());

		// The copy lets NPushIntentService add extras without touching the intent the package
		// manager returned.
		installedIntent = new Intent(intent);
		}
		
		return installedIntent;
	}
	
	Intent getDefaultAlertIntent(Context context)
	{
		Log.d(TAG, "getDefaultAlertIntent");
		// Fixed action, limited to this package; NPushIntentService starts it as an activity when
		// a push arrives with the screen off.
		Intent intent = new Intent("com.ixrorio.hsp.action.PUSH");
		intent.setPackage(context.getPackageName());

		return intent;
	}

	/**
	 * An empty appName falls back to the app's default name. The fields are set before returning,
	 * but the preference write runs later on a pool thread. The result is NPushBroker's answer,
	 * not the outcome of the write.
	 */
	public boolean requestSubscribe(final Context context, String appName, final String serviceID)
	{
		Log.d(TAG, "requestSubscribe(" + appName + ", " + serviceID + ")");

		mServiceId = serviceID;
		
		if(StringUtil.isEmpty(appName)) {
			mAppName = AppUtil.getDefaultAppName(context);
		}
		else {
			mAppName = appName;
		}
		
		HSPThreadPoolManager.execute(new Runnable() {
			public void run()
			{
				SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor prefEditor = pref.edit();
				if(prefEditor != null) {
					prefEditor.putString(KEY_APP_NAME, mAppName);
					prefEditor.putString(KEY_SERVICE_ID, mServiceId);
					prefEditor.commit();
				}
			}
		});
		
		return NPushBroker.getInstance().requestSubscribe(context, serviceID);
	}
	
	/**
	 * Stores empty strings rather than removing the keys, and leaves the in-memory fields
	 * untouched, so mServiceId is still sent to NPushBroker below.
	 */
	public boolean requestUnsubscribe(final Context context)
	{
		Log.d(TAG, "requestUnsubscribe");

		HSPThreadPoolManager.execute(new Runnable() {
			public void run() 
			{
				SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor prefEditor = pref.edit();
				if(prefEditor != null) {
					prefEditor.putString(KEY_APP_NAME, "");
					prefEditor.putString(KEY_SERVICE_ID, "");
					prefEditor.putString(KEY_LAUNCHER_ACTION, "");
					prefEditor.commit();
				}
			}
		});
		
		return NPushBroker.getInstance().requestUnsubscribe(context, mServiceId);
	}
	
	void registerPushClient(final Context context, final String deviceToken)
	{
		Log.i(TAG, "registerPushClient : " + deviceToken);
		
		Log.d(TAG, "HSPCore.getInstance()  : " + HSPCore.getInstance());
		
		
		// Online path: a full registration tied to the logged-in member. Any other state takes the
		// token-update path below.
		if(HSPCore.getInstance() != null && HSPCore.getInstance().getState() == HSPState.HSP_STATE_ONLINE) {
			// The request calls getUniqueDeviceID again; the id saved on success is the one
			// captured here.
			final String deviceId = HSPUtil.getUniqueDeviceID();

			HSPResHandler resHandler = new HSPResHandler() {
				@Override
				public void onReceive(Object context, HSPResult result, byte[] resData) {

					if(result.isSuccess()) {
						AnsRegisterPushClient ansMsg = new AnsRegisterPushClient();
						MashupMessageUtil.load(ansMsg, resData);

						// Only a zero header status counts as success; anything else just logs.
						if (ansMsg.header.status == 0)
						{
							Log.i(TAG, "register push client success.");
							
							// The file is picked by the token's second dot-separated segment, the
							// same lookup the offline path uses to find these values again.
							SharedPreferences pref = PreferenceUtil.getPreferencesWithServiceId(ResourceUtil.getContext(), getServiceIdFromToken(deviceToken));
							SharedPreferences.Editor prefEditor = pref.edit();
							
							if (prefEditor != null)
							{
								prefEditor.putString(KEY_DEVICE_ID, deviceId);
								prefEditor.putString(KEY_ORG_TOKEN, deviceToken);
								// Timeout and URL are saved so a later offline token change can
								// reconnect without the core being online.
								prefEditor.putLong(KEY_TCP_TIMEOUT, HSPCore.getInstance().getConfiguration().getTimeoutTCP());
								prefEditor.putString(KEY_LIGHTHOUSE_URL, LncInfoManager.getLightHouseUrl());
								prefEditor.commit();
							}
						}
						else
						{
							Log.i(TAG, "register push client fail.");
						}
					}
					else
					{
						Log.i(TAG, "register push client fail.");
					}
				}
			};

			ReqRegisterPushClient reqMsg = new ReqRegisterPushClient();
			MashupMessageUtil.makeHeader(reqMsg.header);
			reqMsg.memberNo = HSPCore.getInstance().getMemberNo();
			reqMsg.gameNo = HSPCore.getInstance().getGameNo();
			reqMsg.osNo = 2;
			reqMsg.deviceToken = deviceToken;
			reqMsg.deviceId = HSPUtil.getUniqueDeviceID();
			MashupMessageUtil.request(reqMsg, resHandler);
		}
		else {
			
			// Offline path: compares the token with the one saved by the last successful
			// registration for the same service id.
			final SharedPreferences pref = PreferenceUtil.getPreferencesWithServiceId(context, getServiceIdFromToken(deviceToken));
			final String orgToken = pref.getString(KEY_ORG_TOKEN, "");
			
			// 저장된 토큰과 다르면 서버의 토큰을 갱신한다.
			if(deviceToken.equalsIgnoreCase(orgToken) == false && !orgToken.isEmpty()) {
				// Reached only when a token was registered before and the new one differs,
				// ignoring case; a token first seen while offline is never sent.
				Long tcpTimeout = pref.getLong(KEY_TCP_TIMEOUT, 20);
				// The fallback is used only when no URL was saved by an online registration.
				String lightHouseUrl = pref.getString(KEY_LIGHTHOUSE_URL, "wss://gameqa.lh.ixrorio.com:10012/lh");
				
				HSPResult mashupResult = initializeMashup(context, lightHouseUrl, tcpTimeout);
				if(mashupResult.isSuccess()) {

					HSPResHandler resHandler = new HSPResHandler() {
						@Override
						public void onReceive(Object context, HSPResult result, byte[] resData) {

							if(result.isSuccess()) {
								AnsUpdatePushDeviceToken ansMsg = new AnsUpdatePushDeviceToken();
								MashupMessageUtil.load(ansMsg, resData);

								if (ansMsg.header.status == 0)
								{
									SharedPreferences.Editor prefEditor = pref.edit();
									
									if (prefEditor != null)
									{
										// Only the token is replaced; the saved device id stays as
										// it was.
										prefEditor.putString(KEY_ORG_TOKEN, deviceToken);
										prefEditor.commit();
									}
								}
							}
						}
					};

					ReqUpdatePushDeviceToken reqMsg = new ReqUpdatePushDeviceToken();
					MashupMessageUtil.makeHeader(reqMsg.header, false);
					reqMsg.oldDeviceToken = orgToken;
					reqMsg.newDeviceToken = deviceToken;
					// Sends the device id saved at registration, not a freshly read one.
					reqMsg.deviceId = pref.getString(KEY_DEVICE_ID, "");
					MashupMessageUtil.request(reqMsg, resHandler, false);
				}
			}
		}
	}
	
	/**
	 * On success, also moves the internal state to mashup online. On failure the state stays as it
	 * was and the caller sends nothing.
	 */
	private HSPResult initializeMashup(final Context context, final String url, final long connectTimeout) {
		
		HSPResult mashupResult = HSPMashupService.initialize(context, false, url, connectTimeout);
		
		if(mashupResult.isSuccess() == true)
		{
			HSPInternalState.setCurrentStateWithUnlock(HSPInternalState.HSP_STATE_MASHUP_ONLINE);
		}
		
		return mashupResult;
	}
	
	/**
	 * Splits on literal dots and takes the second part: "a.svc.b" gives "svc" and "a.svc" gives
	 * "svc". "abc" and "abc." both give an empty id, because split drops trailing empty strings.
	 */
	private String getServiceIdFromToken(String token) {

	     String[] tokenSplit = token.split("\\.");
	     String serviceId = "";

	     if (tokenSplit.length > 1) {
	    	 serviceId = tokenSplit[1];
	     }

	     return serviceId;
	}
	
	
	/**
	 * No online-state check, unlike registerPushClient. On a zero status, device id and token are
	 * blanked in the file for mServiceId.
	 */
	public void unregisterPushClient() {
		
		Log.i(TAG, "unregisterPushClient");

		HSPResHandler resHandler = new HSPResHandler() {
			@Override
			public void onReceive(Object context, HSPResult result, byte[] resData) {

				if(result.isSuccess()) {
					AnsUnregisterPushClient ansMsg = new AnsUnregisterPushClient();
					MashupMessageUtil.load(ansMsg, resData);

					if (ansMsg.header.status == 0)
					{
						Log.i(TAG, "unregister push client success.");
						
						// The registration file: a token's second segment is this service id.
						SharedPreferences pref = PreferenceUtil.getPreferencesWithServiceId(ResourceUtil.getContext(), mServiceId);
						SharedPreferences.Editor prefEditor = pref.edit();
						
						if (prefEditor != null)
						{
							prefEditor.putString(KEY_DEVICE_ID, "");
							// Blanking the token makes the offline path's isEmpty check skip any
							// later token update until an online registration succeeds again.
							prefEditor.putString(KEY_ORG_TOKEN, "");
							prefEditor.commit();
						}
					}
					else
					{
						Log.i(TAG, "unregister push client fail.");
					}
				}
				else
				{
					Log.i(TAG, "unregister push client fail.");
				}
			}
		};

		ReqUnregisterPushClient reqMsg = new ReqUnregisterPushClient();
		MashupMessageUtil.makeHeader(reqMsg.header);
		reqMsg.memberNo = HSPCore.getInstance().getMemberNo();
		reqMsg.gameNo = HSPCore.getInstance().getGameNo();
		reqMsg.deviceId = HSPUtil.getUniqueDeviceID();
		MashupMessageUtil.request(reqMsg, resHandler);
	}
	
	/**
	 * Listeners run on the caller's thread while the set is locked, so a listener that adds or
	 * removes one from another thread waits until this loop ends. The loop walks a copy, so one
	 * that does so on this thread changes only later events.
	 */
	void notifyPushNotificationEvent(Map<String, Object> pushData) {
		
		synchronized(mReceivePushNotificationListenerSet) {
			
			for(HSPMessage.HSPReceivePushNotificationListener listener : new ArrayList<HSPMessage.HSPReceivePushNotificationListener>(mReceivePushNotificationListenerSet)) {
				listener.onPushNotificationReceive(pushData) ;
			}
		}
	}
	
	/**
	 * 푸시 리스너를 추가한다.
	 * @param listener 푸시 수신시의 콜백을 받을 리스너 인터페이스
	 */
	public void addPushNotificationReceiveListener(HSPMessage.HSPReceivePushNotificationListener listener) {
		
		Log.i(TAG, "addPushNotificationReceiveListener");
		synchronized(mReceivePushNotificationListenerSet) {
			// Adding the same listener twice has no effect, and one remove then clears it.
			mReceivePushNotificationListenerSet.add(listener) ;
		}
	}
	
	/**
	 * 푸시 리스너를 삭제한다.
	 * @param listener 푸시 수신시의 콜백을 받을 리스너 인터페이스
	 */
	public void removePushNotificationReceiveListener(HSPMessage.HSPReceivePushNotificationListener listener) {
		
		Log.i(TAG, "removePushNotificationReceiveListener");
		synchronized(mReceivePushNotificationListenerSet) {
			mReceivePushNotificationListenerSet.remove(listener) ;
		}
	}
	
	/**
	 * True when a running process has this app's process name and foreground importance. The loop
	 * does not stop at the first match, so the result stays true once set.
	 */
	static boolean isForeground(Context context) {
		
		boolean bForeground = false;
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
		
		for(ActivityManager.RunningAppProcessInfo info : list) {
			
			ApplicationInfo app = context.getApplicationInfo();
			if(info.processName.equals(app.processName) && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
			{
				bForeground = true;
			}
		}
		return bForeground;
	}
	
	/**
	 * Used with isForeground to choose between calling listeners, showing a toast or starting the
	 * alert activity.
	 */
	static boolean isScreenOn(Context context) {
		
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return pm.isScreenOn();
	}
}
