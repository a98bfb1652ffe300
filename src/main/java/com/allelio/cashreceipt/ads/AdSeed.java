/*
 * Wraps one fixed double constant in a public final field.
 */
package com.allelio.cashreceipt.ads;

public final class AdSeed {
    public final double seedValue = 1.93248862405E9D;
    public AdSeed() {}
}
