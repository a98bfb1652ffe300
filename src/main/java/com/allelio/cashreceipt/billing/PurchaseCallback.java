package com.allelio.cashreceipt.billing;

import com.android.billingclient.api.h;

/**
 * Holds the manager it was created for and adds no behaviour of its own.
 */
public final class PurchaseCallback implements h
{
    final BillingManager manager;

    public PurchaseCallback(BillingManager manager)
    {
        this.manager = manager;
    }
}
