/* Stand-in for a store billing SDK's payment activity base (not the real SDK): hands out prepare numbers and
   answers a payment request through the caller's onActivityResult(1, ...), posted on the main looper; the
   payment goes through only when the payment server stand-in's paid switch is on. */
package com.nhnent.gstore.sdk.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.ixrorio.hsp.payment.core.manager.ServerRequestManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class TPPaymentActivity extends Activity {

    public static final int TOAST_BILLING_RESULTCODE_SUCCESS = 1000;
    public static final int TOAST_BILLING_RESULTCODE_USERCANCEL = 1001;
    public static final int TOAST_BILLING_RESULTCODE_ERROR = 1002;

    private static final int REQUEST_CODE = 1;
    // The store's records, made on first use; guarded by the class lock.
    private static long sSeq = 0;
    /** iapKey of each prepare number handed out. */
    private static Map<String, String> sPrepared;
    /** Payment number of each paid prepare number. */
    private static Map<String, String> sPaid;

    protected String getPrepareSeq(String iapKey, String productId) {
        synchronized (TPPaymentActivity.class) {
            String prepareSeq = "P" + (++sSeq);
            prepared().put(prepareSeq, String.valueOf(iapKey));
            return prepareSeq;
        }
    }

    protected void requestPurchase(final Activity activity, String iapKey, int appCode, String productId,
            String prepareSeq) {
        final Intent data = new Intent();
        final int resultCode;
        synchronized (TPPaymentActivity.class) {
            if (!isPrepared(iapKey, prepareSeq) || paid().containsKey(prepareSeq)) {
                resultCode = TOAST_BILLING_RESULTCODE_ERROR;
                data.putExtra("message", encode("Unknown or used prepare number."));
            } else if (!ServerRequestManager.isPaid()) {
                resultCode = TOAST_BILLING_RESULTCODE_ERROR;
                data.putExtra("message", encode("Payment was not completed."));
            } else {
                String paymentSeq = "S" + (++sSeq);
                paid().put(prepareSeq, paymentSeq);
                resultCode = TOAST_BILLING_RESULTCODE_SUCCESS;
                data.putExtra("paymentSeq", paymentSeq);
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activity instanceof TPPaymentActivity && !activity.isFinishing()) {
                    ((TPPaymentActivity) activity).onActivityResult(REQUEST_CODE, resultCode, data);
                }
            }
        });
    }

    public static synchronized boolean isPrepared(String iapKey, String prepareSeq) {
        return prepareSeq != null && String.valueOf(iapKey).equals(prepared().get(prepareSeq));
    }

    /** The payment number of a paid prepare number, or null. */
    public static synchronized String findPaymentSeq(String prepareSeq) {
        return prepareSeq == null ? null : paid().get(prepareSeq);
    }

    private static Map<String, String> prepared() {
        if (sPrepared == null) {
            sPrepared = new HashMap<String, String>();
        }
        return sPrepared;
    }

    private static Map<String, String> paid() {
        if (sPaid == null) {
            sPaid = new HashMap<String, String>();
        }
        return sPaid;
    }

    static String encode(String message) {
        try {
            return URLEncoder.encode(message, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return message;
        }
    }
}
