/* Stand-in for the platform SDK's core (not the real SDK): session state, a member number (random the
 * first time, kept in SharedPreferences until resetAccount), login/suspend/reset with their listeners.
 * Login and account reset fail with HSPResult.CODE_NETWORK_UNAVAILABLE (0x00010001) when the device has
 * no active connected network. Callbacks and listeners run on the main thread. */
package com.ixrorio.hsp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixrorio.hsp.payment.HSPPayment;
import com.ixrorio.hsp.push.HSPPushManager;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.AppUtil;

import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HSPCore {

	public interface HSPLoginCB { void onLogin(HSPResult result, boolean isPlayable); }
	public interface HSPResetAccountCB { void onAccountReset(HSPResult result); }
	public interface HSPSuspendCB { void onSuspend(HSPResult result); }
	public interface HSPBeforeLoginListener { void onBeforeLogin(); }
	public interface HSPAfterLoginListener { void onAfterLogin(); }
	public interface HSPBeforeLogoutListener { void onBeforeLogout(); }
	public interface HSPAfterLogoutListener { void onAfterLogout(); }
	public interface HSPBeforeResetAccountListener { void onBeforeResetAccount(); }
	public interface HSPAfterResetAccountListener { void onAfterResetAccount(); }

	private static final String TAG = "HSPCore";
	private static final String PREFS = "hsp_core";
	private static final String KEY_MEMBER_NO = "member_no";
	private static final SecureRandom RANDOM = new SecureRandom();

	private static HSPCore sInstance;

	private final Context mContext;
	private final int mGameNo;
	private final String mGameId;
	private final String mGameVersion;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	private volatile HSPState mState = HSPState.HSP_STATE_INIT;
	private volatile long mMemberNo = 0L;
	private long mSubscribedMemberNo = 0L;

	private final List<HSPBeforeLoginListener> mBeforeLogin = new CopyOnWriteArrayList<HSPBeforeLoginListener>();
	private final List<HSPAfterLoginListener> mAfterLogin = new CopyOnWriteArrayList<HSPAfterLoginListener>();
	private final List<HSPBeforeLogoutListener> mBeforeLogout = new CopyOnWriteArrayList<HSPBeforeLogoutListener>();
	private final List<HSPAfterLogoutListener> mAfterLogout = new CopyOnWriteArrayList<HSPAfterLogoutListener>();
	private final List<HSPBeforeResetAccountListener> mBeforeReset = new CopyOnWriteArrayList<HSPBeforeResetAccountListener>();
	private final List<HSPAfterResetAccountListener> mAfterReset = new CopyOnWriteArrayList<HSPAfterResetAccountListener>();

	private HSPCore(Activity activity, int gameNo, String gameId, String gameVersion) {
		mContext = activity.getApplicationContext() != null ? activity.getApplicationContext() : activity;
		mGameNo = gameNo;
		mGameId = gameId;
		mGameVersion = gameVersion;
	}

	public static synchronized HSPCore getInstance() {
		return sInstance;
	}

	public static synchronized boolean createInstance(Activity activity, int gameNo, String gameId, String gameVersion) {
		if (activity == null || gameId == null) {
			return false;
		}
		if (sInstance == null) {
			ResourceUtil.initialize(activity);
			sInstance = new HSPCore(activity, gameNo, gameId, gameVersion);
			Log.i(TAG, "created: gameNo=" + gameNo + " gameId=" + gameId + " version=" + gameVersion);
		}
		return true;
	}

	public void login(Activity activity, final boolean userLoginRequest, final HSPLoginCB cb) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (HSPBeforeLoginListener l : mBeforeLogin) {
					l.onBeforeLogin();
				}
				final HSPResult result;
				if (!isNetworkAvailable()) {
					mState = HSPState.HSP_STATE_OFFLINE;
					result = new HSPResult(HSPResult.CODE_NETWORK_UNAVAILABLE, "network unavailable");
				} else {
					if (mMemberNo == 0L) {
						mMemberNo = loadOrCreateMemberNo();
					}
					mState = HSPState.HSP_STATE_ONLINE;
					result = new HSPResult(HSPResult.CODE_SUCCESS, "");
				}
				Log.i(TAG, "login(userRequest=" + userLoginRequest + "): " + result + " memberNo=" + mMemberNo);
				for (HSPAfterLoginListener l : mAfterLogin) {
					l.onAfterLogin();
				}
				if (cb != null) {
					cb.onLogin(result, result.isSuccess());
				}
				if (result.isSuccess()) {
					afterSuccessfulLogin();
				}
			}
		});
	}

	private void afterSuccessfulLogin() {
		if (HSPMessage.isPushNotification() && mSubscribedMemberNo != mMemberNo) {
			mSubscribedMemberNo = mMemberNo;
			HSPPushManager.getInstance().requestSubscribe(mContext, AppUtil.getDefaultAppName(mContext),
					getConfiguration().getValue("HSP_PUSH_SERVICE_ID"));
		}
		HSPPayment.restorePayments(mContext);
	}

	public void suspend(final HSPSuspendCB cb) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mState == HSPState.HSP_STATE_ONLINE) {
					mState = HSPState.HSP_STATE_OFFLINE;
				}
				if (cb != null) {
					cb.onSuspend(new HSPResult(HSPResult.CODE_SUCCESS, ""));
				}
			}
		});
	}

	public void resetAccount(final HSPResetAccountCB cb) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				final HSPResult result;
				if (!isNetworkAvailable()) {
					result = new HSPResult(HSPResult.CODE_NETWORK_UNAVAILABLE, "network unavailable");
				} else {
					for (HSPBeforeResetAccountListener l : mBeforeReset) {
						l.onBeforeResetAccount();
					}
					if (mMemberNo != 0L) {
						HSPPushManager.getInstance().unregisterPushClient();
					}
					mMemberNo = 0L;
					mSubscribedMemberNo = 0L;
					mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_MEMBER_NO).commit();
					// The session ends; once a login was tried the next one may be silent (resume).
					if (mState != HSPState.HSP_STATE_INIT) {
						mState = HSPState.HSP_STATE_OFFLINE;
					}
					for (HSPAfterResetAccountListener l : mAfterReset) {
						l.onAfterResetAccount();
					}
					result = new HSPResult(HSPResult.CODE_SUCCESS, "");
				}
				Log.i(TAG, "resetAccount: " + result);
				if (cb != null) {
					cb.onAccountReset(result);
				}
			}
		});
	}

	private long loadOrCreateMemberNo() {
		SharedPreferences pref = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		long memberNo = pref.getLong(KEY_MEMBER_NO, 0L);
		if (memberNo <= 0L) {
			memberNo = 1L + (RANDOM.nextLong() & Long.MAX_VALUE) % 999999999999L;
			pref.edit().putLong(KEY_MEMBER_NO, memberNo).commit();
		}
		return memberNo;
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public HSPState getState() {
		return mState;
	}

	public long getMemberNo() {
		return mMemberNo;
	}

	public int getGameNo() {
		return mGameNo;
	}

	public HSPServiceProperties getServiceProperties() {
		return new HSPServiceProperties(getConfiguration());
	}

	public HSPConfiguration getConfiguration() {
		return HSPConfiguration.getInstance(mContext);
	}

	public void addBeforeLoginListener(HSPBeforeLoginListener l) { if (l != null) mBeforeLogin.add(l); }
	public void removeBeforeLoginListener(HSPBeforeLoginListener l) { mBeforeLogin.remove(l); }
	public void addAfterLoginListener(HSPAfterLoginListener l) { if (l != null) mAfterLogin.add(l); }
	public void removeAfterLoginListener(HSPAfterLoginListener l) { mAfterLogin.remove(l); }
	public void addBeforeLogoutListener(HSPBeforeLogoutListener l) { if (l != null) mBeforeLogout.add(l); }
	public void removeBeforeLogoutListener(HSPBeforeLogoutListener l) { mBeforeLogout.remove(l); }
	public void addAfterLogoutListener(HSPAfterLogoutListener l) { if (l != null) mAfterLogout.add(l); }
	public void removeAfterLogoutListener(HSPAfterLogoutListener l) { mAfterLogout.remove(l); }
	public void addBeforeResetAccountListener(HSPBeforeResetAccountListener l) { if (l != null) mBeforeReset.add(l); }
	public void removeBeforeResetAccountListener(HSPBeforeResetAccountListener l) { mBeforeReset.remove(l); }
	public void addAfterResetAccountListener(HSPAfterResetAccountListener l) { if (l != null) mAfterReset.add(l); }
	public void removeAfterResetAccountListener(HSPAfterResetAccountListener l) { mAfterReset.remove(l); }
}
