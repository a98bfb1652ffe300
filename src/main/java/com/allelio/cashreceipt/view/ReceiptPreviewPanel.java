/*
 * Builds a scrollable preview. A single vertical LinearLayout holds, depending on the mode, an
 * optional "Attachment" caption and a receipt view, then an SMS header with a title and a length
 * bar, then a box with the SMS text. In mode 300 the receipt and its tax lines are read from
 * ReceiptDatabase after the book's settings are loaded. The receipt's code value then picks one of
 * three ways to fill a ReceiptView2, and one of them inflates receipt_preview and fills or removes
 * each row by hand. The SMS text comes from the built receipt and is shown through setSMS, which
 * callers can use again later; smsEnabled decides whether setSMS touches the bar.
 */
package com.allelio.cashreceipt.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.allelio.cashreceipt.R;
import com.allelio.cashreceipt.ThisApp;
import com.allelio.cashreceipt.crypto.AmountToWords;
import com.allelio.cashreceipt.crypto.ReceiptDatabase;
import com.allelio.cashreceipt.model.Money;
import com.allelio.cashreceipt.model.Receipt;
import com.allelio.cashreceipt.model.Settings;
import com.allelio.cashreceipt.model.TaxLine;
import com.allelio.cashreceipt.settings.ReceiptFragment;

import java.util.ArrayList;

/**
 * Scroll container that shows a receipt preview above an SMS preview; the mode picks which
 * receipt view, if any, is built and whether the SMS length bar is shown.
 */
public final class ReceiptPreviewPanel extends ScrollView {
	public final ReceiptFragment receiptFragment;
	/**
	 * True only in mode 200; while it is false, setSMS leaves the length bar alone.
	 */
	private boolean smsEnabled;
	private final ProgressBar smsLengthBar;
    private final TextView smsView;
	/**
	 * Holds a ReceiptView in mode 200 and a ReceiptView2 or null in mode 300. It stays null in
	 * mode 100 and in any other mode.
	 */
	private View receiptView;
	/**
	 * Starts empty, so the final setSMS call always gets a non-null string even when no receipt
	 * supplies text.
	 */
	private String smsText = "";

	/**
	 * Mode 100 shows no receipt, 200 builds a ReceiptView, 300 builds a ReceiptView2 from the
	 * stored receipt; receiptId 0 under mode 300 means nothing is loaded.
	 */
	public ReceiptPreviewPanel(final Context context, final int mode, final int bookId, final long receiptId, final ReceiptFragment receiptFragment) {
		super(context);

        this.receiptFragment = receiptFragment;
		final int textColor = ContextCompat.getColor(context, R.color.solid_dark_gray);

		// getDimension returns pixels as a float, and rounding gives the whole-pixel values that
		// margins and padding need.
		final int mrg3dp = Math.round(getResources().getDimension(R.dimen.dip_3));
        final int mrg5dp = Math.round(getResources().getDimension(R.dimen.dip_5));
        final int mrg12dp = Math.round(getResources().getDimension(R.dimen.dip_12));

        final FrameLayout.LayoutParams viewParams
                = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
                                               ViewGroup.LayoutParams.MATCH_PARENT);
		setLayoutParams(viewParams);

		setBackgroundResource(R.drawable.tileback);
        setPadding(mrg3dp, mrg3dp, mrg3dp, mrg3dp);

        // A ScrollView hosts one direct child, so every later section is appended to this layout
        // in order.
        final LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
                                                             LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(mrg3dp, mrg3dp, mrg3dp, mrg3dp);
        addView(layout);

