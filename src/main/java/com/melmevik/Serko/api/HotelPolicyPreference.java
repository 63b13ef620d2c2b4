/*
 * Serializable hotel policy preference with a preference level, two preferred flags, and a rank
 * that stays null when absent.
 */
package com.melmevik.Serko.api;

import java.io.Serializable;

public class HotelPolicyPreference implements Serializable {

   private static final long serialVersionUID = -4054441842586371654L;

   public HotelPolicyPreferences value;
   public boolean preferred;
   public Integer rank;
   public boolean corporatePreferred;

}
