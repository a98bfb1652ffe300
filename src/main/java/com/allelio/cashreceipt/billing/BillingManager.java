/*
 * Wraps a Play Billing client for one activity: the constructor builds the client with a purchase
 * listener and starts connecting at once. Work that needs the service goes through
 * runWhenConnected, which runs a Runnable immediately when the client is ready or after a
 * successful setup. Purchase results reach the host through BillingCallbacks. The client and
 * listener are visible to the package so task Runnables can query, consume and replay purchases
 * through them.
 */
package com.allelio.cashreceipt.billing;

import android.app.Activity;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

public final class BillingManager {
    private final Activity activity;
    /**
     * Public so task Runnables can call query and consume methods on it; assigned once in the
     * constructor.
     */
    public BillingClient billingClient;
    /**
     * Handles both live purchase results from the library and results replayed by
     * PurchaseRestoreTask.
     */
    PurchasesUpdatedListener purchaseListener;
    BillingCallbacks callbacks;

    public BillingManager(final Activity hostActivity, BillingCallbacks callbacks) {
        activity = hostActivity;
        this.callbacks = callbacks;

        purchaseListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                // Only OK with a non-null list reaches the callbacks. OK with a null list shows a
                // failure toast, and ITEM_ALREADY_OWNED shows its own toast. All other codes are
                // ignored without feedback.
                switch (billingResult.getResponseCode()) {
                    case BillingClient.BillingResponseCode.OK:
                        if (purchases != null) {
                            callbacks.onPurchasesUpdated(purchases);
                        } else if (hostActivity != null) {
                            Toast.makeText(hostActivity, "Purchase didn't succeed!", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case BillingClient.BillingResponseCode.USER_CANCELED:
                        break;
                    case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                        break;
                    case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                        break;
                    case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                        break;
                    case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                        break;
                    case BillingClient.BillingResponseCode.ERROR:
                        break;
                    case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                        if (hostActivity != null)
                            Toast.makeText(hostActivity, "Failed to purchase since item is already owned", Toast.LENGTH_SHORT).show();
                        break;
                    case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                        break;
                    case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                        break;
                    case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                        break;
                }
            }
        };

        // Initialize the BillingClient.
        billingClient = BillingClient.newBuilder(hostActivity).enablePendingPurchases().setListener(purchaseListener).build();


        // Connects right away with no follow-up task, so onBillingConnected fires as soon as setup
        // succeeds.
        runWhenConnected(null);
    }

    /**
     * A failed setup drops onConnected, and nothing here retries it.
     */
    public final void runWhenConnected(final Runnable onConnected) {
        if (billingClient.isReady()) {
            if (onConnected != null) onConnected.run();
        } else {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Notifies the callbacks before running the pending task, on every
                        // successful setup rather than only the first.
                        callbacks.onBillingConnected();
                        if (onConnected != null) onConnected.run();
                    }
                }

                // Nothing happens here on disconnection; pending work only starts again through a
                // later runWhenConnected call.
                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }

    /**
     * Ends the service connection; call it when the host activity is done with billing.
     */
    public final void destroy() {
        billingClient.endConnection();
    }

    /**
     * Implemented by the host to receive purchase lists from the listener and a signal on each
     * successful connection.
     */
    public interface BillingCallbacks {
        void onPurchasesUpdated(List<Purchase> purchases);

        void onBillingConnected();
    }
}
