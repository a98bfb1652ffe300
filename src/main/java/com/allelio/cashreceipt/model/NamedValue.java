/*
 * Immutable pair of a string key and a string value.
 */
package com.allelio.cashreceipt.model;

public final class NamedValue {
    public final String key;
    public final String value;

    public NamedValue(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
