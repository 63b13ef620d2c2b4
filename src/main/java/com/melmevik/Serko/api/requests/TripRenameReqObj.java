package com.melmevik.Serko.api.requests;

/**
 * Single-field body holding the new trip name.
 */
public class TripRenameReqObj {

    /**
     * name
     * Name of the trip
     */
    public String name;
}
