/*
 * Dialog button handler that only closes the dialog, with no analytics event, status task or
 * change to the view.
 */
package com.allelio.cashreceipt.view;

import android.content.DialogInterface;

public final class ReceiptDismissListener implements android.content.DialogInterface.OnClickListener {
	final ReceiptView receiptView;
	
	public ReceiptDismissListener(final ReceiptView receiptView) {
		this.receiptView = receiptView;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
	}
}
