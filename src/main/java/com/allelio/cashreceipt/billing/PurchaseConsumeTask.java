/*
 * Runnable that asks the manager's billing client to consume one purchase, described by
 * ConsumeParams, and delivers the result asynchronously to the given listener. Passing it to
 * runWhenConnected makes the consume call wait for a ready connection.
 */
package com.allelio.cashreceipt.billing;

import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;

public final class PurchaseConsumeTask implements Runnable
{
    final BillingManager manager;
    final ConsumeParams params;
    final ConsumeResponseListener responseListener;

    public PurchaseConsumeTask(BillingManager manager, ConsumeParams params, ConsumeResponseListener responseListener)
    {
        this.manager = manager;
        this.params = params;
        this.responseListener = responseListener;
    }

    @Override
    public final void run()
    {
        manager.billingClient.consumeAsync(params, responseListener);
    }
}
