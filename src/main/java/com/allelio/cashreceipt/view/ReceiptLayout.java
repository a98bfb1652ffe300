/*
 * Builds a white, vertical receipt view in code out of three stacked tables (main, summary,
 * items), a logo, an owing line and label/value rows. Callers must first run the init methods,
 * which create the tables, and then the add methods, which append rows to those tables. The
 * printSize argument chooses between a compact style (100: dark gray labels, often with a colon)
 * and a padded style (300: right-aligned medium gray labels, bordered value boxes). The rows
 * stored in lastRow and summaryRow serve as insertion anchors for discount and weighted rows. The
 * colour methods look up child views by id and repaint them for scheme numbers 1 to 3, or use
 * defaults.
 */
package com.allelio.cashreceipt.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.allelio.cashreceipt.R;

/**
 * A LinearLayout whose children are appended in call order, so the order in which callers invoke
 * the init and add methods sets the vertical order of the receipt.
 */
public class ReceiptLayout extends LinearLayout {

    /**
     * Dimension resources are rounded to whole pixels for setPadding and setMargins. These
     * initializers run after the superclass constructor has attached the context, so
     * getResources() is usable here.
     */
    protected final int paddingDip1 = Math.round(getResources().getDimension(R.dimen.dip_1));
    protected final int paddingDip2 = Math.round(getResources().getDimension(R.dimen.dip_2));
    protected final int paddingDip3 = Math.round(getResources().getDimension(R.dimen.dip_3));
    protected final int paddingDip4 = Math.round(getResources().getDimension(R.dimen.dip_4));
    protected final int paddingDip5 = Math.round(getResources().getDimension(R.dimen.dip_5));
    /**
     * Resolved by name at runtime rather than through R. If no drawable named "border" exists,
     * getIdentifier returns 0, and setBackgroundResource(0) then clears the background instead of
     * drawing a border.
     */
    protected final int borderDrawableId;
    /**
     * Colour ints resolved once in the constructor and shared by every label below: dark gray for
     * compact-style text and values, medium gray for padded-style titles.
     */
    protected final int solidDarkGrayColor;
    protected final int solidMediumGrayColor;

    /**
     * All three tables stay null until initMainTable, initSummaryTable or initItemsTable runs. Any
     * row method that targets a table before its init call throws a NullPointerException.
     */
    private TableLayout mainTable;
    private TableLayout itemsTable;
    private TableRow dateTimeRow;
    private TableLayout summaryTable;
    /**
     * Holds the reference view from the most recent addReceiptNoRow call; each call replaces it.
     */
    private TextView receiptRef;

    /**
     * Both rows are set only by addLabelValueRow. If either is still null, indexOfChild returns -1
     * and the insert methods append at the end of mainTable instead of before the anchor.
     */
    private TableRow summaryRow = null;
    private TableRow lastRow = null;

