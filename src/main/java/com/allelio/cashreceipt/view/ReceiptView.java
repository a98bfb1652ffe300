/*
 * Shows one cash receipt, either as an editable form (a new receipt from the book's settings, or a
 * renumbered copy of a saved one) or as a read-only preview of a saved receipt. The constructor
 * loads the settings, builds the Receipt model for the mode, creates the views (inflated for style
 * O, built in code for styles M and S), fills them through setValues, and only then attaches
 * watchers that copy each edit into the model and push new SMS text to the panel. Multi-item
 * receipts keep subtotal, tax and total in the model as item and discount rows change. The owner
 * calls validate before save.
 */
package com.allelio.cashreceipt.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.DialogFragment;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.allelio.cashreceipt.R;
import com.allelio.cashreceipt.ThisApp;
import com.allelio.cashreceipt.adapter.CurrencySpinnerAdapter;
import com.allelio.cashreceipt.crypto.AmountToWords;
import com.allelio.cashreceipt.crypto.HtmlUtils;
import com.allelio.cashreceipt.crypto.ReceiptDatabase;
import com.allelio.cashreceipt.dialogs.DatePickerFragment;
import com.allelio.cashreceipt.dialogs.TimePickerFragment;
import com.allelio.cashreceipt.model.BitmapHolder;
import com.allelio.cashreceipt.model.Money;
import com.allelio.cashreceipt.model.Receipt;
import com.allelio.cashreceipt.model.SampleSignature;
import com.allelio.cashreceipt.model.Settings;
import com.allelio.cashreceipt.model.TaxLine;
import com.allelio.cashreceipt.graphics.image.bitmap.cache.ImageCache;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.IllegalFormatConversionException;
import java.util.Locale;

/**
 * Code-built styles set this layout to vertical and append their rows to it in order; the inflated
 * style makes this view the root of the inflated layout, so that layout's children become its
 * children.
 */
public final class ReceiptView extends LinearLayout {

    /**
     * These fields are static, so every ReceiptView shares one copy, and each constructor
     * overwrites all five with the date and time at which it ran.
     */
    private static int year;
    private static int dayOfMonth;
    private static int hourOfDay;
    private static int minute;
    private static int month;

    /**
     * Pixel sizes rounded from the dip_1 to dip_5 dimension resources; code-built rows and fields
     * take their padding and margins from these five steps.
     */
    private final int paddingTiny;
    private final int paddingSmall;
    private final int paddingMedium;
    private final int paddingLarge;
    private final int paddingXLarge;

    /**
     * Looked up by name at run time with getIdentifier, which gives 0 when no drawable of that
     * name exists. The border drawable frames fields of the simple style and the method drawable
     * backs the previewed payment method.
     */
    private final int borderDrawableId;
    private final int methodDrawableId;

    /**
     * Resolved once from the application context. Edit mode mostly uses medium gray for labels and
     * dark gray for values, while previews use dark gray for both.
     */
    private final int mediumGrayColor;
    private final int mediumDarkGrayColor;
    private final int darkGrayColor;

    /**
     * The constructor's context, used to create every code-built child view and to resolve theme
     * colours.
     */
    private Context context;

    /**
     * 100: editable copy of an existing receipt, 200: new receipt, 300: preview of a saved receipt.
     */
    private final int mode;
    /**
     * Picks the book whose settings the constructor loads, whose earlier receipts
     * updateOutstanding searches, and under which save inserts the receipt and stores the advanced
     * number.
     */
    private final int bookId;
    /**
     * The saved receipt to copy in mode 100 or to show in mode 300; when it is 0 no saved receipt
     * is loaded.
     */
    public final long receiptId;

    /**
     * Receives the receipt's SMS text through setSMS whenever a watched field, an item or a total
     * changes.
     */
    final ReceiptPreviewPanel callback;
    /**
     * Alias of this, so the anonymous listeners can reach the view's fields and methods.
     */
    final ReceiptView self;

    /**
     * The line items of a multi-item receipt.
     */
    private ArrayList<TaxLine> items;

    /**
     * The model behind every field: watchers write edits into it, and the totals logic updates its
     * subtotal and total in place. It is public, so the owner can read it directly as well as
     * through getReceipt.
     */
    public Receipt receipt;

    /**
     * Layout style: 100 multi-item ("M"), 200 inflated layout ("O"), 300 simple ("S").
     */
    private int receiptKind;

    /**
     * Rows of the multi-item details table; a preview hides each one when its name is empty.
     */
    private TableRow receivedByMultiRow;
    private TableRow receivedFromMultiRow;

    /**
     * The table that holds the reference, date, received and amount rows.
     */
    private TableLayout mainTable;

    /**
     * The table that holds the item rows and the totals.
     */
    private TableLayout itemsTable;

    /**
     * The table that holds the received from, received by and payment method rows.
     */
    private TableLayout detailsTable;

    /**
     * Created only by addTaxRow; addItemRow and adjustTotals write the tax amount into it whenever
     * the tax mode is E or I.
     */
    private TextView taxAmountView;
    /**
     * Boxed, so it stays null until addTaxRow sets it: an edit uses the configured rate, a preview
     * derives it from the saved totals, for example 15.0 for a 15 percent rate. Totals code reads
     * it only when the tax mode is not N.
     */
    private Float taxPercent;
    /**
     * The Time label of code-built layouts; setValues hides it together with the time control when
     * no time is used.
     */
    private TextView timeTitleView;
    /**
     * The subtotal row exists only when a multi-item receipt has tax; in exclusive mode addItemRow
     * inserts each item above this row so items stay above all totals.
     */
    private TextView subtotalView;
    private TableRow subtotalRow;

    /**
     * The row that shows the total paid.
     */
    private TableRow totalRow;

    /**
     * Set from the receipt's voided flag while a preview is filled in; when true, dispatchDraw
     * paints the cancelled stamp over the view.
     */
    boolean cancelled;

    /**
     * Entry fields for the next item of a multi-item edit form; the add button reads and clears
     * them, and item and discount actions return focus to the quantity field.
     */
    private EditText itemCostEdit;
    private EditText itemQtyEdit;

    /**
     * Comes from the inflated layout or from addLogo; setValues shows it only when the receipt
     * carries a logo bitmap.
     */
    private ImageView logoView;
    /**
     * Only the inflated layout provides this row; code-built layouts leave it null, which is why
     * each use checks it for null.
     */
    private View methodRow;
    /**
     * A LinearLayout in both kinds of layout; setValues shows or hides it according to the mode,
     * the saved owing and the balance setting.
     */
    private LinearLayout owingRow;
    /**
     * Shows the receipt number from getReceiptNo in every layout.
     */
    private TextView receiptRefView;
    /**
     * Shown by setValues only when the receipt carries a signature bitmap; otherwise hidden.
     */
    private TableRow signatureRow;
    private ImageView signatureView;

    private TextView receiptDateView;
    private TextView footerView;
    private TextView headerView;
    private TextView methodView;
    private TextView owingView;
    private TextView valueView;
    private TextView receivedAtView;
    private TextView receivedByView;
    private TextView receivedForView;
    private TextView receivedFromView;
    /**
     * In the inflated style, dateRow holds the date alone and dateTimeRow the date with the time,
     * and setValues shows exactly one of them.
     */
    private TableRow dateRow;
    private TableRow dateTimeRow;
    private TextView receiptDate2View;
    /**
     * Opens the time picker; when the time is in use its text changes are copied into
     * receipt.time.
     */
    private Button timeButton;
    private TextView owingCurrencyView;
    private EditText footerEdit;
    private EditText headerEdit;
    /**
     * Lists the strings of the method array; save stores the selected position plus one, and a
     * copy selects the stored method minus one.
     */
    private Spinner methodSpinner;
    private EditText owingEdit;
    private EditText receivedByEdit;
    /**
     * In edit mode both rows exist, and setValues shows the display row when a preset recipient is
     * configured and the edit row otherwise.
     */
    private TableRow receivedByEditRow;
    private TableRow receivedByDisplayRow;
    private EditText receivedForEdit;
    private EditText receivedFromEdit;
    /**
     * Shows the receipt date and opens the date picker; its watcher copies each new text into
     * receipt.date.
     */
    private Button dateButton;
    /**
     * The single amount field of the simple and inflated styles; a multi-item receipt has none,
     * since its total comes from the items.
     */
    private EditText amountEdit;
    private TextView currencyView;

    /**
     * Drawing state for the cancelled stamp, allocated once so dispatchDraw creates no objects per
     * frame; onSizeChanged sets the text size that drawing uses.
     */
    private final Paint paint;
    private final Rect rect;
    /**
     * The localized stamp text; onSizeChanged scales the paint only when it is not empty.
     */
    private final String cancelledText;
    private final Rect textBounds;

    /**
     * Builds the receipt view.
     *
     * @param mode 100 edits a copy of the receipt {@code receiptId}, 200 creates a new receipt
     *             from the settings, 300 previews the saved receipt {@code receiptId}.
     */
    public ReceiptView(final Context context, final int mode, final int bookId, final long receiptId, final ReceiptPreviewPanel panel) {
        super(context);
        // Stays empty if formatting fails, so a copied or new receipt then gets an empty time
        // string where a time is used.
        String timeString = "";

        // getDimension converts each dimension to pixels and Math.round makes it whole, for
        // example 2.5 pixels become 3.
        paddingTiny = Math.round(this.getResources().getDimension(R.dimen.dip_1));
        paddingSmall = Math.round(this.getResources().getDimension(R.dimen.dip_2));
        paddingMedium = Math.round(this.getResources().getDimension(R.dimen.dip_3));
        paddingLarge = Math.round(this.getResources().getDimension(R.dimen.dip_4));
        paddingXLarge = Math.round(this.getResources().getDimension(R.dimen.dip_5));

        // getIdentifier returns 0 when the drawable is missing, and setBackgroundResource(0) then
        // removes a background instead of failing.
        borderDrawableId = this.getResources().getIdentifier("border", "drawable", this.getContext().getPackageName());
        methodDrawableId = this.getResources().getIdentifier("method", "drawable", this.getContext().getPackageName());

        // Colours are resolved from the application context rather than from the context passed
        // in.
        mediumGrayColor = ContextCompat.getColor(ThisApp.getAppContext(), R.color.solid_medium_gray);
        mediumDarkGrayColor = ContextCompat.getColor(ThisApp.getAppContext(), R.color.solid_medium_dark_gray);
        darkGrayColor = ContextCompat.getColor(ThisApp.getAppContext(), R.color.solid_dark_gray);

        this.context = context;
        this.mode = mode;
        this.bookId = bookId;
        this.receiptId = receiptId;
        this.callback = panel;
        this.self = this;

        // The current moment is captured once so the static fields, the date string and the time
        // string all describe the same instant.
        final Calendar cal = Calendar.getInstance();
        ReceiptView.dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        ReceiptView.month = cal.get(Calendar.MONTH);
        ReceiptView.year = cal.get(Calendar.YEAR);
        ReceiptView.hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
        ReceiptView.minute = cal.get(Calendar.MINUTE);

        String dateString = "";
        try {
            // Day, abbreviated month name in the default locale and four-digit year, separated by
            // hyphens; on failure the string stays empty and the exception goes to Crashlytics.
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
            dateString = formatter.format(cal.getTime());
        } catch (IllegalFormatConversionException ex) {
            Crashlytics.log("RV_DI_I");
            Crashlytics.logException(ex);
        }

        try {
            // Twelve-hour clock with an AM/PM marker in the default locale.
            SimpleDateFormat formatter2 = new SimpleDateFormat("hh:mm a", Locale.getDefault());
            timeString = formatter2.format(cal.getTime());
        } catch (IllegalFormatConversionException ex) {
            Crashlytics.log("RV_TI_I");
            Crashlytics.logException(ex);
        }

        // Settings holds static values; this book's settings have to be loaded here, before any
        // Settings value below is read.
        ReceiptDatabase database = ReceiptDatabase.getInstance(ThisApp.getAppContext());
        database.loadSettings(bookId);

        // Filled by getReceipt for saved receipts and by the add button in edit mode. Entries are
        // only ever appended, and removal only flags an entry, so the item index held by each row
        // listener stays valid.
        this.items = new ArrayList<>();

        // Determine the payload of this view.
        switch (this.mode) {
            // Preview: show the saved receipt as stored. The rest of the constructor reads
            // this.receipt, so this mode needs a non-zero receiptId.
            case 300:
                if (receiptId != 0L) {
                    this.receipt = database.getReceipt(receiptId, this.items);
                }
                break;

            // Copy: start from the saved receipt but give it the next prefix and number from the
            // settings and today's date, so saving it produces a new numbered receipt. Like the
            // preview, it needs a non-zero receiptId.
            case 100:
                if (receiptId != 0L) {
                    // getReceipt also fills this.items with the saved lines, which the copy keeps
                    // as its own items.
                    final Receipt r = database.getReceipt(receiptId, this.items);

                    // The amount words, currency units and total come from the original; only the
                    // number and the date are replaced.
                    this.receipt = new Receipt(
                            r.voided,
                            r.receiptStyle,
                            r.currency,
                            Settings.receiptPrefix,
                            Settings.nextReceiptNo,
                            r.receivedBy,
                            r.receivedFrom,
                            r.receivedFor,
                            dateString,
                            r.subunit,
                            r.subunits,
                            r.unit,
                            r.units,
                            r.total
                    );
                    this.receipt.subtotal = r.subtotal;
                    this.receipt.colour = r.colour;
                    this.receipt.footer = r.footer;
                    this.receipt.header = r.header;
                    this.receipt.logo = r.logo;
                    this.receipt.logoId = r.logoId;
                    this.receipt.paymentMethod = r.paymentMethod;
                    // The time is refreshed to now only if the original had one, so a receipt
                    // without a time stays without one.
                    if (TextUtils.isEmpty(r.time)) {
                        this.receipt.time = null;
                    } else {
                        this.receipt.time = timeString;
                    }
                    // The saved signature is not carried over; it is reloaded from the book only
                    // when signatures are enabled and preset and a bitmap is already held in
                    // BitmapHolder.
                    this.receipt.signature = null;
                    if (Settings.signatureEnabled && Settings.presetSignature && BitmapHolder.bitmap != null) {
                        database.loadSignature(Settings.book);
                        this.receipt.signature = BitmapHolder.bitmap;
                    }
                    this.receipt.taxName = r.taxName;
                    this.receipt.taxMode = r.taxMode;
                    // Owing goes through setDiscount, not a direct field write, the same way the
                    // owing watcher does.
                    this.receipt.setOwing(r.owing);
                }
                break;

            // New receipt: every value comes from the loaded settings, with empty names, today's
            // date and a total of 0.
            case 200:
                this.receipt = new Receipt(
                        false,
                        Settings.receiptStyle,
                        Settings.currency,
                        Settings.receiptPrefix,
                        Settings.nextReceiptNo,
                        "",
                        "",
                        "",
                        dateString,
                        Settings.currencySubunit,
                        Settings.currencySubunits,
                        Settings.currencyUnit,
                        Settings.currencyUnits,
                        0.0
                );
                // Only the inflated style uses a colour theme.
                if (this.receipt.receiptStyle.equals("O")) {
                    this.receipt.colour = Settings.colour;
                }
                // The logo stays empty unless logos are on and loadLogo leaves a bitmap in
                // ImageCache, whose id is then recorded with it.
                this.receipt.logoId = 0;
                this.receipt.logo = null;
                if (Settings.useLogo) {
                    database.loadLogo(0, Settings.book);
                    if (ImageCache.cachedBitmap != null) {
                        this.receipt.logoId = ImageCache.logoId;
                        this.receipt.logo = ImageCache.cachedBitmap;
                    }
                }
                // Header, time and footer are filled only when their settings are on; otherwise
                // header and footer keep what the Receipt constructor gave them and the time is
                // null.
                if (Settings.useHeader) {
                    this.receipt.header = Settings.headerText;
                }
                this.receipt.time = null;
                if (Settings.useReceiptTime) {
                    this.receipt.time = timeString;
                }
                // The tax mode is recorded only for multi-item receipts with tax on; a no-tax or
                // single-amount receipt does not set it here.
                if (Settings.receiptStyle.equals("M") && !Settings.getTaxMode().equals("N")) {
                    this.receipt.taxMode = Settings.getTaxMode();
                }
                // With a preset recipient the name comes from the settings and is later shown
                // read-only.
                if (Settings.presetRecipient) {
                    this.receipt.receivedBy = Settings.receivedBy;
                }
                // A multi-item receipt uses a fixed items string as its received-for text, because
                // its description field is reused for item entry.
                if (this.receipt.receiptStyle.equals("M")) {
                    this.receipt.receivedFor = getResources().getString(R.string.items);
                }
                // Same signature rule as for a copy: only an enabled, preset signature with a
                // bitmap already held is attached.
                this.receipt.signature = null;
                if (Settings.signatureEnabled && Settings.presetSignature && BitmapHolder.bitmap != null) {
                    database.loadSignature(Settings.book);
                    this.receipt.signature = BitmapHolder.bitmap;
                }
                if (Settings.useFooter) {
                    this.receipt.footer = Settings.footerText;
                }
                break;
        }

        // Maps the stored style letter to the layout kind; any other letter leaves 0, and the next
        // switch then creates no layout.
        this.receiptKind = 0;
        switch (this.receipt.receiptStyle) {
            case "M":
                this.receiptKind = 100;
                break;

            case "O":
                this.receiptKind = 200;
                break;

            case "S":
                this.receiptKind = 300;
                break;
        }

        // Styles M and S are built in code by buildLayout; style O inflates a layout, looks its
        // views up by id and applies the colour theme.
        switch (this.receiptKind) {
            case 100:
                buildLayout(mode);
                break;

            case 200:
                if (this.mode == 100 || this.mode == 200) {
                    if (this.receiptKind == 200) {
                        // Editable layout for copies and new receipts; inflate attaches it to this
                        // view, then the gradient behind it is recoloured for the theme.
                        inflate(this.context, R.layout.receipt_edit, this);
                        applyReceiptBackground(this.context);
                    }
                } else if (this.mode == 300 && this.receiptKind == 200) {
                    inflate(this.context, R.layout.receipt_preview, this);
                    applyReceiptBackground(this.context);
                }
                // These ids exist in both the edit and the preview layout.
                this.logoView = this.findViewById(R.id.logo);
                this.methodRow = this.findViewById(R.id.method_row);
                this.owingRow = this.findViewById(R.id.owing_row);
                this.receiptRefView = this.findViewById(R.id.receipt_ref);
                this.signatureRow = this.findViewById(R.id.signature_row);
                this.signatureView = this.findViewById(R.id.signature);

                // Edit modes look up the input controls; the preview looks up read-only text
                // views.
                switch (this.mode) {
                    case 100:
                    case 200:
                        this.timeButton = this.findViewById(R.id.btn_time);
                        this.owingCurrencyView = this.findViewById(R.id.owing_currency);
                        this.footerView = this.findViewById(R.id.receipt_footer);
                        this.footerEdit = this.findViewById(R.id.receipt_footer_edit);
                        this.headerView = this.findViewById(R.id.receipt_header);
                        this.headerEdit = this.findViewById(R.id.receipt_header_edit);
                        this.methodSpinner = this.findViewById(R.id.receipt_method);
                        this.owingEdit = this.findViewById(R.id.receipt_owing_edit);
                        this.valueView = this.findViewById(R.id.receipt_value);
                        this.receivedByView = this.findViewById(R.id.received_by);
                        this.receivedByEdit = this.findViewById(R.id.received_by_edit);
                        this.receivedByEditRow = this.findViewById(R.id.received_by_edit_row);
                        this.receivedByDisplayRow = this.findViewById(R.id.received_by_display_row);
                        this.receivedForEdit = this.findViewById(R.id.received_for_edit);
                        this.receivedFromEdit = this.findViewById(R.id.received_from_edit);

                        switch (this.receiptKind) {
                            case 100:
                                this.dateButton = this.findViewById(R.id.btn_date);
                                this.valueView = this.findViewById(R.id.receipt_value);
                                break;

                            case 200:
                                // With the time enabled the date sits in the date-and-time row,
                                // which has its own date button.
                                this.dateButton = Settings.useReceiptTime ? this.findViewById(R.id.btn_date2) : this.findViewById(R.id.btn_date);
                                this.dateRow = this.findViewById(R.id.date_row);
                                this.dateTimeRow = this.findViewById(R.id.date_time_row);
                                this.amountEdit = this.findViewById(R.id.receipt_amount);
                                this.currencyView = this.findViewById(R.id.receipt_currency);

                                // Each call tints one field background with the theme accent; the
                                // date box chosen matches whichever date row setValues will show.
                                this.applyItemBackground(this.context, this.headerEdit.getId());
                                if (Settings.useReceiptTime) {
                                    this.applyItemBackground(this.context, R.id.date_time_layout);
                                } else {
                                    this.applyItemBackground(this.context, R.id.btn_date);
                                }
                                this.applyItemBackground(this.context, R.id.receipt_amount_layout);
                                this.applyItemBackground(this.context, this.receivedFromEdit.getId());
                                this.applyItemBackground(this.context, this.receivedForEdit.getId());
                                this.applyItemBackground(this.context, this.receivedByEdit.getId());
                                this.applyItemBackground(this.context, R.id.receipt_owing_layout);
                                this.tintTextView(this.context, R.id.receipt_owing_title);
                                this.applyItemBackground(this.context, this.footerEdit.getId());
                                this.tintTextView(this.context, R.id.receipt_footer);

                                // Forces the soft keyboard open whenever the amount field gains
                                // focus.
                                this.amountEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    @Override
                                    public void onFocusChange(View v, boolean hasFocus) {
                                        InputMethodManager keyboard = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        if (keyboard != null && hasFocus) {
                                            keyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                        }
                                    }
                                });
                                break;

                            case 300:
                                this.dateButton = this.findViewById(R.id.btn_date);
                                this.amountEdit = this.findViewById(R.id.receipt_amount);
                                this.currencyView = this.findViewById(R.id.receipt_currency);
                                break;
                        }

                        // The spinner background is replaced before the theme tint, so
                        // applyItemBackground recolours this drawable rather than the layout's.
                        this.methodSpinner.setBackgroundResource(R.drawable.method_background_2);
                        if (this.receiptKind == 200) {
                            this.applyItemBackground(this.context, this.methodSpinner.getId());
                        }
                        // The adapter lists the method array; the first entry is selected for new
                        // receipts and the stored method for copies.
                        CurrencySpinnerAdapter adapter = new CurrencySpinnerAdapter(this.context, this.getResources().getStringArray(R.array.method));
                        this.methodSpinner.setAdapter(adapter);
                        break;

                    // Preview: only display views are looked up, and nothing here can be edited.
                    case 300:
                        this.receiptDateView = this.findViewById(R.id.receipt_date);
                        this.footerView = this.findViewById(R.id.receipt_footer);
                        this.headerView = this.findViewById(R.id.receipt_header);
                        this.methodView = this.findViewById(R.id.receipt_method);
                        this.owingView = this.findViewById(R.id.receipt_owing);
                        this.valueView = this.findViewById(R.id.receipt_value);
                        this.receivedAtView = this.findViewById(R.id.received_at);
                        this.receivedByView = this.findViewById(R.id.received_by);
                        this.receivedForView = this.findViewById(R.id.received_for);
                        this.receivedFromView = this.findViewById(R.id.received_from);

                        if (this.receiptKind == 200) {
                            this.dateRow = this.findViewById(R.id.date_row);
                            this.dateTimeRow = this.findViewById(R.id.date_time_row);
                            this.receiptDate2View = this.findViewById(R.id.receipt_date2);

                            // Tints the date box that will be visible: the plain date when the
                            // receipt has no time, otherwise the date-and-time box.
                            this.applyItemBackground(this.context,
                                    TextUtils.isEmpty(this.receipt.time) ? R.id.receipt_date : R.id.date_time_layout
                            );
                            this.applyItemBackground(this.context, R.id.receipt_value_layout);
                            this.applyItemBackground(this.context, R.id.received_from_layout);
                            this.applyItemBackground(this.context, R.id.received_for_layout);
                            this.applyItemBackground(this.context, R.id.received_by_layout);
                            this.tintTextView(this.context, R.id.receipt_method);
                            this.applyItemBackground(this.context, R.id.receipt_owing);
                            this.tintTextView(this.context, R.id.receipt_owing_title);
                            this.tintTextView(this.context, R.id.receipt_footer);
                        }
                        break;
                }
                break;

