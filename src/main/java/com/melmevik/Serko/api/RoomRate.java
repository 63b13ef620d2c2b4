/*
 * One bookable rate for a hotel room, with price, policy, deposit and provider details.
 * QBItemHotel.getRoomRate reads the selected and recommended flags to choose among rates.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.melmevik.Serko.api.responses.HotelRoomRateDetailsGetResponse;
import com.melmevik.Serko.api.responses.HotelRoomRateRulesGetResponse;

import java.io.Serializable;

public class RoomRate implements Serializable
{
    private static final long serialVersionUID = 7604073261436412681L;
    public Integer rateId;
    public String description;
    public String summary;
    public Amount cost;
    public boolean instantPurchase;
    /**
     * Boxed, unlike the other flags, so it can be null as well as true or false.
     */
    public Boolean refundable;
    public boolean inPolicy;
    public String breakPolicyExplanation;
    public boolean breaksPolicy;
    public boolean depositRequired;
    public String depositRequiredDescription;
    public CodeName provider;
    public ImageUrl providerImageUrl;
    public boolean dynamicRate;
    public String packageRateDescription;
    public boolean corporateRate;
    public boolean bestRate;

    // pre selected by UI
    public boolean selected;

    // recommended by backend.
    public boolean recommended;

    public boolean onRequest;

    /**
     * These three ignored fields hold client-side state and cached responses; they are never read
     * from or written to JSON.
     */
    @JsonIgnore public boolean expanded;
    @JsonIgnore public HotelRoomRateRulesGetResponse rateRulesResponse;
    @JsonIgnore public HotelRoomRateDetailsGetResponse detailsGetResponse;
}
