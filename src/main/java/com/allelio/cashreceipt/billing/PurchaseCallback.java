/*
 * Consumption listener that receives each consume result and purchase token and takes no action on
 * them, keeping the BillingManager it was built with.
 */
package com.allelio.cashreceipt.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;

public final class PurchaseCallback implements ConsumeResponseListener
{
    final BillingManager manager;

    public PurchaseCallback(BillingManager manager)
    {
        this.manager = manager;
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken)
    {
    }
}
