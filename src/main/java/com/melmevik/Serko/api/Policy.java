/*
 * A travel policy used as a suggestion item. It holds air defaults (depart and return times, sort
 * key) and hotel defaults (search radius, sort key). It is matched by name prefix and compared by
 * its numeric id.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.adapters.SuggestionHelper;
import com.melmevik.Serko.api.enums.AirSortKeys;
import com.melmevik.Serko.api.enums.HotelSortKeys;
import com.melmevik.Serko.api.responses.HotelSearchCriteriaGetResponse;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Policy implements Serializable, SuggestionHelper {
    private static final long serialVersionUID = -6382484513223328860L;

    public int id;
    public String name;
    
    public boolean recommended;
    
    public boolean air;

    public Time defaultDepartTime;

    public Time defaultReturnTime;

    public AirSortKeys defaultAirSortOptionKey;
    
    public boolean hotel;
    public float defaultHotelSearchRadius;
    public HotelSortKeys defaultHotelSortOptionKey;
    
    /**
     * Not read from or written to JSON, so after deserialization this stays null until code
     * assigns it.
     */
    @JsonIgnore
    public HotelSearchCriteriaGetResponse hotelSearchCriteria;

    @Override
    public String toString() {
        return getDisplayText();
    }

    @Override
    public String getCode() {
        // Policies have no code; callers that use getCode get null.
        return null;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getCompareString() {
        // Compares by id as text: id 42 gives "42". Because this is a string comparison, "10"
        // sorts before "9".
        return String.valueOf(this.id);
    }

    @Override
    public String getDisplayText() {
        // A null name becomes "", so toString and matchByFilter never see null.
        String value = name;
        if(value == null){
            value="";
        }
        return value;
    }

    @Override
    public Integer getLevel() {
        return null;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }
    @Override
    public boolean matchByFilter(String filter) {
        boolean result = false;
        // Only the key is lowercased, so the filter must be lowercase to match ("exec" matches
        // "Executive", "Exec" does not). A null filter throws.
        String key = getDisplayText().toLowerCase();
        if (key.startsWith(filter)) {
            result = true;
        }
        return result;
    }

    @Override
    public boolean isVisible() {
        // Every policy is visible, selectable and recommended regardless of its data.
        return true;
    }

    @Override
    public boolean isRecommended() {
        return true;
    }
}
