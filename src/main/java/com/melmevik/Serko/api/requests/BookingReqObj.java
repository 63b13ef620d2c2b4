/*
 * Booking request for an itinerary that gathers approval, billing, payment, custom field and
 * break-policy data.
 */
package com.melmevik.Serko.api.requests;

import com.melmevik.Serko.api.CustomFieldValue;
import com.melmevik.Serko.api.SegmentBreakPolicyReason;
import com.melmevik.Serko.api.SegmentPaymentMethod;

import java.util.ArrayList;
import java.util.List;

public class BookingReqObj {

    public boolean acceptedAllRules;
    public int approverId;
    /**
     * Boxed Integers let the billing reference fields stay null when not given, unlike the int
     * ids, which default to zero.
     */
    public Integer billingReferenceClassificationId;
    public Integer billingReferenceId;
    public List<SegmentBreakPolicyReason> breakPolicyReasons;
    public int consultantId;
    public List<CustomFieldValue> customFieldValues;
    public int itineraryId;
    public List<SegmentPaymentMethod> paymentMethods;
    public boolean useAirCredit;

    /**
     * Starts the three lists empty so callers can add entries without null checks.
     */
    public BookingReqObj() {

        paymentMethods = new ArrayList<>();
        customFieldValues = new ArrayList<>();
        breakPolicyReasons = new ArrayList<>();

    }

}
