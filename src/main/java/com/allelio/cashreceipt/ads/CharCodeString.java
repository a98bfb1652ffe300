/*
 * Holds a fixed string, exposed through value, that is built at construction from a running
 * character code.
 */
package com.allelio.cashreceipt.ads;

// Builds the ad unit id prefix character by character.
public final class CharCodeString {
    public String value;
    /**
     * Each append uses cursor after its adjustment, and each step starts from the previous result,
     * so reordering the steps changes the string.
     */
    private int cursor = 99;

    private final StringBuilder builder = new StringBuilder();

    public CharCodeString() {
        builder.append((char) cursor);
        builder.append((char) (cursor -= 2));
        builder.append((char) (cursor -= 52));
        builder.append((char) (cursor += 52));
        builder.append((char) (cursor += 15));
        builder.append((char) cursor);
        builder.append((char) (cursor -= 67));
        builder.append((char) (cursor += 67));
        builder.append((char) (cursor += 5));
        builder.append((char) (cursor -= 19));
        builder.append((char) (cursor -= 53));
        this.value = builder.toString();
    }
}
