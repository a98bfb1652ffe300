/*
 * One serializable charge line with a trimmed name, a unit price, a quantity and a discount, with
 * money values rounded to cents. Its line total is price times quantity.
 */
package com.allelio.cashreceipt.model;

import java.io.Serializable;

public final class TaxLine implements Serializable {
    public final String name;
    public final double price;
    public final int quantity;
    public boolean enabled = false;
    private double paid;

    public TaxLine(int qty, String taxName, double unitPrice, double paid) {
        // A null taxName throws here.
        this.name = taxName.trim();
        this.paid = ((double) Math.round(paid * 100.0d)) / 100.0d;
        this.quantity = qty;
        this.price = ((double) Math.round(unitPrice * 100.0d)) / 100.0d;
    }

    public double getTotal() {
        double d = this.price;
        double d2 = (double) this.quantity;
        // Rounds the product to cents, e.g. price 2.5 and quantity 3 give 7.5.
        return ((double) Math.round(d * d2 * 100.0d)) / 100.0d;
    }

    public void setDiscount(double paid) {
        this.paid = ((double) Math.round(100.0d * paid)) / 100.0d;
    }

    public double getDiscount() {
        return ((double) Math.round(this.paid * 100.0d)) / 100.0d;
    }

}
