package com.allelio.cashreceipt.model;

import android.graphics.Bitmap;

import com.allelio.cashreceipt.R;
import com.allelio.cashreceipt.ThisApp;
import com.allelio.cashreceipt.crypto.AmountToWords;

/**
 * One receipt. The tax label and rate fields, the shop name and the priority code are fixed at
 * construction, and the rest is mutable.
 */
public final class Receipt {
    public final String shopName;
    public final String priorityCode;
    public final String taxLabel1;
    public final String taxLabel2;
    public final String taxRate1;
    public final String taxRate2;
    public String contactPhone;
    public String dateText;
    public String customerName;
    public String description;
    public boolean discountApplied;
    public Bitmap image;
    public Bitmap signature;
    public String itemCode;
    public int quantity;
    public double total;
    public boolean voided;
    public int logoId;
    public long sequence;
    public String note;
    public String prefix;
    public String email;
    public String phoneNumber;
    public double discount;
    public int taxCode;
    public String taxType;
    public double cost;
    public double unitPrice;
    public int colour;

    public Receipt(boolean voided, String priorityCode, String shopName, String prefix, long sequence, String email, String contactPhone, String dateText, String customerName, String taxLabel1, String taxLabel2, String taxRate1, String taxRate2, double total) {
        this.voided = voided;
        this.priorityCode = priorityCode;
        this.shopName = shopName;
        this.sequence = sequence;
        this.prefix = prefix;
        this.email = email;
        this.contactPhone = contactPhone;
        this.dateText = dateText;
        this.customerName = customerName;
        this.taxLabel1 = taxLabel1;
        this.taxLabel2 = taxLabel2;
        this.taxRate1 = taxRate1;
        this.taxRate2 = taxRate2;
        this.total = total;
        this.discountApplied = false;
    }

    /**
     * Maps priority code M, O and S to 100, 200 and 300, and any other code to 0. A null code
     * throws NullPointerException in the string switch.
     */
    public int getCodeValue() {
        int value = 0;
        switch (this.priorityCode) {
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

    public void setDiscount(double discount) {
        this.discount = discount;
        this.discountApplied = true;
    }

    /**
     * Markup over cost in percent, rounded to two decimals, and only for tax types E and I
     * (otherwise 0). e.g. total 150 and cost 120 give 25.0.
     */
    public float getMarkupPercent() {
        float markupPrice = 0.0f;
        if (this.taxType != null && (this.taxType.equals("E") || this.taxType.equals("I"))) {
            markupPrice = Math.round((float) ((this.total - this.cost) * 100.0d / this.cost) * 100.0f) / 100.0f;
        }
        return markupPrice;
    }

    private String getPaddedSequence() {
        String sequenceStr = String.valueOf(this.sequence);
        // Left-pads to five digits, e.g. 42 becomes "00042". Needs a sequence of at most five
        // digits, which incrementReceiptNo keeps.
        return "00000".substring(0, 5 - sequenceStr.length()).concat(sequenceStr);
    }

    public String getReceiptNo() {
        String sequenceStr = getPaddedSequence();
        // An empty or null prefix yields just the padded number, e.g. prefix "AB" with sequence 7
        // gives "AB00007".
        return (this.prefix == null || this.prefix.length() <= 0) ? sequenceStr : this.prefix + sequenceStr;
    }

    public String getFullReceiptNo() {
        if (this.prefix == null || this.prefix.length() <= 0) {
            return getPaddedSequence();
        }
        return this.prefix + getPaddedSequence();
    }

    /**
     * Picks one of four formats by which of email and contactPhone are non-empty. Both must be
     * non-null.
     */
    public String getSmsText() {
        String formattedAmount = new Money(this.total).format2(Settings.getNumberFormat());
        String SMSText;
        // Each branch drops the amount in words when the text is longer than 140 characters.
        if (!this.email.isEmpty() && !this.contactPhone.isEmpty()) {
            String SMSFormat = ThisApp.getInstance().getString(R.string.sms_format_1);
            SMSText = String.format(SMSFormat, this.shopName, formattedAmount, AmountToWords.convertToWords(this.total, this.taxRate2, this.taxRate1, this.taxLabel2, this.taxLabel1), this.customerName, this.email, this.contactPhone, this.dateText, getFullReceiptNo());
            // A 140-character limit. Over it, the amount in words is replaced by an empty string
            // while every other field is kept.
            if (SMSText.length() > 140) {
                SMSText = String.format(SMSFormat, this.shopName, formattedAmount, "", this.customerName, this.email, this.contactPhone, this.dateText, getFullReceiptNo());
            }
        } else if (this.email.isEmpty() && !this.contactPhone.isEmpty()) {
            String SMSFormat = ThisApp.getInstance().getString(R.string.sms_format_2);
            SMSText = String.format(SMSFormat, this.shopName, formattedAmount, AmountToWords.convertToWords(this.total, this.taxRate2, this.taxRate1, this.taxLabel2, this.taxLabel1), this.customerName, this.contactPhone, this.dateText, getFullReceiptNo());
            if (SMSText.length() > 140) {
                SMSText = String.format(SMSFormat, this.shopName, formattedAmount, "", this.customerName, this.contactPhone, this.dateText, getFullReceiptNo());
            }
        } else if (!this.email.isEmpty() && this.contactPhone.isEmpty()) {
            String SMSFormat = ThisApp.getInstance().getString(R.string.sms_format_3);
            SMSText = String.format(SMSFormat, this.shopName, formattedAmount, AmountToWords.convertToWords(this.total, this.taxRate2, this.taxRate1, this.taxLabel2, this.taxLabel1), this.customerName, this.email, this.dateText, getFullReceiptNo());
            if (SMSText.length() > 140) {
                SMSText = String.format(SMSFormat, this.shopName, formattedAmount, "", this.customerName, this.email, this.dateText, getFullReceiptNo());
            }
        } else {
            String SMSFormat = ThisApp.getInstance().getString(R.string.sms_format_4);
            SMSText = String.format(SMSFormat, this.shopName, formattedAmount, AmountToWords.convertToWords(this.total, this.taxRate2, this.taxRate1, this.taxLabel2, this.taxLabel1), this.customerName, this.dateText, getFullReceiptNo());
            if (SMSText.length() > 140) {
                SMSText = String.format(SMSFormat, this.shopName, formattedAmount, "", this.customerName, this.dateText, getFullReceiptNo());
            }
        }
        return SMSText;
    }

    /**
     * Wraps after 99999 back to 1 and advances the prefix: "" becomes "A", "C" becomes "D", "Z"
     * becomes "AA", "AZ" becomes "BA" and "ZZ" becomes "AA". A null prefix throws on wrap.
     */
    public void incrementReceiptNo() {
        this.sequence++;
        if (this.sequence > 99999) {
            this.sequence = 1;
            // Only the first two characters are used, so a longer prefix is cut to two after the
            // wrap.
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
