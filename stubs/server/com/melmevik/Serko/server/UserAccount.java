/*
 * Part of the stand-in for the app's API server (see ApiServer): one seeded user and everything the
 * server keeps for them. Read from stubs/server/data/users.json; the profiles are the app's Profile.
 */
package com.melmevik.Serko.server;

import com.melmevik.Serko.api.Booking;
import com.melmevik.Serko.api.responses.CreditCardResponse;
import com.melmevik.Serko.api.Profile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class UserAccount {
    String email;
    /** Password per scope: the travel and the expense services each keep their own. */
    Map<String, String> passwords = new HashMap<>();
    List<String> scopes = new ArrayList<>();
    /** Code of the user's default cost centre. */
    String defaultCostCentre;
    /** City codes the user searched lately, newest first. */
    List<String> recentCities = new ArrayList<>();
    Profile profile;
    Profile inchargeProfile;
    transient List<Booking> bookings = new ArrayList<>();
    transient String pushHandle;
    transient List<Object> analytics = new ArrayList<>();
    transient long bookingsUpdated = System.currentTimeMillis();
    /** Quick-booking searches by itinerary id. */
    transient Map<Integer, Itinerary> itineraries = new HashMap<>();
    /** Cards saved to the profile (seeded, or while booking). */
    List<CreditCardResponse> savedCards = new ArrayList<>();
    /** Air-change searches by session id. */
    transient Map<Integer, AirChange> airChanges = new HashMap<>();
    /** Expenses and approvals, for users of the expense service. */
    transient InchargeData incharge;

    Booking booking(int id) {
        for (Booking booking : bookings) {
            if (booking.id == id) return booking;
        }
        throw ApiException.notFound("There is no booking " + id + ".");
    }
}
