/*
 * Airline food preference update holding a preference id with a free comment.
 */
package com.melmevik.Serko.api.requests;

public class ProfileAirlineFoodPreferenceReqObj {

    public String comment;
    public int preferenceId;

}
