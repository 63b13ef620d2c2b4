/*
 * Feature flags for car details, adding a nested flag pair for changing the car.
 */
package com.melmevik.Serko.api.features;

public class CarDetails extends IsFeatureAndPaywalled {

    public IsFeatureAndPaywalled changeCar;

}
