package com.dranelor.sdk;

/**
 * Selects the rating icon style: emoticon or airplane bubble.
 */
public enum RHScoreDisplayType {
    /**
     * Represents the icon-type happiness rating in the shape of an emoticon.
     */
    EMOTICON,

    /**
     * Represents the airplane type rating icon.
     */
    BUBBLE_PLANE,
}
