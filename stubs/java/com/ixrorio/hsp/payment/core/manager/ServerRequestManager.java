/* Stand-in for the platform SDK's payment server requests (not the real SDK): an in-process payment server.
   prepare opens a transaction; addItem grants the item only when the purchase is paid. setPaid is the one
   "paid" switch (off by default) that the store stand-ins, the billing page result and addItem read. */
package com.ixrorio.hsp.payment.core.manager;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.itemdelivery.HSPItemDelivery;
import com.ixrorio.hsp.payment.core.model.ClientStatusData;
import com.ixrorio.hsp.payment.core.model.HSPPaymentResult;
import com.ixrorio.hsp.payment.core.model.PaymentHeader;
import com.ixrorio.hsp.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ServerRequestManager {

    private static final String TAG = "ServerRequestManager";

    public static final int CODE_SUCCESS = 0;
    public static final int CODE_INVALID_REQUEST = 716803;
    public static final int CODE_UNKNOWN_TRANSACTION = 716802;
    public static final int CODE_NOT_PAID = 716801;

    private static volatile boolean sPaid = false;
    // Guarded by the class lock.
    private static long sLastTxId = 1000;
    /** Transactions by txId, made on first use. */
    private static Map<Long, Transaction> sTransactions;

    private static class Transaction {
        final long memberNo;
        final String productId;
        boolean given;

        Transaction(long memberNo, String productId) {
            this.memberNo = memberNo;
            this.productId = productId;
        }
    }

    public static void setPaid(boolean paid) {
        sPaid = paid;
    }

    public static boolean isPaid() {
        return sPaid;
    }

    public static HSPPaymentResult requestPrepare(PaymentHeader header, String data) {
        if (header == null || header.getProductId() == null || header.getProductId().length() == 0) {
            return new HSPPaymentResult(CODE_INVALID_REQUEST, "Invalid payment header.", "FAIL", 0, null, null);
        }
        long txId;
        synchronized (ServerRequestManager.class) {
            txId = ++sLastTxId;
            transactions().put(txId, new Transaction(header.getMemberNo(), header.getProductId()));
        }
        HSPCore core = HSPCore.getInstance();
        String storeAppId = String.valueOf(core == null ? 0 : core.getGameNo());
        Map<String, Object> infos = new HashMap<String, Object>();
        infos.put("storeAppId", storeAppId);
        infos.put("iapKey", "iap-" + storeAppId);
        infos.put("authCode", UUID.randomUUID().toString().replace("-", ""));
        infos.put("productName", header.getProductId());
        Log.d(TAG, "prepare txId=" + txId + " product=" + header.getProductId() + " data=" + data);
        return new HSPPaymentResult(CODE_SUCCESS, "Prepare success", "PREPARED", txId, infos, null);
    }

    public static HSPPaymentResult requestAddItem(PaymentHeader header, String storeAddInfo, String receiptInfo) {
        Log.d(TAG, "addItem " + header + " storeAddInfo=" + storeAddInfo + " receipt=" + receiptInfo);
        if (header == null) {
            return new HSPPaymentResult(CODE_INVALID_REQUEST, "Invalid payment header.", "FAIL", 0, null, null);
        }
        long txId = header.getTxId();
        synchronized (ServerRequestManager.class) {
            Transaction tx = transactions().get(txId);
            if (tx == null || tx.memberNo != header.getMemberNo()) {
                return new HSPPaymentResult(CODE_UNKNOWN_TRANSACTION, "Unknown transaction " + txId + ".",
                        "FAIL", txId, null, null);
            }
            if (tx.given) {
                return new HSPPaymentResult(CODE_SUCCESS, "Item already given.", "ITEM_GIVEN", txId, null, null);
            }
            if (!sPaid) {
                return new HSPPaymentResult(CODE_NOT_PAID, "Payment is not completed.", "NOT_PAID", txId, null, null);
            }
            tx.given = true;
            HSPItemDelivery.addItem(tx.memberNo, tx.productId);
        }
        return new HSPPaymentResult(CODE_SUCCESS, "Item given.", "ITEM_GIVEN", txId, null, null);
    }

    private static Map<Long, Transaction> transactions() {
        if (sTransactions == null) {
            sTransactions = new HashMap<Long, Transaction>();
        }
        return sTransactions;
    }

    public static void writeLog(ClientStatusData data) {
        Log.d(TAG, "writeLog " + describe(data));
    }

    public static void sendClientStatus(ClientStatusData data) {
        Log.d(TAG, "sendClientStatus " + describe(data));
    }

    private static String describe(ClientStatusData data) {
        return data == null ? "null" : data.getHeader() + " detail=" + data.getDetailMessage();
    }
}
