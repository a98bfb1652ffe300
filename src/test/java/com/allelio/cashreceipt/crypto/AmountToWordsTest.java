/*
 * Checks AmountToWords.convertToWords with plural and singular unit and subunit names, a whole
 * amount with no subunit part, an amount below one unit, and a large amount whose middle group is
 * zero.
 */
package com.allelio.cashreceipt.crypto;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AmountToWordsTest {

    @Test
    public void amountsInWords() {
        assertEquals("one hundred eighty-seven reais and forty-five centavos",
                AmountToWords.convertToWords(187.45, "reais", "real", "centavos", "centavo"));
        assertEquals("one real and one centavo",
                AmountToWords.convertToWords(1.01, "reais", "real", "centavos", "centavo"));
        assertEquals("one thousand seven hundred forty-nine pounds",
                AmountToWords.convertToWords(1749.00, "pounds", "pound", "pence", "pence"));
        assertEquals("twelve cents", AmountToWords.convertToWords(0.12, "dollars", "dollar", "cents", "cent"));
        // The zero thousands group is skipped, so "million" is followed directly by "three".
        assertEquals("two million three dollars",
                AmountToWords.convertToWords(2000003, "dollars", "dollar", "cents", "cent"));
    }
}
