/*
 * Base flag pair that the detail classes extend and that leaf features use directly; both booleans
 * default to false.
 */
package com.melmevik.Serko.api.features;

public class IsFeatureAndPaywalled {

    public boolean isFeature;
    public boolean isPaywalled;

}
