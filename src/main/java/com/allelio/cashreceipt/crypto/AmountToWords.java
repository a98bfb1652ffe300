package com.allelio.cashreceipt.crypto;

/**
 * Writes an amount in English words with its currency names, e.g. 187.45 with reais, real,
 * centavos and centavo gives "one hundred eighty-seven reais and forty-five centavos". A part that
 * is one takes the singular name, and a part that is zero is left out.
 */
public final class AmountToWords {
    private static final String[] ONES = {"", "one", "two", "three", "four", "five", "six", "seven", "eight",
            "nine", "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen",
            "eighteen", "nineteen"};
    private static final String[] TENS = {"", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy",
            "eighty", "ninety"};
    private static final String[] SCALES = {"", " thousand", " million", " billion", " trillion", " quadrillion"};

    public static String convertToWords(double amount, String units, String unit, String subunits, String subunit) {
        long cents = Math.round(amount * 100.0);
        long whole = cents / 100;
        long fraction = cents % 100;
        StringBuilder words = new StringBuilder();
        if (whole > 0) {
            words.append(numberToWords(whole)).append(' ').append(whole == 1 ? unit : units);
        }
        if (fraction > 0) {
            if (words.length() > 0) {
                words.append(" and ");
            }
            words.append(numberToWords(fraction)).append(' ').append(fraction == 1 ? subunit : subunits);
        }
        return words.toString();
    }

    private static String numberToWords(long number) {
        String words = "";
        for (int scale = 0; number > 0; scale++, number /= 1000) {
            int group = (int) (number % 1000);
            if (group > 0) {
                String groupWords = hundredsToWords(group) + SCALES[scale];
                words = words.isEmpty() ? groupWords : groupWords + " " + words;
            }
        }
        return words;
    }

    private static String hundredsToWords(int number) {
        String words = number >= 100 ? ONES[number / 100] + " hundred" : "";
        int rest = number % 100;
        if (rest > 0) {
            String restWords = rest < 20 ? ONES[rest]
                    : TENS[rest / 10] + (rest % 10 > 0 ? "-" + ONES[rest % 10] : "");
            words = words.isEmpty() ? restWords : words + " " + restWords;
        }
        return words;
    }
}
