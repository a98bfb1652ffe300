/*
 * Builds a receipt on screen as a stack of child views on top of ReceiptLayout, and paints a
 * rotated cancelled stamp over it when the receipt is voided. populate lays out a simple receipt
 * and populateWithItems lays out an itemized one with tax totals and one row per TaxLine. Both
 * follow the same pattern: a ReceiptLayout helper creates or returns a container row, then a
 * private add method fills it with a TextView styled by the paper-width code from
 * receipt.getCodeValue(), where 100 and 300 get their own padding, borders and text size. Both
 * also copy receipt.voided into the cancelled flag that dispatchDraw reads, while onSizeChanged
 * sizes the shared paint so the stamp fits the view.
 */
package com.allelio.cashreceipt.view;

import static android.view.ViewGroup.LayoutParams.FILL_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.allelio.cashreceipt.R;
import com.allelio.cashreceipt.crypto.AmountToWords;
import com.allelio.cashreceipt.model.Money;
import com.allelio.cashreceipt.model.Receipt;
import com.allelio.cashreceipt.model.Settings;
import com.allelio.cashreceipt.model.TaxLine;

import java.util.List;

public final class ReceiptView2 extends ReceiptLayout {
	// Receipt
	public Receipt receipt;
	/**
	 * Row id of the receipt shown, set by the preview panel.
	 */
	public long receiptId;
	/**
	 * Read in dispatchDraw to decide whether to paint the stamp; set by both populate methods and
	 * by setIsCancelled.
	 */
	boolean cancelled;
	
	/**
	 * Resolved once at construction; onSizeChanged skips text sizing when it is empty.
	 */
	private final String cancelledText = getResources().getString(R.string.CANCELLED);
	/**
	 * Looked up by resource name rather than by R constant, so the id is 0 when no drawable named
	 * "method" exists, and setBackgroundResource(0) then sets no background.
	 */
	private final int methodBackground = getResources().getIdentifier("method", "drawable", getContext().getPackageName());
	
	/**
	 * The paint and both rects are reused on every size change and draw, so dispatchDraw allocates
	 * nothing; the text size set in onSizeChanged persists here for dispatchDraw.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Rect viewBounds = new Rect();
	private final Rect textBounds = new Rect();

	public ReceiptView2(Context context) {
		super(context);
	}

	public final Receipt getReceipt() {
		return receipt;
	}

	/**
	 * RECEIVED BY 
	 */
	private void addReceivedBy(int receiptPaperWidth, String receivedBy, Bitmap signature) {
		// The superclass creates and attaches the table for this paper width; the rows built below
		// go into it at the end of the method.
		TableLayout receivedByTable = addReceivedByTable(receiptPaperWidth);
        
		TableRow receivedByRow = new TableRow(getContext());
		// Only width 300 pads the row vertically; 100 and any other width leave the row's default
		// padding.
		switch (receiptPaperWidth) {
		case 100:
			break;
		case 300:
			receivedByRow.setPadding(
					receivedByRow.getPaddingLeft(),
					paddingDip3,
					receivedByRow.getPaddingRight(),
					paddingDip3);
			break;
		default:
			break;
		}
		
		TextView receivedByView = new TextView(getContext());
		receivedByView.setId(R.id.c_received_by);
		
		TableRow.LayoutParams receivedByParams = new TableRow.LayoutParams(
				WRAP_CONTENT,
				WRAP_CONTENT);
		
		switch (receiptPaperWidth) {
		case 100:
			receivedByView.setPadding(paddingDip1, 0, paddingDip3, 0);
			break;
		case 300:
			// At width 300 the name spans three table columns.
			receivedByParams.span = 3;
			receivedByView.setPadding(paddingDip5, paddingDip1, paddingDip3, paddingDip1);
			TextViewCompat.setTextAppearance(receivedByView, android.R.style.TextAppearance_Small);
			break;
		default:
			break;
		}
		
		receivedByView.setLayoutParams(receivedByParams);
		receivedByView.setText(receivedBy);
		receivedByView.setTextColor(solidDarkGrayColor);
		receivedByRow.addView(receivedByView);
        
		TableRow signatureRow = null;
		
		// With no bitmap only the name row is added.
		if (signature != null) { 
			signatureRow = new TableRow(getContext());
			signatureRow.setId(R.id.c_signature_row);
			signatureRow.setGravity(Gravity.CENTER_HORIZONTAL);
			
			ImageView signatureView = new ImageView(getContext());
			signatureView.setId(R.id.c_signature);
			
			TableRow.LayoutParams signatureParams = new TableRow.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
			signatureParams.setMargins(paddingDip5, paddingDip3, paddingDip5, paddingDip3);
			signatureView.setLayoutParams(signatureParams);
			
			signatureView.setAdjustViewBounds(false);
			signatureView.setContentDescription(getResources().getString(R.string.signature));
			signatureView.setImageBitmap(signature);
			// CENTER_INSIDE keeps the aspect ratio and only scales a large signature down, never a
			// small one up.
			signatureView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			signatureRow.addView(signatureView);
		}

		// Row order depends on width: 100 puts the name above the signature, 300 puts the
		// signature above the name, and for any other width neither row is attached, so the table
		// stays empty.
		switch (receiptPaperWidth) {
		case 100:
			receivedByTable.addView(receivedByRow);
			if (signatureRow != null)
				receivedByTable.addView(signatureRow);
			break;
		case 300:
			if (signatureRow != null)
				receivedByTable.addView(signatureRow);
			receivedByTable.addView(receivedByRow);
			break;
		default:
			break;
		}
	}	

