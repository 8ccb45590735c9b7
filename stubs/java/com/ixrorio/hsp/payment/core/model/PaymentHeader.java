/* Stand-in for the platform SDK's payment header (not the real SDK): member, product, store, transaction and last client status of one purchase. */
package com.ixrorio.hsp.payment.core.model;

import com.ixrorio.hsp.payment.core.constant.ClientStatus;

public class PaymentHeader {

    private final long mMemberNo;
    private final String mProductId;
    private final String mStore;
    private volatile long mTxId;
    /** A new purchase starts at the prepare step. */
    private volatile String mStatus = ClientStatus.CL200_PREPARE_PURCHASE.getValue();

    public PaymentHeader(long memberNo, String productId, String store) {
        mMemberNo = memberNo;
        mProductId = productId;
        mStore = store;
    }

    public long getMemberNo() {
        return mMemberNo;
    }

    public String getProductId() {
        return mProductId;
    }

    public String getStore() {
        return mStore;
    }

    public long getTxId() {
        return mTxId;
    }

    public void setTxId(long txId) {
        mTxId = txId;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    @Override
    public String toString() {
        return "PaymentHeader(memberNo=" + mMemberNo + ", productId=" + mProductId + ", store=" + mStore
                + ", txId=" + mTxId + ", status=" + mStatus + ")";
    }
}
