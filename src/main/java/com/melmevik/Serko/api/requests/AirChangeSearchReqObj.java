/*
 * Flight-change search request holding a booking id and the segments to search, which start as an
 * empty list.
 */
package com.melmevik.Serko.api.requests;

import java.util.ArrayList;
import java.util.List;

public class AirChangeSearchReqObj {

    public int bookingId;
    public List<AirChangeSearchSegmentReqObj> segments = new ArrayList<>();
}
