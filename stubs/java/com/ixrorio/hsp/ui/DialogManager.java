/* Stand-in for the platform SDK's dialog manager (not the real SDK): one plain progress dialog at a time. */
package com.ixrorio.hsp.ui;

import android.app.Activity;
import android.app.ProgressDialog;

import com.ixrorio.hsp.util.Log;

public class DialogManager {

    private static final String TAG = "DialogManager";
    private static ProgressDialog sProgress;

    public static void showProgressDialog(final Activity activity, final String message) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismiss();
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    Log.w(TAG, "showProgressDialog: no live activity");
                    return;
                }
                ProgressDialog dialog = new ProgressDialog(activity);
                dialog.setMessage(message);
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);
                dialog.show();
                sProgress = dialog;
            }
        });
    }

    public static void closeProgressDialog() {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
    }

    private static void dismiss() {
        if (sProgress != null) {
            try {
                sProgress.dismiss();
            } catch (RuntimeException e) {
                Log.w(TAG, "dismiss: " + e);
            }
            sProgress = null;
        }
    }
}
