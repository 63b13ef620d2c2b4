/*
 * Java-serializable hotel search settings: radius bounds, search mode, criteria type, free text
 * and a list of criteria items. A separate saved item is also held.
 */
package com.melmevik.Serko.api;

import com.melmevik.Serko.api.enums.HotelCriteriaTypes;
import com.melmevik.Serko.api.enums.HotelSearchMode;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

public class HotelSearchCriteria implements Serializable {
    private static final long serialVersionUID = -4065185550685199540L;

    //--- Members
    public BigDecimal minSearchRadius;
    public BigDecimal maxSearchRadius;
    public BigDecimal searchRadius;
    public HotelSearchMode searchMode;
    public List<HotelSearchCriteriaItem> criteriaItems;
    public HotelCriteriaTypes hotelCriteriaTypes;
    public String searchText;
    public boolean selected;
    public boolean expanded;
    public HotelSearchCriteriaItem savedCriteriaItem;
    //--- Methods

    public HotelSearchCriteriaItem getCriteriaItem() {
        return this.savedCriteriaItem;
    }

    public void setCriteriaItem(HotelSearchCriteriaItem criteriaItem) {
        this.savedCriteriaItem = criteriaItem;
    }
}
