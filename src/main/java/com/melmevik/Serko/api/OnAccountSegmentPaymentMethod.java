/*
 * Subclass of SegmentPaymentMethod with no members of its own, so instances differ from the base
 * only by class.
 */
package com.melmevik.Serko.api;

public class OnAccountSegmentPaymentMethod extends SegmentPaymentMethod
{

    
}
