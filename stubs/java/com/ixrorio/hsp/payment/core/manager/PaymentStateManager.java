/* Stand-in for the platform SDK's payment state (not the real SDK): the current purchase's header, result and callback. */
package com.ixrorio.hsp.payment.core.manager;

import com.ixrorio.hsp.payment.HSPPayment;
import com.ixrorio.hsp.payment.core.model.PaymentHeader;

public class PaymentStateManager {

    public enum PurchaseResult {
        NONE, SUCCESS, FAIL, CANCEL
    }

    private static volatile PaymentHeader sHeader;
    private static volatile PurchaseResult sResult = PurchaseResult.NONE;
    private static volatile boolean sShowingProgressDialog;
    private static HSPPayment.PurchaseCB sCallback;

    public static PaymentHeader getCurrentPaymentHeader() {
        return sHeader;
    }

    public static void setCurrentPaymentHeader(PaymentHeader header) {
        sHeader = header;
    }

    public static PurchaseResult getPurchaseResult() {
        return sResult;
    }

    public static void setPurchaseResult(PurchaseResult result) {
        sResult = result;
    }


    public static void setShowingProgressDialog(boolean showing) {
        sShowingProgressDialog = showing;
    }

    /** This stand-in runs no payment timer, so there is nothing to cancel. */
    public static void cancelTimer() {
    }

    /** Keeps the purchase callback until the purchase's result takes it. */
    public static synchronized void setPurchaseCB(HSPPayment.PurchaseCB callback) {
        sCallback = callback;
    }

    /** The kept callback, handed out once. */
    public static synchronized HSPPayment.PurchaseCB takePurchaseCB() {
        HSPPayment.PurchaseCB callback = sCallback;
        sCallback = null;
        return callback;
    }
}
