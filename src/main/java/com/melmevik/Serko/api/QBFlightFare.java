/*
 * Jackson-mapped flight fare with cost, flags, baggage allowance, rating, per-leg amenities and
 * optional add-ons. The final fare id, cost and baggage allowance all come from the first selected
 * add-on, in list order, when one exists. Otherwise they come from the base fare.
 * resetSelectAddons clears every add-on selection so those methods fall back to the base fare.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.R;
import com.melmevik.Serko.api.responses.FlightFareRulesGetResponse;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class QBFlightFare implements Serializable {
    private static final long serialVersionUID = -8131093622333275476L;

    //--- Properties
    public String cabinClass;
    public Integer fareId;
    public Amount cost;
    public boolean inPolicy;
    public boolean recommended;
    public boolean upgradable;
    public boolean bestFare;
    public boolean instantPurchase;
    public boolean corporateFare;
    public boolean limitedSeatsAvailable;
    public boolean selected;
    public BaggageAllowance baggageAllowance;
    public boolean breaksPolicy;
    public QBRating rating;
    /**
     * Starts as an empty list so the loops below run without a null check when the JSON has no
     * such field.
     */
    public List<FlightLegAmenities> flightLegAmenities = new ArrayList<>(); //flight legs amenities

    public List<FlightFareAddOn> addOns = new ArrayList<>();

    //--- Controller Properties
    @JsonIgnore
    public FlightFareRulesGetResponse fareRulesResponse;
    /**
     * These ignored fields, like fareRulesResponse above, are never read from or written to JSON
     * and hold app-side state only.
     */
    @JsonIgnore
    public boolean hasDetails;
    @JsonIgnore
    public String name;


    //--- Methods
    /**
     * Get the aircraft name for the given flightLeg id
     */
    public String getAircraftName(int flightLegId) {

        String aircraftName = null;

        FlightLegAmenities flightLegAmenities = null;
        // The first leg entry with a matching id wins; a leg with no entry yields null.
        for (FlightLegAmenities item: this.flightLegAmenities)
        {
            if (item.flightLegId == flightLegId)
            {
                flightLegAmenities = item;
                break;
            }
        }

        if (flightLegAmenities != null)
        {
            // Returns the name of the first amenity whose code is "Aircraft", ignoring case, or
            // null if there is none.
            for (Amenity amenity : flightLegAmenities.amenities)
            {
                if (amenity.code.equalsIgnoreCase("Aircraft"))
                {
                    aircraftName = amenity.name;
                    break;
                }
            }
        }

        return aircraftName;
    }

    /**
     *  Return the fareId for the one which is selected..either QBFlightFare or its add-on
     */
    public int getFinalFareId() {
        // fareId is unboxed here, so it must be set. A selected add-on's fareId replaces it, and
        // only the first selected one counts.
        int fareId = this.fareId;
        for (FlightFareAddOn item : addOns){
            if (item.selected) {
                fareId = item.fareId;                
                break;
            }
        }
        return fareId;
    }
    
    public Amount getFinalCost() 
    {
        // A new Amount is built, so adding the add-on cost below never changes this fare's own
        // cost. cost and cost.value must be set.
        Amount finalCost = new Amount();
        finalCost.currency = cost.currency;
        finalCost.value = cost.value.add(BigDecimal.ZERO);
        
        // only the first selected add-on is added
        for (FlightFareAddOn addOn : addOns)
        {
            // Example: a base of 100.00 with add-ons costing 25.00 and 40.00, both selected, gives
            // 125.00.
            if (addOn.selected){
                finalCost.value = finalCost.value.add(addOn.cost.value);
                break;
            }    
        }
        
        return finalCost;        
    }
    
    public BaggageAllowance getFinalBaggageAllowance() {
        // A selected add-on's allowance replaces the base allowance rather than adding to it, even
        // when the add-on's is null.
        BaggageAllowance finalAllowance = this.baggageAllowance;
        for (FlightFareAddOn addOn: this.addOns) {
            if (addOn.selected){
                finalAllowance = addOn.baggageAllowance;
                break;
            }    
        }
        
        return finalAllowance;
    }
    
    public static int getBaggageTypeIcon(QBFlightFare flightFare){
        int resId = 0;

        // A null fare and a null final allowance both give the red icon.
        BaggageAllowance baggageAllowance = (flightFare == null) ? null :flightFare.getFinalBaggageAllowance();
        if (baggageAllowance != null) {
            // Green when either count or weight is nonzero; count 0 and weight 20 gives green.
            // Both must be non-null because they are unboxed.
            if (baggageAllowance.count.intValue() != 0 || baggageAllowance.weight.intValue() != 0) {
                resId = R.drawable.suitcase_green_small; //green suitcase
            } else {
                resId =  R.drawable.suitcase_red_small;

            }
        } else {
            resId =  R.drawable.suitcase_red_small; // red suitcase
        }
        return resId;
    }
    public void resetSelectAddons(){
        // A null or empty add-on list leaves nothing to clear.
        if(this.addOns != null && this.addOns.size() >0){       
            for(FlightFareAddOn addOn : this.addOns){
                addOn.selected = false;
            }
        }
    }
}
