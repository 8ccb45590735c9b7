/* Stand-in for a store billing SDK's API requestor (not the real SDK): looks up the payment number of a prepare
   number and answers the callback on the main looper. */
package com.nhnent.gstore.sdk.common.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.nhnent.gstore.sdk.common.activity.TPPaymentActivity;
import com.nhnent.gstore.sdk.common.base.ApiCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class TPPaymentApiRequestor {

    public static final int TOAST_BILLING_RESULTCODE_SUCCESS = TPPaymentActivity.TOAST_BILLING_RESULTCODE_SUCCESS;
    public static final int TOAST_BILLING_RESULTCODE_ERROR = TPPaymentActivity.TOAST_BILLING_RESULTCODE_ERROR;

    private ApiCallback mCallback;

    public TPPaymentApiRequestor() {
    }

    public void setApiCallback(ApiCallback callback) {
        mCallback = callback;
    }

    /** SUCCESS with extra paymentSeq (null when nothing was paid), or ERROR with a URL-encoded message. */
    public void getPaymentSeqByPrepareSeq(Context context, String iapKey, String prepareSeq) {
        final ApiCallback callback = mCallback;
        final Intent data = new Intent();
        final int resultCode;
        if (TPPaymentActivity.isPrepared(iapKey, prepareSeq)) {
            resultCode = TOAST_BILLING_RESULTCODE_SUCCESS;
            data.putExtra("paymentSeq", TPPaymentActivity.findPaymentSeq(prepareSeq));
        } else {
            resultCode = TOAST_BILLING_RESULTCODE_ERROR;
            String message = "Unknown prepare number.";
            try {
                message = URLEncoder.encode(message, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // keep the plain text
            }
            data.putExtra("message", message);
        }
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onApiResult(resultCode, data);
            }
        });
    }
}
