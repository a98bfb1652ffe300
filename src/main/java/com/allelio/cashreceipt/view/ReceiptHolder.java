/*
 * ReceiptLayout subclass that exposes a private Receipt through a getter and passes null to the
 * parent constructor.
 */
package com.allelio.cashreceipt.view;

import com.allelio.cashreceipt.model.Receipt;

public final class ReceiptHolder extends ReceiptLayout
{
    private Receipt receipt;

    public final Receipt getReceipt()
    {
        return receipt;
    }

    protected ReceiptHolder()
    {
        super(null);
    }
}
