/*
 * Holds a receipt's parties, amounts, tax and display data. From these it derives the printed
 * receipt number, a style code, a markup percentage and a ready-to-send SMS text. The receipt
 * number is the optional prefix followed by the sequence padded to five digits, and
 * incrementReceiptNo advances that pair by rolling the sequence over and stepping the letter
 * prefix. getSmsText reads the app-wide number format from Settings and text templates from the
 * app resources.
 */
package com.allelio.cashreceipt.model;

import android.graphics.Bitmap;

import com.allelio.cashreceipt.R;
import com.allelio.cashreceipt.ThisApp;
import com.allelio.cashreceipt.crypto.AmountToWords;

/**
 * One receipt. The currency, its unit and subunit words and the receipt style are fixed at
 * construction, and the rest is mutable.
 */
public final class Receipt {
    public final String currency;
    public final String receiptStyle;
    public final String subunit;
    public final String subunits;
    public final String unit;
    public final String units;
    public String receivedFrom;
    public String receivedFor;
    public String date;
    public String footer;
    /**
     * False at construction; in this class only setOwing turns it on.
     */
    public boolean hasOutstanding;
    public Bitmap logo;
    public Bitmap signature;
    public String header;
    public int quantity;
    public double total;
    public boolean voided;
    public int logoId;
    public long sequence;
    public String time;
    public String prefix;
    public String receivedBy;
    public String taxName;
    public double owing;
    public int paymentMethod;
    public String taxMode;
    public double subtotal;
    public double receiptDiscount;
    public int colour;

    public Receipt(boolean voided, String receiptStyle, String currency, String prefix, long sequence, String receivedBy, String receivedFrom, String receivedFor, String date, String subunit, String subunits, String unit, String units, double total) {
        this.voided = voided;
        this.receiptStyle = receiptStyle;
        this.currency = currency;
        this.sequence = sequence;
        this.prefix = prefix;
        this.receivedBy = receivedBy;
        this.receivedFrom = receivedFrom;
        this.receivedFor = receivedFor;
        this.date = date;
        this.subunit = subunit;
        this.subunits = subunits;
        this.unit = unit;
        this.units = units;
        this.total = total;
        this.hasOutstanding = false;
    }

    /**
     * Maps style M, O and S to 100, 200 and 300 and any other style to 0. receiptStyle must be
     * non-null, because a switch on a null String throws.
     */
    public int getCodeValue() {
        int value = 0;
        switch (this.receiptStyle) {
            case "M": {
                value = 100;
                break;
            }
            case "O": {
                value = 200;
                break;
            }
            case "S": {
                value = 300;
                break;
            }
        }
        return value;
    }

    public void setOwing(double owing) {
        this.owing = owing;
        this.hasOutstanding = true;
    }

    /**
     * Markup over subtotal in percent, rounded to two decimals, and only for tax types E and I
     * (otherwise 0). e.g. total 150 and subtotal 120 give 25.0.
     */
    public float getMarkupPercent() {
        float markupPrice = 0.0f;
        if (this.taxMode != null && (this.taxMode.equals("E") || this.taxMode.equals("I"))) {
            // Trace: total 100 and subtotal 30 give 233.333..., times 100 is 23333.3, which rounds
            // to 23333 and divides back to 233.33.
            markupPrice = Math.round((float) ((this.total - this.subtotal) * 100.0d / this.subtotal) * 100.0f) / 100.0f;
        }
        return markupPrice;
    }

    /**
     * Left-pads the sequence with zeros to five characters, e.g. 42 becomes 00042. A sequence
     * longer than five characters makes substring throw; incrementReceiptNo keeps it within
     * 1..99999.
     */
    private String getPaddedSequence() {
        String sequenceStr = String.valueOf(this.sequence);
        return "00000".substring(0, 5 - sequenceStr.length()).concat(sequenceStr);
    }

    /**
     * Gives the same string as getFullReceiptNo: prefix AB and sequence 42 give AB00042, and a
     * null or empty prefix gives just the padded number.
     */
    public String getReceiptNo() {
        String sequenceStr = getPaddedSequence();
        return (this.prefix == null || this.prefix.length() <= 0) ? sequenceStr : this.prefix + sequenceStr;
    }

    public String getFullReceiptNo() {
        if (this.prefix == null || this.prefix.length() <= 0) {
            return getPaddedSequence();
        }
        return this.prefix + getPaddedSequence();
    }

