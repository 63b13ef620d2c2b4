/*
 * Request holder wrapping a list of per-itinerary rejections, each with its own reason.
 */
package com.melmevik.Serko.incharge_api.requests;

import java.util.ArrayList;

public class ItineraryRejectListReqObj {

    public ArrayList<ItineraryRejectReqObj> rejections;

    public ItineraryRejectListReqObj(ArrayList<ItineraryRejectReqObj> rejections) {
        this.rejections = rejections;
    }
}
