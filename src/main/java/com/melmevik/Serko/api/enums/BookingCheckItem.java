/*
 * Gives each booking check item a power-of-two bit so items act as flags tested with hasValue;
 * PaymentOption instead combines the three payment bits.
 */
package com.melmevik.Serko.api.enums;

public enum BookingCheckItem {
    OutboundPaymentOption(1),
    InboundPaymentOption(2),
    HotelPaymentOption(4),
    /**
     * 7 is 1|2|4, so PaymentOption.hasValue(HotelPaymentOption) is true because 7 & 4 is 4.
     */
    PaymentOption(7),
    BreakPolicy(8),
    OrderType(16),
    Approver(32),
    Consultant(64),
    CustomFields(128),
    AcceptFareRules(256);

    private int mValue;

    BookingCheckItem(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    // True when the two items share at least one flag bit
    public boolean hasValue(BookingCheckItem value) {
        return (mValue & value.mValue) != 0;
    }
}
