/*
 * Monetary value paired with a currency. add, subtract and multiply each build a new Amount from
 * clone and leave the receiver unchanged. getCurrencyCode falls back to the application profile's
 * currency.
 */
package com.melmevik.Serko.api;

import com.melmevik.Serko.AppApplication;

import java.io.Serializable;
import java.math.BigDecimal;

public class Amount implements Cloneable, Serializable {
    private static final long serialVersionUID = -3325211587350061609L;

    public BigDecimal value;
    public Currency currency;

    @Override
    public Object clone()   {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public Amount add(Amount amountToAdd)   {
        if (amountToAdd == null || amountToAdd.currency == null) throw new IllegalArgumentException();

        // The result keeps this amount's currency; the argument's currency is only checked to be
        // non-null, and both values must be non-null.
        Amount sumOfAmounts = (Amount)this.clone();
        sumOfAmounts.value = this.value.add(amountToAdd.value);
        sumOfAmounts.currency = this.currency;
        return sumOfAmounts;
    }

    public Amount subtract(Amount amountToSubtract)   {
        if (amountToSubtract == null || amountToSubtract.currency == null) throw new IllegalArgumentException();

        Amount subtractedAmounts = (Amount)this.clone();
        subtractedAmounts.value = this.value.subtract(amountToSubtract.value);
        subtractedAmounts.currency = this.currency;
        return subtractedAmounts;
    }

    public Amount multiply(int multiplier) {
        Amount totalAmount = (Amount)this.clone();
        // Scale follows the value, e.g. 12.50 times 3 gives 37.50.
        totalAmount.value = this.value.multiply(BigDecimal.valueOf(multiplier));
        totalAmount.currency = this.currency;
        return totalAmount;
    }

    public String getCurrencyCode() {
        if (this.currency != null && this.currency.code != null)
            return this.currency.code;

        // Used when this amount has no currency or no currency code.
        return AppApplication.getProfile().currency.code;
    }

}
