/* Stand-in for a store billing SDK's plugin (not the real SDK): takes a payment request and answers it on the main
   looper, {"result":{"code":"0000","message":…,"receipt":…,"txid":…}} when the payment server stand-in's paid
   switch is on, else a failure code with a message. */
package com.skplanet.dodo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.ixrorio.hsp.payment.core.manager.ServerRequestManager;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class IapPlugin {

    public interface RequestCallback {
        void onResponse(IapResponse data);

        void onError(String reqid, String errcode, String errmsg);
    }

    private static final AtomicLong sSeq = new AtomicLong();

    private final Context mContext;

    public IapPlugin(Context context) {
        mContext = context;
    }

    /** A bundle with "req.id", or null when the request is refused. */
    public Bundle sendPaymentRequest(String param, final RequestCallback callback) {
        if (callback == null || param == null || param.length() == 0) {
            return null;
        }
        final String reqId = "R" + sSeq.incrementAndGet();
        final String content;
        try {
            JSONObject result = new JSONObject();
            if (ServerRequestManager.isPaid()) {
                String txId = "T" + sSeq.incrementAndGet();
                result.put("code", "0000");
                result.put("message", "Purchase completed.");
                result.put("txid", txId);
                result.put("receipt", new JSONObject().put("txid", txId).put("request", param).toString());
            } else {
                result.put("code", "1001");
                result.put("message", "Payment was not completed.");
            }
            content = new JSONObject().put("result", result).toString();
        } catch (JSONException e) {
            return null;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(new IapResponse(content));
            }
        });
        Bundle req = new Bundle();
        req.putString("req.id", reqId);
        return req;
    }
}
