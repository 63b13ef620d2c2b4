/*
 * Serializable flight segment read from JSON, with schedule, carrier, aircraft, class, location
 * and distance data. Equality and hashing use only id, so two Flight objects with the same id
 * count as one in sets and maps, whatever their other fields hold.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;
import com.melmevik.Serko.api.enums.CheckedBaggageTypes;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Flight implements Serializable {

   private static final long serialVersionUID = -4697505493717051315L;

   public int id;
   public String vendorLocator;
   public int sequenceNo;
   public int stops;
   public LocationDateTime depart;
   public LocationDateTime arrive;
   public String departureTerminal;
   public String arrivalTerminal;
   public String departureGate;
   public String arrivalGate;
   public CodeName airline;
   public ImageUrl airlineImageUrl;
      public CodeName codeShareAirline;
   public ImageUrl codeShareAirlineImageUrl;
   public String flightNumber;
   public CodeName aircraft;
   /**
    * Bound to the JSON and Gson key "class", which Java can't use as a field name.
    */
   @JsonProperty("class")
   @SerializedName("class")
   public CodeName clazz;
   public String mealsServed;
   public Rating rating;
   public String seatingRequirements;
   public String fareBasis;
   public String transitInformation;
   public CheckedBaggageTypes checkedBaggage;
   public Time flyingTime;
   public Location arriveCityLocation;
   public Location arriveAirportLocation;
   public Location departCityLocation;
   public Location departAirportLocation;
   public double distanceOfFlightInKm;

   @Override
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      }
      if (obj instanceof Flight) {
         return ((Flight) obj).id == id;
      }
      return false;
   }

   @Override
   public int hashCode() {
      // Returning id keeps hashCode consistent with equals.
      return id;
   }


}
