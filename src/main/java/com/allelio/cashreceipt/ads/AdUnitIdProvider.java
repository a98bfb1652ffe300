/*
 * Builds an interstitial ad unit id from the CharCodeString prefix, the DigitSequence digits, a
 * slash and a numeric suffix chosen by slot.
 */
package com.allelio.cashreceipt.ads;

public final class AdUnitIdProvider {
    private final DigitSequence idSource;
    public AdUnitIdProvider(DigitSequence idSource) {
        this.idSource = idSource;
    }

    public final String buildAdUnitId(int slot) {
        CharCodeString charCodes = new CharCodeString();
        double suffix = 3.40922182901E09D;
        // A slot other than 0, 1 or 2 keeps the initial value, so it gets the same suffix as slot
        // 0.
        switch (slot) {
            case 0 : suffix = 3.40922182901E09D; break;
            case 1 : suffix = 6.40744744812E09D; break;
            case 2 : suffix = 3.28393102923E09D; break;
        }
        // Math.round turns the double suffix into a whole number, so the id ends in plain digits
        // with no exponent or decimal point.
        return  charCodes.value + (this.idSource.digitString + "/") + Long.toString(Math.round(suffix));
    }
}
