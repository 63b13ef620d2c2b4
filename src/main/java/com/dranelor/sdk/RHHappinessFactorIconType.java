package com.dranelor.sdk;

/**
 * This enumeration contains the different factor icon types that follow the naming scheme of the standard
 * type enumeration.
 * <p>
 * The RHHappinessFactorIconType's most common use is to be passed into the constructor of the
 * DranelorHappinessView, specifically the one overloaded for use with the factor icon.
 * <p>
 *
 * @see DranelorHappinessView
 * @see RHHappinessType
 * @see RHHappinessSentiment
 */
public enum RHHappinessFactorIconType {
    /**
     * This represents to the tight seats icon.
     */
    SeatTight,

    /**
     * This represents to the standard seat icon.
     */
    SeatStandard,

    /**
     * This represents to the roomier seat icon.
     */
    SeatRoomier,

    /**
     * This represents to the recliner seat icon.
     */
    SeatRecliner,

    /**
     * This represents to the cradle seat icon.
     */
    SeatCradle,

    /**
     * This represents to the angled/flat seat icon.
     */
    SeatAngledFlat,

    /**
     * This represents to the flat (lie-flat) seat icon.
     */
    SeatFlat,

    /**
     * This represents to the entertainment icon.
     */
    Entertainment,

    /**
     * This represents to the Wi-Fi icon.
     */
    Wifi,

    /**
     * This represents to the power plugs (electrical) icon.
     */
    Plugs,

    /**
     * This represents to the fresh-food icon.
     */
    FoodFresh,

    /**
     * This represents to the free-food icon.
     */
    FoodFree,

    /**
     * This represents to the widebody aircraft icon.
     */
    AircraftWidebody,

    /**
     * This represents to the narrowbody jet aircraft icon.
     */
    AircraftJet,

    /**
     * This represents to the regional jet aircraft icon.
     */
    AircraftRegional,

    /**
     * This represents to the prop aircraft icon.
     */
    AircraftProp,

    /**
     * This represents to the helicopter aircraft icon.
     */
    AircraftHelicopter,

    /**
     * This represents to the seat layout icon.
     */
    LayoutSeatLayout,
}
