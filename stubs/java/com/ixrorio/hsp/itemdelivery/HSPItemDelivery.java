/* Stand-in for the platform SDK's item delivery (not the real SDK): items the payment server granted wait here,
   per member, until finishItemDelivery. */
package com.ixrorio.hsp.itemdelivery;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.HSPState;
import com.ixrorio.hsp.itemdelivery.model.ItemInfo;
import com.ixrorio.hsp.ui.UiThreadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HSPItemDelivery {

    public static final int CODE_NOT_LOGGED_IN = 4105;

    public interface RequestItemDeliveryCallback {
        void onRequestItemDelivery(HSPResult result, long transactionID, List<ItemInfo> itemList, String extra);
    }

    // Made on first use; guarded by the class lock.
    private static Map<Long, List<ItemInfo>> sPending;
    /** Member of each delivery transaction handed out. */
    private static Map<Long, Long> sDeliveries;
    private static long sItemSeq = 0;
    private static long sDeliverySeq = 0;

    /** Called by the payment server when it grants an item. */
    public static synchronized void addItem(long memberNo, String itemId) {
        List<ItemInfo> items = pending().get(memberNo);
        if (items == null) {
            items = new ArrayList<ItemInfo>();
            pending().put(memberNo, items);
        }
        items.add(new ItemInfo(itemId, ++sItemSeq));
    }

    /** Hands the logged-in member's waiting items to the callback on the main thread. */
    public static boolean requestItemDelivery(final RequestItemDeliveryCallback callback) {
        if (callback == null) {
            return false;
        }
        HSPCore core = HSPCore.getInstance();
        final HSPResult result;
        final List<ItemInfo> items = new ArrayList<ItemInfo>();
        long transactionId = 0;
        String extra = "";
        if (core == null || core.getState() != HSPState.HSP_STATE_ONLINE) {
            result = new HSPResult(CODE_NOT_LOGGED_IN, "Not logged in.");
        } else {
            long memberNo = core.getMemberNo();
            JSONArray list = new JSONArray();
            synchronized (HSPItemDelivery.class) {
                List<ItemInfo> pending = pending().get(memberNo);
                if (pending != null) {
                    items.addAll(pending);
                }
                transactionId = ++sDeliverySeq;
                deliveries().put(transactionId, memberNo);
            }
            try {
                for (ItemInfo item : items) {
                    list.put(new JSONObject().put("itemId", item.getItemId()).put("itemSequence", item.getItemSequence()));
                }
                extra = new JSONObject().put("transactionId", transactionId).put("items", list).toString();
            } catch (JSONException e) {
                extra = "";
            }
            result = new HSPResult(0, "Item delivery success.");
        }
        final long txId = transactionId;
        final String extraInfo = extra;
        UiThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                callback.onRequestItemDelivery(result, txId, items, extraInfo);
            }
        });
        return result.isSuccess();
    }

    /** Removes the delivered items; true only if every sequence was waiting for that delivery's member. */
    public static synchronized boolean finishItemDelivery(long transactionID, List<Long> itemSequenceList) {
        Long memberNo = deliveries().get(transactionID);
        List<ItemInfo> pending = memberNo == null ? null : pending().get(memberNo);
        if (pending == null || itemSequenceList == null) {
            return false;
        }
        boolean all = true;
        for (Long seq : itemSequenceList) {
            boolean found = false;
            for (Iterator<ItemInfo> it = pending.iterator(); seq != null && it.hasNext();) {
                if (it.next().getItemSequence() == seq) {
                    it.remove();
                    found = true;
                    break;
                }
            }
            all &= found;
        }
        return all;
    }

    private static Map<Long, List<ItemInfo>> pending() {
        if (sPending == null) {
            sPending = new HashMap<Long, List<ItemInfo>>();
        }
        return sPending;
    }

    private static Map<Long, Long> deliveries() {
        if (sDeliveries == null) {
            sDeliveries = new HashMap<Long, Long>();
        }
        return sDeliveries;
    }
}
