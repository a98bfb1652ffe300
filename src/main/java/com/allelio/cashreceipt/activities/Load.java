/*
 * Splash activity that checks free space and the database's stored version, then runs a background
 * load that deletes leftover external files, rebuilds the currency table when needed and loads
 * settings. Once the load finishes, it either shows a consent dialog or starts analytics, crash
 * reporting and ads. With an ad due, an interstitial is requested, shown and counted, and Main
 * opens when it closes or fails; otherwise Main opens after a fixed delay. Static fields carry the
 * task, its running flag, the debug flag, the ad and the delayed runnable across calls and
 * recreations. Back presses and onDestroy detach or cancel them.
 */
package com.allelio.cashreceipt.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import io.fabric.sdk.android.Fabric;
import com.allelio.cashreceipt.R;
import com.allelio.cashreceipt.ThisApp;
import com.allelio.cashreceipt.ads.AdCounts;
import com.allelio.cashreceipt.ads.AdRecord;
import com.allelio.cashreceipt.ads.AdSeed;
import com.allelio.cashreceipt.ads.AdUnitIdProvider;
import com.allelio.cashreceipt.ads.CharCodeString;
import com.allelio.cashreceipt.ads.DigitSequence;
import com.allelio.cashreceipt.model.Settings;
import com.allelio.cashreceipt.model.StoragePaths;
import com.allelio.cashreceipt.crypto.HtmlUtils;
import com.allelio.cashreceipt.crypto.ReceiptDatabase;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * Launch screen; its only click handling is for the version label. Everything the nested task
 * touches lives in static fields so the task need not hold the activity.
 */
public class Load extends AppCompatActivity implements View.OnClickListener {

    /**
     * Static nested class, so it has no implicit reference to the activity that started it. It
     * reaches the screen only through the weak references below and reads and writes the outer
     * class's static fields.
     */
    static final class LoadTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Version read from the database file header in onCreate, or 0 when the file is missing or
         * unreadable; only onPreExecute uses it.
         */
        private final int dbVersion;
        /**
         * Held weakly so a finished task does not keep a destroyed activity's views alive; a
         * cleared reference only skips the text update.
         */
        private final WeakReference<TextView> textViewRef;
        /**
         * Held weakly for the same reason; when it is cleared or is not an AppCompatActivity,
         * onPostExecute does nothing at all.
         */
        private final WeakReference<Context> contextRef;

        /**
         * The Integer is unboxed into the int field, so a null argument would throw; onCreate
         * always passes an autoboxed int.
         */
        LoadTask(final Integer dbVersion,
                 final Context context,
                 final TextView tv) {
            this.dbVersion = dbVersion;
            this.textViewRef = new WeakReference<>(tv);
            this.contextRef = new WeakReference<>(context);
        }

        /**
         * Runs on the main thread, either from onPostExecute when consent is already given or from
         * the Accept button. It enables analytics, starts crash reporting and initializes the ads
         * SDK, then branches on the stored pendingCount. A positive count requests an
         * interstitial; otherwise a timer opens Main.
         */
        final void initAndLoadAd(final AppCompatActivity activity) {
        	
        	final FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
            mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);

