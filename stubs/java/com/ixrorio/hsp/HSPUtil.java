/* Stand-in for the platform SDK's utilities (not the real SDK): the device id is ANDROID_ID, or a
 * generated id kept in SharedPreferences when the device has none. */
package com.ixrorio.hsp;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.ixrorio.hsp.ui.ResourceUtil;

import java.util.UUID;

public class HSPUtil {

	private static final String PREFS = "hsp_util";
	private static final String KEY_DEVICE_ID = "generated_device_id";
	private static String sFallbackId;

	public static synchronized String getUniqueDeviceID() {
		Context context = ResourceUtil.getContext();
		if (context == null) {
			if (sFallbackId == null) {
				sFallbackId = UUID.randomUUID().toString();
			}
			return sFallbackId;
		}
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (androidId != null && androidId.length() > 0) {
			return androidId;
		}
		SharedPreferences pref = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = pref.getString(KEY_DEVICE_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			pref.edit().putString(KEY_DEVICE_ID, id).commit();
		}
		return id;
	}
}
