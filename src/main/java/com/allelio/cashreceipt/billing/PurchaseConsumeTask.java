package com.allelio.cashreceipt.billing;

import com.android.billingclient.api.g;
import com.android.billingclient.api.h;

/**
 * Holds the client call until run(), so it can be passed to runWhenConnected and execute only once
 * the client is ready.
 */
public final class PurchaseConsumeTask implements Runnable
{
    final BillingManager manager;
    final g params;
    final h responseListener;

    public PurchaseConsumeTask(BillingManager manager, g params, h responseListener)
    {
        this.manager = manager;
        this.params = params;
        this.responseListener = responseListener;
    }

    @Override
    public final void run()
    {
        // Reads billingClient at run time, not at construction, so a client replaced in between is
        // the one used.
        manager.billingClient.a(params, responseListener);
    }
}
