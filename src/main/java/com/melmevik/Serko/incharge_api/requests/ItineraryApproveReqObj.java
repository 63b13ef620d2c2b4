/*
 * Request holder keeping the given list of itinerary ids in a public field.
 */
package com.melmevik.Serko.incharge_api.requests;

import java.util.ArrayList;

public class ItineraryApproveReqObj {

    public ArrayList<Integer> itineraryIds;

    public ItineraryApproveReqObj(ArrayList<Integer> itineraryIds) {
        this.itineraryIds = itineraryIds;
    }
}
