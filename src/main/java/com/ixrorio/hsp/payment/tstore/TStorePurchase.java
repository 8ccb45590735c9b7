/*
 * Starts a purchase in the plugin store. purchase shows a progress dialog and hands prepare to the
 * thread pool. prepare asks the payment server for a transaction, stores its txId on the
 * PaymentHeader and records a prepare-success client status, then launches the "tstoreiap" screen
 * on the UI thread with the store app id and product name from the answer. Each failure path shown
 * goes through fail, which reports CL200_PREPARE_PURCHASE through the purchase callback with a
 * status code, a numeric code and a user message. The one shared instance also holds the store
 * plugin object; closePaymentService drops it, so the next getPlugin builds a fresh one.
 */
package com.ixrorio.hsp.payment.tstore;

import android.app.Activity;

import com.ixrorio.hsp.core.HSPThreadPoolManager;
import com.ixrorio.hsp.payment.core.StoreAction;
import com.ixrorio.hsp.payment.core.constant.ClientStatus;
import com.ixrorio.hsp.payment.core.constant.ClientStatusCode;
import com.ixrorio.hsp.payment.core.manager.PaymentStateManager;
import com.ixrorio.hsp.payment.core.manager.ServerRequestManager;
import com.ixrorio.hsp.payment.core.model.ClientStatusData;
import com.ixrorio.hsp.payment.core.model.HSPPaymentResult;
import com.ixrorio.hsp.payment.core.model.PaymentHeader;
import com.ixrorio.hsp.payment.core.util.PaymentUtil;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.Log;
import com.skplanet.dodo.IapPlugin;

/**
 * Store action of the plugin store: prepares the purchase on the payment server, then shows
 * TStoreIAPView with the app id and product name from the prepare answer.
 */
public class TStorePurchase implements StoreAction {

	private static final String TAG = "TStorePurchase";
	/**
	 * Created lazily under the class lock by getInstance and never reset afterwards.
	 */
	private static TStorePurchase instance = null;

	/**
	 * getPlugin and closePaymentService both synchronize on this instance while reading or
	 * clearing it.
	 */
	private IapPlugin mPlugin = null;

	private TStorePurchase() {
		// Empty
	}

	public static synchronized TStorePurchase getInstance() {
		if (instance == null) {
			instance = new TStorePurchase();
		}
		return instance;
	}

	/** Created on first use, again after closePaymentService. */
	public synchronized IapPlugin getPlugin() {
		if (mPlugin == null) {
			mPlugin = new IapPlugin(ResourceUtil.getContext());
		}
		return mPlugin;
	}

	@Override
	public synchronized boolean closePaymentService() {
		// Only drops the reference, and returns true in every case.
		mPlugin = null;
		return true;
	}

	@Override
	public boolean purchase(final Activity activity) {
		// With no activity nothing starts and no callback fires; the caller just gets false.
		if (activity == null) {
			return false;
		}
		// Read once on the calling thread and captured, so the worker, the UI runnable and every
		// failure report use this same header object.
		final PaymentHeader paymentHeader = PaymentStateManager.getCurrentPaymentHeader();
		PaymentUtil.showProgressDialog(activity, ResourceUtil.getString("hsp.payment.msg.processing"));
		try {
			// If handing the task to the pool throws, fail reports it. The method returns true
			// either way, and the outcome reaches the caller through the purchase callback.
			HSPThreadPoolManager.execute(new Runnable() {
				@Override
				public void run() {
					prepare(activity, paymentHeader);
				}
			});
		} catch (Exception e) {
			fail(paymentHeader, ClientStatusCode.LIBRARY_EXCEPTION, 528387, "Fail to start store view.",
					ResourceUtil.getString("hsp.payment.err.msg.exception"), e);
		}
		return true;
	}

	// Runs on the thread pool; the view is shown on the UI thread.
	private void prepare(final Activity activity, final PaymentHeader paymentHeader) {
		try {
			HSPPaymentResult result = ServerRequestManager.requestPrepare(paymentHeader, "");
			int code = result.getCode();
			// 528389 is tested before the general non-zero case. It is therefore reported as
			// NO_RESPONSE with code 528384 and the timeout message, not with the server's own code
			// and message.
			if (code == 528389) {
				fail(paymentHeader, ClientStatusCode.NO_RESPONSE, 528384, "Server has responded incorrectly",
						ResourceUtil.getString("hsp.payment.err.msg.network.timeout"), null);
			} else if (code != 0) {
				fail(paymentHeader, ClientStatusCode.RESPONSE_FAIL, code, result.getMessage(), result.getMessage(), null);
			} else if (result.getTxId() == 0) {
				fail(paymentHeader, ClientStatusCode.RESPONSE_FAIL, 524289, "prepareResponse txId is zero.",
						ResourceUtil.getString("hsp.payment.err.msg.exception"), null);
			} else {
				// Stored on the header object passed in, so later steps that hold this header see
				// the transaction.
				paymentHeader.setTxId(result.getTxId());
				Log.d(TAG, "Prepare success txId:" + result.getTxId());
				ClientStatusData clientStatusData = new ClientStatusData(paymentHeader);
				clientStatusData.setDetailMessage("Prepare success");
				PaymentUtil.updateClientStatus(activity.getApplicationContext(), clientStatusData,
						ClientStatus.CL200_PREPARE_PURCHASE, ClientStatusCode.SUCCESS);

				// The store's own payment screen comes next.
				PaymentUtil.stopProgressDialog(activity);
				// Read on the worker thread and captured as finals for the UI-thread runnable
				// below.
				final String appId = (String) result.getJsonInfos("storeAppId");
				final String productName = (String) result.getJsonInfos("productName");
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							// Launch errors happen on the UI thread, outside the worker's try
							// block, so they need their own catch.
							HSPUiUri uri = HSPUiFactory.getUiUri("tstoreiap");
							uri.setParameter("appid", appId);
							uri.setParameter("product_name", productName);
							HSPUiLauncher.getInstance().launch(uri);
						} catch (Exception e) {
							fail(paymentHeader, ClientStatusCode.LIBRARY_EXCEPTION, 528387, "Fail to start store view.",
									ResourceUtil.getString("hsp.payment.err.msg.exception"), e);
						}
					}
				});
			}
		} catch (Exception e) {
			fail(paymentHeader, ClientStatusCode.LIBRARY_EXCEPTION, 528387, "Store prepare exception",
					ResourceUtil.getString("hsp.payment.err.msg.exception"), e);
		}
	}

	/**
	 * Shared by every failure path. A null header gives a null product id instead of an exception,
	 * while ClientStatusData still gets the header as is.
	 */
	private static void fail(PaymentHeader paymentHeader, ClientStatusCode statusCode, int code, String detail,
			String userMessage, Exception e) {
		ClientStatusData clientStatusData = new ClientStatusData(paymentHeader);
		clientStatusData.setDetailMessage(detail);
		PaymentUtil.runPurchaseCallback(clientStatusData, paymentHeader == null ? null : paymentHeader.getProductId(),
				ClientStatus.CL200_PREPARE_PURCHASE, statusCode, code, detail, userMessage, e);
	}
}