    /**
     * Picks one of four formats by which of receivedBy and receivedFrom are non-empty. Both must be
     * non-null.
     */
    public String getSmsText() {
        // Rounds the total to cents and formats it with the app-wide number format from Settings.
        String formattedAmount = new Money(this.total).format(Settings.getNumberFormat());
        // Each branch passes only the names that are non-empty, and the full receipt number always
        // comes last in the template arguments.
        String SMSText;
        // Each branch drops the amount in words when the text is longer than 140 characters.
        if (!this.receivedBy.isEmpty() && !this.receivedFrom.isEmpty()) {
            String SMSFormat = ThisApp.getInstance().getString(R.string.sms_format_1);
            SMSText = String.format(SMSFormat, this.currency, formattedAmount, AmountToWords.convertToWords(this.total, this.units, this.unit, this.subunits, this.subunit), this.date, this.receivedBy, this.receivedFrom, this.receivedFor, getFullReceiptNo());
            // The shortened text is not measured again, so it is returned whatever its length.
            if (SMSText.length() > 140) {
                SMSText = String.format(SMSFormat, this.currency, formattedAmount, "", this.date, this.receivedBy, this.receivedFrom, this.receivedFor, getFullReceiptNo());
            }
        } else if (this.receivedBy.isEmpty() && !this.receivedFrom.isEmpty()) {
            String SMSFormat = ThisApp.getInstance().getString(R.string.sms_format_2);
            SMSText = String.format(SMSFormat, this.currency, formattedAmount, AmountToWords.convertToWords(this.total, this.units, this.unit, this.subunits, this.subunit), this.date, this.receivedFrom, this.receivedFor, getFullReceiptNo());
            if (SMSText.length() > 140) {
                SMSText = String.format(SMSFormat, this.currency, formattedAmount, "", this.date, this.receivedFrom, this.receivedFor, getFullReceiptNo());
            }
        } else if (!this.receivedBy.isEmpty() && this.receivedFrom.isEmpty()) {
            String SMSFormat = ThisApp.getInstance().getString(R.string.sms_format_3);
            SMSText = String.format(SMSFormat, this.currency, formattedAmount, AmountToWords.convertToWords(this.total, this.units, this.unit, this.subunits, this.subunit), this.date, this.receivedBy, this.receivedFor, getFullReceiptNo());
            if (SMSText.length() > 140) {
                SMSText = String.format(SMSFormat, this.currency, formattedAmount, "", this.date, this.receivedBy, this.receivedFor, getFullReceiptNo());
            }
        } else {
            String SMSFormat = ThisApp.getInstance().getString(R.string.sms_format_4);
            SMSText = String.format(SMSFormat, this.currency, formattedAmount, AmountToWords.convertToWords(this.total, this.units, this.unit, this.subunits, this.subunit), this.date, this.receivedFor, getFullReceiptNo());
            if (SMSText.length() > 140) {
                SMSText = String.format(SMSFormat, this.currency, formattedAmount, "", this.date, this.receivedFor, getFullReceiptNo());
            }
        }
        return SMSText;
    }

    /**
     * Advances the sequence; past 99999 it restarts at 1 and steps the prefix like a letter
     * counter. An empty prefix becomes A, a single letter below Z moves up one, and Z becomes AA.
     */
    public void incrementReceiptNo() {
        this.sequence++;
        if (this.sequence > 99999) {
            this.sequence = 1;
            // With two or more characters, the second letter steps and carries into the first at
            // Z, e.g. AZ becomes BA and ZZ wraps to AA. Only the first two characters survive, so
            // ABC becomes AC. The prefix must be non-null here.
            if (this.prefix.length() > 1) {
                char c = this.prefix.charAt(0);
                char c2 = this.prefix.charAt(1);
                if (c2 >= 'Z') {
                    if (c >= 'Z') {
                        c = 'A';
                    } else {
                        c++;
                    }
                    this.prefix = String.valueOf(c) + String.valueOf('A');
                } else {
                    this.prefix = String.valueOf(c) + String.valueOf((char) (c2 + 1));
                }
            } else if (this.prefix.length() > 0) {
                char c3 = this.prefix.charAt(0);
                this.prefix = c3 < 'Z' ? String.valueOf((char) (c3 + 1)) : "AA";
            } else {
                this.prefix = "A";
            }
        }
    }
}
