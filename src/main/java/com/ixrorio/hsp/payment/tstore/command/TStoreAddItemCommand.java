/*
 * Grants the bought item after a plugin-store payment. run takes the current PaymentHeader and
 * builds two JSON strings: the store add info with the app id and txid, and the receipt info. It
 * records both on a ClientStatusData and sends them with requestAddItem. A zero code is reported
 * through the purchase callback as CL500_ADD_ITEM success with the server message; any other code,
 * or any exception, is reported as a failure with the give-item-fail user message. Whatever the
 * outcome, closing the store view is posted to the main thread.
 */
package com.ixrorio.hsp.payment.tstore.command;

import android.os.Handler;
import android.os.Looper;

import com.ixrorio.hsp.auth.login.LoginService;
import com.ixrorio.hsp.core.HSPServiceDomain;
import com.ixrorio.hsp.payment.core.constant.ClientStatus;
import com.ixrorio.hsp.payment.core.constant.ClientStatusCode;
import com.ixrorio.hsp.payment.core.manager.PaymentStateManager;
import com.ixrorio.hsp.payment.core.manager.ServerRequestManager;
import com.ixrorio.hsp.payment.core.model.ClientStatusData;
import com.ixrorio.hsp.payment.core.model.HSPPaymentResult;
import com.ixrorio.hsp.payment.core.model.PaymentHeader;
import com.ixrorio.hsp.payment.core.util.PaymentUtil;
import com.ixrorio.hsp.payment.tstore.TStoreIAPView;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs on a worker thread after a plugin-store purchase: asks the server to grant the item with the
 * store's receipt, reports the result through the purchase callback, then closes the store view.
 */
public class TStoreAddItemCommand implements Runnable {
	private static final String TAG = "TStoreAddItemCommand";
	private final String mAppId;
	private final String mReceipt;
	private final String mTxId;

	public TStoreAddItemCommand(String appId, String receipt, String txId) {
		mAppId = appId;
		mReceipt = receipt;
		mTxId = txId;
	}

	@Override
	public void run() {
		// productId guards against a null header, but the header is still passed to
		// ClientStatusData and requestAddItem as is.
		PaymentHeader paymentHeader = PaymentStateManager.getCurrentPaymentHeader();
		ClientStatusData clientStatusData = new ClientStatusData(paymentHeader);
		String productId = paymentHeader == null ? null : paymentHeader.getProductId();
		try {
			// Business data for addItem: the store's app id and transaction id.
			Map<String, Object> storeAddInfo = new HashMap<String, Object>();
			// Only in the service domain this check accepts is the logged-in user id added, as
			// service_user_id.
			if (HSPServiceDomain.isKakaoGame()) {
				storeAddInfo.put("service_user_id", LoginService.getLoginService().getUserId());
			}
			storeAddInfo.put("appid", mAppId);
			storeAddInfo.put("txid", mTxId);
			String requestStoreAddInfo = PaymentUtil.makeJSONString(storeAddInfo);

			// The store's receipt goes to the server as the receipt information.
			Map<String, Object> receiptInfoMap = new HashMap<String, Object>();
			receiptInfoMap.put("receipt", mReceipt);
			String receiptInfo = PaymentUtil.makeJSONString(receiptInfoMap);

			// Set before the request, so a failure raised by requestAddItem is still reported with
			// this data and receipt.
			clientStatusData.setData(requestStoreAddInfo);
			clientStatusData.setReceipt(receiptInfo);

			HSPPaymentResult hspPaymentResult = ServerRequestManager.requestAddItem(paymentHeader, requestStoreAddInfo, receiptInfo);
			String status = hspPaymentResult.getPaymentStatus();
			int code = hspPaymentResult.getCode();
			String detailMessage = hspPaymentResult.getMessage();

			Log.d(TAG, "status : " + status);
			Log.d(TAG, "code : " + code);
			Log.d(TAG, "message : " + detailMessage);

			// Only the numeric code decides success; status is just logged and copied into the
			// failure detail.
			if (code == 0) {
				clientStatusData.setDetailMessage(detailMessage);
				PaymentUtil.runPurchaseCallback(clientStatusData, productId, ClientStatus.CL500_ADD_ITEM, ClientStatusCode.SUCCESS,
						code, detailMessage, null, null);
			} else {
				// Example: status "F", code 3, message "dup" gives "AddItem fail. status : Fcode :
				// 3message : dup". There is no separator between the parts.
				clientStatusData.setDetailMessage("AddItem fail. status : " + status + "code : " + code + "message : " + detailMessage);
				PaymentUtil.runPurchaseCallback(clientStatusData, productId, ClientStatus.CL500_ADD_ITEM, ClientStatusCode.RESPONSE_FAIL,
						code, clientStatusData.getDetailMessage(),
						ResourceUtil.getString("hsp.payment.err.msg.give.item.fail"), null);
			}
		} catch (Exception e) {
			clientStatusData.setDetailMessage("AddItem command exception");
			// 528387 is the same code TStorePurchase uses when reporting library exceptions.
			PaymentUtil.runPurchaseCallback(clientStatusData, productId, ClientStatus.CL500_ADD_ITEM, ClientStatusCode.LIBRARY_EXCEPTION,
					528387, clientStatusData.getDetailMessage(),
					ResourceUtil.getString("hsp.payment.err.msg.give.item.fail"), e);
		} finally {
			// Closed on both branches; the view's onClose finds the result already set.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					TStoreIAPView.closeTStoreIAPView();
				}
			});
		}
	}
}
