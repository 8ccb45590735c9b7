package com.ixrorio.hsp.payment.mycard.command;

import com.ixrorio.hsp.payment.core.model.HSPPaymentResult;

/**
 * Result of a prepare or addItem command; the result is null when the command failed with an
 * exception.
 */
public interface MycardRequestResultCB {
	/**
	 * A null result stands for an exception, so implementations must handle null.
	 */
	void onResult(HSPPaymentResult result);
}
