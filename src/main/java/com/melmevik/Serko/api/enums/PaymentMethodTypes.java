/*
 * Two payment methods as constants: credit card, or on account.
 */
package com.melmevik.Serko.api.enums;

public enum PaymentMethodTypes {
    CreditCard, OnAccount
}