    public ReceiptLayout(Context context) {
        super(context);

        // resource IDs
        borderDrawableId = getResources().getIdentifier("border", "drawable", getContext().getPackageName());

        // colours
        solidDarkGrayColor = ContextCompat.getColor(getContext(), R.color.solid_dark_gray);
        solidMediumGrayColor = ContextCompat.getColor(getContext(), R.color.solid_medium_gray);

        // Initialise the main container
        // Gives the root a fixed id so other code can find the receipt container.
        this.setId(R.id.c_receipt);

        // Fills the parent's width and wraps height, so the receipt grows with the rows added
        // later.
        LayoutParams mainParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(mainParams);
        this.setBackgroundColor(Color.WHITE);
        this.setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Appends a padded row to itemsTable holding only the right-aligned "Amount" title. The row is
     * returned so the caller can add the value cell beside it.
     */
    protected final TableRow addAmountRow() {
        TableRow row = new TableRow(getContext());
        row.setPadding(row.getPaddingLeft(), paddingDip3, row.getPaddingRight(), paddingDip3);
        itemsTable.addView(row);

        TextView view = new TextView(getContext());
        view.setGravity(Gravity.END);
        view.setPadding(paddingDip1, paddingDip3, paddingDip3, paddingDip3);
        view.setText(getResources().getString(R.string.Amount));
        view.setTextColor(solidMediumGrayColor);
        row.addView(view);

        return row;
    }

    /**
     * Keeps the new row in dateTimeRow so addTimeRow and getDateTimeRow can add cells to the same
     * row later. For printSize values other than 100 or 300, the row is unstyled and the title
     * view has no text.
     */
    protected final void addDateRow(int printSize) {
        dateTimeRow = new TableRow(getContext());
        dateTimeRow.setId(R.id.c_date_row);

        switch (printSize) {
            case 100:
                dateTimeRow.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                break;
            case 300:
                dateTimeRow.setPadding(dateTimeRow.getPaddingLeft(), paddingDip3, dateTimeRow.getPaddingRight(), paddingDip3);
                break;
        }
        itemsTable.addView(dateTimeRow);

        TextView view = new TextView(getContext());

        switch (printSize) {
            case 100:
                view.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                view.setGravity(Gravity.START);
                view.setPadding(paddingDip1, 0, paddingDip3, 0);
                // The compact style passes the "Date" string through a format resource whose name
                // says it appends a colon.
                view.setText(String.format(getResources().getString(R.string.fmt_append_colon), getResources().getString(R.string.Date)));
                view.setTextColor(solidDarkGrayColor);
                break;
            case 300:
                view.setGravity(Gravity.END);
                view.setPadding(paddingDip1, paddingDip3, paddingDip3, paddingDip3);
                view.setText(getResources().getString(R.string.Date));
                view.setTextColor(solidMediumGrayColor);
                break;
        }

        // Only the title cell is added here. A date value must be added to getDateTimeRow() before
        // addTimeRow, or it will appear after the time title.
        dateTimeRow.addView(view);
    }

    /**
     * Builds the receipt-number row in itemsTable and sets receiptRef. In style 300, the cells are
     * the pink banner (columns 0–1), the title and the bordered number. In style 100, the title
     * and the number each span two columns.
     */
    protected final void addReceiptNoRow(int printSize, String receiptNo) {
        TableRow row = new TableRow(getContext());
        switch (printSize) {
            case 100:
                row.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                break;
            case 300:
                row.setPadding(row.getPaddingLeft(), paddingDip3, row.getPaddingRight(), paddingDip3);
                break;
        }

        itemsTable.addView(row);

        // Create a banner saying "RECEIPT"
        if (printSize == 300) {
            TextView receiptBanner = new TextView(getContext());
            TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // A span of 2 lets the banner take the first two columns, so the title and number move
            // to the right of it.
            params.span = 2;
            receiptBanner.setLayoutParams(params);
            receiptBanner.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.semi_transparent_solid_pink));
            receiptBanner.setGravity(Gravity.CENTER_HORIZONTAL);
            receiptBanner.setPadding(receiptBanner.getPaddingLeft(), paddingDip1, receiptBanner.getPaddingRight(), paddingDip1);
            receiptBanner.setText(getResources().getString(R.string.RECEIPT));
            TextViewCompat.setTextAppearance(receiptBanner, android.R.style.TextAppearance_Small);
            receiptBanner.setTextColor(Color.WHITE);
            row.addView(receiptBanner);
        }

        TextView view = new TextView(getContext());

        switch (printSize) {
            case 100:
                TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.span = 2;
                view.setLayoutParams(params);
                view.setGravity(Gravity.START);
                view.setPadding(paddingDip1, 0, paddingDip3, 0);
                view.setText(getResources().getString(R.string.receipt_no_multi_item));
                view.setTextColor(solidDarkGrayColor);
                break;
            case 300:
                view.setGravity(Gravity.END);
                view.setPadding(paddingDip1, paddingDip3, paddingDip3, paddingDip3);
                view.setText(getResources().getString(R.string.receipt_no_simple));
                view.setTextColor(solidMediumGrayColor);
                break;
        }

        row.addView(view);

        // Each call creates a fresh view with the fixed id c_receipt_ref. A second call leaves two
        // views with that id, and findViewById returns whichever it finds first.
        receiptRef = new TextView(getContext());
        receiptRef.setId(R.id.c_receipt_ref);

