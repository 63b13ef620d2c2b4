/*
 * Three hotel preference levels, whose ordinals run 0 to 2 in declared order.
 */
package com.melmevik.Serko.api;

public enum HotelPolicyPreferences {
   NonPreferred,
   Preferred,
   PremierPreferred;
}