        	Fabric.with(activity, new Crashlytics());
            AdSeed seed = new AdSeed();
            // the ads application id is assembled from its parts
            final String appId = new CharCodeString().value +
                    new DigitSequence().digitString +
                    "~" + Long.toString(Math.round(seed.seedValue));
            // The SDK is initialized here, before the InterstitialAd further down is created.
            MobileAds.initialize(activity, appId);
            final Bundle extras = activity.getIntent().getExtras();
            // Intent extras are logged as an "app" event only when the launching intent carries
            // any; with none, no event is sent.
            if (extras != null) {
                mFirebaseAnalytics.logEvent("app", extras);
            }
            final ReceiptDatabase db = ReceiptDatabase.getInstance(ThisApp.getContext());
            AdRecord adRecord = db.getAdTimes();
            // Within this class, onAdFailedToLoad raises a non-positive pendingCount to 1, and
            // showing an ad sets it to -1.
            if (adRecord.pendingCount > 0) {
                final DigitSequence digitSequence = new DigitSequence();
                final AdUnitIdProvider adUnitIdProvider = new AdUnitIdProvider(digitSequence);
                // Kept in a static field so onBackPressed and onDestroy can detach the listener
                // and drop the ad after this method returns.
                interstitialAd = new InterstitialAd(activity);
                // The callbacks reach the screen through the captured activity parameter and read
                // fresh records from the database instead of the adRecord local.
                adListener = new AdListener() {

                    // Runs when the interstitial arrives. It reads the slot saved before the
                    // request (2), counts the load and the show for that slot, shows the ad if the
                    // activity is still open, then records the show time and sets pendingCount to
                    // -1.
                    @Override
                    public final void onAdLoaded() {
                        super.onAdLoaded();
                        final ReceiptDatabase db = ReceiptDatabase.getInstance(ThisApp.getContext());
                        final AdRecord adTime = db.getAdTimes();
                        final int adSlot = adTime.slot;
                        final long duration;
                        // Load time is measured only in debug mode, on the same elapsedRealtime
                        // clock used for loadStartTime. Example: start 10000 ms, now 13500 ms, so
                        // the duration is 3500 ms and integer division reports 3 seconds.
                        if (debugAds) {
                            final long now = SystemClock.elapsedRealtime();
                            duration = now - adTime.loadStartTime;
                            Log.i(getClass().getSimpleName(), "Ad loaded in " + (duration / 1000) + " seconds)");
                        } else {
                            duration = 0L;
                        }
                        // interstitialAd is null after a back press or onDestroy. In that case
                        // nothing is counted or shown.
                        if (interstitialAd != null) {
                            final AdCounts adCounts = db.getAdCounts(adSlot);
                            // When a counter has reached Long.MAX_VALUE, all four counters are
                            // reset to 0 instead of incrementing. Example: loadCount at MAX gives
                            // {0,0,0,0}; then the show step below raises showCount to 1.
                            if (adCounts.loadCount < Long.MAX_VALUE) {
                                adCounts.loadCount = adCounts.loadCount + 1L;
                            } else {
                                adCounts.requestCount = 0L;
                                adCounts.loadCount = 0L;
                                adCounts.showCount = 0L;
                                adCounts.clickCount = 0L;
                            }
                            // The show is counted here, before the isFinishing check, so it is
                            // saved even when show() is skipped.
                            if (adCounts.showCount < Long.MAX_VALUE) {
                                adCounts.showCount = adCounts.showCount + 1L;
                            } else {
                                adCounts.requestCount = 0L;
                                adCounts.loadCount = 0L;
                                adCounts.showCount = 0L;
                                adCounts.clickCount = 0L;
                            }
                            db.saveAdCounts(adSlot, adCounts);
                            // Showing is skipped once the activity is finishing. In that case the
                            // show time and pendingCount are not updated.
                            if (!activity.isFinishing()) {
                                interstitialAd.show();
                                adTime.lastShownTime = SystemClock.elapsedRealtime();
                                adTime.pendingCount = -1;
                                db.saveAdTimes(adTime);
                                // Any exception from building or showing the toast is swallowed,
                                // so the already shown ad and saved state are unaffected.
                                try {
                                    final Context context = ThisApp.getContext();
                                    if (context != null) {
                                        if (debugAds) {
                                            Toast.makeText(context,
                                                    "Ad loaded in " + (duration / 1000) + " seconds)",
                                                    Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(context, context.getString(R.string.Advert),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                } catch (Exception _ignore) {
                                }
                            }
                        }
                    }

                    // Runs when the request fails. It ensures pendingCount is positive, logs and
                    // toasts the error in debug mode, then resets the slot to 1 and moves on to
                    // Main.
                    @Override
                    public final void onAdFailedToLoad(final int i) {
                        super.onAdFailedToLoad(i);
                        final ReceiptDatabase db = ReceiptDatabase.getInstance(ThisApp.getContext());
                        final AdRecord adTime = db.getAdTimes();
                        final long duration;
                        // A count of zero or less, including the -1 left after a shown ad, becomes
                        // 1 and is saved; a count already positive is left as it is.
                        if (adTime.pendingCount <= 0) {
                            adTime.pendingCount = 1;
                            db.saveAdTimes(adTime);
                        }
                        // Codes 0 to 3 are the ads library's internal-error, invalid-request,
                        // network-error and no-fill codes; any other value is reported as unknown.
                        if (debugAds) {
                            final long now = SystemClock.elapsedRealtime();
                            duration = now - adTime.loadStartTime;
                            final String error;
                            switch (i) {
                                case 0:
                                    error = "Internal error";
                                    break;
                                case 1:
                                    error = "Invalid request";
                                    break;
                                case 2:
                                    error = "Network Error";
                                    break;
                                case 3:
                                    error = "No fill";
                                    break;
                                default:
                                    error = "UNKNOWN error";
                                    break;
                            }
                            Log.d("DIG", getClass().getSimpleName() + "> onAdFailedToLoad (" + error + ")");
                            if (debugAds) {
                                final Context context = ThisApp.getContext();
                                if (context != null) {
                                    Toast.makeText(context,
                                            "onAdFailedToLoad (" + error + ")\n" +
                                                    "After " + (duration / 1000) + " seconds",
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                        // Navigation happens only while the activity is alive; after finish or a
                        // back press nothing further opens.
                        if (!activity.isFinishing()) {
                            final ReceiptDatabase db2 = ReceiptDatabase.getInstance(ThisApp.getContext());
                            AdRecord adTime2 = db2.getAdTimes();
                            // The slot is saved only when it differs from 1, which avoids a
                            // needless write when it already holds 1.
                            if (adTime2.slot != 1) {
                                adTime2.slot = 1;
                                db2.saveAdTimes(adTime2);
                            }
                            // debugAds is passed on so Main sees the same mode; finishing this
                            // activity keeps it out of the back stack.
                            final Intent intent = new Intent(activity, Main.class);
                            intent.putExtra("debugAds", debugAds);
                            activity.startActivity(intent);
                            activity.finish();
                        }
                    }

                    // Runs after the user dismisses the shown ad and follows the same path as a
                    // failed load: slot back to 1, then Main.
                    @Override
                    public final void onAdClosed() {
                        if (!activity.isFinishing()) {
                            final ReceiptDatabase db = ReceiptDatabase.getInstance(ThisApp.getContext());
                            AdRecord adTime = db.getAdTimes();
                            if (adTime.slot != 1) {
                                adTime.slot = 1;
                                db.saveAdTimes(adTime);
                            }
                            final Intent intent = new Intent(activity, Main.class);
                            intent.putExtra("debugAds", debugAds);
                            activity.startActivity(intent);
                            activity.finish();
                        }
                    }

                    // Records the click time, then increments the click count for the current
                    // slot. When clickCount is at Long.MAX_VALUE, all four counters drop to 0
                    // instead.
                    @Override
                    public final void onAdClicked() {
                        final ReceiptDatabase db = ReceiptDatabase.getInstance(ThisApp.getContext());
                        final AdRecord adTime = db.getAdTimes();
                        adTime.lastClickTime = SystemClock.elapsedRealtime();
                        db.saveAdTimes(adTime);
                        final AdCounts adCounts = db.getAdCounts(adTime.slot);
                        final long clickCount;
                        if (adCounts.clickCount < Long.MAX_VALUE) {
                            clickCount = adCounts.clickCount + 1L;
                        } else {
                            clickCount = 0L;
                            adCounts.requestCount = 0L;
                            adCounts.loadCount = 0L;
                            adCounts.showCount = 0L;
                        }
                        adCounts.clickCount = clickCount;
                        db.saveAdCounts(adTime.slot, adCounts);
                    }
                };
                // Slot 2 and the start time are saved before the request. The slot selects both
                // the counts row and the ad unit id below, and the callbacks put it back to 1 when
                // leaving.
                adRecord.slot = 2;
                adRecord.loadStartTime = SystemClock.elapsedRealtime();
                db.saveAdTimes(adRecord);
                final AdCounts adCounts = db.getAdCounts(adRecord.slot);
                final long requestCount;
                // requestCount rises by one per request. At Long.MAX_VALUE, this counter and the
                // other three restart at 0 rather than overflowing.
                if (adCounts.requestCount < Long.MAX_VALUE) {
                    requestCount = adCounts.requestCount + 1L;
                } else {
                    requestCount = 0L;
                    adCounts.loadCount = 0L;
                    adCounts.showCount = 0L;
                    adCounts.clickCount = 0L;
                }
                adCounts.requestCount = requestCount;
                db.saveAdCounts(adRecord.slot, adCounts);
                // Create an ad request; the listed devices receive test ads.
                final AdRequest adRequest;
                AdRequest.Builder b = new AdRequest.Builder();
                b.addTestDevice("5197B0E791FF91C1BFF36C3EFF2D795C");
                b.addTestDevice("3750ED884B979AE8D2B9C276A7762402");
                adRequest = b.build();
                // The unit id comes from the provider for slot 2. The listener is attached before
                // loadAd, so no callback can arrive without it.
                interstitialAd.setAdUnitId(adUnitIdProvider.buildAdUnitId(adRecord.slot));
                interstitialAd.setAdListener(adListener);
                interstitialAd.loadAd(adRequest);
            } else {
                // The Handler binds to the calling thread's looper, which is the main thread for
                // both callers of this method.
                handler = new Handler();
                // Runs after the delay below and takes the same path as onAdClosed: slot back to
                // 1, then Main with the debug flag.
                timeoutRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            final ReceiptDatabase db = ReceiptDatabase.getInstance(ThisApp.getContext());
                            AdRecord adTime = db.getAdTimes();
                            if (adTime.slot != 1) {
                                adTime.slot = 1;
                                db.saveAdTimes(adTime);
                            }
                            final Intent intent = new Intent(activity, Main.class);
                            intent.putExtra("debugAds", debugAds);
                            activity.startActivity(intent);
                            activity.finish();
                        }
                    }
                };
                // With no ad pending, Main opens after 5000 ms, unless back is pressed or the
                // activity is destroyed first and this runnable is removed.
                handler.postDelayed(timeoutRunnable, 5000);
            }
        }

        /**
         * Runs off the main thread: optional file cleanup, a currency-table check, then settings
         * for the book that findNextBook(0) returns. It returns only true.
         */
        @Override
        protected final Boolean doInBackground(final Void... params) {
            final int permission = androidx.core.content.ContextCompat.checkSelfPermission(ThisApp.getContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Without the write permission the cleanup is skipped silently; the rest of the load
            // still runs.
            if (permission == PackageManager.PERMISSION_GRANTED) {
                // delete leftover app files from the external folder
                final String storagePath = StoragePaths.getExternalFolder();
                final File storageDir = new File(storagePath);
                if (storageDir.exists() && storageDir.isDirectory()) {
                    final File[] files = storageDir.listFiles();
                    // listFiles returns null on an I/O error or when the path is not a directory;
                    // either case skips cleanup.
                    if (files != null) {
                        for (final File cacheFile : files) {
                            // Only plain files are considered; subdirectories and their contents
                            // are left alone.
                            if (cacheFile.isFile()) {
                                final String fileName = cacheFile.getName();
                                // Matching is case-sensitive. Example: "CashReceipt_1.pdf" and
                                // "cashreceipt.log" are deleted, while "my_receipt.pdf" is kept,
                                // since it contains neither "Receipt" nor "cashreceipt".
                                if (fileName.contains("CashReceipt") ||
                                        fileName.contains("cashreceipt") ||
                                        fileName.contains("Receipt")) {
                                    // The delete result is ignored, so a file that cannot be
                                    // removed is left in place without notice.
                                    final String filePath = storagePath + File.separator + fileName;
                                    final File file = new File(filePath);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                }
                            }
                        }
                    }
                }
            }
            final ReceiptDatabase db = ReceiptDatabase.getInstance(ThisApp.getContext());
            // A table with no row whose symbol is 'RM' counts as outdated; the cursor is needed
            // only for its row count.
            final Cursor cursor = db.getReadableDatabase().rawQuery("SELECT * from currencies WHERE symbol = 'RM'", null);
            boolean changed = (cursor.getCount() <= 0);
            if (!cursor.isClosed()) {
                cursor.close();
            }
            if (changed) {
                final SQLiteDatabase sqLiteDatabase = db.getWritableDatabase();
                // The table is dropped and recreated with the layout below, then refilled, which
                // replaces every existing currency row.
                sqLiteDatabase.execSQL("DROP TABLE currencies");
                sqLiteDatabase.execSQL("CREATE TABLE currencies (" +
                        "_id          INTEGER  NOT NULL PRIMARY KEY," +
                        "symbol\t\tTEXT     NOT NULL," +
                        "unit\t\t\tTEXT     NOT NULL," +
                        "units\t\tTEXT     NOT NULL," +
                        "subunit\t\tTEXT     NOT NULL," +
                        "subunits\t\tTEXT     NOT NULL" +
                        ")");
                ReceiptDatabase.insertCurrencies(sqLiteDatabase);
            }
            // findNextBook(0) is also the argument used when consent is saved, so loading and
            // saving address the same book.
            db.loadSettings(db.findNextBook(0));
            return true;
        }

        /**
         * cancel(false) lets doInBackground finish, but this method then runs instead of
         * onPostExecute, so no dialog or ad starts for a destroyed activity.
         */
        @Override
        protected final void onCancelled() {
            // onDestroy has cleared the flag already; a recreated activity's load may own it now.
            if (loadTask == null) {
                isRunning = false;
            }
        }

        /**
         * On the main thread after the load. It finishes the activity if the result is false,
         * isRunning was cleared, or the activity is already finishing. Otherwise it clears
         * isRunning, shows the loading text, and either starts ads directly or asks for consent
         * first.
         */
        @Override
        protected final void onPostExecute(final Boolean result) {
            final Context context = contextRef.get();
            if (context instanceof AppCompatActivity &&
                    (!result || !isRunning || ((AppCompatActivity) context).isFinishing())) {
                ((AppCompatActivity) context).finish();
            } else if (context instanceof AppCompatActivity) {
                final AppCompatActivity activity = (AppCompatActivity) context;
                isRunning = false;
                final TextView tv = textViewRef.get();
                if (tv != null) {
                    tv.setText(ThisApp.getContext().getString(R.string.Loading));
                }
                // Settings.consent is read after loadSettings in doInBackground has run; the
                // Accept handler below sets it to true and saves it.
                if (Settings.consent) {
                    initAndLoadAd(activity);
                } else {

                    // Each view is looked up and null-checked on its own, so the dialog still
                    // shows if the layout lacks one of them.
                    final View consentView = View.inflate(activity, R.layout.consent, null);
                    final NestedScrollView scrollView = consentView.findViewById(R.id.scrollview);
                    final TextView privacyTextView = consentView.findViewById(R.id.privacy);
                    final CheckedTextView admobCheckView = consentView.findViewById(R.id.admob);
                    final CheckedTextView crashesCheckView = consentView.findViewById(R.id.crashes);
                    final CheckedTextView usageCheckView = consentView.findViewById(R.id.usage);
                    final TextView consentTextView = consentView.findViewById(R.id.consent);
                    // The privacy text is formatted with the app name and rendered from HTML;
                    // LinkMovementMethod makes its links tappable.
                    if (privacyTextView != null) {
                        privacyTextView.setText(HtmlUtils.fromHtml(
                                String.format(ThisApp.getContext().getString(R.string.html_fmt_privacy),
                                ThisApp.getContext().getString(R.string.app_name))));
                        privacyTextView.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                    // Each of the three boxes starts unchecked. Its click listener flips the
                    // checked state, swaps the check drawable to match, and toasts Allowed or
                    // Disallowed.
                    if (admobCheckView != null) {
                        admobCheckView.setText(HtmlUtils.fromHtml(
                                ThisApp.getContext().getString(R.string.html_fmt_adverts)));
                        admobCheckView.setChecked(false);
                        admobCheckView.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
                        admobCheckView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(final View v) {
                                admobCheckView.setChecked(!admobCheckView.isChecked());
                                admobCheckView.setCheckMarkDrawable(admobCheckView.isChecked() ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
                                Toast.makeText(ThisApp.getContext(), String.format(ThisApp.getContext().getString(R.string.fmt_adverts),
                                        admobCheckView.isChecked() ? ThisApp.getContext().getString(R.string.Allowed) :
                                                ThisApp.getContext().getString(R.string.Disallowed)), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    if (crashesCheckView != null) {
                        crashesCheckView.setText(HtmlUtils.fromHtml(
                                ThisApp.getContext().getString(R.string.html_fmt_crashes)));
                        crashesCheckView.setChecked(false);
                        crashesCheckView.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
                        crashesCheckView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(final View v) {
                                crashesCheckView.setChecked(!crashesCheckView.isChecked());
                                crashesCheckView.setCheckMarkDrawable(crashesCheckView.isChecked() ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
                                Toast.makeText(ThisApp.getContext(), String.format(ThisApp.getContext().getString(R.string.fmt_crashes),
                                        crashesCheckView.isChecked() ? ThisApp.getContext().getString(R.string.Allowed) :
                                                ThisApp.getContext().getString(R.string.Disallowed)), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    if (usageCheckView != null) {
                        usageCheckView.setText(HtmlUtils.fromHtml(
                                ThisApp.getContext().getString(R.string.html_fmt_app_usage)));
                        usageCheckView.setChecked(false);
                        usageCheckView.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
                        usageCheckView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(final View v) {
                                usageCheckView.setChecked(!usageCheckView.isChecked());
                                usageCheckView.setCheckMarkDrawable(usageCheckView.isChecked() ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
                                Toast.makeText(ThisApp.getContext(), String.format(ThisApp.getContext().getString(R.string.fmt_usage_tracking),
                                        usageCheckView.isChecked() ? ThisApp.getContext().getString(R.string.Allowed) :
                                                ThisApp.getContext().getString(R.string.Disallowed)), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    if (consentTextView != null) {
                        consentTextView.setText(HtmlUtils.fromHtml(
                                String.format(ThisApp.getContext().getString(R.string.html_fmt_consent),
                                        ThisApp.getContext().getString(R.string.app_name))));
                    }

                    final AlertDialog.Builder consentBuilder = new AlertDialog.Builder(activity);
                    consentBuilder.setView(consentView);
                    // Reject leads only to the non-consent message, whose OK finishes the
                    // activity, so nothing is initialized.
                    consentBuilder.setNegativeButton(ThisApp.getContext().getString(R.string.Reject), new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialogInterface, final int which) {
                            dialogInterface.dismiss();
                            final AlertDialog.Builder aDialog = new AlertDialog.Builder(activity);
                            aDialog.setMessage(ThisApp.getContext().getString(R.string.non_consent));
                            aDialog.setNeutralButton(ThisApp.getContext().getString(R.string.OK), new DialogInterface.OnClickListener() {
                                public final void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    activity.finish();
                                }
                            });
                            aDialog.create().show();
                        }
                    });
                    // Accept needs all three boxes present and checked. Example: ads and crashes
                    // checked but usage unchecked gives the non-consent message, and OK then
                    // finishes the activity.
                    consentBuilder.setPositiveButton(ThisApp.getContext().getString(R.string.Accept), new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialogInterface, final int which) {
                            dialogInterface.dismiss();
                            if (admobCheckView != null &&
                                    admobCheckView.isChecked() &&
                                    crashesCheckView != null &&
                                    crashesCheckView.isChecked() &&
                                    usageCheckView != null &&
                                    usageCheckView.isChecked()) {
                                final ReceiptDatabase db = ReceiptDatabase.getInstance(ThisApp.getContext());
                                // The flag is set and saved before initAndLoadAd runs, so the ad
                                // flow starts with consent already stored.
                                Settings.consent = true;
                                db.saveSettings(db.findNextBook(0));
                                initAndLoadAd(activity);
                            } else {
                                final AlertDialog.Builder aDialog = new AlertDialog.Builder(activity);
                                aDialog.setMessage(ThisApp.getContext().getString(R.string.non_consent));
                                aDialog.setNeutralButton(ThisApp.getContext().getString(R.string.OK), new DialogInterface.OnClickListener() {
                                    public final void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        activity.finish();
                                    }
                                });
                                aDialog.create().show();
                            }
                        }
                    });
                    final AlertDialog consentDialog = consentBuilder.create();
                    // Not cancelable, so back or an outside tap cannot dismiss it; the user must
                    // press Accept or Reject.
                    consentDialog.setCancelable(false);
                    consentDialog.show();
                    if (scrollView != null) {
                        // This check can run only after show(), once the dialog is laid out and
                        // both heights and the Accept button exist.
                        final ViewTreeObserver vto = scrollView.getViewTreeObserver();
                        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public final void onGlobalLayout() {
                                // the accept button stays disabled until the text has been scrolled to the end
                                if (scrollView.getChildAt(0).getHeight() > scrollView.getMeasuredHeight()) {
                                    consentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                                    scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                                        @Override
                                        public final void onScrollChange(final NestedScrollView v, final int scrollX, final int scrollY, final int oldScrollX, final int oldScrollY) {
                                            // canScrollVertically(1) is false once no content is
                                            // left below. Accept then becomes enabled and stays
                                            // enabled even if the user scrolls back up.
                                            if (!v.canScrollVertically(1)) {
                                                consentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                                            }
                                        }
                                    });
                                } else {
                                    consentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                                }
                                // The layout listener removes itself after its first run, so the
                                // height check happens once; the scroll listener stays attached.
                                scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        });
                    }
                }
            }
        }

        /**
         * Runs on the main thread before the load. The update message appears only for versions 1
         * to 16. Example: version 12 formats fmt_updating_db with 12 and 17, while 0 (new or
         * unreadable) and 17 leave the text unchanged.
         */
        @Override
        protected final void onPreExecute() {
            final TextView tv = textViewRef.get();
            if (tv != null && dbVersion > 0 && dbVersion < 17) {
                tv.setText(String.format(ThisApp.getContext().getString(R.string.fmt_updating_db), dbVersion, 17));
            }
        }
    }

    /**
     * Kept alongside interstitialAd and cleared by onBackPressed and onDestroy.
     */
    private static AdListener adListener;
    /**
     * The task in flight, if any. onDestroy cancels it and sets it to null, and onCancelled checks
     * it to decide whether to clear isRunning.
     */
    private static LoadTask loadTask;
    /**
     * Both are set only on the no-ad path of initAndLoadAd; onBackPressed and onDestroy use them
     * to cancel the delayed start of Main.
     */
    private static Handler handler = null;
    private static Runnable timeoutRunnable;
    /**
     * Hidden when debug mode is switched on from the version label.
     */
    private ImageView iconView;
    /**
     * Static and holding an object built with the activity, which is why the lint warning is
     * suppressed; onBackPressed and onDestroy set it to null.
     */
    @SuppressLint("StaticFieldLeak")
	private static InterstitialAd interstitialAd;

    /**
     * Set by tapping the version label, passed to Main, and carried across recreation through the
     * saved state.
     */
    private static boolean debugAds = false;
    /**
     * True from the moment the task is started until onPostExecute, onCancelled or onDestroy
     * clears it.
     */
    private static boolean isRunning = false;

    /**
     * After the default back handling, it detaches the ad listener and removes any pending delayed
     * start, so Main does not open after the user has left.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (interstitialAd != null) {
            interstitialAd.setAdListener(null);
            interstitialAd = null;
        }
        if (adListener != null) {
            adListener = null;
        }
        // The handler is nulled only when a runnable was pending; otherwise it is left as it is.
        if (handler != null) {
            if (timeoutRunnable != null) {
                handler.removeCallbacks(timeoutRunnable);
                handler = null;
                timeoutRunnable = null;
            }
        }
    }

    /**
     * A tap on the version label turns on debug mode, which stays on until a fresh start clears
     * it, and hides the icon.
     */
    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.version) {
            debugAds = true;
            iconView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.load);
        iconView = findViewById(R.id.icon);
        final TextView textView = findViewById(R.id.loading);
        final TextView ver = findViewById(R.id.version);
        // If the package lookup fails, appVersion stays empty and the label shows only the app
        // name.
        String appVersion = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = String.format(getResources().getString(R.string.fmt_version), pInfo.versionName);
        } catch (PackageManager.NameNotFoundException _ignore) {
        }
        ver.setText(TextUtils.isEmpty(appVersion) ?
                getString(R.string.app_name) :
                String.format(getResources().getString(R.string.fmt_app_version), getString(R.string.app_name), appVersion));
        ver.setOnClickListener(this);
        // These flags are static and outlive the activity. A fresh start clears them, and a
        // recreated activity takes debugAds back from the saved state. isRunning is cleared there
        // too: onDestroy cancelled the old activity's load, so the recreated activity starts it
        // again.
        if (savedInstanceState == null) {
            debugAds = false;
            isRunning = false;
        } else {
            debugAds = savedInstanceState.getBoolean("debugAds");
            isRunning = false;
        }
        if (!isRunning) {
            // With an existing database, the usable space must be at least twice its size, using
            // integer division. Example: 90 MB free for 40 MB gives 2, which is enough; 70 MB
            // gives 1, which is not. With no file, length 0 requires more than 1,024,000 bytes.
            boolean spaceOk = false;
            final File internalDir = getFilesDir();
            // If the files directory or the database path is unavailable, spaceOk stays false and
            // the insufficient-space toast is shown.
            if (internalDir != null) {
                final File dir = new File(internalDir.getAbsoluteFile().toString());
                final long availableSpace = dir.getUsableSpace();
                final String dbName = StoragePaths.getDatabasePath();
                if (!TextUtils.isEmpty(dbName)) {
                    final File dbFile = new File(Environment.getDataDirectory(), dbName);
                    final long dbFileSize = dbFile.length();
                    spaceOk = dbFileSize > 0 ?
                            (availableSpace / dbFileSize >= 2) :
                            availableSpace > 1024000;
                }
            }
            // Without enough space, the toast appears and the activity is left on screen without
            // starting the load.
            if (spaceOk) {
                int dbVersion = 0;
                try {
                    final File sd = Environment.getDataDirectory();
                    final String dbPath = StoragePaths.getDatabasePath();
                    if (!TextUtils.isEmpty(dbPath)) {
                        File data = new File(sd, dbPath);
                        if (data.exists()) {
                            // the database file keeps its user version at offset 60
                            try (final RandomAccessFile in = new RandomAccessFile(data, "r")) {
                                // The four bytes are read big-endian, the default for ByteBuffer.
                                // Example: bytes 00 00 00 11 give 17. Any exception leaves the
                                // version at 0.
                                in.seek(60);
                                final byte[] version = new byte[4];
                                in.read(version, 0, 4);
                                final ByteBuffer bb = ByteBuffer.wrap(version);
                                dbVersion = bb.getInt();
                            }
                        }
                    }
                } catch (final Exception _ignore) {
                    dbVersion = 0;
                }
                // A version above 17 is treated as newer than this code supports. Example: 18
                // gives the downgrade toast and finishes the activity.
                if (dbVersion <= 17) {
                    loadTask = new LoadTask(dbVersion, this, textView);
                    // isRunning is set before execute, so onPostExecute sees it true unless
                    // onDestroy clears it first.
                    isRunning = true;
                    loadTask.execute();
                } else {
                    Toast.makeText(ThisApp.getContext(),
                            String.format(ThisApp.getContext().getString(R.string.fmt_downgrade_db), dbVersion, 17),
                            Toast.LENGTH_LONG).show();
                    finish();
                }
            } else {
                Toast.makeText(ThisApp.getContext(),
                        ThisApp.getContext().getString(R.string.insufficient_space),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Cancels an unfinished load, removes the pending start of Main, and detaches the ad, so none
     * of them act on this instance after it is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(false) does not interrupt the worker; it only swaps onPostExecute for onCancelled
        // once doInBackground finishes.
        if (isRunning && loadTask != null) {
            loadTask.cancel(false);
            loadTask = null;
            isRunning = false;
        }
        // The delayed start of Main belongs to this activity; a recreated one posts its own.
        if (handler != null && timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
        }
        if (interstitialAd != null) {
            interstitialAd.setAdListener(null);
            interstitialAd = null;
        }
        if (adListener != null) {
            adListener = null;
        }
    }

    /**
     * Pause, restart, resume, start and stop only call through to the superclass and change no
     * state.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // These flags are static. They are saved here so onCreate can restore debugAds when the
        // activity is recreated; isRunning is not taken back, as onDestroy cancels the load.
        outState.putBoolean("debugAds", debugAds);
        outState.putBoolean("isRunning", isRunning);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
