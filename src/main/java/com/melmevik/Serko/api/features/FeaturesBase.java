/*
 * Root of the feature-flag tree, holding the global switches, the trips subtree and three
 * top-level flag pairs.
 */
package com.melmevik.Serko.api.features;

public class FeaturesBase {

    public Global global;
    public IsFeatureAndPaywalled quickBooking;
    public IsFeatureAndPaywalled tda;
    public MyTrips myTrips;
    public IsFeatureAndPaywalled push;

}
