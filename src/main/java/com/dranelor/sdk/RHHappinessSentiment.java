package com.dranelor.sdk;

/**
 * This enumeration determines the coloring of the icon. The sentiment coloring is defined by the
 * creation of the DranelorHappinessView or changed using the corresponding setSentiment() method.
 * <p/>
 * When no sentiment has been set, the view uses the sentiment of the mapping that matches its
 * happiness type and id.
 * <p/>
 *
 * @see DranelorHappinessView
 * @see RHHappinessType
 * @see RHHappinessSentiment
 */
public enum RHHappinessSentiment {
    /**
     * Represents a value of -1. This sentiment is represented by red color.
     */
    Negative(-1),

    /**
     * Represents a value of 0. This sentiment is represented by dark gray color.
     */
    Neutral(0),

    /**
     * Represents a value of +1. This sentiment is represented by blue color.
     */
    Positive(1);

    /**
     * Numeric form of the sentiment. The view picks colors by switching on the constant itself,
     * not on this value.
     */
    private final int value;

    /**
     * Each constant passes -1, 0 or +1 here.
     */
    private RHHappinessSentiment(int val) {
        value = val;
    }

    /**
     * This method represents the value of the sentiment. Neutral is considered 0, positive is considered
     * +1, and negative is considered -1.
     *
     * @return The value of the sentiment.
     */
    public int getValue() {
        return value;
    }
}
