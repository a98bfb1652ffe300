package com.allelio.cashreceipt.model;

import android.text.TextUtils;

/**
 * Global mutable settings held in static fields, shared by every caller.
 */
public final class Settings {
    public static float taxRate;
    public static boolean roundTotals;
    public static boolean printDuplicate;
    public static String shopNameSetting;
    public static String priceMode;
    public static boolean emailEnabled;
    public static boolean smsEnabled ;
    public static boolean licensed;
    public static boolean trialExpired;
    public static String licenseKey;
    public static byte[] licenseData;
    public static boolean useReceiptTime;
    public static boolean consent;
    public static boolean autoBackup;
    public static String backupPath;
    public static String exportPath;
    public static long nextReceiptNo;
    public static String language;
    public static String userName;
    public static String phoneSetting;
    public static String websiteSetting;
    public static boolean printLogo ;
    public static boolean printSignature;
    public static boolean darkTheme;
    public static boolean showTax;
    public static boolean autoNumbering ;
    public static boolean confirmDelete;
    public static String currencySymbol;
    public static String address;
    public static boolean debugAds;

    public static String dateFormat ;
    public static int book;
    public static int decimalPlaces;
    public static String taxNumber;
    public static String receiptPrefix;
    public static String printerName;

    public static boolean showHeader;
    public static boolean showFooter;
    public static String footerText;
    public static String numberFormat;
    public static String numberFormatCode;
    public static String taxDescription;

    /**
     * Redraws until the value is even. Values above 127 wrap negative in the byte cast, so the
     * result lies in -128..126.
     */
    public static byte randomEvenByte() {
        int value;
        do {
            value = (int) (Math.random() * 256.0d);
        } while (value % 2 != 0);
        return (byte) value;
    }

    /**
     * Redraws until the value is odd. After the byte cast the result is any odd value from -127 to
     * 127.
     */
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
        // Null or empty both fall back to the default pattern.
        if (TextUtils.isEmpty(numberFormat)) {
            return "#,###,##0.00";
        }
        return numberFormat;
    }

    public static String getNumberFormatCode() {
        // Only null falls back to "N". An empty string is returned as is.
        return numberFormatCode == null ? "N" : numberFormatCode;
    }

    public static void setTaxRate(float rate) {
        // Rounds to two decimals, e.g. 7.256 becomes 7.26.
        taxRate = ((float) Math.round(rate * 100.0f)) / 100.0f;
    }

    public static void setPriceMode(String mode) {
        // Any value other than M or S is ignored and the previous mode kept. A null mode throws.
        if (mode.equals("M") || mode.equals("S")) {
            priceMode = mode;
        }
    }

    public static boolean isFlag44Set() {
        // Tests the low bit of one byte. Each of these checks needs licenseData longer than its
        // index, up to 256 bytes for index 255, or it throws.
        return licenseData != null && (licenseData[44] & 1) != 0;
    }

    public static boolean isFlag89Set() {
        return licenseData != null && (licenseData[89] & 1) != 0;
    }

    public static boolean isFlag134Set() {
        return licenseData != null && (licenseData[134] & 1) != 0;
    }

    public static boolean isFlag255Set() {
        return licenseData != null && (licenseData[255] & 1) != 0;
    }
}
