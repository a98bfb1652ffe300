/*
 * App-wide configuration held in static fields that the rest of the app reads and writes directly.
 * Getters supply a default when a field is unset, and setters round or filter what they store. It
 * also offers random byte helpers and four protection checks, each reading one flag bit from
 * passwordData.
 */
package com.allelio.cashreceipt.model;

import android.text.TextUtils;

public final class Settings {
    public static float taxRate;
    public static boolean useHeader;
    public static boolean carryBalance;
    public static String bookName;
    public static String officeMethod;
    public static boolean useReceiptDiscount;
    public static boolean usePayMethod ;
    public static boolean presetRecipient;
    public static boolean presetSignature;
    public static String receivedBy;
    /**
     * randomEvenByte yields a byte with its low bit clear and randomOddByte one with it set, the
     * same bit the protection checks read.
     */
    public static byte[] passwordData;
    public static boolean useReceiptTime;
    public static boolean consent;
    public static boolean footerEditable;
    public static String officeCellNo;
    public static String receiptFormat;
    public static long nextReceiptNo;
    public static String headerText;
    public static String receiptStyle;
    public static String currencySubunit;
    public static String currencySubunits;
    public static boolean useBalance ;
    public static boolean useFooter;
    public static boolean useSecondSignature;
    public static boolean useItemDiscount;
    public static boolean useLogo ;
    public static boolean headerEditable;
    public static String currencyUnit;
    public static String currencyUnits;
    public static boolean debugAds;

    public static String dateFormat ;
    public static int book;
    public static int colour;
    public static String currency;
    public static String receiptPrefix;
    public static String printerName;

    public static boolean officeCopy;
    public static boolean signatureEnabled;
    public static String footerText;
    public static String numberFormat;
    public static String taxMode;
    public static String taxDescription;

    /**
     * Draws 0..255 and retries until even, about two draws on average. The cast turns 128..254
     * into -128..-2, which stay even.
     */
    public static byte randomEvenByte() {
        int value;
        do {
            value = (int) (Math.random() * 256.0d);
        } while (value % 2 != 0);
        return (byte) value;
    }

    public static byte randomOddByte() {
        int value;
        do {
            value = (int) (Math.random() * 256.0d);
        } while ((value & 1) == 0);
        return (byte) value;
    }

    public static String getDateFormat() {
        return dateFormat == null ? "dd-MMM-yyyy" : dateFormat;
    }

    public static String getNumberFormat() {
        // Null and empty both fall back to the comma-grouped, two-decimal pattern that
        // Money.format also uses for unknown formats.
        if (TextUtils.isEmpty(numberFormat)) {
            return "#,###,##0.00";
        }
        return numberFormat;
    }

    public static String getTaxMode() {
        return taxMode == null ? "N" : taxMode;
    }

    public static void setTaxRate(float rate) {
        // Rounds to two decimals, e.g. 7.456 becomes 7.46.
        taxRate = ((float) Math.round(rate * 100.0f)) / 100.0f;
    }

    public static void setOfficeMethod(String mode) {
        // Any other value, including lower case, is ignored and the previous method stays; a null
        // mode throws.
        if (mode.equals("M") || mode.equals("S")) {
            officeMethod = mode;
        }
    }

    public static boolean isAppProtected() {
        // Tests the low bit of one byte. Each of these checks needs passwordData longer than its
        // index, up to 256 bytes for index 255, or it throws.
        return passwordData != null && (passwordData[44] & 1) != 0;
    }

    public static boolean isBackupProtected() {
        return passwordData != null && (passwordData[89] & 1) != 0;
    }

    public static boolean isReceiptProtected() {
        return passwordData != null && (passwordData[134] & 1) != 0;
    }

    public static boolean isSettingsProtected() {
        return passwordData != null && (passwordData[255] & 1) != 0;
    }
}