		// The caption is added before the receipt view, so it appears above it.
		if (mode == 300) {
			final TextView tv = new TextView(context);
			final LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
																				LinearLayout.LayoutParams.WRAP_CONTENT);
			tlp.setMargins(mrg5dp, tlp.topMargin, tlp.rightMargin, tlp.bottomMargin);
			tv.setLayoutParams(tlp);
			tv.setText(getResources().getString(R.string.Attachment));
			TextViewCompat.setTextAppearance(tv, android.R.style.TextAppearance_Small);
			tv.setTextColor(textColor);
			layout.addView(tv);
		}

		// A mode other than 100, 200 or 300 also builds no receipt view.
		switch (mode) {
		case 100:
			break;
		case 200:
			receiptView = new ReceiptView(context, mode, bookId, receiptId, this);
			layout.addView(receiptView);
			if (receiptView != null) {
				// The mode-200 receipt view supplies the SMS text shown below it.
				smsText = ((ReceiptView) receiptView).getSMS();
			}
			break;
		case 300:
			final ReceiptView2 rv2;
			// With no stored receipt, rv2 stays null and no SMS text is read, so setSMS later
			// receives the empty text.
			if (receiptId != 0) {
				// The database is reached through the application context, not the panel's
				// context.
				final ReceiptDatabase db = ReceiptDatabase.getInstance(ThisApp.getAppContext());
				final ArrayList<TaxLine> tax = new ArrayList<>();
				db.loadSettings(bookId);
				// The empty tax list goes in with the id, and the same list is later handed to
				// populateWithItems under code 100.
				final Receipt r = db.getReceipt(receiptId, tax);
				// Code 100 fills the view from the items and tax lines, 200 builds the layout
				// here, and 300 uses populate; any other code leaves rv2 null.
				switch (r.getCodeValue()) {
				case 100:
					rv2 = new ReceiptView2(getContext());
					rv2.populateWithItems(r, tax);
					break;
				case 200:
					rv2 = new ReceiptView2(getContext());
					rv2.receipt = r;
					rv2.setIsCancelled(r.voided);
					// Existing children are cleared so the inflated preview becomes the only
					// content.
					rv2.removeAllViews();
					final Object inflaterService = rv2.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					if (inflaterService instanceof LayoutInflater) {
						final View preview = ((LayoutInflater) inflaterService).inflate(R.layout.receipt_preview, null);
						// If the inflated root is not a LinearLayout, nothing below runs and rv2
						// keeps no children.
						if (preview instanceof LinearLayout) {
							rv2.addView(preview);
							rv2.setReceiptColorScheme(rv2.getContext(), r.colour);
							// The table may be null, and the date and signature rows are then left
							// in place instead of removed.
							final TableLayout table = (TableLayout) rv2.findViewById(R.id.table_layout);
							rv2.receiptId = receiptId;
							final ImageView logoView = (ImageView) rv2.findViewById(R.id.logo);
							final Bitmap logo = r.logo;
							// The logo is shown only when the receipt has a bitmap; otherwise it
							// is GONE and takes no space.
							final int logoVisibility;
							if (logo != null) {
								logoView.setImageBitmap(logo);
								logoVisibility = View.VISIBLE;
							} else {
								logoVisibility = View.GONE;
							}
							logoView.setVisibility(logoVisibility);
							final TextView headerView = (TextView) rv2.findViewById(R.id.receipt_header);
							if (headerView != null) {
								// A null or empty header removes the header view from its parent
								// instead of leaving a blank line.
								if (!TextUtils.isEmpty(r.header)) {
									headerView.setText(r.header);
								} else {
									final ViewParent headerParent = headerView.getParent();
									if (headerParent instanceof LinearLayout) {
										((LinearLayout) headerParent).removeView(headerView);
									}
								}
							}
							((TextView) rv2.findViewById(R.id.receipt_ref)).setText(r.getReceiptNo());
							// Without a time, only the date row is kept; otherwise the date-and-time row
							if (r.time == null) {
								final TableRow dateTimeRow = (TableRow) rv2.findViewById(R.id.date_time_row);
								if (dateTimeRow != null && table != null) {
									table.removeView(dateTimeRow);
								}
								((TextView) rv2.findViewById(R.id.receipt_date)).setText(r.date);
								rv2.setViewColorById(rv2.getContext(), R.id.receipt_date, r.colour);
							} else {
								final TableRow dateRow = (TableRow) rv2.findViewById(R.id.date_row);
								if (dateRow != null && table != null) {
									table.removeView(dateRow);
								}
								((TextView) rv2.findViewById(R.id.receipt_date2)).setText(r.date);
								((TextView) rv2.findViewById(R.id.received_at)).setText(r.time);
								rv2.setViewColorById(rv2.getContext(), R.id.date_time_layout, r.colour);
							}
							final Money money = new Money(r.total);
							// Example: currency "$", amount 12.5 gives the formatted money joined
							// by fmt_concat, then the amount in words appended after a space
							// separator.
							final String valueText = String.format(rv2.getResources().getString(R.string.fmt_concat), r.currency,
									money.format(Settings.getNumberFormat()))
									+ " " + AmountToWords.convertToWords(r.total, r.units, r.unit, r.subunits, r.subunit);
							((TextView) rv2.findViewById(R.id.receipt_value)).setText(valueText);
							rv2.setViewColorById(rv2.getContext(), R.id.receipt_value_layout, r.colour);
							((TextView) rv2.findViewById(R.id.received_from)).setText(r.receivedFrom);
							rv2.setViewColorById(rv2.getContext(), R.id.received_from_layout, r.colour);
							((TextView) rv2.findViewById(R.id.received_for)).setText(r.receivedFor);
							rv2.setViewColorById(rv2.getContext(), R.id.received_for_layout, r.colour);
							((TextView) rv2.findViewById(R.id.received_by)).setText(r.receivedBy);
							rv2.setViewColorById(rv2.getContext(), R.id.received_by_layout, r.colour);
							// Without a signature its row is removed; otherwise the bitmap is set
							// if the image view exists.
							if (r.signature == null) {
								final TableRow signatureRow = (TableRow) rv2.findViewById(R.id.signature_row);
								if (signatureRow != null && table != null) {
									table.removeView(signatureRow);
								}
							} else {
								final ImageView signatureView = (ImageView) rv2.findViewById(R.id.signature);
								if (signatureView != null) {
									signatureView.setImageBitmap(r.signature);
								}
							}
							// Payment method is stored 1-based
							final int method = r.paymentMethod;
							final String[] methods = rv2.getResources().getStringArray(R.array.method);
							// The valid range is 1 to methods.length; with 4 methods, values 1 to
							// 4 show methods[0] to methods[3], and 0 or 5 remove the method row.
							if (method > 0 && method < methods.length + 1) {
								final TextView methodView = (TextView) rv2.findViewById(R.id.receipt_method);
								if (methodView != null) {
									methodView.setText(methods[method - 1]);
									rv2.setTextColorById(rv2.getContext(), R.id.receipt_method, r.colour);
								}
							} else {
								// This removal uses the row's actual parent rather than the table
								// found earlier.
								final TableRow methodRow = (TableRow) rv2.findViewById(R.id.method_row);
								if (methodRow != null) {
									final ViewParent methodParent = methodRow.getParent();
									if (methodParent instanceof TableLayout) {
										((TableLayout) methodParent).removeView(methodRow);
									}
								}
							}
							// Only a positive amount owing keeps the owing row; zero or a negative
							// amount removes it.
							if (r.owing > 0.0) {
								final TextView owingView = (TextView) rv2.findViewById(R.id.receipt_owing);
								if (owingView != null) {
									owingView.setText(String.format(rv2.getResources().getString(R.string.fmt_concat),
											r.currency,
											new Money(r.owing).format(Settings.getNumberFormat())));
									rv2.setViewColorById(rv2.getContext(), R.id.receipt_owing, r.colour);
									rv2.setTextColorById(rv2.getContext(), R.id.receipt_owing_title, r.colour);
								}
							} else {
								final LinearLayout owingRow = (LinearLayout) rv2.findViewById(R.id.owing_row);
								if (owingRow != null) {
									final ViewParent owingParent = owingRow.getParent();
									if (owingParent instanceof LinearLayout) {
										((LinearLayout) owingParent).removeView(owingRow);
									}
								}
							}
							final TextView footerView = (TextView) rv2.findViewById(R.id.receipt_footer);
							if (footerView != null) {
								// Same rule as the header, but a present footer is also tinted
								// with the receipt colour.
								if (!TextUtils.isEmpty(r.footer)) {
									footerView.setText(r.footer);
									rv2.setTextColorById(rv2.getContext(), R.id.receipt_footer, r.colour);
								} else {
									final ViewParent footerParent = footerView.getParent();
									if (footerParent instanceof LinearLayout) {
										((LinearLayout) footerParent).removeView(footerView);
									}
								}
							}
						}
					}
					break;
				case 300:
					rv2 = new ReceiptView2(getContext());
					rv2.populate(r);
					break;
				default:
					rv2 = null;
				}
			} else {
				rv2 = null;
			}
	        // May be null; a missing or unknown receipt then adds no view and reads no SMS text.
	        receiptView = rv2;
		    if (receiptView != null) {
		        layout.addView(receiptView);
		        // The SMS text comes from the receipt held by the view, so any receipt code that
		        // builds a view supplies it.
		        smsText = ((ReceiptView2) receiptView).getReceipt().getSmsText();
		    }
			break;
		}

		final RelativeLayout sms_header = new RelativeLayout(context);
        sms_header.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
                                       						       RelativeLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(sms_header);

        final TextView smsTitle = new TextView(context);
        // The horizontal style makes the ProgressBar a determinate bar whose progress can be set.
        smsLengthBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // IDs are assigned before the layout rules below refer to them, because RelativeLayout
        // places siblings by ID.
        smsTitle.setId(R.id.c_title_sms_id);
        smsLengthBar.setId(R.id.c_sms_length_id);
        // 140 matches the cutoff in setSMS, so the bar is full exactly at the longest text still
        // shown.
        smsLengthBar.setMax(140);

		final RelativeLayout.LayoutParams tlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
																				RelativeLayout.LayoutParams.WRAP_CONTENT);
		tlp.setMargins(mrg5dp, tlp.topMargin, tlp.rightMargin, tlp.bottomMargin);
		tlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// The title lines up with the bar's baseline and sits at the left edge.
		tlp.addRule(RelativeLayout.ALIGN_BASELINE, smsLengthBar.getId());
		tlp.addRule(RelativeLayout.CENTER_VERTICAL);
        smsTitle.setLayoutParams(tlp);
        smsTitle.setText(getResources().getString(R.string.SMS));
        TextViewCompat.setTextAppearance(smsTitle, android.R.style.TextAppearance_Small);
        smsTitle.setTextColor(textColor);
        sms_header.addView(smsTitle);

        final RelativeLayout.LayoutParams blp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
        																		RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The bar fills the remaining width to the right of the title.
        blp.addRule(RelativeLayout.RIGHT_OF, smsTitle.getId());
        smsLengthBar.setLayoutParams(blp);
        smsLengthBar.setPadding(mrg12dp, smsLengthBar.getPaddingTop(), mrg5dp, mrg3dp);

		// Mode 100 sets neither branch, so smsEnabled stays false and the bar keeps its default
		// visibility.
		switch (mode) {
		case 200:
			smsEnabled = true;
			smsLengthBar.setVisibility(View.VISIBLE);
			break;
		case 300:
			smsEnabled = false;
            smsLengthBar.setVisibility(View.GONE);
			break;
		}

		// The bar is added after its visibility has been chosen by mode.
		sms_header.addView(smsLengthBar);

		final LinearLayout smsLayout = new LinearLayout(context);
        smsLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT));
		smsLayout.setBackgroundResource(R.drawable.sms_preview);
		smsLayout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(smsLayout);

        smsView = new TextView(context);
        smsView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
									   						   LinearLayout.LayoutParams.WRAP_CONTENT));
        TextViewCompat.setTextAppearance(smsView, android.R.style.TextAppearance_Small);
        smsView.setTextColor(textColor);
        smsLayout.addView(smsView);
   		// smsText is still empty for tab 100 or an unloaded receipt.
   		setSMS(smsText);
	}

	/**
	 * Returns null in mode 100 and whenever mode 300 builds nothing; callers must cast to
	 * ReceiptView or ReceiptView2 according to the mode.
	 */
	public final View getReceiptView() {
		return receiptView;
	}

	public final void setSMS(final String smsBody) {
		// Text longer than 140 characters is replaced by the sms_too_long message. For example,
		// 141 characters show the message and hide an enabled bar, while exactly 140 show the text
		// with the bar full.
		if (smsBody.length() > 140) {
			smsView.setText(getResources().getString(R.string.sms_too_long));
			if (smsEnabled) {
				smsLengthBar.setVisibility(View.GONE);
			}
		} else {
			smsView.setText(smsBody);
			// With SMS disabled the bar is never changed here, so in mode 300 it stays GONE.
			if (smsEnabled) {
				smsLengthBar.setProgress(smsBody.length());
				smsLengthBar.setVisibility(View.VISIBLE);
			}
		}
	}
}
