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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class TPPaymentActivity extends Activity {

    public static final int TOAST_BILLING_RESULTCODE_SUCCESS = 1000;
    public static final int TOAST_BILLING_RESULTCODE_USERCANCEL = 1001;
    public static final int TOAST_BILLING_RESULTCODE_ERROR = 1002;

    private static final int REQUEST_CODE = 1;
    private static final AtomicLong sSeq = new AtomicLong();
    /** iapKey of each prepare number handed out. */
    private static final Map<String, String> sPrepared = new ConcurrentHashMap<String, String>();
    /** Payment number of each paid prepare number. */
    private static final Map<String, String> sPaid = new ConcurrentHashMap<String, String>();

    protected String getPrepareSeq(String iapKey, String productId) {
        String prepareSeq = "P" + sSeq.incrementAndGet();
        sPrepared.put(prepareSeq, String.valueOf(iapKey));
        return prepareSeq;
    }

    protected void requestPurchase(final Activity activity, String iapKey, int appCode, String productId,
            String prepareSeq) {
        final Intent data = new Intent();
        final int resultCode;
        if (!isPrepared(iapKey, prepareSeq) || sPaid.containsKey(prepareSeq)) {
            resultCode = TOAST_BILLING_RESULTCODE_ERROR;
            data.putExtra("message", encode("Unknown or used prepare number."));
        } else if (!ServerRequestManager.isPaid()) {
            resultCode = TOAST_BILLING_RESULTCODE_ERROR;
            data.putExtra("message", encode("Payment was not completed."));
        } else {
            String paymentSeq = "S" + sSeq.incrementAndGet();
            sPaid.put(prepareSeq, paymentSeq);
            resultCode = TOAST_BILLING_RESULTCODE_SUCCESS;
            data.putExtra("paymentSeq", paymentSeq);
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

    public static boolean isPrepared(String iapKey, String prepareSeq) {
        return prepareSeq != null && String.valueOf(iapKey).equals(sPrepared.get(prepareSeq));
    }

    /** The payment number of a paid prepare number, or null. */
    public static String findPaymentSeq(String prepareSeq) {
        return prepareSeq == null ? null : sPaid.get(prepareSeq);
    }

    static String encode(String message) {
        try {
            return URLEncoder.encode(message, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return message;
        }
    }
}
