/*
 * Manages one interstitial ad and records its activity in ReceiptDatabase. The constructor picks
 * the ad unit from the stored slot and installs a listener. The listener's callbacks update
 * awaitingAd and adFailed and raise the stored load and click counts for the slot.
 * shouldShowAppeal decides from the stored pending count and last-shown time. showAdIfNeeded shows
 * the ad only once it has loaded, then raises the show count and zeroes the pending count. Each
 * callback or method that changes a stored record reads it first and saves it back afterwards.
 */
package com.allelio.cashreceipt.ads;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.allelio.cashreceipt.ThisApp;
import com.allelio.cashreceipt.crypto.ReceiptDatabase;
import com.allelio.cashreceipt.model.Settings;

public final class AppealAdManager {
    /**
     * awaitingAd starts true, is cleared when an ad loads and is set again when the ad closes.
     * adFailed is set by a failed load and is reset only by the constructor.
     */
    public InterstitialAd interstitialAd;
    public boolean adFailed;
    public boolean awaitingAd;

    public final Context context;

    public AppealAdManager(Context context) {
        this.context = context;
        InterstitialAd interstitialAd = new InterstitialAd(context);
        AdUnitIdProvider adUnitProvider = new AdUnitIdProvider(new DigitSequence());
        ReceiptDatabase db = ReceiptDatabase.getInstance(ThisApp.getInstance());
        AdRecord lastDBAds = db.getAdTimes();
        // The slot is read once here, so a slot stored later does not change this instance's ad
        // unit.
        String adUnitId = adUnitProvider.buildAdUnitId(lastDBAds.slot);
        interstitialAd.setAdUnitId(adUnitId);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                ReceiptDatabase db = ReceiptDatabase.getInstance(ThisApp.getInstance());
                AdRecord times = db.getAdTimes();
                int slot = times.slot;
                if ( Settings.debugAds ) {
                    // Load time is measured against the stored loadStartTime on the
                    // elapsedRealtime clock and is shown only in whole seconds.
                    long periodMs = SystemClock.elapsedRealtime() - times.loadStartTime;
                    Log.i(getClass().getSimpleName(), "Ad loaded in " +  periodMs / 1000 + " seconds)");
                    if ( Settings.debugAds )
                        Toast.makeText(context, "Ad loaded in " + periodMs / 1000 +
                                        " seconds)",
                                Toast.LENGTH_SHORT).show();

                }
                AdCounts adCounts = db.getAdCounts(slot);
                // When a count reaches Long.MAX_VALUE, all four counts for the slot are reset to 0
                // instead of overflowing. The show and click handlers follow the same rule.
                if ( adCounts.loadCount < Long.MAX_VALUE ) adCounts.loadCount++;
                else {
                    adCounts.requestCount = adCounts.loadCount = adCounts.showCount = adCounts.clickCount = 0;
                }
                db.saveAdCounts(slot, adCounts);

                // The load callback clears awaitingAd; the close callback sets it again.
                awaitingAd = false;
            }


            @Override
            public void onAdClosed() {
                super.onAdClosed();
                awaitingAd = true;
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                if ( Settings.debugAds ) {
                    ReceiptDatabase db = ReceiptDatabase.getInstance(ThisApp.getInstance());
                    AdRecord times = db.getAdTimes();
                    long periodMs = SystemClock.elapsedRealtime() - times.loadStartTime;
                    String desc;
                    // Error codes 0 to 3 are named only for debug output; adFailed is set for
                    // every failure, whether or not debugging is on.
                    switch (i) {
                        case 0:
                            desc = "Internal error";
                            break;
                        case 1:
                            desc = "Invalid request";
                            break;
                        case 2:
                            desc = "Network Error";
                            break;
                        case 3:
                            desc = "No fill";
                            break;
                        default:
                            desc = "UNKNOWN error";
                    }
                    Log.d("DIG", getClass().getSimpleName() + "->onAdFailedToLoad (" + desc + ")");
                    if ( Settings.debugAds )
                        Toast.makeText(context, "onAdFailedToLoad (" + desc + ")\nAfter " +
                                        +periodMs / 1000 + " seconds",
                                Toast.LENGTH_SHORT).show();
                }

                adFailed = true;
            }


