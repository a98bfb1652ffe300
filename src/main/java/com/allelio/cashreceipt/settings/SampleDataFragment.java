/*
 * Inserts sample receipts for two businesses, a logo, signatures and a list of "received for"
 * descriptions into the receipt database on a background thread, and reports each step to the host
 * Activity. The fragment has no view and keeps its instance across configuration changes while the
 * inner AsyncTask runs; setupTask starts the task and cancelTask or onDestroy stops it. The task's
 * UI-thread hooks report through the Callbacks that onAttach takes from the Activity, and onDetach
 * swaps in a no-op set so that reports after detaching go nowhere. The background work writes the
 * static Settings and ImageCache fields, and the receipt numbers pass from one receipt to the
 * next. The fragment must be attached before setupTask is called, because onPreExecute calls the
 * callbacks right away and only onAttach or onDetach set them.
 */
package com.allelio.cashreceipt.settings;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allelio.cashreceipt.R;
import com.allelio.cashreceipt.ThisApp;
import com.allelio.cashreceipt.crypto.ReceiptDatabase;
import com.allelio.cashreceipt.graphics.image.bitmap.cache.ImageCache;
import com.allelio.cashreceipt.model.Receipt;
import com.allelio.cashreceipt.model.Settings;
import com.allelio.cashreceipt.model.TaxLine;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/*
 * Builds sample receipts, items, logo and signature.
 * This Fragment uses a Callbacks interface to communicate events to its Activity.
 */
public final class SampleDataFragment extends androidx.fragment.app.Fragment {

    // Callbacks interface that all activities containing this Fragment must implement.
    public interface Callbacks {

        /**
         * Called from onProgressUpdate with the text of each publishProgress call, such as the
         * number of the receipt just added.
         */
        void showMessage(String message);

        /**
         * Called from the task's onCancelled after cancelTask has stopped a running task.
         */
        void onSampleDataCancelled();

        /**
         * Called from onPreExecute on the UI thread, before any database work starts.
         */
        void onSampleDataStarted();

        /**
         * Called from onPostExecute once doInBackground has returned.
         */
        void onSampleDataFinished();

    }

    // An implementation of the {@link Callbacks} interface that does nothing, used once the Fragment is detached.
    private static final Callbacks noOpCallbacks = new Callbacks() {

        @Override
        public void showMessage(final String str) {
        }

        @Override
        public void onSampleDataCancelled() {
        }

        @Override
        public void onSampleDataStarted() {
        }

        @Override
        public void onSampleDataFinished() {
        }

    };

    /**
     * Guards setupTask against a second concurrent task; it is set true there and set false by
     * cancelTask, onCancelled or onPostExecute, all on the UI thread.
     */
    public boolean running = false; // assume not running to start with
    // The parent Activity, used to report the sample task's progress and results.
    private Callbacks callbacks;
    /**
     * Null until setupTask runs, and set back to null by cancelTask; onPostExecute leaves it
     * pointing to the finished task.
     */
    public SampleDataTask sampleTask;

    /**
     * A Context that is not an Activity gives null, which fails the instanceof test, so attaching
     * to any host that does not implement Callbacks throws and the attach fails.
     */
    private void requireCallbacks(final Context context) {
        final Activity activity = (context instanceof Activity ? (Activity) context : null);
        if (activity instanceof Callbacks) {
            this.callbacks = (Callbacks) activity;
        } else {
            throw new IllegalStateException("Activity must implement the Callbacks interface.");
        }
    }

