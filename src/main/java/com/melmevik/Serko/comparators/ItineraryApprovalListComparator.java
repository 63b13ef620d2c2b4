/*
 * Orders itinerary approval summaries by expiry date or by traveller name, using the other key to
 * break ties. Both orders are ascending, and entries equal on both keys compare as 0.
 */
package com.melmevik.Serko.comparators;

import com.melmevik.Serko.incharge_api.ItineraryApprovalSummary;
import com.melmevik.Serko.incharge_api.enums.OrderType;

import java.util.Comparator;

import org.joda.time.DateTime;

public class ItineraryApprovalListComparator implements Comparator<ItineraryApprovalSummary> {
    private OrderType sortType;

    public ItineraryApprovalListComparator(OrderType type){
        sortType = type;
    }

    @Override
    public int compare(ItineraryApprovalSummary x, ItineraryApprovalSummary y) {

        // Wrapped in Joda DateTime so equality and order are judged on the instant; a null
        // expiryDate becomes the current time.
        DateTime firstDateTime = new DateTime(x.expiryDate);
        DateTime secondDateTime = new DateTime(y.expiryDate);

        // Joined with no separator and compared case-sensitively, so "Ann"+"Lee" and "An"+"nLee"
        // count as the same traveller.
        String firstValue = x.travellerFirstName + x.travellerLastName;
        String secondValue = y.travellerFirstName + y.travellerLastName;

        // OrderType.Date selects expiry first; every other OrderType sorts by name first.
        if (sortType.equals(OrderType.Date)){
            if (firstDateTime.equals(secondDateTime)){
                return firstValue.compareTo(secondValue);
            }else {
                return firstDateTime.compareTo(secondDateTime);
            }
        }else{
            if (firstValue.equals(secondValue)){
                return firstDateTime.compareTo(secondDateTime);
            }else {
                return firstValue.compareTo(secondValue);
            }
        }
    }
}
