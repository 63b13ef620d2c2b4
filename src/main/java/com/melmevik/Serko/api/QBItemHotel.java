/*
 * Holds one hotel option from a search and works out which room rate is in effect and what it
 * costs in total. getRoomRate picks the rate, getTotalAmount prices it over numberOfNights, and
 * resetSelectFare clears the selected flags that getRoomRate reads. Equality compares hotelId
 * only, and two null ids count as equal.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class QBItemHotel extends QBItemBase implements Serializable
{
    private static final long serialVersionUID = -2726297723955992452L;

    public Integer hotelId;
    public CodeName name;
    public BigDecimal distanceInKm;
    public City destination;
    public RoomRate roomRate;
    public List<RoomRate> roomRates;
    public QBRating rating;
    public Integer previousStays;
    public GeoLocation location;
    public Integer rank;
    public HotelAdditionalDetails additionalDetails;
    public ImageUrl imageUrl;
    public List<String> imageUrls;
    public long checkInDate;
    public long checkOutDate;
    public BigDecimal lowestRoomRate;
    public int numberOfNights;
    public boolean dynamicRates;

    // shortlisted by traveller.
    public boolean shortlisted;
    public HotelPolicyPreference policyPreference;
    public Integer providerSortOrder;

    @Override
    public boolean equals(Object obj)
    {
        if(obj == this)
        {
            return true;
        }

        if(obj instanceof QBItemHotel)
        {
            QBItemHotel paramObj = (QBItemHotel)obj;
            return paramObj.hotelId == null ? hotelId == null : paramObj.hotelId.equals(hotelId);
        }
        return false;
    }

    /**
     * Starts from the single roomRate field and then scans roomRates. The first selected rate wins
     * and ends the scan; otherwise the last recommended rate seen replaces the start value.
     * Example: [A recommended, B recommended] gives B, [A recommended, B selected] gives B, and a
     * list with no flags gives roomRate.
     */
    public RoomRate getRoomRate()
    {
        RoomRate ret = roomRate;
        if (roomRates != null && roomRates.size() > 0)
        {
            for (RoomRate item : roomRates)
            {
                if (item.selected)
                {
                    ret = item;
                    break;
                }

                if(item.recommended)
                {
                    ret = item;
                }
            }
        }

        return ret;
    }

    public Amount getTotalAmount()
    {
        RoomRate rate = getRoomRate();
        if (rate == null)
        {
            return null;
        }

        // Passes the chosen rate's cost, together with numberOfNights, to Amount.multiply.
        return rate.cost.multiply(numberOfNights);
    }

	@Override
	public void resetSelectFare()
	{
		if (roomRates != null && roomRates.size() > 0)
		{
			for(RoomRate rate: roomRates)
				rate.selected=false;
		}
	}
}
