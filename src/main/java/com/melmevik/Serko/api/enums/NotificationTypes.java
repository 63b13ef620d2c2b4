/*
 * Pairs each notification type with a fixed integer code, 1 to 14 plus 100 for Local, readable as
 * an int or as its decimal string.
 */
package com.melmevik.Serko.api.enums;

public enum NotificationTypes {
    Information (1),
    FlightCancelled (2),
    FlightConnection (3),
    FlightDelayed (4),
    GateChanged (5),
    MissedFlight (6),
    FlightDeparture (7),
    BookingPending (8),
    ExpenseApprovalPending (9),
    ItineraryApprovalPending (10),
    ItineraryApprovalUrgent (11),
    BadgeCountUpdate (12),
    AdvertisementOffer (13),
    ExpenseSubmitFailed (14),

    /**
     * Code 100 stands apart from the 1 to 14 run, so codes cannot be read as ordinals.
     */
    Local (100);

    private int value;

    private NotificationTypes(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * For example FlightDelayed returns the string "4".
     */
    public String getStringValue() {
        return String.valueOf(value);
    }
}
