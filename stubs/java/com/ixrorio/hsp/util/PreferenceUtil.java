/* Stand-in for the platform SDK's preference helper (not the real SDK): private preference files per game number / service id. */
package com.ixrorio.hsp.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixrorio.hsp.HSPCore;

public class PreferenceUtil {

    public static SharedPreferences getPreferencesWithGameNo(Context context) {
        HSPCore core = HSPCore.getInstance();
        String name = core == null ? "HSP_NO_GAME" : "HSP_" + core.getGameNo();
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getPreferencesWithServiceId(Context context, String serviceId) {
        return context.getSharedPreferences("HSP_SERVICE_" + serviceId, Context.MODE_PRIVATE);
    }
}
