/*
 * Three boolean switches that FeaturesBase holds as its global field.
 */
package com.melmevik.Serko.api.features;

public class Global {

    public boolean hasPaywall;
    public boolean serkoIncharge;
    public boolean melmeVik;

}