	/**
	 * FOOTER
	 */
	private void addFooter(String description) {
		// Fills the full width and is added straight to this layout, so it lands below whatever
		// was added before; both populate methods call it last.
		TextView notesText = new TextView(getContext());
		LinearLayout.LayoutParams notesParams = new LinearLayout.LayoutParams(
				FILL_PARENT,
				WRAP_CONTENT);
		notesText.setLayoutParams(notesParams);
		notesText.setBackgroundResource(R.drawable.no_border);
		notesText.setGravity(Gravity.CENTER);
		notesText.setPadding(paddingDip5, 0, paddingDip5, paddingDip3);
		notesText.setText(description);
		notesText.setTextColor(solidDarkGrayColor);
		addView(notesText);
	}

	/**
	 * RECEIVED ON
	 */
	private void addReceivedOn(int receiptPaperWidth, String text) {
		// addDateRow must run first: it creates the row that getDateTimeRow returns, which the
		// label joins at the end, and which addReceivedAt checks for.
		super.addDateRow(receiptPaperWidth);
		TextView valueLabel = new TextView(getContext());
		valueLabel.setId(R.id.c_received_on);
		
		TableRow.LayoutParams valueLabelParams = new TableRow.LayoutParams(
				WRAP_CONTENT,
				WRAP_CONTENT);
		valueLabel.setLayoutParams(valueLabelParams);
		
		// At 100 only tight side padding is set; 300 adds the border drawable, larger padding and
		// the small text style.
		switch (receiptPaperWidth) {
		case 100:
			valueLabel.setPadding(paddingDip1, 0, paddingDip3, 0);
			break;
		case 300:
			valueLabel.setBackgroundResource(borderDrawableId);
			valueLabel.setPadding(paddingDip5, paddingDip3, paddingDip5, paddingDip3);
			TextViewCompat.setTextAppearance(valueLabel, android.R.style.TextAppearance_Small);
			break;
		default:
			break;
		}
		
		valueLabel.setGravity(Gravity.START);
		valueLabel.setText(text);
		valueLabel.setTextColor(solidDarkGrayColor);
		getDateTimeRow().addView(valueLabel);
	}

