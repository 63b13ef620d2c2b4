/*
 * Holds the resource ids of three premium card drawables in a fixed order, built once when the
 * class loads.
 */
package com.melmevik.Serko.core;

import com.melmevik.Serko.R;

public class MapSubscription {
    public static final int[] Screen = getScreen();

    private static int[] getScreen() {
        return new int[] {
                R.drawable.premium_card1,
                R.drawable.premium_card2,
                R.drawable.premium_card3
        };
    }
}
