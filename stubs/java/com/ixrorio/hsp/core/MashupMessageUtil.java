/* Stand-in for the platform SDK's mashup message helper (not the real SDK): sends encoded requests to the in-process
   push server (HSPMashupService) on the pool thread and answers the handler on the main thread. withSession = true needs
   the login session (HSPCore online); false needs the connection opened by HSPMashupService.initialize. */
package com.ixrorio.hsp.core;

import android.os.Handler;
import android.os.Looper;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.HSPState;
import com.ixrorio.hsp.mashup.HSPMashupService;
import com.ixrorio.hsp.xdr.XdrHeader;
import com.ixrorio.hsp.xdr.XdrMessage;

import java.util.concurrent.atomic.AtomicInteger;

public final class MashupMessageUtil {
	public static final int ERROR_NOT_LOGGED_IN = 4105;
	public static final int ERROR_NOT_CONNECTED = 4106;
	public static final int ERROR_BAD_REQUEST = 4107;

	private static final AtomicInteger sTransactionId = new AtomicInteger();

	private MashupMessageUtil() {}

	public static void makeHeader(XdrHeader header) {
		makeHeader(header, true);
	}

	public static void makeHeader(XdrHeader header, boolean withSession) {
		header.status = 0;
		header.transactionId = sTransactionId.incrementAndGet();
		header.memberNo = -1;
		HSPCore core = HSPCore.getInstance();
		if (withSession && core != null && core.getState() == HSPState.HSP_STATE_ONLINE) {
			header.memberNo = core.getMemberNo();
		}
	}

	public static void request(XdrMessage reqMsg, HSPResHandler handler) {
		request(reqMsg, handler, true);
	}

	public static void request(final XdrMessage reqMsg, final HSPResHandler handler, boolean withSession) {
		final HSPResult refused;
		if (withSession && reqMsg.header.memberNo < 0) {
			refused = new HSPResult(ERROR_NOT_LOGGED_IN, "not logged in");
		} else if (!withSession && !HSPMashupService.isConnected()) {
			refused = new HSPResult(ERROR_NOT_CONNECTED, "mashup service not initialized");
		} else {
			refused = null;
		}
		final byte[] reqData = reqMsg.encode();
		HSPThreadPoolManager.execute(new Runnable() {
			public void run() {
				byte[] resData = refused == null ? HSPMashupService.handle(reqData) : null;
				final HSPResult result = refused != null ? refused
						: resData != null ? new HSPResult(0, "") : new HSPResult(ERROR_BAD_REQUEST, "unknown request");
				final byte[] answer = resData;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						if (handler != null) handler.onReceive(reqMsg, result, answer);
					}
				});
			}
		});
	}

	/** Fills ansMsg from the answer bytes; unreadable or mismatched data gives header.status -1. */
	public static void load(XdrMessage ansMsg, byte[] resData) {
		try {
			ansMsg.decode(resData);
		} catch (RuntimeException e) {
			ansMsg.header.status = -1;
		}
	}
}
