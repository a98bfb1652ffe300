package com.allelio.cashreceipt.ads;

/**
 * The four counters of one ad slot (a row of the adcounts table): requests, loads, shows and
 * clicks.
 */
public final class AdCounts {
    public long requestCount;
    public long loadCount;
    public long showCount;
    public long clickCount;

    public AdCounts(long requestCount, long loadCount, long showCount, long clickCount) {
        this.requestCount = requestCount;
        this.loadCount = loadCount;
        this.showCount = showCount;
        this.clickCount = clickCount;
    }

    public void clearStats() {
        requestCount = loadCount = showCount = clickCount = 0;
    }
}
