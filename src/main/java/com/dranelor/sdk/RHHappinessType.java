package com.dranelor.sdk;

/**
 * This enumeration contains the different standard factor types that the DranelorHappinessView can
 * correlate, together with a happiness id, into a factor icon.
 * <p>
 * The RHHappinessType's most common use is to be passed into the constructor of a new instance of the
 * DranelorHappinessView, specifically the overload that converts it into the corresponding factor
 * icon for display.
 * <p>
 *
 * @see DranelorHappinessView
 * @see RHHappinessSentiment
 * @see RHHappinessFactorIconType
 */
public enum RHHappinessType {
    /**
     * This represents to the corresponding seat factor icon.
     */
    SEAT,

    /**
     * This represents to the corresponding layout factor icon.
     */
    LAYOUT,

    /**
     * This represents to the corresponding entertainment factor icon.
     */
    ENTERTAINMENT,

    /**
     * This represents to the corresponding Wi-Fi factor icon.
     */
    WIFI,

    /**
     * This represents to the corresponding power plugs (electrical) factor icon.
     */
    POWER,

    /**
     * This represents to the corresponding food factor icon.
     */
    FOOD,

    /**
     * This represents to the corresponding aircraft factor icon.
     */
    AIRCRAFT,
}
