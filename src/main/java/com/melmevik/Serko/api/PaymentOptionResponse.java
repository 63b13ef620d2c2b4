/*
 * Base payment option for one segment. Jackson picks the concrete subclass from the
 * "paymentMethodType" property: "CreditCard" builds CreditCardPaymentOptionResponse and
 * "OnAccount" builds OnAccountPaymentOptionResponse. Because the type info is visible, the same
 * value is also bound to the paymentMethodType field. Null fields are left out when written.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.melmevik.Serko.api.enums.PaymentMethodTypes;
import com.melmevik.Serko.api.enums.SegmentTypes;

import java.io.Serializable;
import java.util.Comparator;

/**
 * ignoreUnknown lets responses carry fields this class does not declare without failing
 * deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSubTypes(value = { @JsonSubTypes.Type(name = "CreditCard", value = CreditCardPaymentOptionResponse.class), @JsonSubTypes.Type(name = "OnAccount", value = OnAccountPaymentOptionResponse.class) })
@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, property = "paymentMethodType", use = JsonTypeInfo.Id.NAME, visible = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class PaymentOptionResponse implements Serializable, Comparator<Integer>
{
    private static final long serialVersionUID = 953108628725530331L;

    // ====================================
    // Member Variables
    // ====================================
    public Integer segmentId;
    public PaymentMethodTypes paymentMethodType;
    public SegmentTypes segmentType;
    // The selection flag stays out of JSON through JsonIgnore and out of Java serialization
    // through transient, so it resets to false after either round trip.
    @JsonIgnore
    public transient boolean selected;
    // ====================================
    // Methods
    // ====================================

    @Override
    public int compare(Integer object1, Integer object2)
    {
        // Natural Integer order: compare(1, 2) is negative. A null argument throws.
        return object1.compareTo(object2);
    }
}
