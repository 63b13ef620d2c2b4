/*
 * Fourteen error kinds as constants, with Unknown first as ordinal 0 for unmatched failures.
 */
package com.melmevik.Serko.api.enums;

public enum QBErrorTypes {
    Unknown,
    SeatSoldOut,
    RoomSoldOut,
    SubmitInProgress,
    CreditCardDeclined,
    FareUnavailable,
    FareValidationFailed,
    CardholderNameInvalid,
    SearchFailed,
    BookingExpired,
    GdsError,
    NoAuthoriser,
    NoFareRules,
    NoTicketer
}