        switch (printSize) {
            case 100:
                TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.span = 2;
                receiptRef.setLayoutParams(params);
                receiptRef.setGravity(Gravity.END);
                receiptRef.setPadding(paddingDip1, 0, paddingDip3, 0);
                break;
            case 300:
                // In padded style the number sits inside the runtime-resolved border drawable,
                // with wider side padding (paddingDip5) than the title.
                receiptRef.setBackgroundResource(borderDrawableId);
                receiptRef.setGravity(Gravity.START);
                receiptRef.setPadding(paddingDip5, paddingDip3, paddingDip5, paddingDip3);
                break;
        }

        receiptRef.setText(receiptNo);
        receiptRef.setTextColor(solidDarkGrayColor);
        row.addView(receiptRef);
    }

    /**
     * Appends a two-cell row to mainTable. With printSize 100 the row becomes summaryRow; with any
     * other value it becomes lastRow, replacing the previous anchor. For example, a "Total" row
     * added with 300 becomes lastRow, and a later non-"E" discount lands directly above it.
     */
    protected final void addLabelValueRow(int printSize, String labelStr, String valueStr) {
        Context context = getContext();
        if (printSize != 100) {
            lastRow = new TableRow(context);
            mainTable.addView(lastRow);
        } else {
            summaryRow = new TableRow(context);
            mainTable.addView(summaryRow);
        }

        TextView labelView = new TextView(getContext());
        labelView.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        labelView.setGravity(Gravity.START);
        labelView.setPadding(paddingDip1, 0, paddingDip3, 0);
        labelView.setText(labelStr);
        labelView.setTextColor(solidDarkGrayColor);

        TextView valueView = new TextView(getContext());
        valueView.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        valueView.setGravity(Gravity.END);
        valueView.setPadding(paddingDip1, 0, paddingDip3, 0);
        valueView.setText(valueStr);
        valueView.setTextColor(solidDarkGrayColor);

        if (printSize != 100) {
            lastRow.addView(labelView);
            lastRow.addView(valueView);
        } else {
            summaryRow.addView(labelView);
            summaryRow.addView(valueView);
        }
    }

    /**
     * Looks up the view with id receipt inside this layout and recolours it only if its background
     * is a GradientDrawable. The gradient runs from the scheme's primary colour to dark gray;
     * scheme numbers other than 1–3 use the receipt_background colour.
     */
    public final void setReceiptColorScheme(Context context, int colorSchemeNo) {
        View view = findViewById(R.id.receipt);

        Drawable drawable = view.getBackground();
        if (drawable instanceof GradientDrawable) {
            // mutate() gives this view its own drawable state, so recolouring does not change
            // other views that share the same background resource.
            drawable.mutate();
            GradientDrawable gradient = (GradientDrawable) drawable;

            int colorLight;
            switch (colorSchemeNo) {
                case 1:
                    colorLight = R.color.bluePrimary;
                    break;
                case 2:
                    colorLight = R.color.greenPrimary;
                    break;
                case 3:
                    colorLight = R.color.pinkPrimary;
                    break;
                default:
                    colorLight = R.color.receipt_background;
                    break;
            }

            int colorDark = solidDarkGrayColor;
            int colors[] = {
                    ContextCompat.getColor(context, colorLight),
                    colorDark
            };

            gradient.setColors(colors);
            view.setBackground(gradient);
        }
    }

    /**
     * Repaints a child's background with the accent colour of scheme 1–3, or
     * receipt_item_background otherwise. A missing background gets a plain colour. A ColorDrawable
     * is recoloured, and a GradientDrawable is set to two equal stops, so it shows one flat
     * colour. Other drawable types are left unchanged.
     */
    public final void setViewColorById(Context context, int viewId, int colorSchemeNo) {
        int colorSolid;
        switch (colorSchemeNo) {
            case 1:
                colorSolid = R.color.blueAccent;
                break;
            case 2:
                colorSolid = R.color.greenAccent;
                break;
            case 3:
                colorSolid = R.color.pinkAccent;
                break;
            default:
                colorSolid = R.color.receipt_item_background;
                break;
        }

        int colorDefault = ContextCompat.getColor(context, colorSolid);
        View view = findViewById(viewId);
        Drawable background = view.getBackground();
        if (background == null) {
            view.setBackgroundColor(colorDefault);
        } else {
            if (background instanceof ColorDrawable) {
                background.mutate();
                ColorDrawable drawable = (ColorDrawable) background;
                drawable.setColor(colorDefault);
            } else if (background instanceof GradientDrawable) {
                background.mutate();
                GradientDrawable gradient = (GradientDrawable) background;
                int colors[] = {
                        colorDefault,
                        colorDefault
                };

                gradient.setColors(colors);
                view.setBackground(gradient);
            }
        }
    }

    /**
     * Adds the logo directly to this LinearLayout, not to a table, so it appears wherever the call
     * falls among the init calls. adjustViewBounds keeps the bitmap's aspect ratio, and FIT_START
     * pins it to the top-left.
     */
    protected final void addLogo(Bitmap bitmap) {
        // Image view for the logo
        ImageView logo = new ImageView(getContext());
        logo.setId(R.id.c_logo);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Left, top and right margins get paddingDip5, while the bottom margin keeps its default
        // value.
        logoParams.setMargins(paddingDip5, paddingDip5, paddingDip5, logoParams.bottomMargin);
        logo.setLayoutParams(logoParams);
        logo.setAdjustViewBounds(true);
        logo.setContentDescription(getResources().getString(R.string.logo));
        logo.setImageBitmap(bitmap);
        logo.setScaleType(ImageView.ScaleType.FIT_START);
        logo.setVisibility(View.VISIBLE);

        addView(logo);
    }

    /**
     * Appends a label/value row at the end of mainTable without touching lastRow or summaryRow, so
     * later discount and weighted rows can still be inserted above it.
     */
    protected final void addPairRow(String labelStr, String valueStr) {
        TableRow row = new TableRow(getContext());
        mainTable.addView(row);

        TextView labelView = new TextView(getContext());
        labelView.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        labelView.setGravity(Gravity.START);
        // setMaxWidth takes pixels, so the cap of 350 is not scaled for screen density like the
        // dip-based paddings.
        labelView.setMaxWidth(350);
        labelView.setPadding(paddingDip1, 0, paddingDip3, 0);
        labelView.setTextColor(solidDarkGrayColor);
        labelView.setText(labelStr);
        row.addView(labelView);

        TextView valueView = new TextView(getContext());
        valueView.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        valueView.setGravity(Gravity.END);
        valueView.setPadding(paddingDip1, 0, paddingDip3, 0);
        valueView.setText(valueStr);
        valueView.setTextColor(solidDarkGrayColor);
        row.addView(valueView);
    }

    /**
     * Inserts a discount row into mainTable above an anchor. Fee class "E" inserts before
     * summaryRow; any other value, including null, inserts before lastRow. For example, with
     * children [A, summaryRow, B, lastRow], "E" gives index 1 and the row lands between A and
     * summaryRow. A missing anchor gives -1, which appends at the end.
     */
    public final void addDiscountRow(String feeClass, String discountPct, String amount) {
        TableRow row = new TableRow(getContext());

        // Fee class "E" inserts before the summary row, any other before the last row
        int itemIndex = mainTable.indexOfChild(lastRow);
        if ((feeClass != null) && (feeClass.equals("E")))
            itemIndex = mainTable.indexOfChild(summaryRow);

        mainTable.addView(row, itemIndex);

        TextView labelView = new TextView(getContext());
        TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // With width 0, the weights 0.70 and 0.30 split the row's width 70:30 between the
        // percentage label and the amount.
        params.weight = 0.70f;
        params.width = 0;
        labelView.setLayoutParams(params);
        labelView.setGravity(Gravity.END);
        labelView.setPadding(paddingDip1, 0, paddingDip3, 0);
        // The percentage and the amount are passed as strings into the format resources, so their
        // formatting is up to the caller.
        labelView.setText(String.format(getResources().getString(R.string.fmt_discount_percentage), discountPct));
        labelView.setTextColor(solidDarkGrayColor);
        row.addView(labelView);

        TextView valueView = new TextView(getContext());
        TableRow.LayoutParams valueParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        valueParams.span = 1;
        valueParams.weight = 0.30f;
        valueParams.width = 0;
        valueView.setLayoutParams(valueParams);
        valueView.setGravity(Gravity.END);
        valueView.setPadding(paddingDip1, 0, paddingDip3, 0);
        valueView.setTextColor(solidDarkGrayColor);
        valueView.setText(String.format(getResources().getString(R.string.fmt_minus), amount));
        row.addView(valueView);
    }

    /**
     * Like addAmountRow, but the right-aligned title is "Received for". The returned row is for
     * the caller's value cell.
     */
    protected final TableRow addReceivedForRow() {
        TableRow row = new TableRow(getContext());
        row.setPadding(row.getPaddingLeft(), paddingDip3, row.getPaddingRight(), paddingDip3);
        itemsTable.addView(row);

        TextView view = new TextView(getContext());
        view.setGravity(Gravity.END);
        view.setPadding(paddingDip1, paddingDip3, paddingDip3, paddingDip3);
        view.setText(getResources().getString(R.string.Received_for_simple));
        view.setTextColor(solidMediumGrayColor);
        row.addView(view);

        return row;
    }

    /**
     * Creates a padded, empty item row in summaryTable for 100 or itemsTable for 300. For any
     * other printSize, the row is returned without being attached to a table.
     */
    protected final TableRow createItemRow(int printSize) {
        TableRow row = new TableRow(getContext());
        row.setPadding(row.getPaddingLeft(), paddingDip3, row.getPaddingRight(), paddingDip3);

        switch (printSize) {
            case 100:
                summaryTable.addView(row);
                break;
            case 300:
                itemsTable.addView(row);
                break;
        }

        return row;
    }

    /**
     * Sets the text colour of a child TextView for the scheme. Scheme 3 uses solid_red here, not
     * the pink accent used for backgrounds. If the id matches a view that is not a TextView, or
     * matches no view, nothing changes.
     */
    public final void setTextColorById(Context context, int viewId, int colorSchemeNo) {
        int colorSolid;
        switch (colorSchemeNo) {
            case 1:
                colorSolid = R.color.blueAccent;
                break;
            case 2:
                colorSolid = R.color.greenAccent;
                break;
            case 3:
                colorSolid = R.color.solid_red;
                break;
            default:
                colorSolid = R.color.receipt_item_background;
                break;
        }

        int colorDefault = ContextCompat.getColor(context, colorSolid);
        View view = findViewById(viewId);

        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setTextColor(colorDefault);
        }
    }

    /**
     * Uses the same insertion rule as addDiscountRow ("E" before summaryRow, otherwise before
     * lastRow, appended if the anchor is missing) and the same 70:30 weight split. The label keeps
     * the default gravity and shows the caller's text unchanged.
     */
    public final void addWeightedRow(String feeClass, String labelStr, String valueStr) {
        TableRow row = new TableRow(getContext());

        int itemIndex = mainTable.indexOfChild(lastRow);
        if ((feeClass != null) && (feeClass.equals("E")))
            itemIndex = mainTable.indexOfChild(summaryRow);

        mainTable.addView(row, itemIndex);

        TextView labelView = new TextView(getContext());
        TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.weight = 0.70f;
        params.width = 0;
        labelView.setLayoutParams(params);
        labelView.setPadding(paddingDip1, 0, paddingDip3, 0);
        labelView.setTextColor(solidDarkGrayColor);
        labelView.setText(labelStr);
        row.addView(labelView);

        TextView valueView = new TextView(getContext());
        TableRow.LayoutParams valueParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        valueParams.span = 1;
        valueParams.weight = 0.30f;
        valueParams.width = 0;
        valueView.setLayoutParams(valueParams);

        valueView.setGravity(Gravity.END);
        valueView.setPadding(paddingDip1, 0, paddingDip3, 0);
        valueView.setTextColor(solidDarkGrayColor);
        valueView.setText(valueStr);
        row.addView(valueView);
    }

    /**
     * Adds a horizontal, end-aligned container directly to this layout, below whatever was added
     * before. TableRow.LayoutParams extends LinearLayout.LayoutParams, so it is accepted here. The
     * container is returned so the caller can append the amount after the "Still owing" title.
     */
    protected final LinearLayout addOwingRow(int printSize) {
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setId(R.id.c_owing_row);
        linearLayout.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        linearLayout.setGravity(Gravity.END);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setPadding(paddingDip3, 0, paddingDip3, paddingDip5);
        addView(linearLayout);

        TextView view = new TextView(getContext());
        view.setPadding(paddingDip1, paddingDip3, paddingDip3, paddingDip3);

        switch (printSize) {
            case 100:
                view.setText(String.format(getResources().getString(R.string.fmt_append_colon), getResources().getString(R.string.Still_owing)));
                view.setTextColor(solidDarkGrayColor);
                break;
            case 300:
                view.setText(getResources().getString(R.string.Still_owing));
                view.setTextColor(solidMediumGrayColor);
                break;
        }

        linearLayout.addView(view);

        return linearLayout;
    }

    /**
     * Creates mainTable and appends it to this layout. Both columns are stretchable and all
     * columns may shrink, so the label and value share the full width.
     */
    protected final void initMainTable() {
        mainTable = new TableLayout(getContext());
        TableLayout.LayoutParams params = new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mainTable.setLayoutParams(params);
        mainTable.setGravity(Gravity.CENTER_HORIZONTAL);
        mainTable.setPadding(paddingDip3, paddingDip3, paddingDip3, paddingDip3);
        mainTable.setShrinkAllColumns(true);
        mainTable.setColumnStretchable(0, true);
        mainTable.setColumnStretchable(1, true);
        addView(mainTable);
    }

    /**
     * Adds a row with a "Received by" title to summaryTable (100) or itemsTable (300), then places
     * an empty nested table in that row. The nested table is returned for the caller to fill.
     */
    protected final TableLayout addReceivedByTable(int printSize) {
        TableLayout receivedByTable;
        TableRow row = new TableRow(getContext());

        switch (printSize) {
            case 100:
                summaryTable.addView(row);
                break;
            case 300:
                row.setPadding(row.getPaddingLeft(), paddingDip3, row.getPaddingRight(), paddingDip3);
                itemsTable.addView(row);
                break;
        }

        TextView view = new TextView(getContext());
        view.setGravity(Gravity.END);

        switch (printSize) {
            case 100:
                view.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                view.setPadding(paddingDip1, 0, paddingDip3, 0);
                view.setText(getResources().getString(R.string.Received_by_multi_item));
                view.setTextColor(solidDarkGrayColor);
                break;
            case 300:
                view.setPadding(paddingDip1, paddingDip3, paddingDip3, paddingDip3);
                view.setTextColor(solidMediumGrayColor);
                view.setText(getResources().getString(R.string.Received_by_simple));
                break;
        }

        row.addView(view);

        receivedByTable = new TableLayout(getContext());
        TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        switch (printSize) {
            case 100:
                break;
            case 300:
                // In padded style the nested table spans three columns and gets the
                // runtime-resolved border. In compact style it keeps its default one-column span
                // and has no border.
                params.span = 3;
                receivedByTable.setBackgroundResource(borderDrawableId);
                break;
        }

        receivedByTable.setLayoutParams(params);
        receivedByTable.setPadding(0, 0, 0, 0);
        receivedByTable.setShrinkAllColumns(true);
        // All columns of the nested table stretch and shrink, so the cells the caller adds share
        // its width evenly.
        receivedByTable.setStretchAllColumns(true);
        row.addView(receivedByTable);

        return receivedByTable;
    }

    /**
     * Creates summaryTable and appends it to this layout. Shrink-all is turned off, so column 0
     * keeps its natural width, while column 1 both shrinks and stretches to take the rest of the
     * row.
     */
    protected final void initSummaryTable() {
        summaryTable = new TableLayout(getContext());
        TableLayout.LayoutParams params = new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        summaryTable.setLayoutParams(params);
        summaryTable.setGravity(Gravity.CENTER_HORIZONTAL);
        summaryTable.setPadding(paddingDip3, paddingDip3, paddingDip3, paddingDip3);
        summaryTable.setShrinkAllColumns(false);
        summaryTable.setColumnShrinkable(1, true);
        summaryTable.setColumnStretchable(1, true);
        addView(summaryTable);
    }

    /**
     * Adds a "Received from" title row, with the same table choice as createItemRow: summaryTable
     * for 100, itemsTable for 300. For any other printSize, the row is returned without being
     * attached.
     */
    protected final TableRow addReceivedFromRow(int printSize) {
        TableRow row = new TableRow(getContext());

        switch (printSize) {
            case 100:
                row.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                summaryTable.addView(row);
                break;
            case 300:
                row.setPadding(row.getPaddingLeft(), paddingDip3, row.getPaddingRight(), paddingDip3);
                itemsTable.addView(row);
                break;
        }

        TextView view = new TextView(getContext());

        switch (printSize) {
            case 100:
                view.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                view.setGravity(Gravity.START);
                view.setPadding(paddingDip1, 0, paddingDip3, 0);
                view.setText(getResources().getString(R.string.Received_from_multi_item));
                view.setTextColor(solidDarkGrayColor);
                break;
            case 300:
                view.setGravity(Gravity.END);
                view.setPadding(paddingDip1, paddingDip3, paddingDip3, paddingDip3);
                view.setText(getResources().getString(R.string.Received_from_simple));
                view.setTextColor(solidMediumGrayColor);
                break;
        }

        row.addView(view);

        return row;
    }

    /**
     * Creates itemsTable and appends it to this layout. Style 100 stretches column 2 only, and
     * styles 200 and 300 stretch columns 1 and 2. Any other printSize stretches nothing.
     */
    protected final void initItemsTable(int printSize) {
        itemsTable = new TableLayout(getContext());
        TableLayout.LayoutParams params = new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        itemsTable.setLayoutParams(params);
        itemsTable.setGravity(Gravity.CENTER_HORIZONTAL);
        itemsTable.setPadding(paddingDip3, paddingDip3, paddingDip3, paddingDip3);
        itemsTable.setShrinkAllColumns(true);

        switch (printSize) {
            case 100:
                itemsTable.setColumnStretchable(2, true);
                break;
            case 200:
            case 300:
                itemsTable.setColumnStretchable(1, true);
                itemsTable.setColumnStretchable(2, true);
                break;
        }

        addView(itemsTable);
    }

    /**
     * Appends the "Time" title to the row created by addDateRow. If addDateRow has not run, the
     * method does nothing, with no error.
     */
    protected final void addTimeRow(int printSize) {
        if (dateTimeRow != null) {
            TextView view = new TextView(getContext());
            view.setId(R.id.c_time_title);
            view.setGravity(Gravity.END);

            switch (printSize) {
                case 100:
                    view.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                    view.setPadding(paddingDip1, 0, paddingDip3, 0);
                    view.setText(String.format(getResources().getString(R.string.fmt_append_colon), getResources().getString(R.string.Time)));
                    view.setTextColor(solidDarkGrayColor);
                    break;
                case 300:
                    view.setPadding(paddingDip1, paddingDip3, paddingDip3, paddingDip3);
                    view.setText(getResources().getString(R.string.Time));
                    view.setTextColor(solidMediumGrayColor);
                    break;
            }

            dateTimeRow.addView(view);
        }
    }

    /**
     * Returns null until addDateRow has run. Callers use it to add the date value cell before
     * calling addTimeRow.
     */
    protected TableRow getDateTimeRow() {
        return dateTimeRow;
    }

    /**
     * Returns null until addReceiptNoRow has run, and after that the view from its latest call.
     */
    public TextView getReceiptRef() {
        return receiptRef;
    }
}
