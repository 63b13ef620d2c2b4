/*
 * One hotel search criterion with a name, hotel id, geocode, city type code and policy preference.
 * It can be copied with clone and exposes a normalised city type code.
 */
package com.melmevik.Serko.api;

import java.io.Serializable;

public class HotelSearchCriteriaItem implements Cloneable, Serializable
{
    private static final long serialVersionUID = 1496253367650488338L;

    public String name;
    public Integer hotelId;
    public GeoLocation geocode;
    public String cityTypeCode; 
    public HotelPolicyPreference policyPreference;
    public boolean selected;
    public boolean visible;


    @Override
    public Object clone()
    {
        // shallow clone
        HotelSearchCriteriaItem clonedObject = new HotelSearchCriteriaItem();

        clonedObject.name = this.name;
        clonedObject.hotelId = this.hotelId;
        clonedObject.geocode = this.geocode;
        clonedObject.cityTypeCode = this.cityTypeCode;
        clonedObject.policyPreference = this.policyPreference;
        clonedObject.selected = this.selected;
        clonedObject.visible = this.visible;

        return clonedObject;

    }
    /**
     * Returns null when no code is set, and the stored value unchanged when it has no underscore.
     * Otherwise it keeps the text after the first underscore: "A_B_C" gives "B_C". A remainder
     * equal to "APT", ignoring case, becomes "ARPT", so "x_apt" gives "ARPT".
     */
    public String getCityTypeCode() {
        String cityCode = null;
        if(this.cityTypeCode != null){
            cityCode = cityTypeCode;
        }
        if(cityCode != null && cityCode.contains("_")){
            cityCode = cityCode.substring(cityCode.indexOf("_")+1);
            if(cityCode.equalsIgnoreCase("APT")){
                cityCode="ARPT";
            }
        }
        return cityCode;
    }


}