    /**
     * Keeps Fragment's default, so no layout is inflated here and the fragment holds no UI of its
     * own.
     */
    @SuppressWarnings("SameReturnValue")
    @Override // Fragment
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                        final Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    // Below API 23 the callbacks are taken from the Activity here.
    @SuppressWarnings("CastToConcreteClass")
    @Override // Fragment
    public final void onAttach(final Activity activity) {
        super.onAttach(activity);
        // On newer versions onAttach(Context) does this work, so the version check keeps the
        // Activity path from taking the callbacks a second time there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            requireCallbacks(activity);
        }
    }

    @SuppressWarnings("CastToConcreteClass")
    @Override // Fragment
    public final void onAttach(final Context context) {
        super.onAttach(context);
        // Runs on every version, so the callbacks are replaced on each attach, including a
        // reattach after a configuration change.
        requireCallbacks(context);
    }

    @Override // Fragment
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance and its running task outlive the Activity being recreated; the task's final
        // hooks turn this off again once it stops.
        setRetainInstance(true);
    }

    @Override // Fragment
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override // Fragment
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override // Fragment
    public final void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override // Fragment
    public final void onDetach() {
        super.onDetach();

        // Point the reference to the no-op callbacks so that later reports of the task go nowhere.
        this.callbacks = noOpCallbacks;
    }

    @Override // Fragment
    public final void onStart() {
        super.onStart();
    }

    @Override // Fragment
    public final void onStop() {
        super.onStop();
    }

    @Override // Fragment
    public final void onDestroyView() {
        super.onDestroyView();
    }

    @Override // Fragment
    public final void onViewStateRestored(final Bundle outState) {
        super.onViewStateRestored(outState);
    }

    @Override // Fragment
    public final void onResume() {
        super.onResume();
    }

    @Override // Fragment
    public final void onPause() {
        super.onPause();
    }

    @Override // Fragment
    public final void onDestroy() {
        super.onDestroy();
        // With the instance retained, this runs when the fragment is really destroyed rather than
        // on rotation, so a rotation leaves the task running.
        cancelTask();
    }

    // Starts the sample data task unless one is already running.
    public final void setupTask() {
        // A second call while a task runs does nothing, so two tasks never insert the same sample
        // data at once.
        if (!this.running) {
            this.sampleTask = new SampleDataTask();
            this.running = true;
            this.sampleTask.execute();
        }
    }

    public final void cancelTask() {
        // cancel the running task (if any is running)
        if (this.running) {
            // cancel(false) does not interrupt the worker thread, so doInBackground can still
            // finish its inserts; AsyncTask then calls onCancelled instead of onPostExecute.
            this.sampleTask.cancel(false);
            this.sampleTask = null;
            this.running = false;
        }
    }

    /*
     * Inner class to run asynchronous task of inserting sample data receipts, signature and logo into the database.
     */
    @SuppressWarnings("Convert2Diamond")
    public final class SampleDataTask extends AsyncTask {
        /*
         * Add sample receipt data to the receipts database and example item, client and supplier names.
         */
        private Boolean buildSampleReceipts() {
            // The date string is built once, and each receipt below gets the same value; the month
            // abbreviation follows the default locale.
            final Calendar todaysCal = Calendar.getInstance();
            final Locale loc = Locale.getDefault();
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy", loc);
            final String strDate = simpleDateFormat.format(todaysCal.getTime());
            final String language = loc.toString();
            final int countryCode;
            // Locale.toString gives the language plus an optional country, such as "es_ES"; only
            // these exact strings choose code 400 or 300, so "es_MX" or "pt_PT" fall through to
            // 100.
            if (language.equalsIgnoreCase("es") || language.equalsIgnoreCase("es_ES") || language.equalsIgnoreCase("es_US")) {
                countryCode = 400; // Spanish
            } else if (language.equalsIgnoreCase("pt_BR")) {
                countryCode = 300; // Portuguese (Brazil)
            } else {
                countryCode = 100; // any other language
            }
            // The same database object serves every insert, logo, signature and settings call in
            // this method.
            final ReceiptDatabase receiptDatabase = ReceiptDatabase.getInstance(ThisApp.getAppContext());

            // Any exception in the logo steps, such as a resource that decodes to null and then
            // fails at getWidth, is printed, and the receipts are still built with whatever
            // ImageCache holds.
            try {
                // First get the pixel size of the resource
                final BitmapFactory.Options dimensions = new BitmapFactory.Options();
                // Decoding bounds only fills outWidth and outHeight without allocating pixels, so
                // the real sample size can be chosen before the full decode.
                dimensions.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(ThisApp.getAppContext().getResources(), R.drawable.sample_logo,
                        dimensions);
                final int height = dimensions.outHeight;
                final int width = dimensions.outWidth;

                // A new options object for the real decoding
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // Sample the logo down towards 800 x 200 pixels
                options.inSampleSize = Math.max(width / 800, height / 200);
                // Example: a 1000 x 500 logo gives max(1, 2) = 2 and decodes to 500 x 250; a
                // result of 0 or 1 decodes at full size, and BitmapFactory may round other values
                // down to a power of two.
                final Bitmap sample = BitmapFactory.decodeResource(ThisApp.getAppContext().getResources(),
                        R.drawable.sample_logo, options);
                // Scale to fit inside 800 x 200
                final Matrix m = new Matrix();
                // CENTER picks one uniform scale, the smaller of 800/width and 200/height, so the
                // aspect ratio is kept; for 500 x 250 that is min(1.6, 0.8) = 0.8, read back from
                // MSCALE_X and MSCALE_Y, giving 400 x 200, while a 200 x 100 image is enlarged by
                // 2.
                m.setRectToRect(new RectF(0, 0, sample.getWidth(), sample.getHeight()),
                        new RectF(0, 0, 800, 200), Matrix.ScaleToFit.CENTER);
                final float[] values = new float[9];
                m.getValues(values);
                // The int casts truncate, so a width of 399.9 becomes 399.
                final Bitmap scaled = Bitmap.createScaledBitmap(sample, (int) (sample.getWidth() * values[Matrix.MSCALE_X]),
                        (int) (sample.getHeight() * values[Matrix.MSCALE_Y]), true);

                // Compare the byte count between scaled and sample, choose smallest
                ImageCache.cachedBitmap = (scaled.getByteCount() < sample.getByteCount() ? scaled : sample);
                // The scaled logo is the one kept in the end
                ImageCache.cachedBitmap = scaled;
                // The first argument picks the first business; if saving fails, the logo id and
                // bitmap are cleared so that the receipts below carry no logo.
                if (receiptDatabase.saveLogo(1)) {
                    receiptDatabase.loadLogo(0, 1);
                } else {
                    ImageCache.logoId = 0;
                    ImageCache.cachedBitmap = null;
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }

            // Seed receipt that supplies the first prefix and sequence number
            final Receipt receipt1 = new Receipt(false, "O", "$", "A", 1L, "",
                    "", "", strDate, "cent",
                    "cents", "dollar", "dollars", 0);
            // receipt1 is not stored; its prefix "A" and sequence 1, read a few lines down, start
            // the numbering of receipt2.
            receipt1.logoId = ImageCache.logoId;
            receipt1.logo = ImageCache.cachedBitmap;
            receipt1.taxName = "Chào buổi sáng";
            receipt1.receivedFor = "loan";
            // decodeResource returns null if the image cannot be decoded, in which case the
            // signature stays as the constructor left it; receipt3 below takes sign as it is, null
            // or not.
            final Bitmap sign = BitmapFactory.decodeResource(ThisApp.getAppContext().getResources(), R.drawable.signature);
            if (sign != null) {
                receipt1.signature = sign;
            }
            long seq = receipt1.sequence;
            String pfx = receipt1.prefix;

            // Simple receipt
            final Receipt receipt2;
            // Only the currency, names, subunit words and description change with the language;
            // the amount 187.45 is the same in every case.
            switch (countryCode) {
                case 300:
                    receipt2 = new Receipt(false, "S", "R$", pfx,
                            seq, "J Doe", "R Gonçalves", "treino de fitness",
                            strDate, "centavo", "centavos", "real", "reais", 187.45);
                    break;
                case 400:
                    receipt2 = new Receipt(false, "S", "U$",
                            pfx, seq, "J Doe", "D González",
                            "entrenamiento físico", strDate, "centésimo",
                            "centésimos", "peso", "pesos", 187.45);
                    break;
                default:
                    receipt2 = new Receipt(false, "S", "$", pfx,
                            seq, "J Doe", "H o'Reilly", "fitness training",
                            strDate, "cent", "cents", "dollar", "dollars", 187.45);
            }
            final Bitmap jd = BitmapFactory.decodeResource(ThisApp.getAppContext().getResources(), R.drawable.jd);
            if (jd != null) {
                receipt2.signature = jd;
            }

            // Numbers pass down a chain: each receipt is built from the previous receipt's prefix
            // and sequence, which move on only when the insert succeeds, so a failed insert (-1)
            // leaves its number for the next receipt and sends no progress message.
            if (receiptDatabase.insertReceipt(1, receipt2, null) != -1L) {
                publishProgress(new String[]{"Adding test receipt:\n(" + receipt2.getFullReceiptNo() + ')'});
                receipt2.incrementReceiptNo();
            }

            // Receipt with the logo and the signature
            final Receipt receipt3;
            // The cases are listed in a different order from the switch above, but each case is
            // chosen on its own and only the client name and description change.
            switch (countryCode) {
                case 400:
                    receipt3 = new Receipt(false, "O", "£",
                            receipt2.prefix, receipt2.sequence, "The Simple Logo Co",
                            "A García", "trabajo de diseño", strDate, "pence",
                            "pence", "pound", "pounds", 1749.37);
                    break;
                case 300:
                    receipt3 = new Receipt(false, "O", "£",
                            receipt2.prefix, receipt2.sequence, "The Simple Logo Co",
                            "J Araújo", "trabalho de design", strDate, "pence",
                            "pence", "pound", "pounds", 1749.37);
                    break;
                default:
                    receipt3 = new Receipt(false, "O", "£",
                            receipt2.prefix, receipt2.sequence, "The Simple Logo Co",
                            "K Jones", "design work", strDate, "pence",
                            "pence", "pound", "pounds", 1749.37);
            }
            receipt3.logoId = ImageCache.logoId;
            receipt3.logo = ImageCache.cachedBitmap;
            // receipt3 carries both the cached logo and the same signature bitmap read for
            // receipt1.
            receipt3.signature = sign;

            if (receiptDatabase.insertReceipt(1, receipt3, null) != -1L) {
                publishProgress(new String[]{"Adding test receipt:\n(" + receipt3.getFullReceiptNo() + ')'});
                receipt3.incrementReceiptNo();
            }

            // Receipt for restaurant meals (with address, contact details and four item lines)
            final Receipt receipt4 = new Receipt(false, "M", "₹",
                    receipt3.prefix, receipt3.sequence, "Ravi", "",
                    ThisApp.getAppContext().getString(R.string.items), strDate, "paisa",
                    "paise", "rupee", "rupees", 0.0);

            // The line breaks in header and footer split the printed text into separate lines.
            receipt4.header = "FAST FOOD STALL\nFresh Produce Market\nDelhi";
            receipt4.time = "10:30 AM";
            receipt4.footer = "Tel: 1 555 786 1287\nFax: 1 555 786 1288\nE-Mail: inquiries@snackbar.example";

            // receipt4 uses tax mode "N", unlike the tax-on-top "E" of receipt5 and the
            // tax-included "I" of receipt6.
            receipt4.taxMode = "N";

            // Sample data for tax lines
            final ArrayList<TaxLine> alTaxLines = new ArrayList<TaxLine>();

            switch (countryCode) {
                case 400:
                    alTaxLines.add(new TaxLine(2, "Coca-Cola", 27.50, 5.50));
                    alTaxLines.add(new TaxLine(3, "Limonada", 26.99, 0.00));
                    alTaxLines.add(new TaxLine(4, "Hamburguesa de pollo", 85.35, 0.00));
                    alTaxLines.add(new TaxLine(1, "Shawarma", 102.40, 0.00));
                    break;
                case 300:
                    alTaxLines.add(new TaxLine(2, "Coca-Cola", 27.50, 5.50));
                    alTaxLines.add(new TaxLine(3, "Limonada", 26.99, 0.00));
                    alTaxLines.add(new TaxLine(4, "Hambúrguer de frango", 85.35, 0.00));
                    alTaxLines.add(new TaxLine(1, "Shawarma", 102.40, 0.00));
                    break;
                default:
                    alTaxLines.add(new TaxLine(2, "Coca-Cola", 27.50, 5.50));
                    alTaxLines.add(new TaxLine(3, "Lemonade", 26.99, 0.00));
                    alTaxLines.add(new TaxLine(4, "Chicken burger", 85.35, 0.00));
                    alTaxLines.add(new TaxLine(1, "Shawarma", 102.40, 0.00));
                    break;
            }

            // Calculate the total.
            double total = 0;
            // Each line adds its total less its discount, so the receipt total comes from the item
            // lines rather than from a constructor amount.
            for (int i = 0; i < alTaxLines.size(); ++i) {
                total = total + alTaxLines.get(i).getTotal() - alTaxLines.get(i).getDiscount();
            }
            // Rounds to cents, so a sum such as 10.005 becomes Math.round(1000.5) / 100 = 10.01,
            // removing floating-point leftovers before storing.
            total = Math.round(total * 100.0) / 100.0;
            receipt4.total = total;

            // The tax lines go in with their receipt; the list is emptied only after the insert
            // call has returned, so that it can be reused for the next receipt.
            if (receiptDatabase.insertReceipt(1, receipt4, alTaxLines) != -1L) {
                publishProgress(new String[]{"Adding test receipt:\n(" + receipt4.getFullReceiptNo() + ')'});
                receipt4.incrementReceiptNo();
            }
            alTaxLines.clear();

            // Receipt with the tax added on top of the cost
            final Receipt receipt5 = new Receipt(false, "M", "R",
                    receipt4.prefix, receipt4.sequence, "Cashier", "",
                    ThisApp.getAppContext().getString(R.string.items), strDate, "cent",
                    "cents", "rand", "rands", 0.0);

            receipt5.header = "EAT & DRINK";
            receipt5.time = "4:30 PM";
            receipt5.taxMode = "E";
            receipt5.taxName = "G.S.T.";

            switch (countryCode) {
                case 300:
                    alTaxLines.add(new TaxLine(5, "Cervejas", 17.50, 0.00));
                    alTaxLines.add(new TaxLine(5, "Hambúrgueres", 38.99, 0.00));
                    break;
                case 400:
                    alTaxLines.add(new TaxLine(5, "Cervezas", 17.50, 0.00));
                    alTaxLines.add(new TaxLine(5, "Hamburguesas", 38.99, 0.00));
                    break;
                default:
                    alTaxLines.add(new TaxLine(5, "Beers", 17.50, 0.00));
                    alTaxLines.add(new TaxLine(5, "Burgers", 38.99, 0.00));
                    break;
            }

            // Cost and total with a tax rate of 13.09 %.
            for (int i = 0; i < alTaxLines.size(); ++i) {
                // The total is recomputed on each pass, so only the last pass counts; with 17.50
                // and 38.99 the subtotal is 56.49, the tax rounds 7.394541 to 7.39, and the total
                // is 63.88.
                receipt5.subtotal = receipt5.subtotal + alTaxLines.get(i).getTotal() - alTaxLines.get(i).getDiscount();
                receipt5.total = receipt5.subtotal + Math.round(receipt5.subtotal *
                        13.09000015258789 / 100.0 * 100.0) / 100.0;
            }

            if (receiptDatabase.insertReceipt(1, receipt5, alTaxLines) != -1L) {
                publishProgress(new String[]{"Adding test receipt:\n(" + receipt5.getFullReceiptNo() + ')'});
                receipt5.incrementReceiptNo();
            }
            alTaxLines.clear();

            // Receipt with the tax included in the total
            final Receipt receipt6 = new Receipt(false, "M", "R",
                    receipt5.prefix, receipt5.sequence, "Cashier", "",
                    ThisApp.getAppContext().getString(R.string.items), strDate, "cent",
                    "cents", "rand", "rands", 0.0);

            receipt6.header = "EAT & DRINK";
            receipt6.time = "4:30 PM";
            receipt6.taxMode = "I";
            receipt6.taxName = "V.A.T.";

            switch (countryCode) {
                case 300:
                    alTaxLines.add(new TaxLine(5, "Cervejas", 19.79, 0.00));
                    alTaxLines.add(new TaxLine(5, "Hambúrgueres", 44.09, 0.00));
                    alTaxLines.add(new TaxLine(5, "Dr Pepper's", 15.42, 0.00));
                    break;
                case 400:
                    alTaxLines.add(new TaxLine(5, "Cervezas", 19.79, 0.00));
                    alTaxLines.add(new TaxLine(5, "Hamburguesas", 44.09, 0.00));
                    alTaxLines.add(new TaxLine(5, "Dr Pepper's", 15.42, 0.00));
                    break;
                default:
                    alTaxLines.add(new TaxLine(5, "Beers", 19.79, 0.00));
                    alTaxLines.add(new TaxLine(5, "Burgers", 44.09, 0.00));
                    alTaxLines.add(new TaxLine(5, "Dr Pepper's", 15.42, 0.00));
                    break;
            }

            // Total amount and the cost without the tax.
            for (int i = 0; i < alTaxLines.size(); ++i) {
                // Works backwards from a tax-inclusive total: 19.79 + 44.09 + 15.42 = 79.30, and
                // 79.30 / 1.1309 is about 70.121, which rounds to a subtotal of 70.12.
                receipt6.total = receipt6.total + alTaxLines.get(i).getTotal() - alTaxLines.get(i).getDiscount();
                receipt6.subtotal = Math.round(receipt6.total / 1.130900001525879 * 100.0) / 100.0;
            }

            if (receiptDatabase.insertReceipt(1, receipt6, alTaxLines) != -1L) {
                publishProgress(new String[]{"Adding test receipt:\n(" + receipt6.getFullReceiptNo() + ')'});
                receipt6.incrementReceiptNo();
            }
            alTaxLines.clear();

            // Save last receipt numbers
            Settings.receiptPrefix = receipt6.prefix;
            // The next number after receipt6 becomes the first business's next receipt number, so
            // receipts made later in the app go on from there.
            Settings.nextReceiptNo = receipt6.sequence;
            receiptDatabase.saveSettings(1);

            // Store the book name if not already set
            if (TextUtils.isEmpty(Settings.bookName)) {
                // An existing book name is kept, and the settings are saved a second time only
                // when one is added.
                Settings.bookName = "Mixed Receipts";
                receiptDatabase.saveSettings(1);
            }

            // Second business : first get all its details
            receiptDatabase.loadSettings(2);
            // Settings and the logo and signature are loaded for the second business, so the
            // prefix and next number that receipt7 reads come from that business, not from the
            // first.
            receiptDatabase.loadLogo(0, 2);
            receiptDatabase.loadSignature(2);

            // Business specific setup
            Settings.bookName = "Counter Sales";
            // Setting the book name here overwrites any name the second business had, unlike the
            // empty-only check for the first business.
            receiptDatabase.saveSettings(2);

            // Receipt for counter sales of goods
            final Receipt receipt7;
            // Each of the three cases builds the same receipt, in dollars, with the same amount of
            // 10.00.
            switch (countryCode) {
                case 400:
                    receipt7 = new Receipt(false, "S", "$", Settings.receiptPrefix,
                            Settings.nextReceiptNo, "Jill", "Jack", "water",
                            strDate, "cent", "cents", "dollar", "dollars",
                            10.00);
                    break;
                case 300:
                    receipt7 = new Receipt(false, "S", "$", Settings.receiptPrefix,
                            Settings.nextReceiptNo, "Jill", "Jack", "water",
                            strDate, "cent", "cents", "dollar", "dollars",
                            10.00);
                    break;
                default:
                    receipt7 = new Receipt(false, "S", "$", Settings.receiptPrefix,
                            Settings.nextReceiptNo, "Jill", "Jack", "water",
                            strDate, "cent", "cents", "dollar", "dollars",
                            10.00);
            }
            receipt7.header = "JILL'S FRESH WATER SUPPLIES";

            // The list was emptied after receipt6, so receipt7 is stored with an empty list of tax
            // lines, while receipt2 and receipt3 were stored with null.
            if (receiptDatabase.insertReceipt(2, receipt7, alTaxLines) != -1L) {
                publishProgress(new String[]{"Adding test receipt:\n(" + receipt7.getFullReceiptNo() + ')'});
                receipt7.incrementReceiptNo();
            }

            // Save last receipt numbers
            Settings.receiptPrefix = receipt7.prefix;
            Settings.nextReceiptNo = receipt7.sequence;
            receiptDatabase.saveSettings(2);

            // The same connection is used for all the description inserts below.
            final SQLiteDatabase db = receiptDatabase.getWritableDatabase();

            // Each call first deletes any row with the same text, so running the task again keeps
            // a single row per description.
            insertReceivedFor(db, "something");  // Sample data
            insertReceivedFor(db, "stuff");
            insertReceivedFor(db, "squash racket");
            insertReceivedFor(db, "safron");
            insertReceivedFor(db, "smoked salmon");
            insertReceivedFor(db, "sheets");
            insertReceivedFor(db, "snoek");
            insertReceivedFor(db, "string");
            insertReceivedFor(db, "strawberries");
            insertReceivedFor(db, "spaghetti");
            insertReceivedFor(db, "screwdriver");
            insertReceivedFor(db, "salami");
            insertReceivedFor(db, "squash ball");
            insertReceivedFor(db, "strimmer");
            insertReceivedFor(db, "spark plug");
            insertReceivedFor(db, "swimming lessons");
            insertReceivedFor(db, "steak");
            insertReceivedFor(db, "seedlings");
            insertReceivedFor(db, "sand");

            // The database stays open: it is the app's shared connection, which the screens use.
            return false;
        }

        // Replaces any existing row with the same description by a new one.
        private void insertReceivedFor(final SQLiteDatabase db, final String description) {
            // Both statements bind the description as a parameter rather than splicing it into the
            // SQL, so an apostrophe in the text does no harm.
            db.execSQL("DELETE FROM received_for WHERE description = ?", new Object[]{description});
            db.execSQL("INSERT INTO received_for (description) VALUES (?)", new Object[]{description});
        }

        @Override // AsyncTask
        protected final Object doInBackground(final Object[] p1) {
            // Runs on the worker thread; the Boolean false it returns reaches onPostExecute, which
            // ignores it.
            return buildSampleReceipts();
        }

        // Runs on the UI thread after the task was cancelled.
        @Override
        protected final void onCancelled() {
            // Running is cleared so setupTask can start again, and retaining the instance is
            // turned off, so the fragment is no longer kept across the next Activity change.
            SampleDataFragment.this.running = false;
            SampleDataFragment.this.callbacks.onSampleDataCancelled();
            SampleDataFragment.this.setRetainInstance(false);
        }

        // Runs on the UI thread after doInBackground finishes.
        @Override // AsyncTask
        protected final void onPostExecute(final Object sampleDataResult) {
            // Mirrors onCancelled, except that the host is told the data is finished rather than
            // cancelled.
            SampleDataFragment.this.running = false;
            SampleDataFragment.this.callbacks.onSampleDataFinished();
            SampleDataFragment.this.setRetainInstance(false);
        }

        // Runs on the UI thread before doInBackground.
        @Override // AsyncTask
        protected final void onPreExecute() {
            // Sends the first report, before any data is inserted; it relies on onAttach having
            // set the callbacks.
            SampleDataFragment.this.callbacks.onSampleDataStarted();
        }

        // Runs on the UI thread for each publishProgress call.
        @Override // AsyncTask
        protected final void onProgressUpdate(final Object[] progress) {
            // Each publishProgress call passes a String[] as its whole varargs array, so progress
            // is that array and element 0 holds the message.
            SampleDataFragment.this.callbacks.showMessage(((String[]) progress)[0]);
        }
    }

}
