/* Stand-in for the platform SDK's delivered item (not the real SDK): item id and its delivery sequence number. */
package com.ixrorio.hsp.itemdelivery.model;

public class ItemInfo {

    private final String mItemId;
    private final long mItemSequence;

    public ItemInfo(String itemId, long itemSequence) {
        mItemId = itemId;
        mItemSequence = itemSequence;
    }

    public String getItemId() {
        return mItemId;
    }

    public long getItemSequence() {
        return mItemSequence;
    }
}
