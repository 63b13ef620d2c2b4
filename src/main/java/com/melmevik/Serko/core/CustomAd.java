/*
 * Builds an ad request whose targeting extras come from the user's bookings. The constructor
 * flattens the bookings once into three lists: air segments that have flights, per-flight copies
 * tagged with their booking id, and hotel segments. Each getAdRequest call then works out the next
 * airport, next city and whether a hotel is needed by checking those lists against the current
 * clock. It adds the subscription state and GPS location and returns a fresh request. Any null met
 * while working out a value is swallowed, and that value falls back to its default.
 */
package com.melmevik.Serko.core;

import android.os.Bundle;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.api.Booking;
import com.melmevik.Serko.api.Flight;
import com.melmevik.Serko.api.Segment;
import com.melmevik.Serko.api.SegmentAir;
import com.melmevik.Serko.api.SegmentHotel;
import com.melmevik.Serko.api.enums.SegmentTypes;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class CustomAd {

    /**
     * Filled only by setupLists, in booking, then segment, then flight order; nothing sorts these
     * lists by time.
     */
    private List<SegmentAir> airSegments = new ArrayList<>();
    private List<Flight> flights = new ArrayList<>();
    private List<SegmentHotel> hotelSegments = new ArrayList<>();

    public CustomAd(List<Booking> bookings) {

        // setup the segment and flight lists
        setupLists(bookings);
    }

    public PublisherAdRequest getAdRequest() {

        PublisherAdRequest.Builder adRequestBuilder = new PublisherAdRequest.Builder();

        Bundle extras = new Bundle();
        extras.putString("app-name", "com.melmevik.Fcmtravel");

        extras.putString("nxt-airprt", populateNxtAirport());
        extras.putString("nxt-city", populateNxtCity());
        extras.putString("paywall", AppApplication.isPremiumSubscriber ? "paid" : "free");
        extras.putString("needs-hotel", populateNeedsHotel());

        adRequestBuilder.setLocation(AppApplication.locationGPS);
        adRequestBuilder.addNetworkExtras(new AdMobExtras(extras));

        return adRequestBuilder.build();
    }

    private void setupLists(final List<Booking> bookings) {

        for (Booking booking : bookings) {
            for (Segment segment : booking.segments) {
                if (segment.type == SegmentTypes.Air) {
                    SegmentAir segmentAir = (SegmentAir) segment;

                    // Air segments with a null or empty flight list are skipped, so the later
                    // get(size - 1) calls always see at least one flight.
                    if (segmentAir.flights != null && segmentAir.flights.size() > 0) {
                        airSegments.add(segmentAir);

                        for (Flight f : ((SegmentAir) segment).flights) {
                            // A reduced copy that keeps only the arrival city, arrival time,
                            // departure time and an id, which is all the populate methods read.
                            Flight thisFlight = new Flight();
                            thisFlight.arriveCityLocation = f.arriveCityLocation;
                            thisFlight.arrive = f.arrive;
                            thisFlight.depart = f.depart;
                            // The copy's id is the booking's id, not the flight's, so
                            // populateNeedsHotel can tell whether neighbouring flights belong to
                            // the same booking.
                            thisFlight.id = booking.id;

                            flights.add(thisFlight);
                        }
                    }
                } else if (segment.type == SegmentTypes.Hotel) {
                    hotelSegments.add((SegmentHotel) segment);
                }
            }
        }
    }

    /**
     * Returns the arrival city code of the first flight in list order whose local departure is
     * after now, or an empty string. A null anywhere ends the search with the empty default,
     * because the assignment only happens after the full chain is read.
     */
    private String populateNxtAirport() {

        String nextAirport = "";

        try {
            for (Flight flight : flights) {
                // take the first flight that departs in the future
                DateTime departDate = new DateTime(flight.depart.getLocal());
                DateTime now = new DateTime();

                if (departDate.isAfter(now)) {
                    nextAirport = flight.arriveCityLocation.name.code;
                    break;
                }
            }
        } catch (NullPointerException ignored) {
        }

        return nextAirport;
    }

    /**
     * Same search as populateNxtAirport but run per air segment. It tests the last flight's
     * arrival time and returns that flight's arrival city code.
     */
    private String populateNxtCity() {

        String nextCity = "";

        try {
            for (SegmentAir segment : airSegments) {
                // take the first segment whose last flight arrives in the future
                DateTime arrivalDate1 = new DateTime(segment.flights.get(segment.flights.size() - 1).arrive.getLocal());
                DateTime now = new DateTime();

                if (arrivalDate1.isAfter(now)) {
                    nextCity = segment.flights.get(segment.flights.size() - 1).arriveCityLocation.name.code;
                    break;
                }
            }
        } catch (NullPointerException ignored) {
        }

        return nextCity;
    }

    /**
     * Returns Yes when two consecutive flights of one booking arrive and depart on different local
     * dates with no hotel check-in strictly between them. Example: arrive 22:00 on the 3rd and
     * depart next at 08:00 on the 5th. A check-in at 23:00 on the 3rd keeps No, while no check-in,
     * or one at exactly 22:00, gives Yes. Hotels from any booking count.
     */
    private String populateNeedsHotel() {

        String needsHotel = "No";

        try {
            int i = 0;
            // Stops one short of the end so i + 1 stays in range; with zero or one flight the
            // answer stays No.
            while (i < flights.size() - 1) {

                if (flights.get(i).id == flights.get(i + 1).id) {
                    // we have two in a row from same booking

                    // arrival
                    DateTime flight1Arrive = new DateTime(flights.get(i).arrive.getLocal());
                    DateTime flight2depart = new DateTime(flights.get(i + 1).depart.getLocal());

                    if (!flight1Arrive.toLocalDate().equals(flight2depart.toLocalDate())) {
                        // different days

                        boolean isFound = false;
                        for (SegmentHotel segment : hotelSegments) {

                            DateTime hotelCheckin = new DateTime(segment.checkIn.getLocal());

                            if (hotelCheckin.isAfter(flight1Arrive)) {

                                if (hotelCheckin.isBefore(flight2depart)) {
                                    isFound = true;
                                }
                            }
                        }

                        if (!isFound) {
                            needsHotel = "Yes";
                            break;
                        }
                    }
                }
                i++;
            }
        } catch (NullPointerException ignored) {
        }

        return needsHotel;
    }

} // end CustomAd class
