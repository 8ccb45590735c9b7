/* Stand-in for the platform SDK's client status data (not the real SDK): what one purchase step records. */
package com.ixrorio.hsp.payment.core.model;

public class ClientStatusData {

    private PaymentHeader mHeader;
    private String mDetailMessage = "";
    private String mReceipt;
    private String mReserved;
    private String mData;
    private boolean mTargetRtry;

    public ClientStatusData(PaymentHeader header) {
        mHeader = header;
    }

    public PaymentHeader getHeader() {
        return mHeader;
    }

    public void setHeader(PaymentHeader header) {
        mHeader = header;
    }

    public String getDetailMessage() {
        return mDetailMessage;
    }

    public void setDetailMessage(String detailMessage) {
        mDetailMessage = detailMessage;
    }

    public String getReceipt() {
        return mReceipt;
    }

    public void setReceipt(String receipt) {
        mReceipt = receipt;
    }

    public String getReserved() {
        return mReserved;
    }

    public void setReserved(String reserved) {
        mReserved = reserved;
    }

    public String getData() {
        return mData;
    }

    public void setData(String data) {
        mData = data;
    }

    public boolean isTargetRtry() {
        return mTargetRtry;
    }

    public void setTargetRtry(boolean targetRtry) {
        mTargetRtry = targetRtry;
    }
}
