/* Stand-in for the install-tracking SDK (not the real SDK): the install event is "sent" (logged) once
 * per install, remembered by a SharedPreferences flag. */
package jp.quatenex.line.freecoins.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class LineTracker {

	private static final String TAG = "LineTracker";
	private static final String PREFS = "line_tracker";
	private static final String KEY_INSTALL_SENT = "install_event_sent";

	private static LineTracker sInstance;

	private final Context mContext;

	private LineTracker(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized void startTracker(Context context) {
		if (sInstance == null) {
			sInstance = new LineTracker(context);
		}
	}

	public static synchronized LineTracker getInstance() {
		return sInstance;
	}

	public synchronized void sendInstallEvent() {
		SharedPreferences pref = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (pref.getBoolean(KEY_INSTALL_SENT, false)) {
			return;
		}
		pref.edit().putBoolean(KEY_INSTALL_SENT, true).commit();
		Log.i(TAG, "install event sent: " + mContext.getPackageName());
	}
}
