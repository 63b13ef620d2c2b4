/*
 * Java-serializable summary of one hotel in a search result: name, rating, policy preference,
 * distance, location, images, lowest rate and ranking. Boxed Integer and Float fields may be null,
 * while the boolean flags default to false.
 */
package com.melmevik.Serko.api;

import java.io.Serializable;
import java.util.List;

public class HotelSummary implements Serializable {
    private static final long serialVersionUID = -2726297723955992452L;

    public Integer hotelId;
    public CodeName name;
    public QBRating rating;
    public HotelPolicyPreference policyPreference;
    public Float distanceInKm;
    public GeoLocation location; // latitude and longitude
    public boolean shortlisted;
    public boolean selected;
    public Float lowestRoomRate;
    public boolean recommended;
    public Integer previousStays;
    public boolean dynamicRates;
    public ImageUrl imageUrl;
    public List<String> imageUrls;

    public Integer rank;
    public Integer providerSortOrder;
    public RoomRate roomRate;
}
