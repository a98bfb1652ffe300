package com.allelio.cashreceipt.activities;

import static org.junit.Assert.assertTrue;

import com.allelio.cashreceipt.AppDriver;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppBillingJobTest {
    @Test
    public void startRestoresAndConsumesAPurchase() {
        BillingClient.addPurchase(new Purchase("com.allelio.cashreceipt", "GPA.1", "android.test.purchased", "token-1", 1L));
        Main main = AppDriver.startMain();
        assertTrue(BillingClient.newBuilder(main).build()
                .queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().isEmpty());
    }
}
