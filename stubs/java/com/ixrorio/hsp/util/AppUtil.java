/* Stand-in for the platform SDK's app helper (not the real SDK): the application's label. */
package com.ixrorio.hsp.util;

import android.content.Context;

public class AppUtil {

    public static String getDefaultAppName(Context context) {
        if (context == null) {
            return null;
        }
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        return label == null ? null : label.toString();
    }
}
