/*
 * Lists the two indicator animation styles that a layout can choose between.
 */
package com.melmevik.Serko.widget.indicator;

/**
 * Indicator style
 */
public enum IndicatorStyle {
    STYLE_5_BALL_PULSE,
    STYLE_FLIGHT_SPIN;

    /**
     * Maps an ordinal to a style, so any other number, such as 7 or -1, gives STYLE_5_BALL_PULSE.
     */
    public static IndicatorStyle valueOf(int style) {
        if (STYLE_FLIGHT_SPIN.ordinal() == style)
            return STYLE_FLIGHT_SPIN;
        return STYLE_5_BALL_PULSE;
    }
}
