/*
 * Base type for concierge cards read from JSON by Jackson. Jackson reads each object's "type"
 * property to pick the subclass to build, so one list can hold many kinds of card. A missing or
 * unlisted type name falls back to ConciergeNoCard instead of failing. The type id is marked
 * visible, so the same "type" value is also passed on to be bound to the type field.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melmevik.Serko.api.conciergecards.AdvertisingCard;
import com.melmevik.Serko.api.conciergecards.AirportTransitCard;
import com.melmevik.Serko.api.conciergecards.CarDetailCard;
import com.melmevik.Serko.api.conciergecards.CarDropOff;
import com.melmevik.Serko.api.conciergecards.CarPickUp;
import com.melmevik.Serko.api.conciergecards.ChangeFlightCard;
import com.melmevik.Serko.api.conciergecards.CheckListCard;
import com.melmevik.Serko.api.conciergecards.ConciergeNoCard;
import com.melmevik.Serko.api.conciergecards.ConfigurationCard;
import com.melmevik.Serko.api.conciergecards.FlightDetailCard;
import com.melmevik.Serko.api.conciergecards.GateOnTimeCard;
import com.melmevik.Serko.api.conciergecards.HotelCheckIn;
import com.melmevik.Serko.api.conciergecards.HotelCheckOut;
import com.melmevik.Serko.api.conciergecards.HotelDetailCard;
import com.melmevik.Serko.api.conciergecards.HotelTransitCard;
import com.melmevik.Serko.api.conciergecards.TransferFromAirport;
import com.melmevik.Serko.api.conciergecards.TransferToAirport;
import com.melmevik.Serko.api.conciergecards.TravelPreparationCard;
import com.melmevik.Serko.api.enums.ConciergeCardTypes;

/**
 * Each name must match the "type" string sent for that card, so a new card subclass needs an entry
 * here. Names need not match class names: for example, "FromAirportTransfer" maps to
 * TransferFromAirport.
 */
@JsonSubTypes({
      @JsonSubTypes.Type(name = "Advertising", value = AdvertisingCard.class),
      @JsonSubTypes.Type(name = "AirportTransit", value = AirportTransitCard.class),
      @JsonSubTypes.Type(name = "CarDetail", value = CarDetailCard.class),
      @JsonSubTypes.Type(name = "CarPickUp", value = CarPickUp.class),
      @JsonSubTypes.Type(name = "CarDropOff", value = CarDropOff.class),
      @JsonSubTypes.Type(name = "ChangeFlight", value = ChangeFlightCard.class),
      @JsonSubTypes.Type(name = "CheckList", value = CheckListCard.class),
      @JsonSubTypes.Type(name = "Configuration", value = ConfigurationCard.class),
      @JsonSubTypes.Type(name = "FlightDetail", value = FlightDetailCard.class),
      @JsonSubTypes.Type(name = "GateOnTime", value = GateOnTimeCard.class),
      @JsonSubTypes.Type(name = "HotelDetail", value = HotelDetailCard.class),
      @JsonSubTypes.Type(name = "HotelCheckIn", value = HotelCheckIn.class),
      @JsonSubTypes.Type(name = "HotelCheckOut", value = HotelCheckOut.class),
      @JsonSubTypes.Type(name = "HotelTransit", value = HotelTransitCard.class),
      @JsonSubTypes.Type(name = "TravelPreparation", value = TravelPreparationCard.class),
      @JsonSubTypes.Type(name = "FromAirportTransfer", value = TransferFromAirport.class),
      @JsonSubTypes.Type(name = "ToAirportTransfer", value = TransferToAirport.class)
})
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, visible = true, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = ConciergeNoCard.class)
public class ConciergeCard {
   // Filled from the same "type" property that chose the subclass, because the type id is visible.
   public ConciergeCardTypes type;
   public String heading;
   public int version;
   // Issue and expiry times stay raw strings; nothing here parses them or handles time zones.
   public String issuedUtc;
   public String expiresUtc;
}
