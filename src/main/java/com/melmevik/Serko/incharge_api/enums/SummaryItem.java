/*
 * Six plain constants for summary item kinds, NONE among them.
 */
package com.melmevik.Serko.incharge_api.enums;

public enum SummaryItem {

    EXPENSE_PENDING, EXPENSE_APPROVAL, ITINERARY_APPROVAL, EXPENSE_DETAIL,
    NONE, EXPENSE_SUBMIT_FAILED
}
