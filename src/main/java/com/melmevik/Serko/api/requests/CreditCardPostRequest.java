/*
 * Card-saving request built from a card.io CreditCard through valueOf, with a segment-type list
 * that starts empty.
 */
package com.melmevik.Serko.api.requests;

import com.melmevik.Serko.api.enums.SegmentTypes;

import io.card.payment.CreditCard;

import java.util.ArrayList;
import java.util.List;

public class CreditCardPostRequest {
    public String cardNumber;

    public int expiryMonth;
    public int expiryYear;
    public String nameOnCard;
    public boolean saveToProfile;
    public List<SegmentTypes> segmentTypes = new ArrayList<>();

    /**
     * Copies the holder name, number and expiry month directly and keeps the year modulo 100, so
     * 2027 becomes 27. saveToProfile starts false, and segmentTypes is left empty for the caller
     * to fill.
     */
    public static CreditCardPostRequest valueOf(CreditCard creditCard) {
        CreditCardPostRequest req = new CreditCardPostRequest();

        req.nameOnCard = creditCard.cardholderName;
        req.cardNumber = creditCard.cardNumber;
        req.expiryMonth = creditCard.expiryMonth;
        // two-digit year
        req.expiryYear = creditCard.expiryYear % 100;

        req.saveToProfile = false;

        return req;
    }
}
