/*
 * Profile update request built from a Profile, copying the name fields, the departure airport code
 * and the traveller preferences.
 */
package com.melmevik.Serko.api.requests;

import com.melmevik.Serko.api.Profile;
import com.melmevik.Serko.api.TravellerExperience;

public class ProfileUpdateReqObj {

    public String title;
    public String firstname;
    public String surname;
    public String defaultDepartureAirport;
    public TravellerExperience preferences;

    public ProfileUpdateReqObj(Profile profile) {

        title = profile.title;
        surname = profile.surname;
        firstname = profile.firstname;
        // With no default airport the field stays null; an airport without a name gives an empty
        // string, and otherwise the name's code is used.
        if (profile.defaultDepartureAirport != null) {
            defaultDepartureAirport = profile.defaultDepartureAirport.name != null
                    ? profile.defaultDepartureAirport.name.code
                    : "";
        }
        // This is the profile's own TravellerExperience object, so the defaults filled in below
        // also change the passed profile.
        preferences = profile.travellerExperience;
        // replace null values with empty strings
        if (preferences.offlineCommunication == null) {
            preferences.offlineCommunication = "";
        }
        if (preferences.onTimePreference == null) {
            preferences.onTimePreference = "";
        }
        if (preferences.preferredTransport == null) {
            preferences.preferredTransport = "";
        }
        // default rating when missing or "0"
        if (preferences.experienceRating == null || preferences.experienceRating.equals("0")) {
            // Example: a rating of null or "0" is sent as "One", and any other value is kept.
            preferences.experienceRating = "One";
        }

    }

}
