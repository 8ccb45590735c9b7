/* Stand-in for the platform SDK's payment server answer (not the real SDK): code, message, status, txId and the store's json infos. */
package com.ixrorio.hsp.payment.core.model;

import java.util.Map;

public class HSPPaymentResult {

    private final int mCode;
    private final String mMessage;
    private final String mPaymentStatus;
    private final long mTxId;
    private final Map<String, Object> mJsonInfos;
    private final String mReturnUrl;

    public HSPPaymentResult(int code, String message, String paymentStatus, long txId,
            Map<String, Object> jsonInfos, String returnUrl) {
        mCode = code;
        mMessage = message;
        mPaymentStatus = paymentStatus;
        mTxId = txId;
        mJsonInfos = jsonInfos;
        mReturnUrl = returnUrl;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getPaymentStatus() {
        return mPaymentStatus;
    }

    public long getTxId() {
        return mTxId;
    }

    public Map<String, Object> getJsonInfos() {
        return mJsonInfos;
    }

    public Object getJsonInfos(String key) {
        return mJsonInfos == null ? null : mJsonInfos.get(key);
    }

    public String getReturnUrl() {
        return mReturnUrl;
    }

    @Override
    public String toString() {
        return "HSPPaymentResult(code=" + mCode + ", status=" + mPaymentStatus + ", txId=" + mTxId
                + ", message=" + mMessage + ")";
    }
}