            @Override
            public void onAdClicked() {
                super.onAdClicked();
                ReceiptDatabase db = ReceiptDatabase.getInstance(ThisApp.getInstance());
                AdRecord lastDBAds = db.getAdTimes();
                // The click time and click count are stored under the slot in the current ad
                // record, which may differ from the slot read at construction.
                lastDBAds.lastClickTime = SystemClock.elapsedRealtime();
                db.saveAdTimes(lastDBAds);
                AdCounts adCounts = db.getAdCounts(lastDBAds.slot);
                if ( adCounts.clickCount < Long.MAX_VALUE ) adCounts.clickCount++;
                else {
                    adCounts.clickCount = 0;
                    adCounts.requestCount = adCounts.loadCount = adCounts.showCount = 0;
                }
                db.saveAdCounts(lastDBAds.slot, adCounts);
            }

        });
        this.interstitialAd = interstitialAd;
        this.adFailed = false;
        this.awaitingAd = true;
    }

    /**
     * Splits millis into days, hours, minutes and seconds, putting each nonzero part on its own
     * line after "\n ". Zero parts are left out, and anything under one second gives an empty
     * string. For example, 90061000 ms is 90061 s, giving 1 second, 1501 min giving 1 minute, 25 h
     * giving 1 hour and 1 day.
     */
    public static String formatDuration(long millis) {
        long lSecs = millis / 1000;
        int seconds = (int)lSecs % 60;
        long lMinutes = (lSecs) / 60;
        int minutes = (int)lMinutes % 60;
        long lHours = (lMinutes) / 60;
        int hours = (int)lHours % 24;
        long lDays = (lHours) / 24;
        int days = (int)lDays;

        StringBuilder sb = new StringBuilder();
        if ( days > 0 ) sb.append("\n ").append(days).append(" days");
        if ( hours > 0 ) sb.append("\n ").append(hours).append(" hours");
        if ( minutes > 0 ) sb.append("\n ").append(minutes).append(" minutes");
        if ( seconds > 0 ) sb.append("\n ").append(seconds).append(" seconds");

        return sb.toString();
    }

    public final boolean shouldShowAppeal() {
        boolean show = false;
        ReceiptDatabase db = ReceiptDatabase.getInstance(ThisApp.getInstance());
        AdRecord lastDBAds = db.getAdTimes();
        int count = lastDBAds.pendingCount;
        long timeElapsedSinceLastAd = SystemClock.elapsedRealtime() - lastDBAds.lastShownTime;
        String elapsedString = formatDuration(timeElapsedSinceLastAd);
        // 21 * 86400 * 1000 is 1,814,400,000 ms (21 days), which still fits in an int. An appeal
        // is due only when something is pending and more than that time has passed since
        // lastShownTime.
        if (count > 0 && timeElapsedSinceLastAd > 21 * 86400 * 1000) {
            show = true;
            if ( Settings.debugAds )
                Toast.makeText(context, "Last ad was shown\n" + elapsedString + "\nago",
                        Toast.LENGTH_SHORT).show();

        } else {
            if ( Settings.debugAds )
                Toast.makeText(context, "Skipping Appeal\n" +
                                "last ad was shown" + elapsedString + "\nago",
                        Toast.LENGTH_SHORT).show();

        }
        return show;
    }

    /**
     * Returns false when there is no ad object or the ad has not finished loading. After a show,
     * pendingCount is 0, so shouldShowAppeal stays false until the pending count rises again.
     */
    public final boolean showAdIfNeeded() {
        boolean shown = false;
        if ( this.interstitialAd !=  null ) {
            ReceiptDatabase db = ReceiptDatabase.getInstance(ThisApp.getInstance());
            if (this.interstitialAd.isLoaded()) {
                this.interstitialAd.show();
                AdRecord lastDBAds = db.getAdTimes();
                int slot = lastDBAds.slot;
                AdCounts adCounts = db.getAdCounts(slot);
                if ( adCounts.showCount < Long.MAX_VALUE ) adCounts.showCount++;
                else {
                    adCounts.requestCount = adCounts.loadCount = adCounts.showCount = adCounts.clickCount = 0;
                }
                db.saveAdCounts(slot, adCounts);

                // lastShownTime uses the same elapsedRealtime clock that shouldShowAppeal
                // subtracts from.
                lastDBAds.lastShownTime = SystemClock.elapsedRealtime();
                lastDBAds.pendingCount = 0;
                db.saveAdTimes(lastDBAds);
                shown = true;
            } else if ( Settings.debugAds )
                Toast.makeText(context, "No ad when needed", Toast.LENGTH_SHORT).show();

        }
        return shown;
    }

}
