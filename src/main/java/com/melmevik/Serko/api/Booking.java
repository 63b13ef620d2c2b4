/*
 * Booking record holding its segments, agency and authoriser contacts, main destination and
 * loyalty memberships. Lookups find, pick by type or remove segments by id. Unknown JSON fields
 * are ignored, and currentArrivalFlight is never written to JSON.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.api.enums.SegmentTypes;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Booking implements Cloneable, Serializable {
    private static final long serialVersionUID = 5578760187063254158L;

    @JsonIgnore
    public Flight currentArrivalFlight;

    /**
     * Both contacts start as empty objects rather than null.
     */
    public Contact agency = new Contact();
    public Contact authoriser = new Contact();

    public boolean cancel;
    public boolean change;

    public int id;
    public String gdsLocator;
    public String status;
    public String bookingType;
    public Location mainDestination;
    public String name;
    public List<Segment> segments;
    public List<Membership> frequentFlyerMemberships;
    public List<Membership> carLoyaltyMemberships;
    public List<Membership> hotelLoyaltyMemberships;

    public Segment getSegmentById(boolean nullIfNotFound, int segmentId, SegmentTypes segmentType) {
        // Get segment by specific ID
        if (this.segments != null)
            for (Segment segment: this.segments)
                if (segment.id == segmentId) return segment;

        // Without nullIfNotFound, a missing id yields a fresh empty segment of the subclass
        // matching segmentType, or a plain Segment for any other type.
        if (nullIfNotFound) return null;

        if (segmentType == SegmentTypes.Air) return new SegmentAir();
        else
        if (segmentType == SegmentTypes.Car) return new SegmentCar();
        else
        if (segmentType == SegmentTypes.Hotel) return new SegmentHotel();
        else
            return new Segment();
    }

    public Segment getSegmentByType(SegmentTypes segmentType, int arrayIndex) {

        if ( (this.segments == null) || (this.segments.size() <= 0) ) return null;

        for (Segment segment: this.segments) {
            if (segmentType == segment.type) {
                // arrayIndex counts down on each segment of the requested type, making it a
                // zero-based position among them: with types Air, Car, Air and index 1, the second
                // Air is returned; a negative index never matches.
                if (arrayIndex-- == 0) return segment;
            }
        }
        return null;
    }

    public boolean removeSegmentById(int segmentId) {
        // segments must be non-null here; only the first segment with the id is removed, and
        // returning at once keeps the loop bound valid after removal.
        int numSegments = this.segments.size();

        for (int j = 0; j < numSegments; j++) {
            if (this.segments.get(j).id == segmentId) {
                this.segments.remove(j);
                return true;
            }
        }
        return false;
    }

    @Override
    public Object clone()   {
        // The copy shares the segment and membership lists and the agency contact with the
        // original; its authoriser stays a new empty Contact and currentArrivalFlight stays null.
        Booking copyOfBooking = new Booking();
        copyOfBooking.id = this.id;
        copyOfBooking.name = this.name;
        copyOfBooking.status = this.status;
        copyOfBooking.bookingType = this.bookingType;
        copyOfBooking.gdsLocator = this.gdsLocator;
        copyOfBooking.segments = this.segments;
        copyOfBooking.id = this.id;
        copyOfBooking.agency = this.agency;
        copyOfBooking.mainDestination = this.mainDestination;
        copyOfBooking.cancel = this.cancel;
        copyOfBooking.change = this.change;
        copyOfBooking.frequentFlyerMemberships = this.frequentFlyerMemberships;
        copyOfBooking.carLoyaltyMemberships = this.carLoyaltyMemberships;
        copyOfBooking.hotelLoyaltyMemberships = this.hotelLoyaltyMemberships;
        return copyOfBooking;
    }

}
