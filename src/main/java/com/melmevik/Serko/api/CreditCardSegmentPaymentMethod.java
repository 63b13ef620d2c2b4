/*
 * Segment payment method that pays with the credit card whose id is given.
 */
package com.melmevik.Serko.api;

public class CreditCardSegmentPaymentMethod extends SegmentPaymentMethod {

   public int creditCardId;

}
