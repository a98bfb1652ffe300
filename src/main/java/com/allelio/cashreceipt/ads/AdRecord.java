/*
 * Mutable holder for one ad record that AppealAdManager reads from ReceiptDatabase, changes and
 * saves back. Its fields are public and written directly.
 */
package com.allelio.cashreceipt.ads;

public final class AdRecord {
    public AdRecord(int slot, long lStart, long lastTs, long lastTap, int pending) {
        this.slot = slot;
        this.loadStartTime = lStart;
        this.lastShownTime = lastTs;
        this.lastClickTime = lastTap;
        this.pendingCount = pending;
    }

    public int slot;
    public long loadStartTime;
    public long lastShownTime;
    public long lastClickTime;
    public int pendingCount;
}
