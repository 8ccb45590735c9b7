/* Stand-in for a store billing SDK's plugin (not the real SDK): a payment request shows the store's plain payment
   dialog (Pay / Cancel) over the current activity and answers on the main looper:
   {"result":{"code":"0000","message":…,"receipt":…,"txid":…}} for Pay when the payment server stand-in's paid switch
   is on, a failure code with a message for Pay when it is off, code 9100 for Cancel or back. */
package com.skplanet.dodo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.ixrorio.hsp.payment.core.manager.ServerRequestManager;
import com.ixrorio.hsp.ui.ResourceUtil;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * sendPaymentRequest returns the request id at once and shows the dialog later on the main thread,
 * so the caller has the id before any callback. Request and transaction ids come from one
 * synchronized counter.
 */
public class IapPlugin {

    public interface RequestCallback {
        void onResponse(IapResponse data);

        void onError(String reqid, String errcode, String errmsg);
    }

    private static long sSeq = 0;

    public IapPlugin(Context context) {
    }

    /** A bundle with "req.id", or null when the request is refused. */
    public Bundle sendPaymentRequest(final String param, final RequestCallback callback) {
        if (callback == null || param == null || param.length() == 0) {
            return null;
        }
        final String reqId = "R" + nextSeq();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Activity activity = ResourceUtil.getActivity();
                if (activity == null || activity.isFinishing()) {
                    callback.onError(reqId, "E0001", "No screen for the payment.");
                    return;
                }
                new AlertDialog.Builder(activity)
                        .setMessage("Buy " + paramValue(param, "product_name") + "?")
                        .setPositiveButton("Pay", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                answer(callback, param, ServerRequestManager.isPaid() ? "0000" : "1001");
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel goes through the cancel listener, so Cancel and back both
                                // answer 9100.
                                dialog.cancel();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                answer(callback, param, "9100");
                            }
                        })
                        .show();
            }
        });
        Bundle req = new Bundle();
        req.putString("req.id", reqId);
        return req;
    }

    private static void answer(RequestCallback callback, String param, String code) {
        JSONObject result = new JSONObject();
        try {
            result.put("code", code);
            if ("0000".equals(code)) {
                String txId = "T" + nextSeq();
                result.put("message", "Purchase completed.");
                result.put("txid", txId);
                result.put("receipt", new JSONObject().put("txid", txId).put("request", param).toString());
            } else {
                result.put("message", "9100".equals(code) ? "User canceled." : "Payment was not completed.");
            }
            callback.onResponse(new IapResponse(new JSONObject().put("result", result).toString()));
        } catch (JSONException e) {
            // A JSON failure answers with a null response rather than calling onError.
            callback.onResponse(null);
        }
    }

    private static synchronized long nextSeq() {
        return ++sSeq;
    }

    private static String paramValue(String param, String name) {
        for (String pair : param.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                try {
                    return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                } catch (Exception e) {
                    return pair.substring(eq + 1);
                }
            }
        }
        return "";
    }
}
