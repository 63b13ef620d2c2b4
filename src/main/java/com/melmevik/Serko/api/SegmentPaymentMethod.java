/*
 * Pairs a segment type with the payment method type that applies to it.
 */
package com.melmevik.Serko.api;

import com.melmevik.Serko.api.enums.PaymentMethodTypes;
import com.melmevik.Serko.api.enums.SegmentTypes;

public class SegmentPaymentMethod
{
    public SegmentTypes segmentType;
    public PaymentMethodTypes paymentMethodType;
}