	/**
	 * MESSAGE
	 */
	private void addMessage(String message) {
		// Message
		TextView messageText = new TextView(getContext());
		// Centered, full width, with top padding only, and added directly to this layout wherever
		// the call sits in the sequence.
		LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
				FILL_PARENT,
				WRAP_CONTENT);
		messageText.setLayoutParams(messageParams);
		messageText.setBackgroundResource(R.drawable.no_border);
		messageText.setGravity(Gravity.CENTER);
		messageText.setPadding(paddingDip5, paddingDip3, paddingDip5, 0);
		messageText.setText(message);
		messageText.setTextColor(solidDarkGrayColor);
		addView(messageText);
	}

	/**
	 * PAYMENT METHOD
	 */
	private void addPaymentMethod(
			int receiptPaperWidth,
			String paymentMethod) {
		// createItemRow supplies the row; spanning four columns lets the one centered label cover
		// the whole row.
		TableRow methodRow = super.createItemRow(receiptPaperWidth);
		
		TextView methodText = new TextView(getContext());
		methodText.setId(R.id.c_payment_method);
		
		TableRow.LayoutParams methodParams = new TableRow.LayoutParams(
				WRAP_CONTENT,
				WRAP_CONTENT);
		methodParams.span = 4;
		methodText.setLayoutParams(methodParams);
		
		// Every width except 100 gets the background looked up at construction.
		if (receiptPaperWidth != 100)
			methodText.setBackgroundResource(methodBackground);
		
		methodText.setGravity(Gravity.CENTER);
		methodText.setPadding(paddingDip5, paddingDip3, paddingDip5, paddingDip3);
		TextViewCompat.setTextAppearance(methodText, android.R.style.TextAppearance_Small);
		methodText.setText(paymentMethod);
		methodText.setTextColor(solidDarkGrayColor);
		methodRow.addView(methodText);
	}
	
	/**
	 * OWING
	 */
	private void addOwing(int receiptPaperWidth, String text) {
		// The owing container is a LinearLayout; TableRow.LayoutParams still works in it because
		// it extends LinearLayout.LayoutParams.
		LinearLayout owingLayout = super.addOwingRow(receiptPaperWidth);
		TextView owingText = new TextView(getContext());
		owingText.setId(R.id.c_receipt_owing);
		
		TableRow.LayoutParams owingParams = new TableRow.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		owingText.setLayoutParams(owingParams);
		
		// Only width 100 skips the border; every other width, not just 300, gets borderDrawableId.
		switch (receiptPaperWidth) {
		case 100:
			break;
		default:
			owingText.setBackgroundResource(borderDrawableId);
			break;
		}
		
		owingText.setPadding(paddingDip5, paddingDip3, paddingDip5, paddingDip3);
		TextViewCompat.setTextAppearance(owingText, android.R.style.TextAppearance_Small);
		owingText.setText(text);
		owingText.setTextColor(solidDarkGrayColor);
		owingLayout.addView(owingText);
	}	
	
	/*
	 * RECEIVED FROM
	 */
	private void addReceivedFrom(
			int receiptPaperWidth, 
			String receivedFromText) {
		// The superclass returns the row to fill; at 300 the value spans three columns with a
		// border and small text.
		TableRow receivedFromRow = super.addReceivedFromRow(receiptPaperWidth);
		TextView receivedFromView = new TextView(getContext());
		receivedFromView.setId(R.id.c_received_from);
		
		TableRow.LayoutParams receivedFromParams = new TableRow.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		switch (receiptPaperWidth) {
		case 100:
			receivedFromView.setPadding(paddingDip1, 0, paddingDip3, 0);
			break;
		case 300:
			receivedFromParams.span = 3;
			receivedFromView.setBackgroundResource(borderDrawableId);
			receivedFromView.setPadding(paddingDip5, paddingDip3, paddingDip5, paddingDip3);
			TextViewCompat.setTextAppearance(receivedFromView, android.R.style.TextAppearance_Small);
			break;
		default:
			break;
		}
		receivedFromView.setLayoutParams(receivedFromParams);
		receivedFromView.setText(receivedFromText);
		receivedFromView.setTextColor(solidDarkGrayColor);
		receivedFromRow.addView(receivedFromView);
	}
	
	/**
	 * RECEIVED AT
	 */
	private void addReceivedAt(
			int receiptPaperWidth, 
			String receivedAtText) {
		
		// Adds nothing unless the date row already exists, so it relies on addReceivedOn having
		// run first, as both populate methods do.
		if(getDateTimeRow() != null) {
			super.addTimeRow(receiptPaperWidth);
			TextView timeText = new TextView(getContext());
			timeText.setId(R.id.c_received_at);
			
			TableRow.LayoutParams timeParams = new TableRow.LayoutParams(
					WRAP_CONTENT,
					WRAP_CONTENT);
			timeText.setLayoutParams(timeParams);
			
			switch (receiptPaperWidth) {
			case 100:
				// At width 100 the time is right-aligned, at 300 left-aligned inside a border.
				timeText.setGravity(Gravity.END);
				timeText.setPadding(paddingDip1, 0, paddingDip3, 0);
				break;
			case 300:
				timeText.setBackgroundResource(borderDrawableId);
				timeText.setGravity(Gravity.START);
				timeText.setPadding(paddingDip5, paddingDip3, paddingDip5, paddingDip3);
				TextViewCompat.setTextAppearance(timeText, android.R.style.TextAppearance_Small);				
				break;
			default:
				break;
			}
			timeText.setText(receivedAtText);
			timeText.setTextColor(solidDarkGrayColor);
			getDateTimeRow().addView(timeText);			
		}
	}

	/**
	 * POPULATE
	 */
	public final void populate(Receipt receipt) {				
		// Views are appended to what is already in the layout; nothing here removes rows from an
		// earlier call.
		this.receipt = receipt;
		cancelled = receipt.voided;
		
		if (receipt.logo != null)
			addLogo(receipt.logo);
		
        // TOP MESSAGE
        if (!TextUtils.isEmpty(receipt.header))
        	addMessage(receipt.header);
        
        // RECEIPT NO, RECEIVED ON
        initItemsTable(receipt.getCodeValue());
		// Here the receipt number comes before the date; populateWithItems adds the date and time
		// first and the number after.
		addReceiptNoRow(receipt.getCodeValue(), receipt.getReceiptNo());
		addReceivedOn(receipt.getCodeValue(), receipt.date);
		if (!TextUtils.isEmpty(receipt.time))
        	addReceivedAt(receipt.getCodeValue(), receipt.time);
        
        // RECEIVED FROM
		addReceivedFrom(receipt.getCodeValue(), receipt.receivedFrom);
		
		// TOTAL PAID
        String currencySymbol = receipt.currency;
        // The amount is formatted with the shared number format, then fmt_concat joins currency
        // and amount, and the words from AmountToWords are appended after a space.
        String amount = new Money(receipt.total).format(Settings.getNumberFormat());
        String currencyAmount = String.format(getResources().getString(R.string.fmt_concat), currencySymbol, amount);
        String words = AmountToWords.convertToWords(
				receipt.total,
				receipt.units,
				receipt.unit,
				receipt.subunits,
				receipt.subunit);
        
        // The amount and its words are joined with a space, so no spacing has to come from
        // the words text.
        String totalPaid = currencyAmount + " " + words;
        
        // The amount row holds a horizontal container spanning three columns with a border, and
        // the single text view inside shows amount and words together.
        TableRow totalPaidRow = super.addAmountRow();
        LinearLayout totalPaidLayout = new LinearLayout(getContext());
		TableRow.LayoutParams totalPaidLayoutParams = new TableRow.LayoutParams(FILL_PARENT, WRAP_CONTENT);
		totalPaidLayoutParams.span = 3;
		totalPaidLayout.setLayoutParams(totalPaidLayoutParams);
		totalPaidLayout.setBackgroundResource(borderDrawableId);
		totalPaidLayout.setOrientation(LinearLayout.HORIZONTAL);
		totalPaidLayout.setPadding(paddingDip5, paddingDip3, paddingDip5, paddingDip3);
		totalPaidRow.addView(totalPaidLayout);
		
		TextView totalPaidText = new TextView(getContext());
		totalPaidText.setId(R.id.c_receipt_value);
		TextViewCompat.setTextAppearance(totalPaidText, android.R.style.TextAppearance_Small);				
		totalPaidText.setText(totalPaid);
		totalPaidText.setTextColor(solidDarkGrayColor);
		totalPaidLayout.addView(totalPaidText);
		
		// RECEIVED FOR
		String receivedForText = receipt.receivedFor;
		// The received-for value is always added, even when empty, unlike header, time and footer,
		// which are skipped when empty.
		TableRow receivedForRow = super.addReceivedForRow();
		TableRow.LayoutParams receivedForParams = new TableRow.LayoutParams(
				WRAP_CONTENT, WRAP_CONTENT);
		receivedForParams.span = 3;
		TextView receivedForView = new TextView(getContext());
		receivedForView.setId(R.id.c_received_for);
		receivedForView.setLayoutParams(receivedForParams);
		receivedForView.setBackgroundResource(borderDrawableId);
		receivedForView.setPadding(paddingDip5, paddingDip3, paddingDip5, paddingDip3);
		TextViewCompat.setTextAppearance(receivedForView, android.R.style.TextAppearance_Small);				
		receivedForView.setText(receivedForText);
		receivedForView.setTextColor(solidDarkGrayColor);
		receivedForRow.addView(receivedForView);
		
        // RECEIVED BY
		addReceivedBy(receipt.getCodeValue(), receipt.receivedBy, receipt.signature);
		        
        // PAYMENT METHOD
        int paymentMethodIndex = receipt.paymentMethod;
        if (paymentMethodIndex > 0) {
        	String[] methodStringArray = getResources().getStringArray(R.array.method);
        	// paymentMethod is 1-based: 1 selects the first entry of R.array.method. Values from 1 to
        	// the array length are shown; 0, negatives and larger values add no row.
        	if (paymentMethodIndex < methodStringArray.length + 1)
        		addPaymentMethod(receipt.getCodeValue(), methodStringArray[paymentMethodIndex - 1]);
        }
			
		// 외상금액
		double owingDouble = receipt.owing;
		// Negative amounts are skipped as well as zero.
		if (owingDouble > 0) { // Don't show empty owing
			String currencySymbol1 = receipt.currency;
			String amount1 = new Money(receipt.owing).format(Settings.getNumberFormat());
			String owingAmount = String.format(getResources().getString(R.string.fmt_concat), currencySymbol1, amount1);
        	addOwing(receipt.getCodeValue(), owingAmount);	        					
		}
		
		// FOOTER
        if (!TextUtils.isEmpty(receipt.footer))
        	addFooter(receipt.footer);
	}		
	
	/**
	 * Populate With Items
	 *
	 * VAT incl. / excl. lines:
	 * If the Tax Type = I 
	 *  - total paid incl line 
	 *  - VAT calculation line 
	 *  - total excl line
	 * If the Tax Type = E 
	 *  - total excl line 
	 *  - VAT calculation line 
	 *  - total paid incl line
	 */
	public final void populateWithItems(
			Receipt receipt,
			List<TaxLine> taxLines) {				
		// Same header handling as populate, but the totals come from the tax mode and the body
		// lists one row per TaxLine before the summary table.
		this.receipt = receipt;
		cancelled = receipt.voided;
		
		if (receipt.logo != null)
			addLogo(receipt.logo);
		
        // TOP MESSAGE
        if(!TextUtils.isEmpty(receipt.header))
        	addMessage(receipt.header);        		     
		
        // RECEIVED ON, RECEIPT NO
        initItemsTable(receipt.getCodeValue());
        addReceivedOn(receipt.getCodeValue(), receipt.date);
		if (!TextUtils.isEmpty(receipt.time))
        	addReceivedAt(receipt.getCodeValue(), receipt.time);
		addReceiptNoRow(receipt.getCodeValue(), receipt.getReceiptNo());

        // initMainTable starts the table the total and tax rows below are added to;
        // initSummaryTable later switches to the table for the closing rows.
        initMainTable();
        // VAT Calculations
        String currencySymbol = receipt.currency;
        String amount = new Money(receipt.total).format(Settings.getNumberFormat());
        String currencyAmount = String.format(getResources().getString(R.string.fmt_concat), currencySymbol, amount);
        
		// VAT incl. / excl. Line	
        String taxType = receipt.taxMode;
		// A null taxMode or "N" shows the plain total paid; "E" and "I" each show three rows in
		// opposite order; any other value adds no total row at all.
		if (taxType != null && !taxType.equals("N")) {
			if (taxType.equals("E")) {
				// total paid excl Tax
				double newExcl = receipt.subtotal;
				Money newExclCosts = new Money(newExcl);
				String exclLabel = getResources().getString(R.string.TOTAL_EXCL);
				String newExclCost = newExclCosts.format(Settings.getNumberFormat());
				// The excl row shows receipt.subtotal without a currency symbol, while the incl
				// row shows the receipt total with it.
				addLabelValueRow(100, exclLabel, newExclCost);
				
				// The VAT Type Ratio
	        	float typeRatio = receipt.getMarkupPercent();
	        	int roundedRatio = Math.round(typeRatio);
		        // A whole-number percent such as 10.0 is passed as the whole 10, otherwise the float
		        // itself, for example 7.5.
		        Money taxPercentMoney = Float.compare(typeRatio, roundedRatio) == 0
		        		? new Money((double) roundedRatio) : new Money(typeRatio);
		        String taxPercentText1 = String.format(
						getResources().getString(R.string.fmt_tax_with_percent),
						receipt.taxName,
						taxPercentMoney.format(Settings.getNumberFormat()));
				
				// Total tax
		        double taxCost2Double = receipt.subtotal;
		        double typeRatioDouble = typeRatio;
		        // The tax is computed from the subtotal and the percent, then rounded to two
		        // decimals: subtotal 33.33 at 7.5 gives 2.49975, times 100 is 249.975, Math.round
		        // gives 250, so the row shows 2.50.
		        double taxCalcDouble = (taxCost2Double * typeRatioDouble / 100);
        		double resultValue = Math.round(taxCalcDouble * 100) / 100.0;
        		Money taxCostMoney = new Money(resultValue);
        		String taxAmount = taxCostMoney.format(Settings.getNumberFormat());
        		addPairRow(taxPercentText1, taxAmount);
        		
				// total paid incl Tax
		        String inclLabel = getResources().getString(R.string.TOTAL_PAID_INCL);
				// In the "E" order the total paid incl tax comes last.
				addLabelValueRow(200, inclLabel, currencyAmount);
				
			} else if (taxType.equals("I")) {
				// total paid incl Tax
				String inclLabel = getResources().getString(R.string.TOTAL_PAID_INCL);
				// In the "I" order the total paid incl tax comes first and the excl subtotal last.
				addLabelValueRow(200, inclLabel, currencyAmount);

				// The VAT Type Ratio
	        	float typeRatio = receipt.getMarkupPercent();
	        	int roundedRatio = Math.round(typeRatio);
		        Money taxPercentMoney = Float.compare(typeRatio, roundedRatio) == 0
		        		? new Money((double) roundedRatio) : new Money(typeRatio);
		        String taxPercentText1 = String.format(
						getResources().getString(R.string.fmt_tax_with_percent),
						receipt.taxName,
						taxPercentMoney.format(Settings.getNumberFormat()));
				
				// Total tax
		        double taxCost2Double = receipt.subtotal;
		        double typeRatioDouble = typeRatio;
		        double taxCalcDouble = (taxCost2Double * typeRatioDouble / 100);
		        // Same two-decimal rounding as the "E" branch. Both branches base the tax on
		        // receipt.subtotal.
		        double resultValue = Math.round(taxCalcDouble * 100) / 100.0;
        		Money taxCostMoney = new Money(resultValue);
        		String taxAmount = taxCostMoney.format(Settings.getNumberFormat());
        		addPairRow(taxPercentText1, taxAmount);
        		
				// total paid excl Tax
        		double taxCost1Double = receipt.subtotal;
		        Money taxCostMoney1 = new Money(taxCost1Double);
		        String exclLabel = getResources().getString(R.string.TOTAL_EXCL);
				String newExclCosts = taxCostMoney1.format(Settings.getNumberFormat());
				addLabelValueRow(100, exclLabel, newExclCosts);
			}			
			
		} else { // NO TAX
			String paidLabel = getResources().getString(R.string.TOTAL_PAID);
			addLabelValueRow(200, paidLabel, currencyAmount);
		}
        
		// Tax Lines
		for (TaxLine taxLine : taxLines) { 
			String itemName = taxLine.name;
			// Quantities above 1 get the unit price appended, so "Tea" with quantity 3 and price 2
			// becomes "Tea (3 @ " plus the formatted 2 plus ")"; quantity 1 or less shows the bare
			// name.
			if (taxLine.quantity > 1) {
				Money price = new Money(taxLine.price);
				itemName += " (" + taxLine.quantity + " @ " + price.format(Settings.getNumberFormat()) + ")";
			}
			Money total = new Money(taxLine.getTotal());
			// The tax mode is passed on so the superclass can lay out each item row for it; it may
			// be null here.
			addWeightedRow(taxType, itemName, total.format(Settings.getNumberFormat()));
			
        	if (taxLine.getDiscount() > 0) {
        		// The discount is shown as a percent of the line total: a discount of 5 on a total
        		// of 50 gives 5 × 100 / 50 = 10.
        		double paidPercentDouble = taxLine.getDiscount() * 100d / taxLine.getTotal();
        		Money percentText = new Money(paidPercentDouble);
        		Money paidMoney = new Money(taxLine.getDiscount());
        		addDiscountRow(
        				taxType, 
        				percentText.format(Settings.getNumberFormat()), 
        				paidMoney.format(Settings.getNumberFormat()));        		
        	}
		}
		
		// Summary
		initSummaryTable();

		// Received from
		if (!TextUtils.isEmpty(receipt.receivedFrom))
			addReceivedFrom(receipt.getCodeValue(), receipt.receivedFrom);
		
        // Received by
		addReceivedBy(receipt.getCodeValue(), receipt.receivedBy, receipt.signature);
				
		// Payment Method
        int paymentMethodIndex = receipt.paymentMethod;
        if (paymentMethodIndex > 0) {
        	String[] methodStringArray = getResources().getStringArray(R.array.method);
        	if (paymentMethodIndex < methodStringArray.length + 1)
        		addPaymentMethod(receipt.getCodeValue(), methodStringArray[paymentMethodIndex - 1]);
        }
			
		// Owing
		double owingDouble = receipt.owing;
		if (owingDouble > 0) { // Don't show empty owing
			String currencySymbol1 = receipt.currency;
			String amount1 = new Money(receipt.owing).format(Settings.getNumberFormat());
			String owingAmount = String.format(getResources().getString(R.string.fmt_concat), currencySymbol1, amount1);
			addOwing(receipt.getCodeValue(), owingAmount);	        					
		}
        
        // Footer
        if (!TextUtils.isEmpty(receipt.footer))
        	addFooter(receipt.footer);
	}	
	
	@Override
	protected final void dispatchDraw(Canvas canvas) {
		// The children are drawn first so the stamp lands on top of them.
		super.dispatchDraw(canvas);
		
		if (cancelled) {
			// The stamp is laid out in the canvas inset by 2 pixels on each side, and the rotation
			// pivots on its center.
			viewBounds.left = 2;
			viewBounds.top = 2;
			viewBounds.right = canvas.getWidth() - 2;
			viewBounds.bottom = canvas.getHeight() - 2;
					
			// save and restore keep the rotation from affecting anything drawn after this method.
			canvas.save();
		    paint.setColor(Color.RED);
		    paint.setStrokeWidth(3);
		    paint.setStyle(Style.FILL);
		    paint.setTextAlign(Align.CENTER);
		    // Measures with the text size set in onSizeChanged, so the bounds match the size
		    // actually drawn.
		    paint.getTextBounds(cancelledText, 0, cancelledText.length(), textBounds);
		    
		    int textHeight = textBounds.height();		    
		    int xPos = viewBounds.centerX();
		    // The baseline sits half the text height below the center so the glyphs are centered
		    // vertically: a center of 300 and text height 40 give a baseline at 320.
		    int yPos = (int) (viewBounds.centerY() + (textHeight / 2.0f));
		    
		    // The negative angle turns the stamp counterclockwise by 40 degrees around the view's
		    // center, so the text runs diagonally upward.
		    canvas.rotate(-40, viewBounds.centerX(), viewBounds.centerY());
		    // The text is drawn filled with center alignment at xPos; the block after it switches
		    // to stroke style to draw two rules of the same width as the text.
		    canvas.drawText(cancelledText, xPos, yPos, paint);	{
		    	paint.setStyle(Style.STROKE);
		    	float startX = xPos - paint.measureText(cancelledText) / 2;
		    	float endX = xPos + paint.measureText(cancelledText) / 2;
		    	// The rules sit 10 pixels above the text top and 10 pixels below the baseline; the
		    	// stroke width of 3 applies to them.
		    	float topY = yPos - textHeight - 10;
		    	float bottomY = yPos + 10;
		    	canvas.drawLine(startX, topY, endX, topY, paint);
		    	canvas.drawLine(startX, bottomY, endX, bottomY, paint);
		    }
		    canvas.restore();
		}
	}
	
	@Override
	protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		if (!TextUtils.isEmpty(cancelledText)) {
			// The shorter side of the view limits the stamp's size.
			int minWidth = h < w ? h : w;
			
		    // Text width scales in proportion to text size, so measuring at size 100 and scaling
		    // makes the text about 1.2 times the shorter side: a shorter side of 500 and a width
		    // of 400 at size 100 give 500 × 1.2 / 400 × 100 = 150.
		    paint.setTextSize(100);
		    paint.setTextScaleX(1);
		    paint.getTextBounds(cancelledText, 0, cancelledText.length(), textBounds);
		    float newTextSize = (minWidth * 1.2f / textBounds.width()) * 100;
		    paint.setTextSize(newTextSize);
		}
	}
	
	public final void setIsCancelled(boolean cancelled) {
		// Needs a receipt already set by a populate call; the stamp shows or clears the next time
		// the view draws.
		this.receipt.voided = cancelled;
		this.cancelled = cancelled;
	}

}
