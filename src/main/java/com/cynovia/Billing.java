/*
 * Runs in-app purchases through the HSP SDK and reports every outcome to native game code on the
 * GL thread. buy logs in first. If the SKU is already in the local Inventory it reports success at
 * once; otherwise it starts HSPPayment.purchase, and a successful purchase triggers an
 * item-delivery request. The delivery callback fills the Inventory, stores the receipt text and
 * transaction id, and reports again for the pending SKU. consume later finishes delivery of one
 * item under the stored transaction id. onCreate must run first, since buy and purchase use
 * mActivity.
 */
package com.cynovia;

import android.app.Activity;
import android.content.Intent;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.itemdelivery.HSPItemDelivery;
import com.ixrorio.hsp.itemdelivery.model.ItemInfo;
import com.ixrorio.hsp.payment.HSPPayment;
import com.cynovia.kakao.Natives;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.SJLGPPP.gameActivity;

public class Billing{
	/**
	 * Passed as the productType argument to the native callbacks, telling buy reports from consume
	 * reports.
	 */
	final static int BUY = 0;
	final static int CONSUME = 1;
	/**
	 * Result codes sent to native code; a failed purchase callback passes the HSP code through
	 * unchanged instead of one of these.
	 */
	public final static int BILLING_RESPONSE_RESULT_OK = 0;
	public final static int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public final static int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public final static int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public final static int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public final static int BILLING_RESPONSE_RESULT_ERROR = 6;
	public final static int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public final static int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	public final static int BILLING_RESPONSE_RESULT_EXCEPTION = 9;
	public final static int BILLING_RESPONSE_RESULT_DELIVERY_ERROR = 10;
	public final static int BILLING_RESPONSE_RESULT_DELIVERY_NOT_EXIST = 11;

    public final static int IABHELPER_ERROR_BASE             = -1000;
    public final static int IABHELPER_REMOTE_EXCEPTION       = -1001;
    public final static int IABHELPER_BAD_RESPONSE           = -1002;
    public final static int IABHELPER_VERIFICATION_FAILED    = -1003;
    public final static int IABHELPER_SEND_INTENT_FAILED     = -1004;
    public final static int IABHELPER_USER_CANCELLED         = -1005;
    public final static int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public final static int IABHELPER_MISSING_TOKEN          = -1007;
    public final static int IABHELPER_UNKNOWN_ERROR          = -1008;

    Activity mActivity;
	String mItemId;
	/**
	 * Receipt text taken from the delivery callback's extra field and sent as the signature in
	 * onBuySuccess.
	 */
	String mRecept;


	/**
	 * Transaction id of the last successful delivery; consume finishes items under it, and it is 0
	 * until a delivery succeeds.
	 */
	long mTransactionId = 0;

	Inventory mInventory = new Inventory();

	public void onCreate(Activity activiy){
		this.mActivity = activiy;
	}

	public void onDestroy(){
		Debug.print("Destroying Billing.");
		HSPPayment.closePaymentService();
	}

	public void buy(String sku){
		Debug.print("buy : " + sku);
		// Stored before login so the purchase and delivery callbacks know which SKU is pending.
		mItemId = sku;
	
		HSPCore.getInstance().login(mActivity, false, new HSPCore.HSPLoginCB(){
			public void onLogin(HSPResult result, boolean isPlayable){
				if(!result.isSuccess()){
					Debug.error("login faile : " + result.getDetail());
					// The flag becomes 1 or 0 for the native call, and both values are copied into
					// finals so the Runnable can capture them.
					final int playable = isPlayable?1:0;
					final int code = result.getCode();
					gameActivity.getInstance().runOnGLThread(new Runnable() {
						@Override
						public void run() {
							Natives.onSingeOuted(playable, code);
						}
					});
					return;
				}

				// An item already delivered but not yet consumed skips the payment flow and is
				// reported as bought straight away.
				if(mInventory.has(mItemId)){
					ItemInfo itemInfo = mInventory.get(mItemId);
					onBuySuccess(itemInfo);	
				}
				else{
					HSPPayment.purchase(mActivity, mItemId, new PurchaseCBImpl());
				}
			}
		});
	}

