/*
 * Amount of money stored as whole cents in a long. It can be built from dollars, cents or text,
 * and turned back into dollars or a grouped, fixed-pattern display string.
 */
package com.allelio.cashreceipt.model;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class Money {
    public final long cents;

    public Money(double dollars) {
        // Rounds to the nearest cent, e.g. 2.5 dollars becomes 250 cents.
        this.cents = Math.round(dollars * 100.0d);
    }

    public Money(long cents) {
        this.cents = cents;
    }

    public Money(String amount) {
        double value;
        // Null, empty or unparsable text all give zero cents; "12.3" gives 1230.
        if (TextUtils.isEmpty(amount)) {
            value = 0.0d;
        } else {
            try {
                value = Double.parseDouble(amount);
            } catch (NumberFormatException e) {
                value = 0.0d;
            }
        }
        this.cents = Math.round(value * 100.0d);
    }

    public double toDouble() {
        return ((double) this.cents) / 100.0d;
    }

    public String format(String format) {
        DecimalFormatSymbols customSymbols = new DecimalFormatSymbols(new Locale("en", "US"));
        customSymbols.setDecimalSeparator('.');
        customSymbols.setGroupingSeparator(',');
        String pattern = "#,###,##0.00";
        // 65535 matches no case below, so an unknown format keeps the default comma-grouped,
        // point-decimal pattern.
        char c = 65535;
        switch (format) {
            case "# ### ##0":
                c = 3;
                break;
            case "#,###,##0":
                c = 2;
                break;
            case "# ### ##0.00":
                c = 0;
                break;
            case "# ### ##0,00":
                c = 1;
                break;
        }
        // Worked case: 123456.7 dollars with "# ### ##0,00" picks case 1 and yields "123 456,70".
        // With "#,###,##0", case 2 drops the decimals and yields "123,457".
        switch (c) {
            case 0:
                customSymbols.setGroupingSeparator(' ');
                pattern = "#,###,##0.00";
                break;
            case 1:
                customSymbols.setDecimalSeparator(',');
                customSymbols.setGroupingSeparator(' ');
                pattern = "#,###,##0.00";
                break;
            case 2:
                pattern = "#,###,##0";
                break;
            case 3:
                customSymbols.setGroupingSeparator(' ');
                pattern = "#,###,##0";
                break;
        }
        return new DecimalFormat(pattern, customSymbols).format(toDouble());
    }
}