            case 300:
                buildLayout(mode);
                break;
        }
        // Runs after the views exist and before any watcher is attached, so the text setValues
        // writes into the fields does not trigger the watchers.
        this.setValues(mode);

        // The stamp objects are created after setValues, which only sets the cancelled flag;
        // drawing and sizing read them later.
        this.paint = new Paint();
        this.rect = new Rect();

        this.cancelledText = context.getString(R.string.CANCELLED);

        this.textBounds = new Rect();
        this.paint.setAntiAlias(true);

        // Keeps a bitmap cache of the drawn view, which Android makes available through
        // getDrawingCache.
        setDrawingCacheEnabled(true);

        // Edit modes only: each watcher below copies one field into the receipt as it changes, and
        // most also push the new SMS text to the panel.
        if (mode == 100 || mode == 200) {
            this.dateButton.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(final Editable value) {
                    receipt.date = value.toString();
                    callback.setSMS(receipt.getSmsText());
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

            this.dateButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The picker needs the support fragment manager, so it is shown only when the
                    // context is an AppCompatActivity; otherwise the tap does nothing.
                    final DialogFragment dialogFragment = new DatePickerFragment();
                    final Context context = self.getContext();
                    if (context instanceof AppCompatActivity) {
                        dialogFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "datePicker");
                    }
                }
            });

            // A copy tracks the time only if the original had one, a new receipt only if times are
            // enabled; otherwise no time watcher or picker is attached.
            if (mode == 100 ? !TextUtils.isEmpty(this.receipt.time) : mode == 200 && Settings.useReceiptTime) {
                this.timeButton.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(final Editable value) {
                        receipt.time = value.toString();
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });

                this.timeButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final DialogFragment dialogFragment = new TimePickerFragment();
                        final Context context = self.getContext();
                        if (context instanceof AppCompatActivity) {
                            dialogFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "timePicker");
                        }
                    }
                });
            }

            // Footer edits are tracked only when the footer is shown and editable: for a copy when
            // its saved footer is not empty, for a new receipt when the footer setting is on.
            if ((mode == 100 ? !TextUtils.isEmpty(this.receipt.footer) : mode == 200 && Settings.useFooter)
                    && Settings.footerEditable) {
                this.footerEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(final Editable value) {
                        receipt.footer = value.toString();
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });
            }

            // Same rule for the header: it must be shown (saved header for a copy, header setting
            // for a new receipt) and editable.
            if ((mode == 100 ? !TextUtils.isEmpty(this.receipt.header) : mode == 200 && Settings.useHeader)
                    && Settings.headerEditable) {
                this.headerEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(final Editable value) {
                        receipt.header = value.toString();
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });
            }

            // Multi-item receipts have no amount field; their total is built from the items
            // instead.
            if (this.receiptKind != 100) {
                this.amountEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(final Editable value) {
                        // Blank or unparsable text counts as 0, for example "12." parses to 12.0
                        // while "." gives 0.
                        final String input = amountEdit.getText().toString();
                        double total = 0.0;
                        if (!input.isEmpty()) {
                            try {
                                total = Double.parseDouble(input);
                            } catch (NumberFormatException ignored) {
                            }
                        }
                        receipt.total = total;
                        // With balances on, the outstanding amount is recalculated for the current
                        // payer against the new amount.
                        if (Settings.useBalance) {
                            updateOutstanding(
                                    bookId,
                                    receivedFromEdit.getText().toString().trim(),
                                    total
                            );
                        }
                        callback.setSMS(receipt.getSmsText());
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });
            }

            // With a preset recipient the name is shown read-only, so no watcher is needed.
            if (!Settings.presetRecipient) {
                this.receivedByEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(final Editable value) {
                        receipt.receivedBy = value.toString().trim();
                        callback.setSMS(receipt.getSmsText());
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });
            }

            // For multi-item receipts this field is the item description box, so its text must not
            // replace receipt.receivedFor.
            if (this.receiptKind != 100) {
                this.receivedForEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(final Editable value) {
                        receipt.receivedFor = value.toString().trim();
                        callback.setSMS(receipt.getSmsText());
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });
            }

            // A different payer name changes which earlier receipts updateOutstanding looks at, so
            // the balance is recomputed with the current amount.
            this.receivedFromEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(final Editable value) {
                    receipt.receivedFrom = value.toString().trim();
                    if (Settings.useBalance) {
                        String input = null;
                        // Multi-item receipts take the total from the model, formatted and parsed
                        // back through Money; the other styles read the amount field as typed.
                        switch (receiptKind) {
                            case 100:
                                input = new Money(receipt.total).format(Settings.getNumberFormat());
                                break;

                            case 200:
                            case 300:
                                input = amountEdit.getText().toString().trim();
                                break;
                        }
                        final Money money = new Money(input);
                        updateOutstanding(bookId, receivedFromEdit.getText().toString().trim(), money.toDouble());
                    }
                    callback.setSMS(receipt.getSmsText());
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

            // A typed owing amount replaces the calculated one. updateOutstanding writes into this
            // same field, so its results also reach the receipt through this watcher.
            if (Settings.useBalance) {
                this.owingEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(final Editable value) {
                        // Blank or unparsable text sets the owing amount to 0.
                        String input = owingEdit.getText().toString();
                        double amount = 0.0;
                        if (!input.isEmpty()) {
                            try {
                                amount = Double.parseDouble(input);
                            } catch (NumberFormatException ignored) {
                            }
                        }
                        receipt.setOwing(amount);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });
            }
        }
    }

    /**
     * Returns a digits key listener, using the locale-aware factory on API 26 and later.
     * @param sign Allow a leading plus or minus sign.
     * @param decimal Allow a decimal point.
     */
    private static DigitsKeyListener digitsKeyListener(boolean sign, boolean decimal) {
        // API 26 and later use the overload that takes a locale, here given null; older versions
        // only have the two-flag overload.
        final int version = android.os.Build.VERSION.SDK_INT;
        return (version >= android.os.Build.VERSION_CODES.O)
                ? DigitsKeyListener.getInstance(null, sign, decimal)
                : DigitsKeyListener.getInstance(sign, decimal);
    }

    /**
     * Formats a money amount with two decimals and US grouping.
     */
    private static String formatMoney(final double amount) {
        // Always a dot for decimals and commas between thousands whatever the device locale, for
        // example 1234567.5 gives 1,234,567.50 and 0.5 gives 0.50.
        final Locale locale = new Locale("en", "US");
        final DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(',');
        return new DecimalFormat("##,###,##0.00", symbols).format(amount);
    }

    /**
     * Adds the amount row of a simple receipt.
     * @param mode 200 adds an editable amount, 300 a read-only value.
     */
    private void addAmountRow(final int mode) {
        // One mainTable row: the label in column 0 and a bordered box spanning the next three
        // columns.
        final TableRow amountRow = new TableRow(self.context);
        amountRow.setPadding(
                amountRow.getPaddingLeft(),
                this.paddingMedium,
                amountRow.getPaddingRight(),
                this.paddingMedium
        );
        mainTable.addView(amountRow);

        final TextView label = new TextView(self.context);
        label.setGravity(Gravity.END);
        label.setPadding(this.paddingTiny, this.paddingMedium, this.paddingMedium, this.paddingMedium);
        label.setText(self.getResources().getString(R.string.Amount));
        label.setTextColor(mediumGrayColor);
        amountRow.addView(label);

        final LinearLayout amountLayout = new LinearLayout(self.context);
        final TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT
        );
        layoutParams.span = 3;
        amountLayout.setLayoutParams(layoutParams);
        amountLayout.setBackgroundResource(borderDrawableId);
        amountLayout.setOrientation(LinearLayout.HORIZONTAL);
        amountLayout.setPadding(this.paddingXLarge, this.paddingMedium, this.paddingXLarge, this.paddingMedium);
        amountRow.addView(amountLayout);

        // Mode 200 puts an editable currency-and-amount pair in the box, mode 300 a single
        // read-only value; any other mode leaves the box empty.
        switch (mode) {
            case 200:
                this.currencyView = new TextView(self.context);
                this.currencyView.setId(R.id.c_receipt_currency);
                this.currencyView.setTextColor(this.darkGrayColor);
                amountLayout.addView(this.currencyView);

                this.amountEdit = new EditText(self.context);
                this.amountEdit.setId(R.id.c_receipt_amount);
                this.amountEdit.setBackgroundResource(R.drawable.no_border);
                this.amountEdit.setHint(R.string.amount_hint);
                // Decimal input only: the key listener admits digits and a decimal point but no
                // sign.
                this.amountEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                this.amountEdit.setKeyListener(digitsKeyListener(false, true));
                TextViewCompat.setTextAppearance(amountEdit, android.R.style.TextAppearance_Small);
                amountEdit.setTextColor(this.darkGrayColor);
                amountLayout.addView(amountEdit);
                break;

            case 300:
                this.valueView = new TextView(this.context);
                this.valueView.setId(R.id.c_receipt_value);
                TextViewCompat.setTextAppearance(valueView, android.R.style.TextAppearance_Small);
                this.valueView.setTextColor(this.darkGrayColor);
                amountLayout.addView(this.valueView);
                break;
        }
    }

    /**
     * Add a row to the itemsTable and updates the totals.
     * @param mode 200 for a new receipt (with delete and discount buttons), 300 for a preview.
     * @param index The index of the item in this.items.
     */
    private void addItemRow(final int mode, final int index) {
        final TableRow itemRow = new TableRow(context);
        // Item rows go just above the totals. In exclusive tax mode the subtotal row is the first
        // total, so it is the insertion point; otherwise the total row is first, both with no tax
        // and in the inclusive order total, tax, subtotal.
        int position = this.itemsTable.indexOfChild(totalRow);
        switch (mode) {
            case 200:
                // An edit follows the configured tax mode, a preview the mode saved with the
                // receipt.
                if (Settings.getTaxMode().equals("E")) {
                    position = this.itemsTable.indexOfChild(subtotalRow);
                }
                break;

            case 300:
                if (this.receipt.taxMode != null && this.receipt.taxMode.equals("E")) {
                    position = this.itemsTable.indexOfChild(subtotalRow);
                }
                break;
        }
        this.itemsTable.addView(itemRow, position);

        final TextView alphaView = new TextView(this.context);
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT
        );
        // A width of 0 with weights 0.7 and 0.3 splits the row 70 to 30 between description and
        // amount.
        layoutParams.weight = 0.7F;
        layoutParams.width = 0;
        alphaView.setLayoutParams(layoutParams);
        switch (mode) {
            case 200:
                alphaView.setPadding(this.paddingTiny, this.paddingMedium, this.paddingMedium, this.paddingMedium);
                alphaView.setTextColor(this.mediumGrayColor);
                break;

            case 300:
                alphaView.setPadding(this.paddingTiny, 0, this.paddingMedium, 0);
                alphaView.setTextColor(this.darkGrayColor);
                break;
        }
        // With a quantity above 1 the unit price is appended, so three items named Pen show as
        // "Pen (3 @ price)" with the price in the configured number format.
        int qty = this.items.get(index).quantity;
        String itemText = this.items.get(index).name;
        if (qty > 1) {
            final Money price = new Money(this.items.get(index).price);
            itemText = itemText + " (" + Integer.toString(qty) + " @ " + price.format(Settings.getNumberFormat()) + ")";
        }
        alphaView.setText(itemText);
        itemRow.addView(alphaView);

        final TextView numView = new TextView(this.context);
        layoutParams = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT
        );
        layoutParams.span = 1;
        layoutParams.weight = 0.3F;
        layoutParams.width = 0;
        numView.setLayoutParams(layoutParams);
        numView.setGravity(Gravity.END);
        switch (mode) {
            case 200:
                numView.setPadding(this.paddingTiny, this.paddingMedium, this.paddingMedium, this.paddingMedium);
                numView.setTextColor(this.mediumGrayColor);
                break;

            case 300:
                numView.setPadding(this.paddingTiny, 0, this.paddingMedium, 0);
                numView.setTextColor(this.darkGrayColor);
                break;
        }
        // Shows the line total from getTotal; any discount is shown on its own row and subtracted
        // only in the receipt totals.
        numView.setText(new Money(this.items.get(index).getTotal()).format(Settings.getNumberFormat()));
        itemRow.addView(numView);

        if (mode == 200) {
            // The discount button appears only when item discounts are enabled and the item has no
            // discount yet; applying a discount hides it.
            if (Settings.useItemDiscount && this.items.get(index).getDiscount() == 0.0) {
                final ImageButton discountButton = new ImageButton(this.context);
                final TableRow.LayoutParams params2 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
                params2.setMargins(0, 0, 0, 0);
                params2.span = 1;
                discountButton.setLayoutParams(params2);
                discountButton.setAdjustViewBounds(true);
                discountButton.setBackgroundColor(Color.TRANSPARENT);
                discountButton.setContentDescription(this.getResources().getString(R.string.Discount));
                discountButton.setImageResource(R.mipmap.item_discount);
                discountButton.setPadding(0, 0, 0, 0);
                discountButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                itemRow.addView(discountButton);

                bindDiscountButton(context, discountButton, index, itemRow);
            }

            // Every edit row gets a remove button, placed after the optional discount button.
            final ImageButton removeButton = new ImageButton(this.context);
            final TableRow.LayoutParams trashParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
            trashParams.setMargins(0, 0, 0, 0);
            trashParams.span = 1;
            removeButton.setLayoutParams(trashParams);
            removeButton.setAdjustViewBounds(true);
            removeButton.setBackgroundColor(Color.TRANSPARENT);
            removeButton.setContentDescription(this.getResources().getString(R.string.Delete));
            removeButton.setImageResource(R.mipmap.item_remove);
            removeButton.setPadding(0, 0, 0, 0);
            removeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            itemRow.addView(removeButton);
            removeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each letter appended to s marks a step reached, so the logged tag shows how
                    // far the handler got before an exception.
                    String s = "RV_DI_";
                    try {
                        // Detaching the listener first stops a second tap from removing the same
                        // item twice.
                        removeButton.setOnClickListener(null);
                        s += "a";
                        // The row index is looked up at click time, because rows above may have
                        // been added or removed since this row was built.
                        View parentTableRow = (View) view.getParent();
                        s += "b";
                        int rowIndex = itemsTable.indexOfChild(parentTableRow);
                        s += "c";
                        double itemTotal = self.items.get(index).getTotal();
                        s += "d";
                        double itemDiscount = self.items.get(index).getDiscount();
                        s += "e";
                        // a discounted item has its discount row right below it
                        if (itemDiscount > 0.0) {
                            s += "f";
                            // The discount row is removed first; removing the item row first would
                            // shift the discount row up to rowIndex.
                            itemsTable.removeViewAt(rowIndex + 1);
                        }
                        s += "g";
                        // Reverses what adding the item did: for a 40.00 line with 10.00 off, cost
                        // changes by -40.00 and discount by +10.00, a net change of -30.00.
                        adjustTotals(-itemTotal, itemDiscount);
                        s += "h";
                        // The entry stays in the list so other rows' indexes remain valid; enabled
                        // set to true marks it removed, and the rebuild loops skip such entries.
                        self.items.get(index).enabled = true;
                        s += "i";
                        itemsTable.removeViewAt(rowIndex);
                        s += "j";
                        self.itemQtyEdit.requestFocus();
                        s += "k";
                    } catch (IllegalStateException e) {
                        Crashlytics.log(s + "_I");
                        Crashlytics.logException(e);
                    } catch (NullPointerException e) {
                        Crashlytics.log(s + "_N");
                        Crashlytics.logException(e);
                    }
                }
            });
        }

        // The discount row is inserted at position + 1, right below this item row.
        if (items.get(index).getDiscount() > 0.0) {
            // the item is discounted
            addDiscountRow(mode, index, itemRow, position);
        }

        // update the subtotal and tax rows
        if (self.receipt.taxMode != null && !self.receipt.taxMode.equals("N")) {
            // With tax on, tax and subtotal are recomputed after each added line and written to
            // their rows.
            String taxString;
            if (self.receipt.taxMode.equals("E")) {
                // Exclusive tax: the net line amount is added to the subtotal, and tax is
                // recomputed on the whole subtotal and rounded to cents; a subtotal of 100.00 at
                // 15 percent gives tax 15.00 and a total of 115.00.
                self.receipt.subtotal = self.receipt.subtotal + self.items.get(index).getTotal() - self.items.get(index).getDiscount();
                double tax = Math.round(self.receipt.subtotal * self.taxPercent / 100.0 * 100.0) / 100.0;
                self.receipt.total = self.receipt.subtotal + tax;
                self.subtotalView.setText(new Money(self.receipt.subtotal).format(Settings.getNumberFormat()));
                taxString = String.valueOf(tax);
            } else if (self.receipt.taxMode.equals("I")) {
                // Inclusive tax: the net amount is added to the total and the subtotal is backed
                // out of it; a total of 115.00 at 15 percent gives a subtotal of 100.00 and tax of
                // 15.00.
                self.receipt.total = self.receipt.total + self.items.get(index).getTotal() - self.items.get(index).getDiscount();
                // subtotal = total / (tax % / 100 + 1)
                self.receipt.subtotal = Math.round(self.receipt.total / (self.taxPercent / 100.0 + 1.0) * 100.0) / 100.0;
                self.subtotalView.setText(new Money(self.receipt.subtotal).format(Settings.getNumberFormat()));
                double tax = Math.round((self.receipt.total - self.receipt.subtotal) * 100.0) / 100.0;
                taxString = String.valueOf(tax);
            } else {
                taxString = "";
            }
            // String.valueOf gives forms like 15.0 or 15.5; padding makes them 15.00 and 15.50,
            // while 15.25 is left as it is.
            if (taxString.indexOf('.') == -1) {
                taxString += ".00";
            } else if (taxString.indexOf('.') == taxString.length() - 2) {
                taxString += "0";
            }
            taxAmountView.setText(taxString);
        } else {
            // add the item's total to the receipt total
            self.receipt.total = self.receipt.total + self.items.get(index).getTotal() - self.items.get(index).getDiscount();
        }
        // The total line shows the currency and the formatted total through the fmt_concat
        // pattern.
        final Money total = new Money(self.receipt.total);
        self.valueView.setText(String.format(self.getResources().getString(R.string.fmt_concat), self.receipt.currency, total.format(Settings.getNumberFormat())));

        // Only an edit updates the balance; the receivedFromEdit it reads is created or looked up
        // only in edit modes.
        if (mode == 200 && Settings.useBalance) {
            updateOutstanding(
                    this.bookId,
                    this.receivedFromEdit.getText().toString().trim(),
                    this.receipt.total
            );
        }
    }

    /**
     * Adds the discount row below an item row.
     * @param index The index of the item in this.items.
     * @param itemRow The row for this item.
     * @param position Position of the item row within itemsTable.
     */
    private void addDiscountRow(final int mode, final int index, final TableRow itemRow, final int position) {
        final TableRow discountRow = new TableRow(self.context);
        // Placing the discount row at position + 1 keeps it directly under its item, which both
        // remove handlers rely on.
        itemsTable.addView(discountRow, position + 1);

        final TextView alphaView = new TextView(self.context);
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT
        );
        layoutParams.weight = 0.7F;
        layoutParams.width = 0;
        alphaView.setLayoutParams(layoutParams);
        alphaView.setGravity(Gravity.END);
        switch (mode) {
            case 200:
                alphaView.setPadding(this.paddingTiny, this.paddingMedium, this.paddingMedium, this.paddingMedium);
                alphaView.setTextColor(this.mediumGrayColor);
                break;

            case 300:
                alphaView.setPadding(this.paddingTiny, 0, this.paddingMedium, 0);
                alphaView.setTextColor(this.darkGrayColor);
                break;
        }
        // The percentage is taken against the undiscounted line total and always uses a dot, for
        // example 10.00 off 40.00 shows 25.00.
        final Locale locale = new Locale("en", "US");
        final DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
        symbols.setDecimalSeparator('.');
        final DecimalFormat decimalFormat = new DecimalFormat("##0.00", symbols);
        double itemDiscountPercent = self.items.get(index).getDiscount() * 100.0 / self.items.get(index).getTotal();
        alphaView.setText(String.format(self.getResources().getString(R.string.fmt_discount_percentage), decimalFormat.format(itemDiscountPercent)));
        discountRow.addView(alphaView);

        final TextView numView = new TextView(self.context);
        layoutParams = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT
        );
        layoutParams.span = 1;
        layoutParams.weight = 0.3F;
        layoutParams.width = 0;
        numView.setLayoutParams(layoutParams);
        numView.setGravity(Gravity.END);
        switch (mode) {
            case 200:
                numView.setPadding(this.paddingTiny, this.paddingMedium, this.paddingMedium, this.paddingMedium);
                numView.setTextColor(this.mediumGrayColor);
                break;

            case 300:
                numView.setPadding(this.paddingTiny, 0, this.paddingMedium, 0);
                numView.setTextColor(this.darkGrayColor);
                break;
        }
        // The discount amount is shown through the fmt_minus pattern in the configured number
        // format.
        final Money discount = new Money(self.items.get(index).getDiscount());
        numView.setText(
                String.format(self.getResources().getString(R.string.fmt_minus), discount.format(Settings.getNumberFormat()))
        );

        discountRow.addView(numView);

        if (mode == 200) {
            // This is the "spacer" button, which is made invisible.
            final ImageButton spacerButton = new ImageButton(self.context);
            final TableRow.LayoutParams trashParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
            trashParams.setMargins(0, 0, 0, 0);
            spacerButton.setLayoutParams(trashParams);
            spacerButton.setAdjustViewBounds(true);
            spacerButton.setBackgroundColor(Color.TRANSPARENT);
            spacerButton.setContentDescription(self.getResources().getString(R.string.Delete));
            spacerButton.setImageResource(R.mipmap.item_remove);
            spacerButton.setPadding(0, 0, 0, 0);
            spacerButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // INVISIBLE keeps the spacer's space, so the remove-discount button lines up in the
            // same column as the item's remove button.
            spacerButton.setVisibility(View.INVISIBLE);
            discountRow.addView(spacerButton);

            // This is the "remove discount" button.
            final ImageButton removeButton = new ImageButton(self.context);
            final TableRow.LayoutParams layoutParams2 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
            layoutParams2.setMargins(0, 0, 0, 0);
            removeButton.setLayoutParams(layoutParams2);
            removeButton.setAdjustViewBounds(true);
            removeButton.setBackgroundColor(Color.TRANSPARENT);
            removeButton.setContentDescription(self.getResources().getString(R.string.Delete));
            removeButton.setImageResource(R.mipmap.item_remove);
            removeButton.setPadding(0, 0, 0, 0);
            removeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // This button takes the discount off again without removing the item.
            discountRow.addView(removeButton);

            removeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    String s = "RV_DID_";
                    try {
                        // The row position is found at click time because other rows may have
                        // moved it.
                        View parentTableRow = (View) view.getParent();
                        s += "a";
                        int rowIndex = itemsTable.indexOfChild(parentTableRow);
                        s += "b";
                        // Detaching the listener first stops a second tap from giving the discount
                        // back twice.
                        removeButton.setOnClickListener(null);
                        s += "c";
                        // The discount is given back to the totals before it is cleared from the
                        // item; in the other order the amount passed would already be 0.
                        adjustTotals(0.0, self.items.get(index).getDiscount());
                        s += "d";
                        self.items.get(index).setDiscount(0.0);
                        s += "e";
                        // Once the discount row is gone, rowIndex - 1 is the item row; its third
                        // child, when an ImageButton, is the hidden discount button, which is
                        // shown again and re-armed for a new discount.
                        itemsTable.removeViewAt(rowIndex);
                        s += "f";
                        View itemChild = itemsTable.getChildAt(rowIndex - 1);
                        s += "g";
                        if (itemChild instanceof TableRow) {
                            s += "h";
                            TableRow previousRow = (TableRow) itemChild;
                            s += "i";
                            View item2Child = previousRow.getChildAt(2);
                            s += "j";
                            if (item2Child instanceof ImageButton) {
                                s += "k";
                                ImageButton button = (ImageButton) item2Child;
                                s += "l";
                                button.setVisibility(View.VISIBLE);
                                s += "m";
                                bindDiscountButton(self.context, button, index, itemRow);
                            }
                        }
                        s += "n";
                        self.itemQtyEdit.requestFocus();
                        s += "o";
                    } catch (IllegalStateException e) {
                        Crashlytics.log(s + "_I");
                        Crashlytics.logException(e);
                    } catch (NullPointerException e) {
                        Crashlytics.log(s + "_N");
                        Crashlytics.logException(e);
                    }
                }
            });
        }
    }

    /**
     * Updates the "outstanding" amount on the receipt.
     * @param newTransactionAmount is a value in dollars (not cents).
     */
    private void updateOutstanding(final int bookId, final String receivedFrom, final double newTransactionAmount) {
        // Does nothing unless balances carry over between receipts.
        if (Settings.carryBalance) {
            ReceiptDatabase database = ReceiptDatabase.getInstance(ThisApp.getAppContext());
            // This is the last recorded outstanding debt, without regard to the transaction
            // we are adding now.
            long debt;
            // With no payer name there is no history, so the earlier debt counts as 0.
            if (!TextUtils.isEmpty(receivedFrom)) {
                // Receipts of this book from this payer, newest first; only the first row's
                // outstanding value is used.
                Cursor cursor = database.getReadableDatabase().query(
                        "receipt",
                        new String[]{"_id", "book", "recvd_from", "outstanding"},
                        "book = ? and recvd_from = ?",
                        new String[]{String.valueOf(bookId), receivedFrom},
                        null,
                        null,
                        "_id DESC"
                );
                int columnIndex;
                // No matching row, or no outstanding column, leaves the earlier debt at 0.
                if (cursor.moveToNext() && cursor.getCount() > 0
                        && (columnIndex = cursor.getColumnIndex("outstanding")) != -1) {
                    debt = cursor.getLong(columnIndex);
                } else {
                    debt = 0L;
                }
                // The cursor is closed before the owing field is touched.
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            } else {
                debt = 0L;
            }
            // Works in cents: an earlier debt of 5000 and a payment of 30.00 leave 2000, while a
            // payment of 60.00 would give -1000.
            long outstanding = debt - Math.round(100.0 * newTransactionAmount);
            final Money less = new Money(outstanding);
            // Only a positive remainder is shown; zero or an overpayment clears the field. Either
            // setText fires the owing watcher, which stores the amount on the receipt.
            if (less.cents > 0L) {
                owingEdit.setText(less.format(Settings.getNumberFormat()));
                return;
            }
            owingEdit.setText("");
        }
    }

    /**
     * Tints the receipt background gradient according to the receipt's colour theme.
     *
     * @param context The context used to resolve colours.
     */
    private void applyReceiptBackground(final Context context) {
        // Works only when the receipt container's background is a GradientDrawable; any other
        // background is left untouched.
        View background = this.findViewById(R.id.receipt);

        // The receipt background is defined by a gradient drawable.
        Drawable drawable = background.getBackground();
        if (drawable instanceof GradientDrawable) {
            // mutate gives this view its own drawable state, so recolouring does not change other
            // views that share the resource.
            drawable.mutate();
            final GradientDrawable gradientDrawable = (GradientDrawable) drawable;
            int endColor;
            // Theme colour by number: 1 blue, 2 green, 3 pink, anything else the default receipt
            // background.
            switch (this.receipt.colour) {
                case 1:
                    endColor = R.color.bluePrimary;
                    break;

                case 2:
                    endColor = R.color.greenPrimary;
                    break;

                case 3:
                    endColor = R.color.pinkPrimary;
                    break;

                default:
                    endColor = R.color.receipt_background;
                    break;
            }
            endColor = ContextCompat.getColor(context, endColor);
            // The gradient runs from the theme colour to dark gray.
            final int[] colors = new int[]{endColor, this.darkGrayColor};
            gradientDrawable.setColors(colors);
            background.setBackground(gradientDrawable);
        }
    }

    /**
     * Tints the background of a view according to the receipt's colour theme.
     *
     * @param context The context used to resolve colours.
     * @param backgroundId The view ID of the view to tint.
     */
    private void applyItemBackground(final Context context, final int backgroundId) {
        // Accent by theme number: 1 blue, 2 green, 3 pink, anything else the default item
        // background.
        int accentColor = R.color.receipt_item_background;
        switch (this.receipt.colour) {
            case 1:
                accentColor = R.color.blueAccent;
                break;

            case 2:
                accentColor = R.color.greenAccent;
                break;

            case 3:
                accentColor = R.color.pinkAccent;
                break;
        }
        accentColor = ContextCompat.getColor(context, accentColor);
        View background = this.findViewById(backgroundId);
        Drawable drawable = background.getBackground();
        // A view with no background gets a plain colour; a ColorDrawable is recoloured; a
        // GradientDrawable gets the accent at both ends so it shows as solid. Other drawable types
        // keep their look.
        if (drawable == null) {
            background.setBackgroundColor(accentColor);
        } else {
            if (drawable instanceof ColorDrawable) {
                drawable.mutate();
                final ColorDrawable colorDrawable = (ColorDrawable) drawable;
                colorDrawable.setColor(accentColor);
            } else if (drawable instanceof GradientDrawable) {
                drawable.mutate();
                final GradientDrawable gradientDrawable = (GradientDrawable) drawable;
                final int[] colors = new int[]{accentColor, accentColor};
                gradientDrawable.setColors(colors);
                background.setBackground(gradientDrawable);
            }
        }
    }

    /**
     * Makes the button open the discount dialog for the item at {@code index}.
     */
    private void bindDiscountButton(final Context context, final ImageButton button, final int index, final TableRow row) {
        // Opens a discount dialog for one item; index picks the item in this.items and row is
        // passed on to addDiscountRow.
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                String s = "RV_ID_";
                try {
                    View parentTableRow = (View) view.getParent();
                    s += "a";
                    // The item row's position is captured when the dialog opens and later decides
                    // where the discount row goes.
                    final int indexOfRow = itemsTable.indexOfChild(parentTableRow);
                    s += "b";
                    final LayoutInflater li = LayoutInflater.from(context);
                    s += "c";
                    // The dialog has amount and percentage inputs plus normal and discounted price
                    // labels, each shown with the configured currency.
                    final View promptsView = li.inflate(R.layout.discount, null);
                    s += "d";
                    final EditText discountAmount = promptsView.findViewById(R.id.discount_amount);
                    final TextView discountCurrency = promptsView.findViewById(R.id.discount_currency);
                    final EditText discountPercentage = promptsView.findViewById(R.id.discount_percentage);
                    final TextView discountedCost = promptsView.findViewById(R.id.discounted_cost);
                    final TextView discountedCurrency = promptsView.findViewById(R.id.discounted_currency);
                    final TextView normalCost = promptsView.findViewById(R.id.normal_cost);
                    final TextView normalCurrency = promptsView.findViewById(R.id.normal_currency);
                    s += "e";
                    // Limits are checked in cents; a 40.00 line gives 4000.
                    final double total = self.items.get(index).getTotal();
                    final long totalCents = Math.round(100.0 * total);
                    normalCurrency.setText(Settings.currency);
                    discountCurrency.setText(Settings.currency);
                    discountedCurrency.setText(Settings.currency);
                    // Both price labels start at the full line total until a discount is entered.
                    normalCost.setText(formatMoney(total));
                    discountedCost.setText(formatMoney(total));

                    s += "f";
                    discountAmount.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void afterTextChanged(final Editable value) {
                            // The two inputs update each other; a watcher acts only while its own
                            // field has focus, so the other field's programmatic setText does not
                            // echo back.
                            if (discountAmount.hasFocus()) {
                                // Percentage from cents: 10.00 off 4000 cents is 10000 * 10 / 4000
                                // = 25. Results below 1e-6 clear the percentage field.
                                double amount = Math.round(parseMoney(value.toString()) * 100.0) / 100.0;
                                double percentage = 10000.0 * amount / totalCents;
                                double totalMinusDiscount = total - amount;
                                String percentageText;
                                if (percentage >= 1e-6) {
                                    percentageText = formatPercent(percentage);
                                } else {
                                    percentageText = "";
                                }
                                discountPercentage.setText(percentageText);
                                discountedCost.setText(formatMoney(totalMinusDiscount));
                                // The toast only warns; the Save button applies the same cents
                                // limit.
                                if (Math.round(amount * 100.0) > totalCents) {
                                    Toast toast = Toast.makeText(getContext(), getResources().getString(R.string.Maximum_discount_amount), Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            }
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }
                    });

                    s += "g";
                    discountPercentage.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void afterTextChanged(final Editable value) {
                            if (discountPercentage.hasFocus()) {
                                // parseAmount keeps eight decimals; 12.5 percent of 40.00 is 5.00.
                                // Amounts below 0.001 clear the amount field.
                                double percentage = parseAmount(value.toString());
                                double amount = total * percentage / 100.0;
                                double totalMinusDiscount = total - amount;
                                String amountText;
                                if (amount >= 0.001) {
                                    amountText = formatMoney(amount);
                                } else {
                                    amountText = "";
                                }
                                discountAmount.setText(amountText);
                                discountedCost.setText(formatMoney(totalMinusDiscount));
                                // The small margin above 100 allows for floating-point error in
                                // typed percentages.
                                if (percentage > 100.000001) {
                                    Toast toast = Toast.makeText(getContext(), getResources().getString(R.string.Maximum_discount_percent), Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            }
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }
                    });

                    s += "h";
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    s += "i";
                    alertDialogBuilder.setView(promptsView);
                    s += "j";
                    // Not cancelable, so the dialog closes only through its two buttons.
                    alertDialogBuilder
                            .setCancelable(false)
                            .setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                            .setPositiveButton(getResources().getString(R.string.Save), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    String s = "RV_ID_S_";
                                    try {
                                        // Only the amount input is read on save; a typed
                                        // percentage counts through the amount its watcher wrote.
                                        double amount = parseMoney(discountAmount.getText().toString());
                                        s += "a";
                                        amount = Math.round(amount * 100.0) / 100.0;
                                        s += "b";
                                        long amountCents = Math.round(100.0 * amount);
                                        s += "c";
                                        // A discount larger than the line total is not applied and
                                        // the dialog just closes; the watcher has already warned.
                                        if (amountCents <= totalCents) {
                                            s += "d";
                                            items.get(index).setDiscount(amount);
                                            s += "e";
                                            if (items.get(index).getDiscount() > 0.0) {
                                                s += "f";
                                                // The discount button is disarmed and hidden until
                                                // the discount is removed again, so an item never
                                                // gets a second discount row.
                                                button.setOnClickListener(null);
                                                s += "g";
                                                button.setVisibility(View.INVISIBLE);
                                                s += "h";
                                                // generate the discount row
                                                addDiscountRow(200, index, row, indexOfRow);
                                                s += "i";
                                                // update the totals with the negated discount
                                                adjustTotals(0.0, -items.get(index).getDiscount());
                                                s += "j";
                                                itemQtyEdit.requestFocus();
                                                s += "k";
                                            }
                                        }
                                    } catch (IllegalStateException e) {
                                        Crashlytics.log(s + "_I");
                                        Crashlytics.logException(e);
                                    } catch (NullPointerException e) {
                                        Crashlytics.log(s + "_N");
                                        Crashlytics.logException(e);
                                    }
                                }
                            });
                    // Any IllegalStateException or NullPointerException while building the dialog
                    // is logged with the step reached instead of being thrown.
                    final AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                } catch (IllegalStateException e) {
                    Crashlytics.log(s + "_I");
                    Crashlytics.logException(e);
                } catch (NullPointerException e) {
                    Crashlytics.log(s + "_N");
                    Crashlytics.logException(e);
                }
            }
        });
    }

    /**
     * Applies a cost and discount change to the totals and refreshes the total, subtotal and tax views.
     */
    private void adjustTotals(final double costChange, final double discountChange) {
        // Tax branches mirror addItemRow, but each sum is rounded to cents. The two changes are
        // simply added, so callers pass a discount with the sign it has on the total: negative to
        // apply one, positive to give one back.
        if (this.receipt.taxMode != null && !this.receipt.taxMode.equals("N")) {
            String taxString;
            if (this.receipt.taxMode.equals("E")) {
                // A subtotal of 100.00 less a 10.00 discount becomes 90.00, tax at 15 percent
                // 13.50 and the total 103.50.
                this.receipt.subtotal = Math.round((this.receipt.subtotal + costChange + discountChange) * 100.0) / 100.0;
                // recalculate the tax payable
                double tax = Math.round(this.receipt.subtotal * this.taxPercent / 100.0 * 100.0) / 100.0;
                this.receipt.total = this.receipt.subtotal + tax;
                subtotalView.setText(new Money(this.receipt.subtotal).format(Settings.getNumberFormat()));
                taxString = String.valueOf(tax);
            } else if (this.receipt.taxMode.equals("I")) {
                // Inclusive: a total of 115.00 less 15.00 becomes 100.00, the subtotal 100 / 1.15
                // rounds to 86.96 and the tax is 13.04.
                this.receipt.total = Math.round((this.receipt.total + costChange + discountChange) * 100.0) / 100.0;
                this.receipt.subtotal = Math.round(this.receipt.total / (this.taxPercent / 100.0 + 1.0) * 100.0) / 100.0;
                subtotalView.setText(new Money(this.receipt.subtotal).format(Settings.getNumberFormat()));
                double tax = Math.round((this.receipt.total - this.receipt.subtotal) * 100.0) / 100.0;
                taxString = String.valueOf(tax);
            } else {
                taxString = "";
            }
            // Pads the tax text to two decimals, as in addItemRow.
            if (taxString.indexOf('.') == -1) {
                taxString += ".00";
            } else if (taxString.indexOf('.') == taxString.length() - 2) {
                taxString += "0";
            }
            taxAmountView.setText(taxString);
        } else {
            // With no tax only the total moves, again rounded to cents.
            this.receipt.total = Math.round((this.receipt.total + costChange + discountChange) * 100.0) / 100.0;
        }
        final Money total = new Money(this.receipt.total);
        // After the totals change, the total line, the SMS text and, with balances on, the
        // outstanding amount are refreshed.
        valueView.setText(String.format(getResources().getString(R.string.fmt_concat), this.receipt.currency, total.format(Settings.getNumberFormat())));
        callback.setSMS(receipt.getSmsText());
        if (Settings.useBalance) {
            updateOutstanding(this.bookId, this.receivedFromEdit.getText().toString().trim(), this.receipt.total);
        }
    }

    /**
     * Whether a saved receipt gets the sample signature instead of a captured one.
     */
    public static boolean usesSampleSignature() {
        // True when signatures are on but not preset; save then attaches SampleSignature's bitmap.
        return Settings.signatureEnabled & !Settings.presetSignature;
    }

    /**
     * Checks the amount in the given field and shows an error dialog when it is out of range.
     */
    private boolean validateAmount(final Activity activity, final EditText field) {
        // The editable text is read, and blank counts as 0, which fails the amount range and
        // passes the owing range.
        String text = field.getEditableText().toString();
        String message = getResources().getString(R.string.fmt_amt_range);
        if (TextUtils.isEmpty(text)) {
            text = "0";
        }
        boolean valid = true;
        // The field is matched by identity with the view's own amount or owing field, which picks
        // the allowed range.
        if (field.equals(amountEdit)) {
            try {
                // Commas are stripped before parsing. The bounds accept anything that rounds to
                // 0.01 through 9999999.99, so 0.009 passes and 0.008 fails; the negated
                // comparisons also reject NaN.
                double amount = Double.parseDouble(text.replaceAll(",", ""));
                if (!(0.009 <= amount) || !(amount <= 9.999999991E06)) {
                    message = String.format(message, "0.01", "9999999.99");
                    valid = false;
                }
            } catch (NumberFormatException e) {
                valid = false;
            }
        } else if (field.equals(owingEdit)) {
            try {
                double amount = Double.parseDouble(text.replaceAll(",", ""));
                // Owing may be negative, so the range is symmetric around 0.
                if (!(-9.999999991E06 <= amount) || !(amount <= 9.999999991E06)) {
                    message = String.format(message, "-9999999.99", "9999999.99");
                    valid = false;
                }
            } catch (NumberFormatException e) {
                valid = false;
            }
        } else {
            // Any other field is reported as invalid.
            valid = false;
        }
        // On failure focus returns to the field and a non-cancelable dialog shows the range
        // message.
        if (!valid) {
            field.requestFocus();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("");
            builder.setIcon(R.mipmap.icon);
            builder.setMessage(message);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setCancelable(false);
            builder.create().show();
        }
        return valid;
    }

    /**
     * Formats a percentage with up to seven decimals.
     */
    private static String formatPercent(final double percent) {
        // Up to seven decimals with trailing zeros dropped, for example 12.5 gives 12.5 and 100/3
        // gives 33.3333333.
        final Locale locale = new Locale("en", "US");
        final DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
        symbols.setDecimalSeparator('.');
        return new DecimalFormat("##0.#######", symbols).format(percent);
    }

    /**
     * Adds the date and time row of a simple or inflated-style receipt built in code.
     */
    private void addSimpleDateRow(final int mode) {
        // Adds one row to mainTable for the date and, depending on style and mode, the time.
        this.dateRow = new TableRow(this.context);
        this.dateRow.setId(R.id.c_date_row);
        this.dateRow.setPadding(this.dateRow.getPaddingLeft(), this.paddingMedium, this.dateRow.getPaddingRight(), this.paddingMedium);
        mainTable.addView(this.dateRow);

        final TextView dateTitleView = new TextView(this.context);
        // Simple style: Date label, date control, Time label and time control share one row; edit
        // mode uses bordered buttons, the preview uses text views.
        if (this.receiptKind == 300) {
            dateTitleView.setGravity(Gravity.END);
            dateTitleView.setPadding(this.paddingTiny, this.paddingMedium, this.paddingMedium, this.paddingMedium);
            dateTitleView.setText(getResources().getString(R.string.Date));
            dateTitleView.setTextColor(this.mediumGrayColor);
            this.dateRow.addView(dateTitleView);

            if (mode == 200) {
                this.dateButton = new Button(this.context);
                this.dateButton.setId(R.id.c_btn_date);
                this.dateButton.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));
                this.dateButton.setBackgroundResource(this.borderDrawableId);
                this.dateButton.setGravity(Gravity.START);
                this.dateButton.setPadding(this.paddingXLarge, this.paddingMedium, this.paddingSmall, this.paddingMedium);
                TextViewCompat.setTextAppearance(this.dateButton, android.R.style.TextAppearance_Small);
                this.dateButton.setTextColor(this.darkGrayColor);
                this.dateRow.addView(this.dateButton);
            } else if (mode == 300) {
                this.receiptDateView = new TextView(this.context);
                this.receiptDateView.setId(R.id.c_receipt_date);
                this.receiptDateView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                this.receiptDateView.setBackgroundResource(this.borderDrawableId);
                this.receiptDateView.setGravity(Gravity.START);
                this.receiptDateView.setPadding(this.paddingXLarge, this.paddingMedium, this.paddingXLarge, this.paddingMedium);
                this.receiptDateView.setTextColor(this.darkGrayColor);
                this.dateRow.addView(this.receiptDateView);
            }

            this.timeTitleView = new TextView(this.context);
            this.timeTitleView.setId(R.id.c_time_title);
            this.timeTitleView.setGravity(Gravity.END);
            this.timeTitleView.setPadding(this.paddingTiny, this.paddingMedium, this.paddingMedium, this.paddingMedium);
            this.timeTitleView.setText(getResources().getString(R.string.Time));
            this.timeTitleView.setTextColor(this.mediumGrayColor);
            this.dateRow.addView(this.timeTitleView);

            if (mode == 200) {
                this.timeButton = new Button(this.context);
                this.timeButton.setId(R.id.c_btn_time);
                this.timeButton.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));
                this.timeButton.setBackgroundResource(this.borderDrawableId);
                this.timeButton.setGravity(Gravity.START);
                this.timeButton.setPadding(this.paddingXLarge, this.paddingMedium, this.paddingSmall, this.paddingMedium);
                TextViewCompat.setTextAppearance(this.timeButton, android.R.style.TextAppearance_Small);
                this.timeButton.setTextColor(this.darkGrayColor);
                this.dateRow.addView(this.timeButton);
                // In edit mode the method ends once the time button is placed.
                return;
            }
            if (mode == 300) {
                this.receivedAtView = new TextView(this.context);
                this.receivedAtView.setId(R.id.c_received_at);
                this.receivedAtView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                this.receivedAtView.setBackgroundResource(this.borderDrawableId);
                this.receivedAtView.setGravity(Gravity.START);
                this.receivedAtView.setPadding(this.paddingXLarge, this.paddingMedium, this.paddingXLarge, this.paddingMedium);
                TextViewCompat.setTextAppearance(this.receivedAtView, android.R.style.TextAppearance_Small);
                this.receivedAtView.setTextColor(this.darkGrayColor);
                this.dateRow.addView(this.receivedAtView);
            }
        } else if (this.receiptKind == 200) {
            TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
            params.setMargins(this.paddingXLarge, params.topMargin, params.rightMargin, params.bottomMargin);
            dateTitleView.setLayoutParams(params);
            dateTitleView.setPadding(dateTitleView.getPaddingLeft(), this.paddingSmall, dateTitleView.getPaddingRight(), this.paddingSmall);
            dateTitleView.setText(getResources().getString(R.string.Date));
            dateTitleView.setTextColor(this.mediumDarkGrayColor);
            this.dateRow.addView(dateTitleView);

            if (mode == 200) {
                this.dateButton = new Button(this.context);
            } else if (mode == 300) {
                this.receiptDateView = new TextView(this.context);
                this.receiptDateView.setId(R.id.c_receipt_date);
                TableRow.LayoutParams params1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                params1.setMargins(this.paddingXLarge, params1.topMargin, this.paddingMedium, params1.bottomMargin);
                this.receiptDateView.setLayoutParams(params1);
                this.receiptDateView.setBackgroundResource(R.drawable.receipt_item);
                this.receiptDateView.setTextColor(this.darkGrayColor);
                this.dateRow.addView(this.receiptDateView);

                this.dateTimeRow = new TableRow(this.context);
                this.dateTimeRow.setId(R.id.c_date_time_row);
                this.dateTimeRow.setPadding(this.dateTimeRow.getPaddingLeft(), this.paddingMedium, this.dateTimeRow.getPaddingRight(), this.paddingMedium);
                mainTable.addView(this.dateTimeRow);

                final TextView dateTimeTitleView = new TextView(this.context);
                TableRow.LayoutParams params2 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                params2.setMargins(this.paddingXLarge, params2.topMargin, params2.rightMargin, params2.bottomMargin);
                dateTimeTitleView.setLayoutParams(params2);
                dateTimeTitleView.setPadding(dateTimeTitleView.getPaddingLeft(), this.paddingSmall, dateTimeTitleView.getPaddingRight(), this.paddingSmall);
                dateTimeTitleView.setText(getResources().getString(R.string.Date));
                dateTimeTitleView.setTextColor(this.mediumDarkGrayColor);
                this.dateTimeRow.addView(dateTimeTitleView);
            }
        }
    }

    /**
     * Tints the text of a view according to the receipt's colour theme.
     *
     * @param context The context used to resolve colours.
     * @param textViewId The view ID of a TextView.
     */
    private void tintTextView(final Context context, final int textViewId) {
        // Text colour by theme number: 1 blue accent, 2 green accent, 3 solid red, anything else
        // the default item colour. Views that are not TextViews are left as they are.
        int accentColor = R.color.receipt_item_background;
        switch (this.receipt.colour) {
            case 1:
                accentColor = R.color.blueAccent;
                break;

            case 2:
                accentColor = R.color.greenAccent;
                break;

            case 3:
                accentColor = R.color.solid_red;
                break;
        }
        accentColor = ContextCompat.getColor(context, accentColor);
        final View view = this.findViewById(textViewId);
        if (view instanceof TextView) {
            final TextView textView = (TextView) view;
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Parses a money amount, ignoring commas and spaces.
     * If the string cannot be parsed, returns zero.
     * The result is rounded to two decimal places.
     */
    private static double parseMoney(final String amount) {
        double amt = 0.0;
        // Commas and spaces are removed first, so " 1,234.567 " becomes 1234.567, which rounds to
        // 1234.57.
        final String sanitize = amount.trim().replaceAll(",", "").replaceAll(" ", "");
        if (!TextUtils.isEmpty(sanitize)) {
            try {
                long hundredths = Math.round(Double.parseDouble(sanitize) * 100.0);
                amt = hundredths / 100.0;
            } catch (NumberFormatException ignored) {
            }
        }
        return amt;
    }

    /**
     * Create the layout that lets users input the quantity, description and cost
     * of the next line item on the bill.
     */
    private void addItemEntryRow() {
        // The entry controls live in their own table added to this view, not to itemsTable, so
        // item rows are never inserted among them.
        final TableLayout table = new TableLayout(context);
        table.setLayoutParams(new TableLayout.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT
        ));
        table.setGravity(Gravity.CENTER_HORIZONTAL);
        table.setPadding(this.paddingMedium, this.paddingMedium, this.paddingMedium, this.paddingMedium);
        // Column 1, the description, takes the spare width.
        table.setShrinkAllColumns(true);
        table.setColumnStretchable(1, true);
        this.addView(table);

        final TableRow itemEntryRow = new TableRow(this.context);
        itemEntryRow.setLayoutParams(new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT
        ));
        table.addView(itemEntryRow);

        this.itemQtyEdit = new EditText(this.context);
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT
        );
        layoutParams.setMargins(0, layoutParams.topMargin, this.paddingMedium, layoutParams.bottomMargin);
        layoutParams.span = 1;
        this.itemQtyEdit.setLayoutParams(layoutParams);
        this.itemQtyEdit.setBackgroundResource(R.drawable.input);
        this.itemQtyEdit.setHint(R.string.item_qty_hint);
        this.itemQtyEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Whole numbers only: no sign and no decimal point.
        this.itemQtyEdit.setKeyListener(digitsKeyListener(false, false));
        this.itemQtyEdit.setPadding(this.paddingXLarge, this.paddingMedium, this.paddingXLarge, this.paddingMedium);
        TextViewCompat.setTextAppearance(this.itemQtyEdit, android.R.style.TextAppearance_Small);
        this.itemQtyEdit.setTextColor(darkGrayColor);
        itemEntryRow.addView(this.itemQtyEdit);
        // Forces the soft keyboard open whenever the quantity field gains focus.
        this.itemQtyEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager keyboard = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (keyboard != null && hasFocus) {
                    keyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            }
        });

        // The description box is stored in receivedForEdit; for multi-item receipts setValues
        // clears it and no received-for watcher is attached, so it never replaces
        // receipt.receivedFor.
        this.receivedForEdit = new EditText(this.context);
        this.receivedForEdit.setId(R.id.c_received_for_edit);
        layoutParams = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT
        );
        layoutParams.setMargins(0, layoutParams.topMargin, this.paddingMedium, layoutParams.bottomMargin);
        layoutParams.span = 2;
        this.receivedForEdit.setLayoutParams(layoutParams);
        this.receivedForEdit.setBackgroundResource(R.drawable.input);
        this.receivedForEdit.setHint(R.string.item_description_hint);
        this.receivedForEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        this.receivedForEdit.setPadding(this.paddingXLarge, this.paddingMedium, this.paddingXLarge, this.paddingMedium);
        TextViewCompat.setTextAppearance(this.receivedForEdit, android.R.style.TextAppearance_Small);
        this.receivedForEdit.setTextColor(darkGrayColor);
        itemEntryRow.addView(this.receivedForEdit);

        this.itemCostEdit = new EditText(this.context);
        this.itemCostEdit.setId(R.id.c_item_cost);
        layoutParams = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT
        );
        layoutParams.setMargins(0, layoutParams.topMargin, this.paddingMedium, layoutParams.bottomMargin);
        layoutParams.span = 1;
        this.itemCostEdit.setLayoutParams(layoutParams);
        this.itemCostEdit.setBackgroundResource(R.drawable.input);
        this.itemCostEdit.setGravity(Gravity.END);
        this.itemCostEdit.setHint(R.string.item_cost_hint);
        this.itemCostEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // The cost accepts digits and a decimal point but no sign.
        this.itemCostEdit.setKeyListener(digitsKeyListener(false, true));
        this.itemCostEdit.setPadding(this.paddingXLarge, this.paddingMedium, this.paddingXLarge, this.paddingMedium);
        TextViewCompat.setTextAppearance(this.itemCostEdit, android.R.style.TextAppearance_Small);
        itemCostEdit.setTextColor(darkGrayColor);
        itemEntryRow.addView(this.itemCostEdit);

        final ImageButton addButton = new ImageButton(this.context);
        final TableRow.LayoutParams params2 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
        params2.setMargins(0, 0, 0, 0);
        params2.span = 1;
        addButton.setLayoutParams(params2);
        addButton.setAdjustViewBounds(true);
        addButton.setBackgroundColor(Color.TRANSPARENT);
        addButton.setContentDescription(this.getResources().getString(R.string.Add));
        addButton.setImageResource(R.mipmap.item_add);
        addButton.setPadding(0, 0, 0, 0);
        addButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        itemEntryRow.addView(addButton);

        // Reads the three entry fields, appends an item when they are usable, draws its row and
        // resets the fields.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String s = "RV_AI_";
                try {
                    // The quantity defaults to 1 when blank or not a whole number.
                    int qty = 1;
                    double amount = 0.0;
                    String qtyString = itemQtyEdit.getText().toString();
                    s += "a";
                    try {
                        qty = Integer.parseInt(qtyString);
                    } catch (NumberFormatException ignored) {
                    }
                    final String desc = receivedForEdit.getText().toString().trim();
                    s += "b";
                    String amountString = itemCostEdit.getText().toString();
                    s += "c";
                    // The cost is rounded to cents, so 2.346 becomes 2.35; unparsable text leaves
                    // 0.
                    try {
                        final double input = Double.parseDouble(amountString);
                        long hundredths = Math.round(input * 100.0);
                        amount = hundredths / 100.0;
                    } catch (NumberFormatException ignored) {
                    }
                    s += "d";
                    // An item is added only with a description and a positive cost; otherwise the
                    // fields keep what was typed.
                    if (!TextUtils.isEmpty(desc) && amount > 0.0) {
                        s += "e";
                        // The item is appended at the end, so its index is size - 1; addItemRow
                        // then places its row above the totals and adds it to them, using this
                        // view's mode.
                        self.items.add(new TaxLine(qty, desc, amount, 0.0));
                        s += "f";
                        self.addItemRow(mode, self.items.size() - 1);
                        s += "g";
                        callback.setSMS(receipt.getSmsText());
                        s += "h";
                        self.itemQtyEdit.setText("");
                        s += "i";
                        self.receivedForEdit.setText("");
                        s += "j";
                        self.itemCostEdit.setText("");
                    }
                    s += "k";
                    // Focus goes back to the quantity field whether or not an item was added.
                    self.itemQtyEdit.requestFocus();
                    s += "l";
                } catch (IllegalStateException e) {
                    Crashlytics.log(s + "_I");
                    Crashlytics.logException(e);
                } catch (NullPointerException e) {
                    Crashlytics.log(s + "_N");
                    Crashlytics.logException(e);
                }
            }
        });
    }

    /**
     * Adds the date and time row of a multi-item receipt.
     */
    private void addDateTimeHeader(final int mode) {
        // Multi-item date header: one row with a Date label, date control, Time label and time
        // control; edit mode uses input-styled buttons, the preview plain text views.
        this.dateRow = new TableRow(self.context);
        dateRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
        mainTable.addView(dateRow);

        final TextView dateTitleView = new TextView(self.context);
        dateTitleView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        dateTitleView.setGravity(Gravity.START);
        switch (mode) {
            case 200:
                dateTitleView.setPadding(this.paddingTiny, this.paddingMedium, this.paddingMedium, this.paddingMedium);
                dateTitleView.setTextColor(this.mediumGrayColor);
                break;

            case 300:
                dateTitleView.setPadding(this.paddingTiny, 0, this.paddingMedium, 0);
                dateTitleView.setTextColor(this.darkGrayColor);
                break;
        }
        // Labels get a trailing colon through the fmt_append_colon pattern.
        dateTitleView.setText(String.format(self.getResources().getString(R.string.fmt_append_colon), self.getResources().getString(R.string.Date)));
        this.dateRow.addView(dateTitleView);

        switch (mode) {
            case 300:
                this.receiptDateView = new TextView(self.context);
                this.receiptDateView.setId(R.id.c_receipt_date);
                this.receiptDateView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                this.receiptDateView.setGravity(Gravity.START);
                this.receiptDateView.setPadding(this.paddingTiny, 0, this.paddingMedium, 0);
                this.receiptDateView.setTextColor(this.darkGrayColor);
                this.dateRow.addView(this.receiptDateView);
                break;

            case 200:
                this.dateButton = new Button(self.context);
                this.dateButton.setId(R.id.c_btn_date);
                this.dateButton.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));
                this.dateButton.setBackgroundResource(R.drawable.input);
                this.dateButton.setGravity(Gravity.START);
                this.dateButton.setPadding(this.paddingXLarge, this.paddingMedium, this.paddingXLarge, this.paddingMedium);
                TextViewCompat.setTextAppearance(this.dateButton, android.R.style.TextAppearance_Small);
                this.dateButton.setTextColor(this.darkGrayColor);
                this.dateRow.addView(this.dateButton);
                break;
        }

        this.timeTitleView = new TextView(self.context);
        this.timeTitleView.setId(R.id.c_time_title);
        this.timeTitleView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        this.timeTitleView.setGravity(Gravity.END);
        switch (mode) {
            case 200:
                this.timeTitleView.setPadding(this.paddingTiny, this.paddingMedium, this.paddingMedium, this.paddingMedium);
                this.timeTitleView.setTextColor(this.mediumGrayColor);
                break;

            case 300:
                this.timeTitleView.setPadding(this.paddingTiny, 0, this.paddingMedium, 0);
                this.timeTitleView.setTextColor(this.darkGrayColor);
                break;
        }
        this.timeTitleView.setText(String.format(getResources().getString(R.string.fmt_append_colon), getResources().getString(R.string.Time)));
        this.dateRow.addView(this.timeTitleView);

        switch (mode) {
            case 200:
                this.timeButton = new Button(self.context);
                this.timeButton.setId(R.id.c_btn_time);
                this.timeButton.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));
                this.timeButton.setBackgroundResource(R.drawable.input);
                this.timeButton.setGravity(Gravity.END);
                this.timeButton.setPadding(this.paddingXLarge, this.paddingMedium, this.paddingXLarge, this.paddingMedium);
                TextViewCompat.setTextAppearance(this.timeButton, android.R.style.TextAppearance_Small);
                this.timeButton.setTextColor(this.darkGrayColor);
                this.dateRow.addView(this.timeButton);
                break;

            case 300:
                this.receivedAtView = new TextView(self.context);
                this.receivedAtView.setId(R.id.c_received_at);
                this.receivedAtView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                this.receivedAtView.setGravity(Gravity.END);
                this.receivedAtView.setPadding(this.paddingTiny, 0, this.paddingMedium, 0);
                this.receivedAtView.setTextColor(this.darkGrayColor);
                this.dateRow.addView(this.receivedAtView);
                break;
        }
    }

    /**
     * Parses a number with up to eight decimals, ignoring commas and spaces.
     * If the string cannot be parsed, returns zero.
     */
    private static double parseAmount(final String amount) {
        // Like parseMoney but keeps eight decimals, so 12.123456789 becomes 12.12345679.
        double amt = 0.0;
        final String sanitize = amount.trim().replaceAll(",", "").replaceAll(" ", "");
        if (!TextUtils.isEmpty(sanitize)) {
            try {
                long rounded = Math.round(Double.parseDouble(sanitize) * 1E08);
                amt = rounded / 1E08;
            } catch (NumberFormatException ignored) {
            }
        }
        return amt;
    }

    /**
     * Adds the logo image at the top of a code-built receipt; setValues sets its bitmap or hides
     * it.
     */
    private void addLogo() {
        this.logoView = new ImageView(this.context);
        this.logoView.setId(R.id.c_logo);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(this.paddingXLarge, this.paddingXLarge, this.paddingXLarge, params.bottomMargin);
        this.logoView.setLayoutParams(params);
        this.logoView.setAdjustViewBounds(true);
        this.logoView.setContentDescription(getResources().getString(R.string.logo));
        this.logoView.setScaleType(ImageView.ScaleType.FIT_START);
        addView(this.logoView);
    }

    /**
     * Edit mode builds the footer only when the footer setting is on: an EditText when editable,
     * else a TextView. A preview builds a TextView only when the receipt has a footer. Mode 100
     * builds neither, so setValues checks both for null.
     */
    private void addFooter(final int mode) {
        if (mode == 200) {
            if (Settings.useFooter) {
                TextView view;
                if (Settings.footerEditable) {
                    this.footerEdit = new EditText(this.context);
                    this.footerEdit.setId(R.id.c_receipt_footer_edit);
                    TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                    params.setMargins(this.paddingMedium, 0, this.paddingMedium, this.paddingMedium);
                    this.footerEdit.setLayoutParams(params);
                    if (this.receiptKind == 100) {
                        this.footerEdit.setBackgroundResource(R.drawable.input);
                    } else if (this.receiptKind == 300) {
                        this.footerEdit.setBackgroundResource(this.borderDrawableId);
                    }
                    this.footerEdit.setGravity(Gravity.CENTER);
                    this.footerEdit.setHint(R.string.footer_hint);
                    this.footerEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    this.footerEdit.setPadding(this.paddingXLarge, this.paddingMedium, this.paddingXLarge, this.paddingMedium);
                    TextViewCompat.setTextAppearance(this.footerEdit, android.R.style.TextAppearance_Small);
                    this.footerEdit.setTextColor(this.darkGrayColor);
                    view = this.footerEdit;
                } else {
                    this.footerView = new TextView(this.context);
                    this.footerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    this.footerView.setBackgroundResource(R.drawable.no_border);
                    this.footerView.setGravity(Gravity.CENTER);
                    this.footerView.setPadding(this.paddingXLarge, 0, this.paddingXLarge, this.paddingMedium);
                    this.footerView.setTextColor(this.darkGrayColor);
                    view = this.footerView;
                }
                addView(view);
            }
        } else if (mode == 300 && this.receipt.footer != null) {
            // The preview footer is centred plain text without a border.
            this.footerView = new TextView(this.context);
            this.footerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            this.footerView.setBackgroundResource(R.drawable.no_border);
            this.footerView.setGravity(Gravity.CENTER);
            this.footerView.setPadding(this.paddingXLarge, 0, this.paddingXLarge, this.paddingMedium);
            this.footerView.setTextColor(this.darkGrayColor);
            addView(this.footerView);
        }
    }

    /**
     * Receipt number row of the simple and inflated styles; the simple style first adds a banner
     * spanning two columns, then the label and the number in the same row.
     */
    private void addReceiptNumberRow() {
        final TableRow row = new TableRow(this.context);
        row.setPadding(row.getPaddingLeft(), this.paddingMedium, row.getPaddingRight(), this.paddingMedium);
        mainTable.addView(row);
        final TextView titleView = new TextView(this.context);
        this.receiptRefView = new TextView(this.context);
        this.receiptRefView.setId(R.id.c_receipt_ref);
        if (this.receiptKind == 300) {
            final TextView bannerView = new TextView(this.context);
            TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
            params.span = 2;
            bannerView.setLayoutParams(params);
            bannerView.setBackgroundColor(ContextCompat.getColor(ThisApp.getAppContext(), R.color.semi_transparent_solid_pink));
            bannerView.setGravity(Gravity.CENTER_HORIZONTAL);
            bannerView.setPadding(bannerView.getPaddingLeft(), this.paddingTiny, bannerView.getPaddingRight(), this.paddingTiny);
            bannerView.setText(getResources().getString(R.string.RECEIPT));
            TextViewCompat.setTextAppearance(bannerView, android.R.style.TextAppearance_Small);
            bannerView.setTextColor(Color.WHITE);
            row.addView(bannerView);
            titleView.setGravity(Gravity.END);
            titleView.setPadding(this.paddingTiny, this.paddingMedium, this.paddingMedium, this.paddingMedium);
            titleView.setText(getResources().getString(R.string.receipt_no_simple));
            titleView.setTextColor(this.mediumGrayColor);
            row.addView(titleView);
            this.receiptRefView.setBackgroundResource(this.borderDrawableId);
            this.receiptRefView.setGravity(Gravity.START);
            this.receiptRefView.setPadding(this.paddingXLarge, this.paddingMedium, this.paddingXLarge, this.paddingMedium);
            this.receiptRefView.setTextColor(this.darkGrayColor);
            row.addView(this.receiptRefView);
        } else if (this.receiptKind == 200) {
            TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
            params.setMargins(this.paddingXLarge, params.topMargin, params.rightMargin, params.bottomMargin);
            titleView.setLayoutParams(params);
            titleView.setText(getResources().getString(R.string.receipt_no_original));
            titleView.setTextColor(this.mediumDarkGrayColor);
            row.addView(titleView);
            TableRow.LayoutParams params1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
            params1.setMargins(this.paddingXLarge, params1.topMargin, this.paddingMedium, params1.bottomMargin);
            this.receiptRefView.setLayoutParams(params1);
            this.receiptRefView.setTextColor(this.darkGrayColor);
            row.addView(this.receiptRefView);
        }
    }

    /**
     * Same pattern as addFooter: edit mode follows the header setting and its editable flag, a
     * preview shows only a saved header, and mode 100 builds nothing.
     */
    private void addHeader(final int mode) {
        if (mode == 200) {
            if (Settings.useHeader) {
                TextView view;
                if (Settings.headerEditable) {
                    this.headerEdit = new EditText(this.context);
                    this.headerEdit.setId(R.id.c_receipt_header_edit);
                    TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                    params.setMargins(this.paddingMedium, this.paddingMedium, this.paddingMedium, 0);
                    this.headerEdit.setLayoutParams(params);
                    if (this.receiptKind == 100) {
                        this.headerEdit.setBackgroundResource(R.drawable.input);
                    } else if (this.receiptKind == 300) {
                        this.headerEdit.setBackgroundResource(this.borderDrawableId);
                    }
                    this.headerEdit.setGravity(Gravity.CENTER);
                    this.headerEdit.setHint(R.string.header_hint);
                    this.headerEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    this.headerEdit.setPadding(this.paddingXLarge, this.paddingMedium, this.paddingXLarge, this.paddingMedium);
                    TextViewCompat.setTextAppearance(this.headerEdit, android.R.style.TextAppearance_Small);
                    this.headerEdit.setTextColor(this.darkGrayColor);
                    view = this.headerEdit;
                } else {
                    this.headerView = new TextView(this.context);
                    this.headerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    this.headerView.setBackgroundResource(R.drawable.no_border);
                    this.headerView.setGravity(Gravity.CENTER);
                    this.headerView.setPadding(this.paddingXLarge, this.paddingMedium, this.paddingXLarge, 0);
                    this.headerView.setTextColor(this.darkGrayColor);
                    view = this.headerView;
                }
                addView(view);
            }
        } else if (mode == 300 && this.receipt.header != null) {
            this.headerView = new TextView(this.context);
            this.headerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            this.headerView.setBackgroundResource(R.drawable.no_border);
            this.headerView.setGravity(Gravity.CENTER);
            this.headerView.setPadding(this.paddingXLarge, this.paddingMedium, this.paddingXLarge, 0);
            this.headerView.setTextColor(this.darkGrayColor);
            addView(this.headerView);
        }
    }

    /**
     * Creates the table that holds the reference, date and, for single-amount styles, the received
     * and amount rows.
     */
    private void addMainTable() {
        this.mainTable = new TableLayout(this.context);
        TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
        this.mainTable.setLayoutParams(params);
        this.mainTable.setGravity(Gravity.CENTER_HORIZONTAL);
        this.mainTable.setPadding(this.paddingMedium, this.paddingMedium, this.paddingMedium, this.paddingMedium);
        this.mainTable.setShrinkAllColumns(true);
        // Multi-item stretches column 2; the other styles stretch columns 1 and 2 so the field
        // boxes take the spare width.
        if (this.receiptKind == 100) {
            this.mainTable.setColumnStretchable(2, true);
        } else if (this.receiptKind == 200 || this.receiptKind == 300) {
            this.mainTable.setColumnStretchable(1, true);
            this.mainTable.setColumnStretchable(2, true);
        }
        addView(this.mainTable);
    }

    /**
     * Edit mode adds a spinner when payment methods are on; a preview adds a text view only when a
     * method is stored. Both span four columns.
     */
    private void addPaymentMethodRow(final int mode) {
        if (mode == 200) {
            if (Settings.usePayMethod) {
                final TableRow row = new TableRow(this.context);
                row.setPadding(row.getPaddingLeft(), this.paddingMedium, row.getPaddingRight(), this.paddingMedium);
                // Multi-item rows go into detailsTable, simple-style rows into mainTable.
                if (this.receiptKind == 100) {
                    this.detailsTable.addView(row);
                } else if (this.receiptKind == 300) {
                    this.mainTable.addView(row);
                }
                String[] methods = getResources().getStringArray(R.array.method);
                this.methodSpinner = new Spinner(this.context);
                this.methodSpinner.setBackgroundResource(R.drawable.method_background_1);
                CurrencySpinnerAdapter adapter = new CurrencySpinnerAdapter(this.context, methods);
                this.methodSpinner.setAdapter(adapter);
                TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                params.span = 4;
                this.methodSpinner.setLayoutParams(params);
                row.addView(this.methodSpinner);
            }
        } else if (mode == 300 && this.receipt.paymentMethod != 0) {
            final TableRow row = new TableRow(this.context);
            row.setPadding(row.getPaddingLeft(), this.paddingMedium, row.getPaddingRight(), this.paddingMedium);
            if (this.receiptKind == 100) {
                this.detailsTable.addView(row);
            } else if (this.receiptKind == 300) {
                this.mainTable.addView(row);
            }
            this.methodView = new TextView(this.context);
            this.methodView.setId(R.id.c_payment_method);
            TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
            params.span = 4;
            this.methodView.setLayoutParams(params);
            // Only single-amount styles frame the previewed method with the method drawable.
            if (this.receiptKind != 100) {
                this.methodView.setBackgroundResource(this.methodDrawableId);
            }
            this.methodView.setGravity(Gravity.CENTER);
            this.methodView.setPadding(this.paddingXLarge, this.paddingMedium, this.paddingXLarge, this.paddingMedium);
            TextViewCompat.setTextAppearance(this.methodView, android.R.style.TextAppearance_Small);
            this.methodView.setTextColor(this.darkGrayColor);
            row.addView(this.methodView);
        }
    }

    /**
     * Columns 0 and 1 stretch; item, discount and totals rows are appended or inserted here.
     */
    private void addItemsTable() {
        this.itemsTable = new TableLayout(this.context);
        this.itemsTable.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
        this.itemsTable.setGravity(Gravity.CENTER_HORIZONTAL);
        this.itemsTable.setPadding(this.paddingMedium, this.paddingMedium, this.paddingMedium, this.paddingMedium);
        this.itemsTable.setShrinkAllColumns(true);
        this.itemsTable.setColumnStretchable(0, true);
        this.itemsTable.setColumnStretchable(1, true);
        addView(this.itemsTable);
    }

    /**
     * The owing row is added straight to this view and aligned right: edit mode gives a currency
     * label and a signed decimal field, a preview a read-only text.
     */
    private void addOwingRow(final int mode) {
        this.owingRow = new LinearLayout(this.context);
        this.owingRow.setId(R.id.c_owing_row);
        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        this.owingRow.setLayoutParams(params);
        this.owingRow.setGravity(Gravity.END);
        this.owingRow.setOrientation(LinearLayout.HORIZONTAL);
        this.owingRow.setPadding(this.paddingMedium, 0, this.paddingMedium, this.paddingXLarge);
        addView(this.owingRow);

        final TextView titleView = new TextView(this.context);
        titleView.setPadding(this.paddingTiny, this.paddingMedium, this.paddingMedium, this.paddingMedium);
        // Multi-item labels get a colon and follow the mode's colours; other styles use the plain
        // label in medium gray.
        if (this.receiptKind == 100) {
            titleView.setText(String.format(getResources().getString(R.string.fmt_append_colon),
                    getResources().getString(R.string.Still_owing)));
            if (mode == 200) {
                titleView.setTextColor(this.mediumGrayColor);
            } else if (mode == 300) {
                titleView.setTextColor(this.darkGrayColor);
            }
        } else if (this.receiptKind == 200 || this.receiptKind == 300) {
            titleView.setTextColor(this.mediumGrayColor);
            titleView.setText(getResources().getString(R.string.Still_owing));
        }
        this.owingRow.addView(titleView);

        if (mode == 200) {
            final LinearLayout layout = new LinearLayout(this.context);
            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            if (this.receiptKind == 100) {
                layout.setBackgroundResource(R.drawable.input);
            } else if (this.receiptKind == 200 || this.receiptKind == 300) {
                layout.setBackgroundResource(this.borderDrawableId);
            }
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setPadding(this.paddingXLarge, this.paddingMedium, this.paddingXLarge, this.paddingMedium);
            this.owingRow.addView(layout);

            this.owingCurrencyView = new TextView(this.context);
            this.owingCurrencyView.setId(R.id.c_owing_currency);
            this.owingCurrencyView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            TextViewCompat.setTextAppearance(this.owingCurrencyView, android.R.style.TextAppearance_Small);
            this.owingCurrencyView.setTextColor(this.darkGrayColor);
            layout.addView(this.owingCurrencyView);

            this.owingEdit = new EditText(this.context);
            this.owingEdit.setId(R.id.c_receipt_owing_edit);
            if (this.receiptKind == 100) {
                this.owingEdit.setBackgroundResource(R.drawable.nb_input);
            } else if (this.receiptKind == 300) {
                this.owingEdit.setBackgroundResource(R.drawable.no_border);
            }
            this.owingEdit.setHint(R.string.still_owing_hint);
            this.owingEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // Signs and decimals are allowed, since validateAmount accepts negative owing amounts.
            this.owingEdit.setKeyListener(digitsKeyListener(true, true));
            this.owingEdit.setMinEms(5);
            TextViewCompat.setTextAppearance(this.owingEdit, android.R.style.TextAppearance_Small);
            this.owingEdit.setTextColor(this.darkGrayColor);
            layout.addView(this.owingEdit);
        } else if (mode == 300) {
            this.owingView = new TextView(this.context);
            this.owingView.setId(R.id.c_receipt_owing);
            this.owingView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            if (this.receiptKind != 100) {
                this.owingView.setBackgroundResource(this.borderDrawableId);
            }
            this.owingView.setPadding(this.paddingXLarge, this.paddingMedium, this.paddingXLarge, this.paddingMedium);
            TextViewCompat.setTextAppearance(this.owingView, android.R.style.TextAppearance_Small);
            this.owingView.setTextColor(this.darkGrayColor);
            this.owingRow.addView(this.owingView);
        }
    }

    /**
     * Holds received-from, received-by and payment method rows for multi-item receipts.
     */
    private void addDetailsTable() {
        this.detailsTable = new TableLayout(this.context);
        this.detailsTable.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
        this.detailsTable.setGravity(Gravity.CENTER_HORIZONTAL);
        this.detailsTable.setPadding(this.paddingMedium, this.paddingMedium, this.paddingMedium, this.paddingMedium);
        // Only column 1 shrinks and stretches, so the labels in column 0 keep their width.
        this.detailsTable.setShrinkAllColumns(false);
        this.detailsTable.setColumnShrinkable(1, true);
        this.detailsTable.setColumnStretchable(1, true);
        addView(this.detailsTable);
    }

    /**
     * Multi-item reference row: the title spans two columns on the left and the number two columns
     * on the right.
     */
    private void addMultiItemRefRow(final int mode) {
        final TableRow row = new TableRow(this.context);
        row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        mainTable.addView(row);
        final TextView titleView = new TextView(this.context);
        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        params.span = 2;
        titleView.setLayoutParams(params);
        titleView.setGravity(Gravity.START);
        titleView.setPadding(this.paddingTiny, 0, this.paddingMedium, 0);
        titleView.setText(getResources().getString(R.string.receipt_no_multi_item));
        if (mode == 200) {
            titleView.setTextColor(this.mediumGrayColor);
        } else if (mode == 300) {
            titleView.setTextColor(this.darkGrayColor);
        }
        row.addView(titleView);
        this.receiptRefView = new TextView(this.context);
        this.receiptRefView.setId(R.id.c_receipt_ref);
        TableRow.LayoutParams params1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        params1.span = 2;
        this.receiptRefView.setLayoutParams(params1);
        this.receiptRefView.setGravity(Gravity.END);
        this.receiptRefView.setPadding(this.paddingTiny, 0, this.paddingMedium, 0);
        if (mode == 200) {
            this.receiptRefView.setTextColor(this.mediumGrayColor);
        } else if (mode == 300) {
            this.receiptRefView.setTextColor(this.darkGrayColor);
        }
        row.addView(this.receiptRefView);
    }

    /**
     * A bordered nested table with the signature row on top and the name below. Edit mode adds
     * both an edit row and a display row, and setValues keeps one of them visible.
     */
    private void addSimpleReceivedByRow(final int mode) {
        final TableRow row = new TableRow(this.context);
        row.setPadding(row.getPaddingLeft(), this.paddingMedium, row.getPaddingRight(), this.paddingMedium);
        mainTable.addView(row);
        final TextView titleView = new TextView(this.context);
        titleView.setGravity(Gravity.END);
        titleView.setPadding(this.paddingTiny, this.paddingMedium, this.paddingMedium, this.paddingMedium);
        titleView.setText(getResources().getString(R.string.Received_by_simple));
        titleView.setTextColor(this.mediumGrayColor);
        row.addView(titleView);

        final TableLayout layout = new TableLayout(this.context);
        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        params.span = 3;
        layout.setLayoutParams(params);
        layout.setBackgroundResource(this.borderDrawableId);
        layout.setPadding(0, 0, 0, 0);
        layout.setShrinkAllColumns(true);
        layout.setStretchAllColumns(true);
        row.addView(layout);

        this.signatureRow = new TableRow(this.context);
        this.signatureRow.setId(R.id.c_signature_row);
        this.signatureRow.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.addView(this.signatureRow);
        this.signatureView = new ImageView(this.context);
        this.signatureView.setId(R.id.c_signature);
        TableRow.LayoutParams params1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        params1.setMargins(this.paddingXLarge, this.paddingMedium, this.paddingXLarge, this.paddingMedium);
        this.signatureView.setLayoutParams(params1);
        this.signatureView.setAdjustViewBounds(false);
        this.signatureView.setContentDescription(getResources().getString(R.string.signature));
        // A placeholder image until setValues puts in the receipt's bitmap or hides the row.
        this.signatureView.setImageResource(R.drawable.signature);
        this.signatureView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        this.signatureRow.addView(this.signatureView);

        TableRow.LayoutParams params2 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        params2.span = 3;
        // The same layout params object is shared by whichever name view this mode creates.
        if (mode == 200) {
            this.receivedByEditRow = new TableRow(this.context);
            this.receivedByEditRow.setId(R.id.c_received_by_edit_row);
            this.receivedByEditRow.setPadding(this.paddingTiny, this.paddingMedium, this.paddingTiny, this.paddingMedium);
            layout.addView(this.receivedByEditRow);
            this.receivedByEdit = new EditText(this.context);
            this.receivedByEdit.setId(R.id.c_received_by_edit);
            params2.setMargins(params2.leftMargin, params2.topMargin, this.paddingMedium, params2.bottomMargin);
            this.receivedByEdit.setLayoutParams(params2);
            this.receivedByEdit.setBackgroundResource(R.drawable.no_border);
            this.receivedByEdit.setHint(R.string.received_by_hint);
            this.receivedByEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            this.receivedByEdit.setPadding(this.paddingLarge, this.paddingMedium, this.paddingLarge, this.paddingMedium);
            TextViewCompat.setTextAppearance(this.receivedByEdit, android.R.style.TextAppearance_Small);
            this.receivedByEdit.setTextColor(this.darkGrayColor);
            this.receivedByEditRow.addView(this.receivedByEdit);

            this.receivedByDisplayRow = new TableRow(this.context);
            this.receivedByDisplayRow.setId(R.id.c_received_by_display_row);
            this.receivedByDisplayRow.setPadding(this.paddingTiny, this.paddingMedium, this.paddingTiny, this.paddingMedium);
            layout.addView(this.receivedByDisplayRow);
            this.receivedByView = new TextView(this.context);
            this.receivedByView.setId(R.id.c_received_by);
            this.receivedByView.setLayoutParams(params2);
            this.receivedByView.setPadding(this.paddingLarge, this.paddingTiny, this.paddingMedium, this.paddingTiny);
            TextViewCompat.setTextAppearance(this.receivedByView, android.R.style.TextAppearance_Small);
            this.receivedByView.setTextColor(this.darkGrayColor);
            this.receivedByDisplayRow.addView(this.receivedByView);
        } else if (mode == 300) {
            final TableRow nameRow = new TableRow(this.context);
            nameRow.setPadding(nameRow.getPaddingLeft(), this.paddingMedium, nameRow.getPaddingRight(), this.paddingMedium);
            layout.addView(nameRow);
            this.receivedByView = new TextView(this.context);
            this.receivedByView.setId(R.id.c_received_by);
            this.receivedByView.setLayoutParams(params2);
            this.receivedByView.setPadding(this.paddingXLarge, this.paddingTiny, this.paddingMedium, this.paddingTiny);
            TextViewCompat.setTextAppearance(this.receivedByView, android.R.style.TextAppearance_Small);
            this.receivedByView.setTextColor(this.darkGrayColor);
            nameRow.addView(this.receivedByView);
        }
    }

    /**
     * Multi-item received-by row in detailsTable: the label, then a nested table with the edit row
     * (edit mode only), the display row and the signature row.
     */
    private void addMultiReceivedByRow(final int mode) {
        this.receivedByMultiRow = new TableRow(this.context);
        this.detailsTable.addView(this.receivedByMultiRow);
        final TextView titleView = new TextView(this.context);
        titleView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        titleView.setGravity(Gravity.END);
        if (mode == 200) {
            titleView.setPadding(this.paddingTiny, this.paddingMedium, this.paddingMedium, this.paddingMedium);
            titleView.setTextColor(this.mediumGrayColor);
        } else if (mode == 300) {
            titleView.setPadding(this.paddingTiny, 0, this.paddingMedium, 0);
            titleView.setTextColor(this.darkGrayColor);
        }
        titleView.setText(getResources().getString(R.string.Received_by_multi_item));
        this.receivedByMultiRow.addView(titleView);

        final TableLayout layout = new TableLayout(this.context);
        layout.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
        layout.setPadding(0, 0, 0, 0);
        layout.setShrinkAllColumns(true);
        layout.setStretchAllColumns(true);
        this.receivedByMultiRow.addView(layout);

        if (mode == 200) {
            this.receivedByEditRow = new TableRow(this.context);
            this.receivedByEditRow.setId(R.id.c_received_by_edit_row);
            layout.addView(this.receivedByEditRow);
            this.receivedByEdit = new EditText(this.context);
            this.receivedByEdit.setId(R.id.c_received_by_edit);
            this.receivedByEdit.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            this.receivedByEdit.setBackgroundResource(R.drawable.input);
            this.receivedByEdit.setHint(R.string.received_by_hint);
            this.receivedByEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            this.receivedByEdit.setPadding(this.paddingXLarge, this.paddingMedium, this.paddingXLarge, this.paddingMedium);
            TextViewCompat.setTextAppearance(this.receivedByEdit, android.R.style.TextAppearance_Small);
            this.receivedByEdit.setTextColor(this.darkGrayColor);
            this.receivedByEditRow.addView(this.receivedByEdit);
        }

        // The display row is built in every mode; in edit mode setValues chooses between it and
        // the edit row.
        this.receivedByDisplayRow = new TableRow(this.context);
        this.receivedByDisplayRow.setId(R.id.c_received_by_display_row);
        layout.addView(this.receivedByDisplayRow);
        this.receivedByView = new TextView(this.context);
        this.receivedByView.setId(R.id.c_received_by);
        this.receivedByView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        if (mode == 200) {
            this.receivedByView.setPadding(this.paddingTiny, this.paddingMedium, this.paddingMedium, this.paddingMedium);
        } else if (mode == 300) {
            this.receivedByView.setPadding(this.paddingTiny, 0, this.paddingMedium, 0);
        }
        this.receivedByView.setTextColor(this.darkGrayColor);
        this.receivedByDisplayRow.addView(this.receivedByView);

        this.signatureRow = new TableRow(this.context);
        this.signatureRow.setId(R.id.c_signature_row);
        this.signatureRow.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.addView(this.signatureRow);
        this.signatureView = new ImageView(this.context);
        this.signatureView.setId(R.id.c_signature);
        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        params.setMargins(this.paddingXLarge, this.paddingMedium, this.paddingXLarge, this.paddingMedium);
        this.signatureView.setLayoutParams(params);
        this.signatureView.setAdjustViewBounds(false);
        this.signatureView.setContentDescription(getResources().getString(R.string.signature));
        this.signatureView.setImageResource(R.drawable.signature);
        this.signatureView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        this.signatureRow.addView(this.signatureView);
    }

    /**
     * Single-amount received-for row: a bordered EditText in edit mode or a bordered text in the
     * preview, spanning three columns.
     */
    private void addSimpleReceivedForRow(final int mode) {
        final TableRow row = new TableRow(this.context);
        row.setPadding(row.getPaddingLeft(), this.paddingMedium, row.getPaddingRight(), this.paddingMedium);
        mainTable.addView(row);
        final TextView titleView = new TextView(this.context);
        titleView.setGravity(Gravity.END);
        titleView.setPadding(this.paddingTiny, this.paddingMedium, this.paddingMedium, this.paddingMedium);
        titleView.setText(getResources().getString(R.string.Received_for_simple));
        titleView.setTextColor(this.mediumGrayColor);
        row.addView(titleView);
        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        params.span = 3;
        if (mode == 200) {
            this.receivedForEdit = new EditText(this.context);
            this.receivedForEdit.setId(R.id.c_received_for_edit);
            this.receivedForEdit.setLayoutParams(params);
            this.receivedForEdit.setBackgroundResource(this.borderDrawableId);
            this.receivedForEdit.setHint(R.string.received_for_hint);
            this.receivedForEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            this.receivedForEdit.setPadding(this.paddingXLarge, this.paddingMedium, this.paddingXLarge, this.paddingMedium);
            TextViewCompat.setTextAppearance(this.receivedForEdit, android.R.style.TextAppearance_Small);
            this.receivedForEdit.setTextColor(this.darkGrayColor);
            row.addView(this.receivedForEdit);
        } else if (mode == 300) {
            this.receivedForView = new TextView(this.context);
            this.receivedForView.setId(R.id.c_received_for);
            this.receivedForView.setLayoutParams(params);
            this.receivedForView.setBackgroundResource(this.borderDrawableId);
            this.receivedForView.setPadding(this.paddingXLarge, this.paddingMedium, this.paddingXLarge, this.paddingMedium);
            TextViewCompat.setTextAppearance(this.receivedForView, android.R.style.TextAppearance_Small);
            this.receivedForView.setTextColor(this.darkGrayColor);
            row.addView(this.receivedForView);
        }
    }

    /**
     * Single-amount received-from row, built like the received-for row.
     */
    private void addSimpleReceivedFromRow(final int mode) {
        final TableRow row = new TableRow(this.context);
        row.setPadding(row.getPaddingLeft(), this.paddingMedium, row.getPaddingRight(), this.paddingMedium);
        mainTable.addView(row);
        final TextView titleView = new TextView(this.context);
        titleView.setGravity(Gravity.END);
        titleView.setPadding(this.paddingTiny, this.paddingMedium, this.paddingMedium, this.paddingMedium);
        titleView.setText(getResources().getString(R.string.Received_from_simple));
        titleView.setTextColor(this.mediumGrayColor);
        row.addView(titleView);
        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        params.span = 3;
        if (mode == 200) {
            this.receivedFromEdit = new EditText(this.context);
            this.receivedFromEdit.setId(R.id.c_received_from_edit);
            this.receivedFromEdit.setLayoutParams(params);
            this.receivedFromEdit.setBackgroundResource(this.borderDrawableId);
            this.receivedFromEdit.setHint(R.string.received_from_hint);
            this.receivedFromEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            this.receivedFromEdit.setPadding(this.paddingXLarge, this.paddingMedium, this.paddingXLarge, this.paddingMedium);
            TextViewCompat.setTextAppearance(this.receivedFromEdit, android.R.style.TextAppearance_Small);
            this.receivedFromEdit.setTextColor(this.darkGrayColor);
            row.addView(this.receivedFromEdit);
            // Forces the soft keyboard open whenever the payer field gains focus.
            this.receivedFromEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    InputMethodManager keyboard = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (keyboard != null && hasFocus) {
                        keyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    }
                }
            });
        } else if (mode == 300) {
            this.receivedFromView = new TextView(this.context);
            this.receivedFromView.setId(R.id.c_received_from);
            this.receivedFromView.setLayoutParams(params);
            this.receivedFromView.setBackgroundResource(this.borderDrawableId);
            this.receivedFromView.setPadding(this.paddingXLarge, this.paddingMedium, this.paddingXLarge, this.paddingMedium);
            TextViewCompat.setTextAppearance(this.receivedFromView, android.R.style.TextAppearance_Small);
            this.receivedFromView.setTextColor(this.darkGrayColor);
            row.addView(this.receivedFromView);
        }
    }

    /**
     * Multi-item received-from row in detailsTable; only edit mode adds vertical padding.
     */
    private void addMultiReceivedFromRow(final int mode) {
        this.receivedFromMultiRow = new TableRow(this.context);
        this.receivedFromMultiRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        if (mode == 200) {
            this.receivedFromMultiRow.setPadding(this.receivedFromMultiRow.getPaddingLeft(), this.paddingMedium, this.receivedFromMultiRow.getPaddingRight(), this.paddingMedium);
        }
        this.detailsTable.addView(this.receivedFromMultiRow);
        final TextView titleView = new TextView(this.context);
        titleView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        titleView.setGravity(Gravity.START);
        if (mode == 200) {
            titleView.setPadding(this.paddingTiny, this.paddingMedium, this.paddingMedium, this.paddingMedium);
            titleView.setTextColor(this.mediumGrayColor);
        } else if (mode == 300) {
            titleView.setPadding(this.paddingTiny, 0, this.paddingMedium, 0);
            titleView.setTextColor(this.darkGrayColor);
        }
        titleView.setText(getResources().getString(R.string.Received_from_multi_item));
        this.receivedFromMultiRow.addView(titleView);
        if (mode == 200) {
            this.receivedFromEdit = new EditText(this.context);
            this.receivedFromEdit.setId(R.id.c_received_from_edit);
            this.receivedFromEdit.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            this.receivedFromEdit.setBackgroundResource(R.drawable.input);
            this.receivedFromEdit.setHint(R.string.received_from_hint);
            this.receivedFromEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            this.receivedFromEdit.setPadding(this.paddingXLarge, this.paddingMedium, this.paddingXLarge, this.paddingMedium);
            TextViewCompat.setTextAppearance(this.receivedFromEdit, android.R.style.TextAppearance_Small);
            this.receivedFromEdit.setTextColor(this.darkGrayColor);
            this.receivedFromMultiRow.addView(this.receivedFromEdit);
        } else if (mode == 300) {
            this.receivedFromView = new TextView(this.context);
            this.receivedFromView.setId(R.id.c_received_from);
            this.receivedFromView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            this.receivedFromView.setPadding(this.paddingTiny, 0, this.paddingMedium, 0);
            this.receivedFromView.setTextColor(this.darkGrayColor);
            this.receivedFromMultiRow.addView(this.receivedFromView);
        }
    }

    /**
     * Builds the tax row and sets taxPercent, which every later totals calculation reads.
     */
    private void addTaxRow(final int mode) {
        final TableRow row = new TableRow(this.context);
        this.itemsTable.addView(row);
        final TextView titleView = new TextView(this.context);
        titleView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        titleView.setGravity(Gravity.START);
        // The label width is capped at 350 pixels so a long tax name wraps.
        titleView.setMaxWidth(350);
        titleView.setPadding(this.paddingTiny, 0, this.paddingMedium, 0);
        if (mode == 200) {
            // Edit mode stamps the configured tax name on the receipt and uses the configured
            // rate.
            this.receipt.taxName = Settings.taxDescription;
            titleView.setTextColor(this.mediumGrayColor);
            this.taxPercent = Settings.taxRate;
        } else if (mode == 300) {
            titleView.setTextColor(this.darkGrayColor);
            // derive the tax rate from the saved totals
            this.taxPercent = (float) ((this.receipt.total - this.receipt.subtotal) * 100.0 / this.receipt.subtotal);
            this.taxPercent = Math.round(this.taxPercent.floatValue() * 100.0F) / 100.0F;
        }
        // Whole rates show without decimals, so 15.0 shows as 15 while 12.5 stays 12.5.
        int rounded = Math.round(this.taxPercent.floatValue());
        String percentText = Float.compare(this.taxPercent.floatValue(), rounded) == 0 ? String.valueOf(rounded) : String.valueOf(this.taxPercent);
        titleView.setText(String.format(getResources().getString(R.string.fmt_tax_with_percent),
                this.receipt.taxName, percentText));
        row.addView(titleView);

        this.taxAmountView = new TextView(this.context);
        this.taxAmountView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        this.taxAmountView.setGravity(Gravity.END);
        this.taxAmountView.setPadding(this.paddingTiny, 0, this.paddingMedium, 0);
        if (mode == 200) {
            this.taxAmountView.setTextColor(this.mediumGrayColor);
        } else if (mode == 300) {
            this.taxAmountView.setTextColor(this.darkGrayColor);
        }
        row.addView(this.taxAmountView);
        // An empty cell fills the button column in edit mode.
        if (mode == 200) {
            row.addView(new TextView(this.context));
        }
    }

    /**
     * Adds a totals row to the items table.
     * @param kind 100 adds the subtotal row, any other value the total row.
     */
    private void addTotalRow(final int kind) {
        if (kind != 100) {
            this.totalRow = new TableRow(this.context);
            this.itemsTable.addView(this.totalRow);
        } else {
            this.subtotalRow = new TableRow(this.context);
            this.itemsTable.addView(this.subtotalRow);
        }
        final TextView titleView = new TextView(this.context);
        titleView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        titleView.setGravity(Gravity.START);
        titleView.setPadding(this.paddingTiny, 0, this.paddingMedium, 0);
        if (kind != 100) {
            // Edit mode checks the configured tax mode and a preview the saved one; with tax on,
            // the label says the total includes tax.
            if (this.mode == 200) {
                if (this.receiptKind != 100 || Settings.getTaxMode().equals("N")) {
                    titleView.setText(getResources().getString(R.string.TOTAL_PAID));
                } else {
                    titleView.setText(getResources().getString(R.string.TOTAL_PAID_INCL));
                }
            } else if (this.mode == 300 && this.receiptKind == 100) {
                if (this.receipt.taxMode == null || this.receipt.taxMode.equals("N")) {
                    titleView.setText(getResources().getString(R.string.TOTAL_PAID));
                } else {
                    titleView.setText(getResources().getString(R.string.TOTAL_PAID_INCL));
                }
            }
        } else {
            // The subtotal row is labelled as the total without tax.
            titleView.setText(getResources().getString(R.string.TOTAL_EXCL));
        }
        if (this.mode == 200) {
            titleView.setTextColor(this.mediumGrayColor);
        } else if (this.mode == 300) {
            titleView.setTextColor(this.darkGrayColor);
        }
        (kind != 100 ? this.totalRow : this.subtotalRow).addView(titleView);

        if (kind != 100) {
            // The total row's value becomes valueView, the view every total update writes to.
            this.valueView = new TextView(this.context);
            this.valueView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            this.valueView.setGravity(Gravity.END);
            this.valueView.setPadding(this.paddingTiny, 0, this.paddingMedium, 0);
            if (this.mode == 200) {
                this.valueView.setTextColor(this.mediumGrayColor);
            } else if (this.mode == 300) {
                this.valueView.setTextColor(this.darkGrayColor);
            }
            this.totalRow.addView(this.valueView);
        } else {
            this.subtotalView = new TextView(this.context);
            this.subtotalView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            this.subtotalView.setGravity(Gravity.END);
            this.subtotalView.setPadding(this.paddingTiny, 0, this.paddingMedium, 0);
            if (this.mode == 200) {
                this.subtotalView.setTextColor(this.mediumGrayColor);
            } else if (this.mode == 300) {
                this.subtotalView.setTextColor(this.darkGrayColor);
            }
            this.subtotalRow.addView(this.subtotalView);
        }
        // An empty cell fills the button column in edit mode.
        if (this.mode == 200) {
            // spacer below the item buttons column
            final TextView spacer = new TextView(this.context);
            if (kind == 100) {
                this.subtotalRow.addView(spacer);
                return;
            }
            this.totalRow.addView(spacer);
        }
    }

    /**
     * Builds the receipt layout in code for the multi-item and simple styles.
     */
    private void buildLayout(final int mode) {
        // The order of the add calls is the on-screen order, since each call appends to this view
        // or to a table.
        setId(R.id.c_receipt);
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Multi-item and simple styles get a white background; the inflated style gets the receipt
        // drawable and extra bottom padding.
        if (this.receiptKind == 100) {
            setBackgroundColor(Color.WHITE);
        } else if (this.receiptKind == 200) {
            setBackgroundResource(R.drawable.receipt);
            setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), this.paddingXLarge);
        } else if (this.receiptKind == 300) {
            setBackgroundColor(Color.WHITE);
        }
        setOrientation(LinearLayout.VERTICAL);
        addLogo();
        if (this.receiptKind == 100 || this.receiptKind == 300) {
            addHeader(mode);
        }
        addMainTable();
        if (this.receiptKind == 100) {
            addDateTimeHeader(mode);
            addMultiItemRefRow(mode);
            addItemsTable();
            if (mode == 200) {
                // Totals order by tax mode: none gives a total row; exclusive gives subtotal, tax,
                // total; inclusive gives total, tax, subtotal. addItemRow relies on this order
                // when inserting items.
                switch (Settings.getTaxMode()) {
                    case "N":
                        addTotalRow(200);
                        break;

                    case "E":
                        addTotalRow(100);
                        addTaxRow(mode);
                        addTotalRow(200);
                        break;

                    case "I":
                        addTotalRow(200);
                        addTaxRow(mode);
                        addTotalRow(100);
                        break;
                }
            } else if (mode == 300) {
                if (this.receipt.taxMode == null || this.receipt.taxMode.equals("N")) {
                    addTotalRow(200);
                } else if (this.receipt.taxMode.equals("E")) {
                    addTotalRow(100);
                    addTaxRow(mode);
                    addTotalRow(200);
                } else if (this.receipt.taxMode.equals("I")) {
                    addTotalRow(200);
                    addTaxRow(mode);
                    addTotalRow(100);
                }
            }
            // The item entry table is added only in edit mode, between the items and the details.
            if (mode == 200) {
                addItemEntryRow();
            }
            addDetailsTable();
            addMultiReceivedFromRow(mode);
            addMultiReceivedByRow(mode);
            addPaymentMethodRow(mode);
            addOwingRow(mode);
        } else if (this.receiptKind == 200) {
            // Single-amount styles put every field in mainTable, then the owing and payment rows.
            addReceiptNumberRow();
            addSimpleDateRow(mode);
            addSimpleReceivedFromRow(mode);
            addAmountRow(mode);
            addSimpleReceivedForRow(mode);
            addSimpleReceivedByRow(mode);
            addOwingRow(mode);
            addPaymentMethodRow(mode);
            addOwingRow(mode);
        } else if (this.receiptKind == 300) {
            addReceiptNumberRow();
            addSimpleDateRow(mode);
            addSimpleReceivedFromRow(mode);
            addAmountRow(mode);
            addSimpleReceivedForRow(mode);
            addSimpleReceivedByRow(mode);
            addPaymentMethodRow(mode);
            addOwingRow(mode);
        }
        // Multi-item and simple styles end with the footer.
        if (this.receiptKind == 100 || this.receiptKind == 300) {
            addFooter(mode);
        }
    }

    /**
     * Fills the views from the receipt and the settings.
     */
    private void setValues(final int mode) {
        // Shows the logo only when the receipt carries a bitmap.
        final Bitmap logo = this.receipt.logo;
        if (logo != null) {
            this.logoView.setImageBitmap(logo);
            this.logoView.setVisibility(View.VISIBLE);
        } else {
            this.logoView.setVisibility(View.GONE);
        }

        switch (mode) {
            case 100:
                // A copy follows its saved header: none hides both views, otherwise the editable
                // setting decides which view shows it.
                if (this.receipt.header == null) {
                    if (this.headerView != null) {
                        this.headerView.setVisibility(View.GONE);
                    }
                    if (this.headerEdit != null) {
                        this.headerEdit.setVisibility(View.GONE);
                    }
                } else if (!Settings.headerEditable) {
                    if (this.headerView != null) {
                        if (!TextUtils.isEmpty(this.receipt.header)) {
                            this.headerView.setText(this.receipt.header);
                        }
                        this.headerView.setVisibility(View.VISIBLE);
                    }
                    if (this.headerEdit != null) {
                        this.headerEdit.setVisibility(View.GONE);
                    }
                } else {
                    if (this.headerView != null) {
                        this.headerView.setVisibility(View.GONE);
                    }
                    if (this.headerEdit != null) {
                        if (!TextUtils.isEmpty(this.receipt.header)) {
                            this.headerEdit.setText(this.receipt.header);
                        }
                        this.headerEdit.setVisibility(View.VISIBLE);
                    }
                }
                break;

            case 200:
                // A new receipt follows the header settings and text rather than a saved header.
                if (!Settings.useHeader) {
                    if (this.headerView != null) {
                        this.headerView.setVisibility(View.GONE);
                    }
                    if (this.headerEdit != null) {
                        this.headerEdit.setVisibility(View.GONE);
                    }
                } else if (!Settings.headerEditable) {
                    if (this.headerView != null) {
                        if (!TextUtils.isEmpty(Settings.headerText)) {
                            this.headerView.setText(Settings.headerText);
                        }
                        this.headerView.setVisibility(View.VISIBLE);
                    }
                    if (this.headerEdit != null) {
                        this.headerEdit.setVisibility(View.GONE);
                    }
                } else {
                    if (this.headerView != null) {
                        this.headerView.setVisibility(View.GONE);
                    }
                    if (this.headerEdit != null) {
                        if (!TextUtils.isEmpty(Settings.headerText)) {
                            this.headerEdit.setText(Settings.headerText);
                        }
                        this.headerEdit.setVisibility(View.VISIBLE);
                    }
                }
                break;

            // A preview shows the saved header, or hides the view when there is none.
            case 300:
                if (this.headerView != null) {
                    if (this.receipt.header != null) {
                        this.headerView.setText(this.receipt.header);
                        this.headerView.setVisibility(View.VISIBLE);
                    } else {
                        this.headerView.setVisibility(View.GONE);
                    }
                }
                break;
        }

        // The receipt number is shown in every mode.
        this.receiptRefView.setText(this.receipt.getReceiptNo());

        switch (mode) {
            case 300: {
                // Inflated preview: a saved time selects the date-and-time row, otherwise the
                // plain date row.
                if (this.receiptKind == 200) {
                    if (this.receipt.time != null) {
                        this.dateRow.setVisibility(View.GONE);
                        this.dateTimeRow.setVisibility(View.VISIBLE);
                        this.receiptDate2View.setText(this.receipt.date);
                        this.receivedAtView.setText(this.receipt.time);
                    } else {
                        this.dateRow.setVisibility(View.VISIBLE);
                        this.dateTimeRow.setVisibility(View.GONE);
                        this.receiptDateView.setText(this.receipt.date);
                    }
                } else if (this.receiptKind == 100 || this.receiptKind == 300) {
                    // Code-built previews show the date and hide the time label and value when no
                    // time was saved.
                    this.receiptDateView.setText(this.receipt.date);
                    if (this.receipt.time != null) {
                        this.timeTitleView.setVisibility(View.VISIBLE);
                        this.receivedAtView.setText(this.receipt.time);
                        this.receivedAtView.setVisibility(View.VISIBLE);
                    } else {
                        this.timeTitleView.setVisibility(View.GONE);
                        this.receivedAtView.setVisibility(View.GONE);
                    }
                }

                // The preview shows the owing row only for a positive saved amount.
                final double owing = this.receipt.owing;
                if (owing > 0.0) {
                    this.owingRow.setVisibility(View.VISIBLE);
                    final Money owingMoney = new Money(owing);
                    this.owingView.setText(String.format(getResources().getString(R.string.fmt_concat),
                            this.receipt.currency, owingMoney.format(Settings.getNumberFormat())));
                } else {
                    this.owingRow.setVisibility(View.GONE);
                }

                // Preview value: currency, formatted total, then the total in words for the
                // receipt's currency units.
                final Money total = new Money(this.receipt.total);
                final String valueText = this.receipt.currency + total.format(Settings.getNumberFormat())
                        + AmountToWords.convertToWords(this.receipt.total, this.receipt.units, this.receipt.unit,
                        this.receipt.subunits, this.receipt.subunit);
                this.valueView.setText(valueText);

                if (this.receiptKind == 100) {
                    // An empty received-by name hides the whole multi-item row.
                    if (TextUtils.isEmpty(this.receipt.receivedBy)) {
                        this.receivedByMultiRow.setVisibility(View.GONE);
                    } else {
                        this.receivedByView.setText(this.receipt.receivedBy);
                    }
                } else if (this.receiptKind == 200 || this.receiptKind == 300) {
                    this.receivedByView.setText(this.receipt.receivedBy);
                }

                if (this.receiptKind == 100) {
                    // Totals are reset and rebuilt because addItemRow adds each line to them;
                    // without the reset a saved total of 50.00 would show 100.00. Lines marked
                    // removed (enabled true) are skipped.
                    if (this.items != null && !this.items.isEmpty()) {
                        // the totals are rebuilt from the items
                        this.receipt.subtotal = 0.0;
                        this.receipt.total = 0.0;
                        for (int i = 0; i < this.items.size(); i++) {
                            if (!this.items.get(i).enabled) {
                                addItemRow(mode, i);
                            }
                        }
                    }
                } else if (this.receiptKind == 200 || this.receiptKind == 300) {
                    this.receivedForView.setText(this.receipt.receivedFor);
                }

                if (this.receiptKind == 100) {
                    if (TextUtils.isEmpty(this.receipt.receivedFrom)) {
                        this.receivedFromMultiRow.setVisibility(View.GONE);
                    } else {
                        this.receivedFromView.setText(this.receipt.receivedFrom);
                    }
                } else if (this.receiptKind == 200 || this.receiptKind == 300) {
                    this.receivedFromView.setText(this.receipt.receivedFrom);
                }

                final String[] methods = getResources().getStringArray(R.array.method);
                final int method = this.receipt.paymentMethod;
                // Stored methods are one-based, so 1 shows the first array entry; 0 or a value
                // past the array hides the method row.
                if (method > 0 && method < methods.length + 1) {
                    if (this.methodRow != null) {
                        this.methodRow.setVisibility(View.VISIBLE);
                    }
                    this.methodView.setText(methods[method - 1]);
                } else {
                    if (this.methodRow != null) {
                        this.methodRow.setVisibility(View.GONE);
                    }
                }
                // A voided receipt sets the flag that makes dispatchDraw paint the stamp.
                if (this.receipt.voided) {
                    this.cancelled = true;
                }
                break;
            }

            case 200: {
                // New receipt: the date button shows today's date, and the time follows the time
                // setting.
                this.dateButton.setText(this.receipt.date);
                if (this.receiptKind == 200) {
                    if (Settings.useReceiptTime) {
                        this.dateRow.setVisibility(View.GONE);
                        this.dateTimeRow.setVisibility(View.VISIBLE);
                        this.timeButton.setText(this.receipt.time);
                    } else {
                        this.dateRow.setVisibility(View.VISIBLE);
                        this.dateTimeRow.setVisibility(View.GONE);
                    }
                } else if (this.receiptKind == 100 || this.receiptKind == 300) {
                    if (!Settings.useReceiptTime) {
                        this.timeTitleView.setVisibility(View.GONE);
                        this.timeButton.setVisibility(View.GONE);
                    } else {
                        this.timeTitleView.setVisibility(View.VISIBLE);
                        this.timeButton.setText(this.receipt.time);
                        this.timeButton.setVisibility(View.VISIBLE);
                    }
                }

                final Money total = new Money(this.receipt.total);
                // Multi-item shows the total and, with tax on, the subtotal; single-amount styles
                // show the currency and start with an empty amount.
                if (this.receiptKind == 100) {
                    this.valueView.setText(String.format(getResources().getString(R.string.fmt_concat),
                            this.receipt.currency, total.format(Settings.getNumberFormat())));
                    if (mode != 200) {
                        if (mode == 300 && this.receipt.taxMode != null && !this.receipt.taxMode.equals("N")) {
                            this.subtotalView.setText(new Money(this.receipt.subtotal).format(Settings.getNumberFormat()));
                        }
                    } else if (!Settings.getTaxMode().equals("N")) {
                        this.subtotalView.setText(new Money(this.receipt.subtotal).format(Settings.getNumberFormat()));
                    }
                } else if (this.receiptKind == 200 || this.receiptKind == 300) {
                    this.currencyView.setText(this.receipt.currency);
                    this.amountEdit.setText("");
                }

                if (Settings.usePayMethod) {
                    if (this.methodRow != null) {
                        this.methodRow.setVisibility(View.VISIBLE);
                    }
                    // A new receipt starts at the first payment method.
                    this.methodSpinner.setSelection(0);
                } else {
                    if (this.methodRow != null) {
                        this.methodRow.setVisibility(View.GONE);
                    }
                }

                // A new receipt shows the owing row only when balances are in use, labelled with
                // the configured currency.
                if (Settings.useBalance) {
                    this.owingRow.setVisibility(View.VISIBLE);
                    this.owingCurrencyView.setText(Settings.currency);
                } else {
                    this.owingRow.setVisibility(View.GONE);
                }

                // A preset recipient is shown read-only; otherwise the name goes into the edit
                // field.
                if (Settings.presetRecipient) {
                    this.receivedByView.setText(this.receipt.receivedBy);
                    this.receivedByDisplayRow.setVisibility(View.VISIBLE);
                    this.receivedByEditRow.setVisibility(View.GONE);
                } else {
                    this.receivedByEdit.setText(this.receipt.receivedBy);
                    this.receivedByDisplayRow.setVisibility(View.GONE);
                    this.receivedByEditRow.setVisibility(View.VISIBLE);
                }

                // Multi-item receipts start the description box blank, since it holds item
                // descriptions.
                this.receivedForEdit.setText(this.receiptKind != 100 ? this.receipt.receivedFor : "");
                this.receivedFromEdit.setText(this.receipt.receivedFrom);
                // Focus goes to the first field the user is expected to fill.
                requestInitialFocus();
                break;
            }

            case 100: {
                // Copy: the time follows whether the original had one, rather than the time
                // setting.
                this.dateButton.setText(this.receipt.date);
                if (this.receiptKind == 200) {
                    if (!TextUtils.isEmpty(this.receipt.time)) {
                        this.dateRow.setVisibility(View.GONE);
                        this.dateTimeRow.setVisibility(View.VISIBLE);
                        this.timeButton.setText(this.receipt.time);
                    } else {
                        this.dateRow.setVisibility(View.VISIBLE);
                        this.dateTimeRow.setVisibility(View.GONE);
                    }
                } else if (this.receiptKind == 100 || this.receiptKind == 300) {
                    if (TextUtils.isEmpty(this.receipt.time)) {
                        this.timeTitleView.setVisibility(View.GONE);
                        this.timeButton.setVisibility(View.GONE);
                    } else {
                        this.timeTitleView.setVisibility(View.VISIBLE);
                        this.timeButton.setText(this.receipt.time);
                        this.timeButton.setVisibility(View.VISIBLE);
                    }
                }

                // A copied multi-item receipt shows its saved total and, with tax, its saved
                // subtotal; single-amount styles prefill the amount with the copied total.
                final Money total = new Money(this.receipt.total);
                if (this.receiptKind == 100) {
                    this.valueView.setText(String.format(getResources().getString(R.string.fmt_concat),
                            this.receipt.currency, total.format(Settings.getNumberFormat())));
                    if (!this.receipt.taxMode.equals("N")) {
                        this.subtotalView.setText(new Money(this.receipt.subtotal).format(Settings.getNumberFormat()));
                    }
                } else if (this.receiptKind == 200 || this.receiptKind == 300) {
                    this.currencyView.setText(this.receipt.currency);
                    this.amountEdit.setText(new Money(this.receipt.total).format(Settings.getNumberFormat()));
                }

                final int method = this.receipt.paymentMethod;
                if (Settings.usePayMethod) {
                    if (this.methodRow != null) {
                        this.methodRow.setVisibility(View.VISIBLE);
                    }
                    // Spinner positions are zero-based, while the stored method is one-based. For
                    // example, a stored 1 selects the first entry; 0 (no method) selects it too.
                    this.methodSpinner.setSelection(method > 0 ? method - 1 : 0);
                } else {
                    if (this.methodRow != null) {
                        this.methodRow.setVisibility(View.GONE);
                    }
                }

                // A copy shows the owing row only when its saved owing is positive, whatever the
                // balance setting.
                if (this.receipt.owing > 0.0) {
                    this.owingRow.setVisibility(View.VISIBLE);
                    this.owingCurrencyView.setText(this.receipt.currency);
                    this.owingEdit.setText(new Money(this.receipt.owing).format(Settings.getNumberFormat()));
                } else {
                    this.owingRow.setVisibility(View.GONE);
                }

                if (Settings.presetRecipient) {
                    this.receivedByView.setText(this.receipt.receivedBy);
                    this.receivedByDisplayRow.setVisibility(View.VISIBLE);
                    this.receivedByEditRow.setVisibility(View.GONE);
                } else {
                    this.receivedByEdit.setText(this.receipt.receivedBy);
                    this.receivedByDisplayRow.setVisibility(View.GONE);
                    this.receivedByEditRow.setVisibility(View.VISIBLE);
                }

                // As for a new receipt, multi-item copies start the description box blank.
                this.receivedForEdit.setText(this.receiptKind != 100 ? this.receipt.receivedFor : "");
                this.receivedFromEdit.setText(this.receipt.receivedFrom);
                requestInitialFocus();
                break;
            }
        }

        // The signature row shows only when the receipt carries a signature bitmap.
        final Bitmap signature = this.receipt.signature;
        if (signature != null) {
            this.signatureView.setImageBitmap(signature);
            this.signatureRow.setVisibility(View.VISIBLE);
        } else {
            this.signatureRow.setVisibility(View.GONE);
        }

        // Footer rules mirror the header rules: a copy follows its saved footer, a new receipt the
        // settings, a preview the saved footer.
        switch (mode) {
            case 100:
                if (!TextUtils.isEmpty(this.receipt.footer)) {
                    if (Settings.footerEditable) {
                        if (this.footerView != null) {
                            this.footerView.setVisibility(View.GONE);
                        }
                        if (this.footerEdit != null) {
                            this.footerEdit.setText(this.receipt.footer);
                            this.footerEdit.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (this.footerView != null) {
                            this.footerView.setText(this.receipt.footer);
                            this.footerView.setVisibility(View.VISIBLE);
                        }
                        if (this.footerEdit != null) {
                            this.footerEdit.setVisibility(View.GONE);
                        }
                    }
                } else {
                    if (this.footerView != null) {
                        this.footerView.setVisibility(View.GONE);
                    }
                    if (this.footerEdit != null) {
                        this.footerEdit.setVisibility(View.GONE);
                    }
                }
                break;

            case 200:
                if (Settings.useFooter) {
                    if (Settings.footerEditable) {
                        if (this.footerView != null) {
                            this.footerView.setVisibility(View.GONE);
                        }
                        if (this.footerEdit != null) {
                            if (!TextUtils.isEmpty(Settings.footerText)) {
                                this.footerEdit.setText(Settings.footerText);
                            }
                            this.footerEdit.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (this.footerView != null) {
                            if (!TextUtils.isEmpty(Settings.footerText)) {
                                this.footerView.setText(Settings.footerText);
                            }
                            this.footerView.setVisibility(View.VISIBLE);
                        }
                        if (this.footerEdit != null) {
                            this.footerEdit.setVisibility(View.GONE);
                        }
                    }
                } else {
                    if (this.footerView != null) {
                        this.footerView.setVisibility(View.GONE);
                    }
                    if (this.footerEdit != null) {
                        this.footerEdit.setVisibility(View.GONE);
                    }
                }
                break;

            case 300:
                if (this.footerView != null) {
                    if (this.receipt.footer != null) {
                        this.footerView.setText(this.receipt.footer);
                        this.footerView.setVisibility(View.VISIBLE);
                    } else {
                        this.footerView.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    /**
     * Focuses the first field the user is expected to fill in.
     */
    private void requestInitialFocus() {
        // Multi-item focuses the quantity, the inflated style the amount, the simple style the
        // payer.
        switch (this.receiptKind) {
            case 100:
                this.itemQtyEdit.requestFocus();
                break;

            case 200:
                this.amountEdit.requestFocus();
                break;

            case 300:
                this.receivedFromEdit.requestFocus();
                break;
        }
    }

    /**
     * Checks the amounts before saving and shows an error dialog when one is out of range.
     */
    public final boolean validate(final Activity activity) {
        boolean valid;
        // Single-amount styles check the amount field through validateAmount.
        if (this.receiptKind != 100) {
            valid = validateAmount(activity, this.amountEdit);
        } else {
            // Multi-item receipts have no amount field, so the total text is parsed after removing
            // a leading currency and commas; with currency R, the text R1,250.00 gives 1250.0.
            String text = this.valueView.getText().toString();
            final String currency = this.receipt.currency;
            if (text.indexOf(currency) == 0) {
                text = text.substring(currency.length());
            }
            final String amountText = TextUtils.isEmpty(text) ? "0" : text;
            try {
                final double amount = Double.parseDouble(amountText.replaceAll(",", ""));
                // Accepts 0.01 through 9999999.99; anything else shows the range in a
                // non-cancelable dialog.
                if (!(amount < 0.01) && !(amount > 9.99999999E06)) {
                    valid = true;
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("");
                    builder.setIcon(R.mipmap.icon);
                    builder.setMessage(String.format(getResources().getString(R.string.fmt_amt_range), "0.01", "9999999.99"));
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setCancelable(false);
                    builder.create().show();
                    valid = false;
                }
            } catch (NumberFormatException e) {
                // Text that still does not parse passes this check.
                valid = true;
            }
        }
        // Read as (valid and useBalance) ? check owing : valid, so the owing field is checked only
        // when the amount passed and balances are in use.
        return valid && Settings.useBalance ? validateAmount(activity, this.owingEdit) : valid;
    }

    /**
     * Asks whether to leave the receipt, cancel it (or reinstate it when it is cancelled) or
     * delete it.
     */
    public final void deleteReceipt(final String receiptNo, final boolean cancelled, final long receiptId, final Activity activity) {
        // The negative button leaves, the neutral one cancels or reinstates depending on
        // cancelled, and the positive one deletes; each action is handled by its listener class,
        // given this view and, for the last three, the activity and receipt id.
        final AlertDialog alert = new AlertDialog.Builder(activity).create();
        alert.setIcon(R.mipmap.icon);
        alert.setTitle(HtmlUtils.fromHtml(String.format(getResources().getString(R.string.html_fmt_receipt_no), receiptNo)));
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.Leave), new ReceiptDismissListener(this));
        if (!cancelled) {
            alert.setMessage(HtmlUtils.fromHtml(getResources().getString(R.string.html_cancel_delete)));
            alert.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.Cancel), new ReceiptCancelListener(this, activity, receiptId));
        } else {
            alert.setMessage(HtmlUtils.fromHtml(getResources().getString(R.string.html_reinstate_delete)));
            alert.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.Reinstate), new ReceiptReinstateListener(this, activity, receiptId));
        }
        alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.Delete), new ReceiptDeleteListener(this, activity, receiptId));
        alert.show();
    }

    /**
     * Saves the receipt and returns its row id, or -1 on failure.
     */
    public final long save() {
        // With signatures on but not preset, the sample signature bitmap is attached before
        // saving.
        if (Settings.signatureEnabled & !Settings.presetSignature) {
            this.receipt.signature = SampleSignature.bitmap;
        }
        if (Settings.usePayMethod) {
            // Spinner position plus one gives the stored one-based method, matching what setValues
            // reads.
            this.receipt.paymentMethod = this.methodSpinner.getSelectedItemPosition() + 1;
        }
        final ReceiptDatabase database = ReceiptDatabase.getInstance(ThisApp.getAppContext());
        // The items list is saved with the receipt, including entries marked removed.
        final long id = database.insertReceipt(this.bookId, this.receipt, this.items);
        // A result of -1 leaves everything as it was: nothing is logged and the receipt number is
        // not advanced.
        if (id != -1L) {
            final FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(ThisApp.getAppContext());
            // Analytics style code: the style letter, a colour letter for style O, then the
            // signature mode, so a blue O receipt with a preset signature logs OB-P and a simple
            // receipt without signatures S-U.
            String style = this.receipt.receiptStyle;
            if (style.equals("O")) {
                switch (this.receipt.colour) {
                    case 1:
                        style = style + "B";
                        break;

                    case 2:
                        style = style + "G";
                        break;

                    case 3:
                        style = style + "P";
                        break;

                    default:
                        style = style + "Y";
                        break;
                }
            }
            String styleWithSignature;
            if (Settings.signatureEnabled) {
                if (Settings.presetSignature) {
                    styleWithSignature = style + "-P";
                } else {
                    styleWithSignature = style + "-I";
                }
            } else {
                styleWithSignature = style + "-U";
            }
            final Bundle bundle = new Bundle();
            bundle.putString("receipt_style", styleWithSignature);
            analytics.logEvent("save_receipt", bundle);
            // The number is advanced only after a successful insert, and the static settings are
            // updated so the next receipt in this session uses it.
            this.receipt.incrementReceiptNo();
            Settings.receiptPrefix = this.receipt.prefix;
            Settings.nextReceiptNo = this.receipt.sequence;
            // The advanced number is saved with the book's settings, so it survives a reload.
            database.saveSettings(this.bookId);
        }
        return id;
    }

    @Override
    protected final void dispatchDraw(Canvas canvas) {
        // The children are drawn first so the stamp lands on top of them.
        super.dispatchDraw(canvas);
        if (this.mode == 300) {
            // Inset two pixels from each canvas edge.
            this.rect.left = 2;
            this.rect.top = 2;
            this.rect.right = canvas.getWidth() - 2;
            this.rect.bottom = canvas.getHeight() - 2;
            if (this.cancelled) {
                // draw a rotated "cancelled" stamp across the receipt
                canvas.save();
                this.paint.setColor(Color.RED);
                this.paint.setStrokeWidth(3.0F);
                this.paint.setStyle(Paint.Style.FILL);
                this.paint.setTextAlign(Paint.Align.CENTER);
                // The text height comes from bounds measured at the current text size; a baseline
                // at centerY + height / 2 centres the text vertically.
                this.paint.getTextBounds(this.cancelledText, 0, this.cancelledText.length(), this.textBounds);
                int height = this.textBounds.height();
                int centerX = this.rect.centerX();
                int baseline = (int) (this.rect.centerY() + height / 2.0F);
                // The stamp is rotated 40 degrees counter-clockwise around the view's centre.
                canvas.rotate(-40.0F, this.rect.centerX(), this.rect.centerY());
                float x = centerX;
                canvas.drawText(this.cancelledText, x, baseline, this.paint);
                this.paint.setStyle(Paint.Style.STROKE);
                // The rules span the measured text width, centred on x.
                float left = x - this.paint.measureText(this.cancelledText) / 2.0F;
                float right = x + this.paint.measureText(this.cancelledText) / 2.0F;
                // The two rules sit 10 pixels above the text top and 10 below the baseline.
                float top = baseline - height - 10;
                float bottom = baseline + 10;
                canvas.drawLine(left, top, right, top, this.paint);
                canvas.drawLine(left, bottom, right, bottom, this.paint);
                // restore undoes the rotation so nothing drawn later is tilted.
                canvas.restore();
            }
        }
    }

    /**
     * Returns the same object as the public receipt field, not a copy.
     */
    public final Receipt getReceipt() {
        return receipt;
    }

    /**
     * The current SMS text of the receipt, the same value the watchers push to the panel.
     */
    public final String getSMS() {
        return receipt.getSmsText();
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void onRestoreInstanceState(Parcelable state) {
        // Unwraps the bundle written by onSaveInstanceState; the keys must match those used there.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // Restored items replace the constructor's list, including entries marked removed.
            this.items = (ArrayList<TaxLine>) bundle.getSerializable("items");
            state = bundle.getParcelable("instanceState");
        }
        super.onRestoreInstanceState(state);
        // Only edit mode rebuilds item rows; each addItemRow call adds that item's amounts to the
        // receipt totals again.
        if (this.mode == 200) {
            if (this.items != null && !this.items.isEmpty()) {
                for (int i = 0; i < this.items.size(); i++) {
                    if (!this.items.get(i).enabled) {
                        addItemRow(this.mode, i);
                    }
                }
            }
        }
    }

    @Override
    public final Parcelable onSaveInstanceState() {
        // Wraps the parent state and the item list in one bundle, read back by
        // onRestoreInstanceState.
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putSerializable("items", this.items);
        return bundle;
    }

    @Override
    protected final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Only previews draw the stamp, so only they size it.
        if (this.mode == 300) {
            if (height < width) {
                // The stamp is fitted to the smaller of width and height.
                width = height;
            }
            if (this.cancelledText.length() != 0) {
                // scale the stamp text to the smaller side of the view
                this.paint.setTextSize(100.0F);
                this.paint.setTextScaleX(1.0F);
                this.paint.getTextBounds(this.cancelledText, 0, this.cancelledText.length(), this.textBounds);
                float textSize = width * 1.2F / this.textBounds.width() * 100.0F;
                this.paint.setTextSize(textSize);
            }
        }
    }
}
