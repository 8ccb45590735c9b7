/* Stand-in for the platform SDK's store action interface (not the real SDK): one store's purchase flow. */
package com.ixrorio.hsp.payment.core;

import android.app.Activity;

public interface StoreAction {

    boolean purchase(Activity activity);

    boolean closePaymentService();
}
