/*
 * Keeps delivered items in a HashMap keyed by item id, so adding an existing id replaces the old
 * entry. Billing adds items from delivery callbacks and erases them on consume.
 */
package com.cynovia;

import com.ixrorio.hsp.itemdelivery.model.ItemInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    Map<String,ItemInfo> mPurchaseMap = new HashMap<String,ItemInfo>();
	String mReceipt;
	long mTransactionId;

    public void add(ItemInfo p){
		mPurchaseMap.put(p.getItemId(), p);
	}

	public void erase(ItemInfo p){
		erase(p.getItemId());
	}

    /**
     * Erasing an absent SKU does nothing.
     */
    public void erase(String sku){
		if(mPurchaseMap.containsKey(sku)){
			mPurchaseMap.remove(sku);
		}
	}

	public ItemInfo get(String sku){
		return mPurchaseMap.get(sku);
	}

	public boolean has(String sku){
		return mPurchaseMap.containsKey(sku);
	}

    public List<String> getAllOwnedSkus(){
        // Returns a new list, in HashMap order.
        return new ArrayList<String>(mPurchaseMap.keySet());
    }
}