	/**
	 * The itemInfo argument is not read; the report uses mItemId and the stored receipt.
	 */
	public void onBuySuccess(ItemInfo itemInfo){
		Debug.print("Purchase successful.");

		onBuyToNative(BILLING_RESPONSE_RESULT_OK,BUY,mItemId,mRecept);
	}

	public void onBuyToNative(final int resultCode, final int productType, final String purchaseData, final String dataSignature){
		// Native callbacks are posted to the GL thread rather than called from the SDK's callback
		// thread.
		gameActivity.getInstance().runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Natives.onBuy(resultCode, productType, purchaseData, dataSignature);
			}
		});
	}

	public boolean hasPurchase(String sku){
		return mInventory.has(sku);
	}

	public boolean finishItemDelivery(long transactionID, List<Long> itemSequenceList){
		return HSPItemDelivery.finishItemDelivery(transactionID, itemSequenceList);
	}

	public class PurchaseCBImpl implements HSPPayment.PurchaseCB{
		public void onPurchase(HSPResult hspResult, Object context){
			if(hspResult == null){
				onBuyToNative(BILLING_RESPONSE_RESULT_EXCEPTION, BUY,"","");
				Debug.error("hspResult null");
				return;
			}

			if(hspResult.getCode() == 0){
				Debug.print("purchase success");
				// This OK report carries an empty signature; after delivery, onBuySuccess reports
				// OK a second time with the receipt.
				onBuyToNative(BILLING_RESPONSE_RESULT_OK, BUY,mItemId,"");
				requestItemDelivery();
			}else{
				onBuyToNative(hspResult.getCode(),BUY,"",hspResult.getDetail());
				Debug.error("onBuy errorcode : " + hspResult.getCode() );
			}
		}
	}


	public boolean requestItemDelivery(){
		return HSPItemDelivery.requestItemDelivery(new RequestItemDeliveryCallbackImpl());
	}

	public class RequestItemDeliveryCallbackImpl implements HSPItemDelivery.RequestItemDeliveryCallback{
		public void onRequestItemDelivery(HSPResult hspResult, long transactionID, List<ItemInfo> itemList, String extra){
			// Items are added under their item id, so a redelivered id replaces the earlier entry.
			// Without a delivered entry for the pending SKU the result is 11, and a failed request
			// gives 10, both only while isPurchasing holds.
			if(hspResult.isSuccess()){	
				mRecept = extra;
				mTransactionId = transactionID;

				for (ItemInfo item : itemList) {
					mInventory.add(item);
				}

				if(isPurchasing()){
					ItemInfo itemInfo = mInventory.get(mItemId);
					if(itemInfo != null)
						onBuySuccess(itemInfo);
					else
						onBuyToNative(BILLING_RESPONSE_RESULT_DELIVERY_NOT_EXIST,BUY,"","");
				}
				Debug.print("requestItemDelivery item size : " + itemList.size());
			}else{
				Debug.error("requestItemDelivery fail");
				if(isPurchasing()){
					onBuyToNative(BILLING_RESPONSE_RESULT_DELIVERY_ERROR,BUY,"","");
				}
			}
		}
	}

	public void consume(String sku){
		ItemInfo itemInfo = mInventory.get(sku);
		if(itemInfo != null){
			List<Long> itemSequenceList = new ArrayList<Long>();
			// A one-element sequence list finishes delivery of just this item; the boolean result
			// is not checked before reporting OK and erasing it.
			itemSequenceList.add(itemInfo.getItemSequence());	
			finishItemDelivery(mTransactionId, itemSequenceList);	
			onConsumeToNative(BILLING_RESPONSE_RESULT_OK,CONSUME,sku,"");
			mInventory.erase(sku);
		}else{
			Debug.error("item not exist");
			// An unknown SKU is reported with code 8 and empty strings rather than the SKU.
			onConsumeToNative(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED,CONSUME,"","");	
		}
	}

	public void onConsumeToNative(final int resultCode, final int productType, final String purchaseData, final String dataSignature){
		gameActivity.getInstance().runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Natives.onConsume(resultCode, productType, purchaseData, dataSignature);
			}
		});
	}

	public boolean isPurchasing(){
		// Nothing in this class clears mItemId, so this stays true once buy has been called.
		return mItemId != null && mItemId.length() != 0;	
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data){
		// Always returns false, so the caller handles every activity result itself.
		return false;
	}
}
