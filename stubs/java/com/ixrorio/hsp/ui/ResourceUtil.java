/* Stand-in for the platform SDK's resource helper (not the real SDK): app resources by name, and the current activity. */
package com.ixrorio.hsp.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.ixrorio.hsp.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ResourceUtil {

    private static final String TAG = "ResourceUtil";

    private static Context sContext;
    private static Application sRegistered;
    /** Live activities, the most recently created or resumed last. */
    private static final List<Activity> sActivities = new ArrayList<Activity>();

    public static synchronized void initialize(Context context) {
        if (context == null) {
            return;
        }
        Context app = context.getApplicationContext();
        sContext = app != null ? app : context;
        if (sContext instanceof Application && sContext != sRegistered) {
            sRegistered = (Application) sContext;
            sActivities.clear();
            sRegistered.registerActivityLifecycleCallbacks(new Callbacks());
        }
        if (context instanceof Activity && !((Activity) context).isDestroyed()) {
            toTop((Activity) context);
        }
    }

    public static synchronized Context getContext() {
        return sContext;
    }

    public static synchronized Activity getActivity() {
        return sActivities.isEmpty() ? null : sActivities.get(sActivities.size() - 1);
    }

    public static String getString(String name) {
        int id = getResourceId(name, "string");
        if (id == 0) {
            Log.w(TAG, "string not found: " + name);
            return name;
        }
        return getContext().getString(id);
    }

    public static View getLayout(String name) {
        int id = getResourceId(name, "layout");
        if (id == 0) {
            Log.w(TAG, "layout not found: " + name);
            return null;
        }
        Activity activity = getActivity();
        Context ctx = activity != null ? activity : getContext();
        return LayoutInflater.from(ctx).inflate(id, null);
    }

    public static Drawable getDrawable(String name) {
        int id = getResourceId(name, "drawable");
        if (id == 0) {
            Log.w(TAG, "drawable not found: " + name);
            return null;
        }
        return getContext().getResources().getDrawable(id, null);
    }

    /** Looks the name up as the package keeps it (dotted names keep their dots); 0 if absent. */
    public static int getResourceId(String name, String type) {
        Context ctx = getContext();
        if (ctx == null || name == null) {
            Log.w(TAG, "not initialized or no name: " + name);
            return 0;
        }
        return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
    }

    private static synchronized void toTop(Activity activity) {
        sActivities.remove(activity);
        sActivities.add(activity);
    }

    private static synchronized void remove(Activity activity) {
        sActivities.remove(activity);
    }

    private static class Callbacks implements Application.ActivityLifecycleCallbacks {
        @Override public void onActivityCreated(Activity a, Bundle b) { toTop(a); }
        @Override public void onActivityStarted(Activity a) { }
        @Override public void onActivityResumed(Activity a) { toTop(a); }
        @Override public void onActivityPaused(Activity a) { }
        @Override public void onActivityStopped(Activity a) { }
        @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
        @Override public void onActivityDestroyed(Activity a) { remove(a); }
    }
}
