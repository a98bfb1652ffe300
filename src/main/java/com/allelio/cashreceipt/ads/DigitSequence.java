/*
 * Produces a fixed 16-character digit string in digitString when constructed.
 */
package com.allelio.cashreceipt.ads;

public final class DigitSequence {
    public String digitString;
    public DigitSequence() {
        buildDigits();
    }

    private void buildDigits() {
        StringBuilder builder = new StringBuilder();
        Integer cursor = 1;
        String nibble = "";
        // The loop runs while cursor is below 17, covering cases 1 to 16.
        while ( cursor < 17 ) {
            // The post-increment means each case matches the value before the increment, so
            // exactly one digit is appended per case, in case order.
            switch (cursor++) {
                case 1: nibble = "3"; break;
                case 2: nibble = "2"; break;
                case 3: nibble = "1"; break;
                case 4: nibble = "6"; break;
                case 5: nibble = "6"; break;
                case 6: nibble = "6"; break;
                case 7: nibble = "4"; break;
                case 8: nibble = "5"; break;
                case 9: nibble = "4"; break;
                case 10: nibble = "6"; break;
                case 11: nibble = "2"; break;
                case 12: nibble = "3"; break;
                case 13: nibble = "1"; break;
                case 14: nibble = "9"; break;
                case 15: nibble = "5"; break;
                case 16: nibble = "0"; break;
            }
            builder.append(nibble);
        }
        // The built digits are stored here, and AdUnitIdProvider places them between the prefix
        // and the slash.
        digitString = String.valueOf(builder);
    }
}
