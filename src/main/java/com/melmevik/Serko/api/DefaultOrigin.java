/*
 * Serializable pair of one default origin city and a list of recent cities.
 */
package com.melmevik.Serko.api;

import java.io.Serializable;
import java.util.List;

public class DefaultOrigin implements Serializable {

   private static final long serialVersionUID = -152644214735069834L;
   public City defaultOrigin;
   public List<City> recentCities;

}
