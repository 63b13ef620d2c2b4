/*
 * Serializable hotel summary with name, id, a previously-stayed flag and its policy preference.
 */
package com.melmevik.Serko.api;

import java.io.Serializable;

public class HotelProperty implements Serializable {

   private static final long serialVersionUID = -8030701145285585815L;

   public String name;
   public Integer hotelId;
   public boolean previouslyStayed;
   public HotelPolicyPreference policyPreference;

}
